/*
 * Contract shared by all queued API jobs. It covers how they are scheduled, which transaction and
 * account they belong to, how they run and stop, and how they serialize to JSON for storage.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.api.QueueController;
import com.zenrivo.easysquare.user.ESQAccount;

import org.json.JSONException;
import org.json.JSONObject;

public interface QueueJob {
    /**
     * SERIAL jobs run one at a time in order. PARALLEL jobs have no ordering constraint.
     */
    enum QueueJobType {
        SERIAL,
        PARALLEL
    }

    QueueJobType getQueueJobType();
    String getTransactionId();
    String getTransactionOriginalId();
    ESQAccount getCurrentAccount();
    void setCurrentAccount(final ESQAccount esqAccount);
    void setErrorMessageHandler(ErrorMessageHandler errorMessageHandler);

    /**
     * Cancels a job and stops its execution.
     */
    void cancel();
    void resetDelay();

    void setQueueController(QueueController queueController);
    void execute(final EasysquareApi easysquareApi, final String apiEndpoint);
    void stopJob();
    void finish();

    boolean isExecuting();
    boolean isObsolete();
    void setIsStoredToDB();
    boolean isStoredToDB();
    void setLastActionForOriginalId(boolean lastForId);

    JSONObject toJSONObject() throws JSONException;
}
