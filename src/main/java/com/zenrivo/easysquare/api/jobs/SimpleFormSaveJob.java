/*
 * Saves a form by serializing it with the application serializer and sending the text as a save
 * command for the form's id, marked as not coming from a template. It always runs as a serial job,
 * and toJSONObject returns null, so unlike the action job it gives no JSON to restore. On success
 * any FormSavedCallback receives the form's resource id and the job finishes. On a network failure
 * an error is shown, incrementRetries is called and isExecuting is cleared.
 */
package com.zenrivo.easysquare.api.jobs;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.SaveResult;
import com.zenrivo.easysquare.user.ESQAccount;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * This is a wrapper around a {@link Form} object in order to provide a QueueJob.
 */
public class SimpleFormSaveJob extends BaseQueueJob implements Serializable {

  private final Form simpleForm;

  public SimpleFormSaveJob(final ESQAccount account, final Form form) {
    super(account);
    simpleForm = form;
  }

  @Override
  public QueueJobType getQueueJobType() {
    return QueueJobType.SERIAL;
  }

  @Override
  public JSONObject toJSONObject() {
    return null;
  }

  @Override
  public void execute(final EasysquareApi api, final String apiEndpoint) {
    super.execute(api, apiEndpoint);
    executeSaveFormJob(api, apiEndpoint);
  }

  private void executeSaveFormJob(final EasysquareApi api, final String apiEndpoint) {
    EasySquareCall call = new EasySquareCallBuilder()
            .command(APIConstants.Command.SAVE)
            .resourceId(simpleForm.getId())
            .resourceType(APIConstants.ResourceType.FORM)
            .fromTemplate(false)
            .build();

    // The form is written into an in-memory buffer, then turned into a string with the platform's
    // default charset.
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    String serializedForm;

    try {
      EasysquareApplication.getSerializer().write(simpleForm, output);
      serializedForm = new String(output.toByteArray());
    } catch (Exception e) {
      Timber.e("Failed to serialize requested form");
      return;
    }

    currentCall = api.saveForm(apiEndpoint, call.getParameters(), serializedForm, call.headerFields());
    currentCall.enqueue(new Callback<SaveResult>() {
      @Override
      public void onResponse(final Call<SaveResult> call, final Response<SaveResult> response) {
        if (handleResponseCode(response)) {
          if (hasCallback()) {
            ((FormSavedCallback) callback).formSaved(simpleForm.getResourceId());
          }
          finish();
        } else {
          tryRepeatRequestWithErrorMessage(response, api, apiEndpoint, "Error while trying to save form");
        }
      }

      @Override
      public void onFailure(final Call<SaveResult> call, final Throwable t) {
        // The error is shown whatever the outcome of retries, since this job is always serial.
        handleErrorWithMessage(errorMessageHandler.getCommonErrorMessageForNetworkErrors());
        incrementRetries(0);
        isExecuting = false;
      }
    });
  }

  public interface FormSavedCallback extends EasysquareApiCallback {
    void formSaved(final String formId);
  }
}
