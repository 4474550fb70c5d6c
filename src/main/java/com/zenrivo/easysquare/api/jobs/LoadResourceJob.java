/*
 * Loads one resource from the server by id and type, optionally sending the device location as a
 * header. The load is built as a GET call and handed to a ResourceLoadedCallback. When a
 * TransactionInfo is present, the job runs SERIAL and can be written to and restored from JSON.
 * Without one it runs PARALLEL and is not persisted. Timeouts are retried. Other network failures
 * report a common error and end the job.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.forms.ResourceResult;
import com.zenrivo.easysquare.user.ESQAccount;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoadResourceJob extends BaseQueueJob {


    private static final String JSON_RESOURCE_ID = "resourceId";
    private static final String JSON_RESOURCE_TYPE = "resourceType";
    private static final String JSON_JOB_LOCATION = "location";

    private final String resourceId;
    private final APIConstants.ResourceType resourceType;

    /**
     * Nullable. A null value means no GEO_POSITION header is added to the request.
     */
    private String locationInformation;

    public LoadResourceJob(final String resourceId, final APIConstants.ResourceType resourceType, ESQAccount esqAccount, final String locationInformation, TransactionInfo transactionInfo) {
        super(esqAccount);

        this.resourceId = resourceId;
        this.resourceType = resourceType;
        this.locationInformation = locationInformation;
        this.transactionInfo = transactionInfo;
    }

    /**
     * Rebuilds a job from the JSON written by toJSONObject. getString throws JSONException when
     * the id or type key is absent, so a record without them cannot be restored.
     */
    LoadResourceJob(ESQAccount esqAccount, JSONObject jsonObject) throws JSONException {
        super(esqAccount);

        if (!jsonObject.isNull(JSON_RESOURCE_TYPE)) {
            transactionInfo = new TransactionInfo(jsonObject.getJSONObject("transactionInfo"));
        } else {
            transactionInfo = null;
        }

        fromJSONObjectRetryInfo(jsonObject);


        resourceId = jsonObject.getString(JSON_RESOURCE_ID);
        resourceType = APIConstants.ResourceType.fromString(jsonObject.getString(JSON_RESOURCE_TYPE));

        // org.json's optString returns an empty string for a missing key. That is turned into null
        // so the request skips the GEO_POSITION header instead of sending an empty one.
        locationInformation = jsonObject.optString(JSON_JOB_LOCATION);
        if (locationInformation.length() == 0) {
            locationInformation = null;
        }
    }

    public String getResourceId() {
        return resourceId;
    }

    /**
     * A load tied to a transaction must keep its place among the other transaction jobs, so it
     * runs SERIAL. A standalone load can run PARALLEL.
     */
    @Override
    public QueueJobType getQueueJobType() {
        return (transactionInfo == null
                ?
                QueueJobType.PARALLEL :
                QueueJobType.SERIAL);
    }

    @Override
    public void execute(final EasysquareApi easysquareApi, final String apiEndpoint) {
        // The base execute runs first. The request is then built and sent from the inherited api
        // field, not from the parameter passed in here.
        super.execute(easysquareApi, apiEndpoint);
        executeLoadResourceJob(apiEndpoint);
    }

    private void executeLoadResourceJob(final String apiEndpoint) {

        EasySquareCallBuilder callBuilder = new EasySquareCallBuilder();
        callBuilder.command(APIConstants.Command.GET);
        callBuilder.resourceId(resourceId);
        callBuilder.resourceType(resourceType);

        if (locationInformation != null) {
            callBuilder.addHeaderField(APIConstants.Parameter.GEO_POSITION, locationInformation);
        }

        EasySquareCall webCall = callBuilder.build();

        // The call is kept in currentCall so the base class can reach the request while it is in
        // flight.
        currentCall = api.getImage(apiEndpoint, webCall.getParameters(), webCall.headerFields());

        currentCall.enqueue(new Callback<ResourceResult>() {
            @Override
            public void onResponse(final Call<ResourceResult> call, final Response<ResourceResult> response) {
                // With no callback registered, the job finishes at once without checking the
                // response code. The result would have nowhere to go.
                if (hasCallback()) {
                    if (handleResponseCode(response)) {
                        ((ResourceLoadedCallback) callback).resourceLoaded(response.body());
                        finish();

                    } else {
                        // A rejected or empty response goes to the base retry helper together with
                        // the resource id in the message.
                        tryRepeatRequestWithErrorMessage(response, api, apiEndpoint, "The requested resource" + resourceId + " was empty.");
                    }
                } else {
                    finish();
                }
            }

            @Override
            public void onFailure(final Call<ResourceResult> call, final Throwable t) {
                // Only timeouts are repeated. Every other failure shows the common network error
                // and ends the job without a retry.
                if (isTimeOutError(t)) {
                    tryRepeatRequestWithoutInputResponse(api, apiEndpoint);
                } else {
                    handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
                    finish();
                }
            }
        });
    }

    public interface ResourceLoadedCallback extends EasysquareApiCallback{
        void resourceLoaded(ResourceResult resourceResult);
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // Only transactional loads are persisted. For a standalone load this returns null, which
        // matches its PARALLEL type.
        if (transactionInfo != null) {
            JSONObject returnObject = toJSONObjectRetryInfo();
            returnObject.put("transactionInfo", this.transactionInfo.toJSONObject());
            returnObject.put(JSON_RESOURCE_TYPE, this.resourceType.toString());
            returnObject.put(JSON_RESOURCE_ID, this.resourceId);
            returnObject.put("queueJobType", "LoadResourceJob");
            return returnObject;
        }
        return null;
    }
}
