/*
 * Builds an action call for one resource, adding the location as a geo-position header when one is
 * given, and sends it through invokeAction. A successful answer clears isExecuting and, if a
 * callback is set, passes the returned FormUrl to it. Other answers go to
 * tryRepeatRequestWithErrorMessage. A network failure reports the common connection error text.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.forms.FormUrl;
import com.zenrivo.easysquare.user.ESQAccount;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends a box-list filter action on one form, e.g. marking it as a favourite ($BS_MARKQUICK) or
 * unmarking it ($BS_UNMARKQUICK). Runs at once and is not persisted.
 */
public class SendFilterActionJob extends BaseQueueJob {

    private final String actionName;
    private final String resourceId;
    /**
     * May be null, and then no geo-position header is added.
     */
    private final String locationInformation;

    public SendFilterActionJob(final ESQAccount account, final String actionName, final String resourceId, final String locationInformation) {
        super(account);
        this.actionName = actionName;
        this.resourceId = resourceId;
        this.locationInformation = locationInformation;
    }

    @Override
    public QueueJobType getQueueJobType() {
        return QueueJobType.PARALLEL;
    }

    @Override
    public void execute(final EasysquareApi api, final String apiEndpoint) {
        super.execute(api, apiEndpoint);

        EasySquareCallBuilder builder = new EasySquareCallBuilder()
                .command(APIConstants.Command.ACTION)
                .action(actionName)
                .resourceId(resourceId);
        if (locationInformation != null) {
            builder.addHeaderField(APIConstants.Parameter.GEO_POSITION, locationInformation);
        }
        EasySquareCall call = builder.build();
        currentCall = api.invokeAction(apiEndpoint, call.getParameters(), call.headerFields());
        currentCall.enqueue(new Callback<FormUrl>() {
            @Override
            public void onResponse(Call<FormUrl> call, Response<FormUrl> response) {
                if (handleResponseCode(response)) {
                    // The flag is cleared before the callback runs, so the callback already sees
                    // the job as idle.
                    isExecuting = false;
                    // The cast requires the callback set on this job to be an ActionSentCallback;
                    // any other callback type fails with ClassCastException here.
                    if (hasCallback()) {
                        ((ActionSentCallback) callback).actionCompleted(response.body());
                    }
                } else {
                    tryRepeatRequestWithErrorMessage(response, api, apiEndpoint, "SendFilterAction " + actionName + " failed. Code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<FormUrl> call, Throwable t) {
                // A network failure counts no retry: the job goes idle and reports the connection
                // error text at once.
                isExecuting = false;
                handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
            }
        });
    }

    @Override
    public JSONObject toJSONObject() {
        return null;
    }

    /**
     * Adds the success result to the error hook of EasysquareApiCallback; response may be null
     * when a successful answer has no body.
     */
    public interface ActionSentCallback extends EasysquareApiCallback {
        void actionCompleted(final FormUrl response);
    }
}
