/*
 * Queues one server action for a transaction and sends it as an action command carrying the
 * transaction's new id, original id and action parameters, plus an optional geo-position header. A
 * job is built directly or restored from the JSON that toJSONObject writes, so both must agree on
 * the transaction and location keys. Read-confirm and close-form actions run as parallel jobs and
 * all others as serial ones. On success the parent service is told the transaction finished and
 * any ActionSentCallback gets the reply. On a network failure isExecuting is cleared without
 * finishing the job.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.actions.CloseFormActionType;
import com.zenrivo.easysquare.data.forms.FormUrl;
import com.zenrivo.easysquare.service.EsqService;
import com.zenrivo.easysquare.usecases.common.DialogManager;
import com.zenrivo.easysquare.user.ESQAccount;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SendActionJob extends BaseQueueJob implements Serializable {

  private static final String JSON_JOB_LOCATION = "location";

  /**
   * Null when no location is known; it is then neither sent as a header nor written to JSON.
   */
  private String mLocationInformation;

  public SendActionJob(ESQAccount account, TransactionInfo transactionInfo, String locationInformation) {
    super(account);
    this.transactionInfo = transactionInfo;
    mLocationInformation = locationInformation;
  }

  SendActionJob(ESQAccount account, JSONObject parent) throws JSONException {
    super(account);

    // getJSONObject throws when the transaction block is absent, so a saved job without it can't
    // be restored.
    this.transactionInfo = new TransactionInfo(parent.getJSONObject(TransactionInfo.JSON_TRANSACTION_INFO));

    // optString yields an empty string for a missing key, so emptiness is mapped back to null, the
    // state the job had before toJSONObject skipped the key.
    mLocationInformation = parent.optString(JSON_JOB_LOCATION);
    if (mLocationInformation.length() == 0) {
      mLocationInformation = null;
    }

    fromJSONObjectRetryInfo(parent);
  }

  @Override
  public QueueJobType getQueueJobType() {
    // A job with no transaction or no action type falls through to SERIAL.
    if (transactionInfo != null
            && transactionInfo.serverActionType != null) {

      if (transactionInfo.serverActionType.getCommand().equals("$BS_READCONFIRMED")
              || transactionInfo.serverActionType instanceof CloseFormActionType) {
        return QueueJobType.PARALLEL;
      }
    }
    return QueueJobType.SERIAL;
  }

  @Override
  public void execute(final EasysquareApi api, final String apiEndpoint) {
    super.execute(api, apiEndpoint);

    executeSendActionJob(apiEndpoint);
  }

  private void executeSendActionJob(final String apiEndpoint) {
    // A job stopped before sending finishes at once, without any network call.
    if (stopJob) {
      finish();
      return;
    }

    // Read once before the request; the callback uses this captured service.
    final EsqService parentEsqService = parentQueueController.getParentEsqService();

    EasySquareCallBuilder builder = new EasySquareCallBuilder()
            .command(APIConstants.Command.ACTION)
            .action(transactionInfo.serverActionType.getCommand())
            .resourceId(transactionInfo.newId)
            .originalId(transactionInfo.originalId)
            .paramQ(transactionInfo.serverActionType.getActionParams());
    if (mLocationInformation != null) {
      builder.addHeaderField(APIConstants.Parameter.GEO_POSITION, mLocationInformation);
    }
    EasySquareCall call = builder.build();
    currentCall = api.invokeAction(apiEndpoint, call.getParameters(), call.headerFields());

    currentCall.enqueue(new Callback<FormUrl>() {
      @Override
      public void onResponse(final Call<FormUrl> call, final Response<FormUrl> response) {
        if (handleResponseCode(response)) {
          if (stopJob) {
            finish();
            return;
          }

          // The dialog is dismissed and the service notified before the callback runs and the job
          // finishes.
          if (parentEsqService != null && transactionInfo != null) {
            DialogManager.dismissShowDialogWithSpecialClosing();
            parentEsqService.transactionFinished(transactionInfo, response.body().getOppcUrl(), response.headers().get("content-type"));
          }
          if (hasCallback()) {
            ((ActionSentCallback) callback).actionCompleted(response.body());
          }
          finish();
        } else {
          tryRepeatRequestWithErrorMessage(response, api, apiEndpoint, "SendAction " + transactionInfo.serverActionType.getCommand() + " failed. Code: " + response.code());
        }
      }

      @Override
      public void onFailure(final Call<FormUrl> call, final Throwable t) {
        if (stopJob) {
          finish();
          return;
        }

        // incrementRetries is called only for actions that don't wait for a response.
        if (!transactionInfo.serverActionType.isWaitForResponse()) {
          incrementRetries(0);
        }

        // Only serial jobs report a network error, so parallel read-confirm and close-form sends
        // fail silently; clearing isExecuting without finish leaves the job unfinished.
        if (getQueueJobType().equals(QueueJobType.SERIAL)) {
          handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
        }
        isExecuting = false;
      }
    });
  }

  @Override
  public JSONObject toJSONObject() throws JSONException {
    JSONObject json = toJSONObjectRetryInfo();
    json.put("queueJobType", "SendActionJob");

    json.put(TransactionInfo.JSON_TRANSACTION_INFO, transactionInfo.toJSONObject());

    if(mLocationInformation != null) {
      json.put(JSON_JOB_LOCATION, mLocationInformation);
    }

    return json;
  }

  public interface ActionSentCallback extends EasysquareApiCallback {
    void actionCompleted(final FormUrl response);
  }
}
