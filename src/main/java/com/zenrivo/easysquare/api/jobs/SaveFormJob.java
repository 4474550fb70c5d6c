/*
 * Sends a pending form to the server as an ACTION/SAVE call on a FORM resource, keyed by the
 * transaction's newId. The form body is not stored in the job. It is fetched on each run from the
 * parent service by transaction id. If no form is found, the whole transaction is cleared. A stop
 * request is honoured before the request is sent and again in both callbacks. Only the retry info
 * and TransactionInfo are persisted.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.forms.SaveResult;
import com.zenrivo.easysquare.user.ESQAccount;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class SaveFormJob extends BaseQueueJob implements Serializable {

    /**
     * Transient and left out of toJSONObject. It is refilled by findFormForPendingTransaction on
     * every run.
     */
    private transient String pendingForm;

    public SaveFormJob(final TransactionInfo transactionInfo, final ESQAccount currentAccount) {
        super(currentAccount);
        this.transactionInfo = transactionInfo;
    }

    /**
     * getJSONObject throws JSONException when "transactionInfo" is missing, so a record without it
     * cannot be restored.
     */
    SaveFormJob(final ESQAccount currentAccount, JSONObject jsonObject) throws JSONException {
        super(currentAccount);
        transactionInfo = new TransactionInfo(jsonObject.getJSONObject("transactionInfo"));
        fromJSONObjectRetryInfo(jsonObject);
    }

    @Override
    public QueueJobType getQueueJobType() {
        return QueueJobType.SERIAL;
    }

    @Override
    public void execute(final EasysquareApi easysquareApi, final String apiEndpoint) {
        super.execute(easysquareApi, apiEndpoint);
        executeSaveFormJob(apiEndpoint);
    }

    /**
     * Returns true only when both the controller and its service exist and the service returns a
     * non-null form for this transaction id. pendingForm is overwritten as a side effect.
     */
    private boolean findFormForPendingTransaction() {
        // attempt to retrieve pending form from transaction info
        boolean result = false;
        if (this.parentQueueController != null
                && this.parentQueueController.getParentEsqService() != null)
        {
            pendingForm = this.parentQueueController.getParentEsqService().getFormForPendingTransaction(transactionInfo.transactionId);
            if (pendingForm != null) {
                result = true;
            }
        }
        return result;
    }

    private void executeSaveFormJob(final String apiEndpoint) {
        if (stopJob) {
            finish();
            return;
        }

        // With no form there is nothing to resend. The job reports an error, clears isExecuting
        // and drops every queued job for this transaction through clearQueue, instead of calling
        // finish.
        if (!findFormForPendingTransaction()) {
            // there is no form saved, omit the transaction, we cannot resend anything
            handleErrorWithMessage("There is no form with that id that can be saved");
            isExecuting = false;
            parentQueueController.clearQueue(getTransactionId());
            return;
        }

        EasySquareCallBuilder callBuilder = new EasySquareCallBuilder();

        callBuilder.command(APIConstants.Command.ACTION);
        callBuilder.action(APIConstants.Command.SAVE.toString());
        callBuilder.resourceId(transactionInfo.newId);
        callBuilder.resourceType(APIConstants.ResourceType.FORM);
        callBuilder.fromTemplate(transactionInfo.fromTemplate);
        // csrfTokenRequired is inherited from the base job.
        callBuilder.addCsrfTokenHeader(csrfTokenRequired);

        EasySquareCall saveCall = callBuilder.build();

        currentCall = api.saveForm(apiEndpoint, saveCall.getParameters(), pendingForm, saveCall.headerFields());

        currentCall.enqueue(new Callback<SaveResult>() {
            @Override
            public void onResponse(final Call<SaveResult> call, final Response<SaveResult> response) {
                // stopJob may be set while the request is in flight, so it is checked again here
                // and in onFailure before any result is used.
                if (stopJob) {
                    finish();
                    return;
                }
                if (handleResponseCode(response)) {
                    if (hasCallback()) {
                        ((FormSavedCallback) callback).formSaved(transactionInfo.newId);
                    }
                    finish();
                } else {
                    // The helper's return value is used only to log that a retry was started.
                    if (tryRepeatRequestWithErrorMessage(response, api, apiEndpoint, "Error while trying to save form")) {
                        Timber.e("SaveFormJob retry");
                    }
                }
            }

            @Override
            public void onFailure(final Call<SaveResult> call, final Throwable t) {
                if (stopJob) {
                    finish();
                    return;
                }

                handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
                // The retry count rises only when the server action does not wait for a response.
                // For example, a null serverActionType increments it, while a wait-for-response
                // action leaves the count unchanged.
                if (SaveFormJob.this.transactionInfo.serverActionType == null || !SaveFormJob.this.transactionInfo.serverActionType.isWaitForResponse()) {
                    incrementRetries(0);
                }
                SaveFormJob.this.isExecuting = false;
            }
        });
    }

    @Override
    public JSONObject toJSONObject() throws JSONException {
        // The keys written here must match what the JSON constructor reads back.
        JSONObject returnObject = toJSONObjectRetryInfo();
        returnObject.put("queueJobType", "SaveFormJob");
        returnObject.put("transactionInfo", this.transactionInfo.toJSONObject());
        return returnObject;
    }

    public interface FormSavedCallback extends EasysquareApiCallback {
        void formSaved(String formId);
    }
}
