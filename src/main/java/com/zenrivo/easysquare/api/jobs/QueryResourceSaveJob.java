/*
 * Uploads the file at a resource's local dirty path through an ACTION/SAVE call, without tying it
 * to any transaction. The result URL is passed to a ResourceSavedCallback when one is registered.
 * The job always runs SERIAL and is never persisted. A failed response goes to the base retry
 * helper. A NullPointerException failure ends the job. Any other network failure leaves the job
 * unfinished with its retry count raised.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.forms.ResourceResult;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

import java.io.Serializable;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Saves a resource without connecting any transactions.
 * This job is not persisted; toJSONObject returns null.
 */
public class QueryResourceSaveJob extends BaseQueueJob implements Serializable {

    /**
     * Supplies both the id sent to the server and the local file path used as the upload body.
     */
    private final Resource queryResource;
    private final APIConstants.ResourceType resourceType;

    public QueryResourceSaveJob(final ESQAccount currentAccount, final Resource queryResource, final APIConstants.ResourceType resourceType) {
        super(currentAccount);
        this.queryResource = queryResource;
        this.resourceType = resourceType;
    }

    @Override
    public QueueJobType getQueueJobType() {
        return QueueJobType.SERIAL;
    }

    @Override
    public void execute(final EasysquareApi api, final String apiEndpoint) {
        super.execute(api, apiEndpoint);
        executeSaveResourceJob(api, apiEndpoint);
    }

    private void executeSaveResourceJob(final EasysquareApi api, final String apiEndpoint) {

        EasySquareCallBuilder callBuilder = new EasySquareCallBuilder();

        callBuilder.command(APIConstants.Command.ACTION);
        callBuilder.action(APIConstants.Command.SAVE.toString());
        callBuilder.resourceId(queryResource.getId());
        callBuilder.resourceType(resourceType);

        EasySquareCall saveCall = callBuilder.build();

        // The request body carries only the local dirty file path, stored as the resource URL.
        ResourceResult resourceResult = new ResourceResult();
        resourceResult.setResourceUrl(queryResource.getLocalDirtyFilePath());

        currentCall = api.saveResource(apiEndpoint, saveCall.getParameters(), resourceResult, saveCall.headerFields());

        currentCall.enqueue(new Callback<ResourceResult>() {
            @Override
            public void onResponse(final Call<ResourceResult> call, final Response<ResourceResult> response) {
                // On success, the URL returned by the server goes to the callback before finish.
                // Otherwise, the HTTP status code goes into the retry helper's message.
                if (handleResponseCode(response)) {
                    if (hasCallback()) {
                        ((ResourceSavedCallback) callback).resourceSaved(response.body().getResourceUrl());
                    }
                    finish();
                } else {
                    tryRepeatRequestWithErrorMessage(response, api, apiEndpoint, "Error saving form with error code = " + response.code() );
                }
            }

            @Override
            public void onFailure(final Call<ResourceResult> call, final Throwable t) {
                // A NullPointerException is logged and the job finishes with no retry. Other
                // failures show the network error, call incrementRetries(0) and clear isExecuting
                // without calling finish, so the job is not ended.
                if (t instanceof NullPointerException) {
                    EsqLog.logException("queryResourceSave - NullPointer in Simple Save Resource -> No Resource", (NullPointerException)t);
                    finish();
                } else {
                    handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
                    incrementRetries(0);
                    isExecuting = false;
                }
            }
        });
    }

    @Override
    public JSONObject toJSONObject() {
        return null;
    }

    public interface ResourceSavedCallback extends EasysquareApiCallback{
        void resourceSaved(String resourceUrl);
    }
}
