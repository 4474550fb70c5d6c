/*
 * A job is made either from a form's id or from its saved JSON; the JSON constructor restores the
 * retry counters first. execute sends an "open" action through EasysquareApi.openForm and finishes
 * the job only on a successful answer. Unsuccessful answers go through
 * tryRepeatRequestWithErrorMessage, while a network failure counts a retry and leaves the job
 * unfinished. toJSONObject writes the retry info plus the type name and id that the restore path
 * reads back.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.user.ESQAccount;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serial job that tells the server a form was opened (action "open" on the form's id). It is
 * persisted to queue.archive and restored through BaseQueueJob.fromJSONObject.
 */
public class OpenFormJob extends BaseQueueJob {
    /**
     * toJSONObject writes this key and the JSON constructor reads it back; renaming it breaks
     * restoring jobs that are already saved.
     */
    private static final String JSON_RESOURCE_ID = "resourceId";

    private final String resourceId;

    public OpenFormJob(final ESQAccount account, final String resourceId) {
        super(account);
        this.resourceId = resourceId;
    }

    OpenFormJob(final ESQAccount account, final JSONObject jsonObject) throws JSONException {
        super(account);
        fromJSONObjectRetryInfo(jsonObject);
        // getString throws JSONException when the key is missing, so an entry saved without an id
        // cannot be restored.
        this.resourceId = jsonObject.getString(JSON_RESOURCE_ID);
    }

    @Override
    public QueueJobType getQueueJobType() {
        return QueueJobType.SERIAL;
    }

    @Override
    public void execute(final EasysquareApi api, final String apiEndpoint) {
        super.execute(api, apiEndpoint);
        // stopJob is checked only after super.execute; a stopped job is finished without sending
        // anything.
        if (stopJob) {
            finish();
            return;
        }

        EasySquareCall call = new EasySquareCallBuilder()
                .command(APIConstants.Command.ACTION)
                .action("open")
                .resourceId(resourceId)
                .build();
        currentCall = api.openForm(apiEndpoint, call.getParameters(), call.headerFields());
        currentCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        // The body is never read, only closed, which releases the underlying
                        // connection.
                        response.body().close();
                    }
                    finish();
                } else {
                    tryRepeatRequestWithErrorMessage(response, api, apiEndpoint, "OpenForm " + resourceId + " failed. Code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The job stays queued and is tried again after the backoff.
                incrementRetries(0);
                // Clearing the flag marks the job as idle without calling finish.
                isExecuting = false;
            }
        });
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = toJSONObjectRetryInfo();
        // This name is how the saved entry identifies its job type, so it must stay unchanged for
        // saved jobs to be restored.
        json.put(JSON_JOB_TYPE, "OpenFormJob");
        json.put(JSON_RESOURCE_ID, resourceId);
        return json;
    }
}
