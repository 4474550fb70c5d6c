/*
 * Uploads a locally changed resource file as part of a transaction. The ids, resource type and
 * file path are captured when the job is created and persisted to JSON, so a restored job can
 * resend the same upload. When the file no longer exists, the job finishes without any request.
 * The server is sent an ACTION/SAVE call, plus the previous id when one exists. The returned URL
 * goes to a ResourceSavedCallback. Network failures follow the same retry-count rule as
 * SaveFormJob.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.Resource;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.ResourceResult;
import com.zenrivo.easysquare.user.ESQAccount;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Remote job which saves a resource
 * The resource is read from the local dirty file path on the device
 */
public class SaveResourceJob extends BaseQueueJob {

    /**
     * Transient and not written to JSON. A restored job has neither object.
     */
    private transient Resource pendingResource;
    private transient Form pendingForm;

    /**
     * Each persisted field is written under the JSON key constant declared beside it.
     */
    private APIConstants.ResourceType resourceType;
    private static final String JSON_RESOURCE_TYPE = "resourceType";

    private String localDirtyFilePath;
    private static final String JSON_LOCAL_DIRTY_PATH = "localDirtyPath";

    private String newResourceId;
    private static final String JSON_NEW_RESOURCE_ID = "newResourceId";

    private String newResourceXmlId;
    private static final String JSON_NEW_XML_ID = "newXmlId";

    private String previousResourceId;
    private static final String JSON_PREVIOUS_RESOURCE_ID = "previousResourceId";

    /**
     * The resource's id becomes newResourceXmlId, and its server resource id becomes
     * previousResourceId. The new id for the upload comes from the caller.
     */
    public SaveResourceJob(final Resource pendingResource, final TransactionInfo transactionInfo, final String newResourceId, final APIConstants.ResourceType resourceType, ESQAccount currentAccount) {
        super(currentAccount);
        this.resourceType = resourceType;
        this.newResourceId = newResourceId;
        this.newResourceXmlId = pendingResource.getId();
        this.transactionInfo = transactionInfo;
        // An empty string is used instead of null because org.json's put removes a key whose value
        // is null. The JSON constructor's getString would then throw on restore.
        this.previousResourceId = pendingResource.getResourceId() == null ?
                "" : pendingResource.getResourceId();
        this.localDirtyFilePath = pendingResource.getLocalDirtyFilePath();
    }


    SaveResourceJob(ESQAccount esqAccount, JSONObject jsonObject) throws JSONException {
        super(esqAccount);
        resourceType = APIConstants.ResourceType.fromString(jsonObject.getString(JSON_RESOURCE_TYPE));
        newResourceId = jsonObject.getString(JSON_NEW_RESOURCE_ID);
        previousResourceId = jsonObject.getString(JSON_PREVIOUS_RESOURCE_ID);
        localDirtyFilePath = jsonObject.getString(JSON_LOCAL_DIRTY_PATH);
        newResourceXmlId = jsonObject.getString(JSON_NEW_XML_ID);
        transactionInfo =  new TransactionInfo(jsonObject.getJSONObject("transactionInfo"));
        fromJSONObjectRetryInfo(jsonObject);
    }

    /**
     * Writes pendingForm back to the service's pending transactions folder. It does nothing when
     * the controller, the service or the form is missing.
     */
    private void updatePendingFormWithNewResourceId() {
        if (this.parentQueueController != null
                && this.parentQueueController.getParentEsqService() != null
                && pendingForm != null) {
            this.parentQueueController.getParentEsqService().updateFormInPendingTransactionsFolder(pendingForm);
        }
    }

    @Override
    public QueueJobType getQueueJobType() {
        return QueueJobType.SERIAL;
    }

    @Override
    public void execute(final EasysquareApi easysquareApi, final String apiEndpoint) {
        super.execute(easysquareApi, apiEndpoint);
        executeSaveResourceJob(apiEndpoint);
    }

    private void executeSaveResourceJob(final String apiEndpoint) {

        ResourceResult resourceResult = new ResourceResult();
        resourceResult.setResourceUrl(localDirtyFilePath);

        // check if the file really exists. if not, skip the upload completely
        File uploadResourceFile = new File(resourceResult.getResourceUrl());
        // If the dirty file was deleted before the job ran, the job finishes without an upload and
        // no callback is called.
        if (!uploadResourceFile.exists())
        {
            finish();
            return;
        }

        EasySquareCallBuilder callBuilder = new EasySquareCallBuilder();
        callBuilder.command(APIConstants.Command.ACTION);
        callBuilder.action(APIConstants.Command.SAVE.toString());
        callBuilder.resourceId(newResourceId);
        callBuilder.resourceType(resourceType);
        // The previous id is sent only when non-empty, so a resource that had no server id is
        // saved as new.
        if (previousResourceId != null && !previousResourceId.isEmpty()) {
            callBuilder.previousId(this.previousResourceId);
        }

        EasySquareCall saveCall = callBuilder.build();
        currentCall = api.saveResource(apiEndpoint, saveCall.getParameters(), resourceResult, saveCall.headerFields());
        currentCall.enqueue(new Callback<ResourceResult>() {
            @Override
            public void onResponse(final Call<ResourceResult> call, final Response<ResourceResult> response) {
                // On success, the callback receives the URL from the response body. A rejected
                // response goes to the retry helper with the HTTP code, and a started retry is
                // logged.
                if (handleResponseCode(response)) {
                    if (hasCallback()) {
                        ((ResourceSavedCallback) callback).resourceSaved(response.body().getResourceUrl());
                    }
                    finish();
                } else {
                    if (tryRepeatRequestWithErrorMessage(response, api, apiEndpoint, "Error saving form with error code = " + response.code())) {
                        Timber.e("SaveResourceJob retry");
                    }
                }
            }

            @Override
            public void onFailure(final Call<ResourceResult> call, final Throwable t) {
                handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
                // The retry count rises unless the transaction's server action waits for a
                // response. isExecuting is cleared without calling finish.
                if (SaveResourceJob.this.transactionInfo.serverActionType == null || !SaveResourceJob.this.transactionInfo.serverActionType.isWaitForResponse()) {
                    incrementRetries(0);
                }
                SaveResourceJob.this.isExecuting = false;
            }
        });
    }

    public interface ResourceSavedCallback extends EasysquareApiCallback {
        void resourceSaved(String resourceUrl);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Writes every field the JSON constructor reads with getString, so each of them must be
        // non-null here.
        JSONObject returnObject = toJSONObjectRetryInfo();
        returnObject.put("queueJobType", "SaveResourceJob");
        returnObject.put(JSON_RESOURCE_TYPE, this.resourceType.toString());
        returnObject.put(JSON_LOCAL_DIRTY_PATH, this.localDirtyFilePath);
        returnObject.put(JSON_NEW_RESOURCE_ID, newResourceId);
        returnObject.put(JSON_NEW_XML_ID, newResourceXmlId);
        returnObject.put(JSON_PREVIOUS_RESOURCE_ID, previousResourceId);
        returnObject.put("transactionInfo", this.transactionInfo.toJSONObject());
        return returnObject;
    }
}
