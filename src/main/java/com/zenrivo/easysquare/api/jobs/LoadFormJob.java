/*
 * Fetches one form by resource ID as a serial job that is kept across restarts as JSON. execute
 * builds a GET call for the FORM resource, with a geo header when a location is given, and parses
 * the body with the app's XML serializer. Text containing <form becomes a Form and anything else a
 * UrlForm, each passed to a FormLoadedCallback. Parse failures go to formError, failed status
 * codes to the base retry logic and network failures to the error handler's message; the other
 * paths end with finish so the serial queue continues.
 */
package com.zenrivo.easysquare.api.jobs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.forms.Form;
import com.zenrivo.easysquare.data.forms.UrlForm;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.easysquare.util.esqlog.LogSeverity;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.PersistenceException;
import org.xmlpull.v1.XmlPullParserException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class LoadFormJob extends BaseQueueJob {
	private static final String JSON_RESOURCE_ID = "resourceId";
	private static final String JSON_JOB_LOCATION = "location";

	private final String resourceId;

	private String locationInformation;

	public LoadFormJob(final String resourceId, final ESQAccount account, final String locationInformation, final TransactionInfo transactionInfo) {
		super(account);

		this.resourceId = resourceId;
		this.locationInformation = locationInformation;
		this.transactionInfo = transactionInfo;
	}

	/**
	 * Restores a job written by toJSONObject; a missing or null transactionInfo key gives a job
	 * without transaction info.
	 */
	LoadFormJob(final ESQAccount account, final JSONObject jsonObject) throws JSONException {
		super(account);

		if (!jsonObject.isNull("transactionInfo")) {
			this.transactionInfo = new TransactionInfo(jsonObject.getJSONObject("transactionInfo"));
		} else {
			this.transactionInfo = null;
		}

		fromJSONObjectRetryInfo(jsonObject);

		this.resourceId = jsonObject.getString(LoadFormJob.JSON_RESOURCE_ID);

		// toJSONObject puts a null location, which org.json stores as no key at all; optString
		// then returns an empty string, which the next lines turn back into null so no geo header
		// is sent.
		locationInformation = jsonObject.optString(LoadFormJob.JSON_JOB_LOCATION);

		if(locationInformation.length() == 0) {
			locationInformation = null;
		}
	}

	@Override
	public QueueJobType getQueueJobType() {
		return QueueJobType.SERIAL;
	}

	@Override
	public void execute(@NonNull final EasysquareApi api, @NonNull final String customerName) {
		super.execute(api, customerName);

		executeLoadFormJob(customerName);
	}

	private void executeLoadFormJob(final String customerName) {
		EasySquareCallBuilder easysquareAPICallBuilder = new EasySquareCallBuilder();
		easysquareAPICallBuilder.command(APIConstants.Command.GET);
		easysquareAPICallBuilder.resourceType(APIConstants.ResourceType.FORM);
		easysquareAPICallBuilder.resourceId(resourceId);

		if (locationInformation != null) {
			easysquareAPICallBuilder.addHeaderField(APIConstants.Parameter.GEO_POSITION, locationInformation);
		}

		final EasySquareCall easysquareApiCall = easysquareAPICallBuilder.build();
		currentCall = api.getForm(customerName, easysquareApiCall.getParameters(), easysquareApiCall.headerFields());
		currentCall.enqueue(new Callback<ResponseBody>() {

			@Override
			public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
				Timber.d("*** Form loaded api callback [ID: %s]", resourceId);

				if (hasCallback()) {
					// The callback must implement FormLoadedCallback for the casts below.
					if (handleResponseCode(response)) {
						try {
							String responseString = response.body().string();
							Serializer serializer = EasysquareApplication.getSerializer();

							// Plain substring check on the raw text: a body containing <form
							// anywhere is read as a Form.
							if(responseString.contains("<form")) {
								Form form = serializer.read(Form.class, responseString);
								if (form != null) {
									//Check cache header from response
									String cacheControlHeader = response.headers().get("cache-control");
									// Caching is off only when cache-control contains max-age=0.
									// For example, no-cache, max-age=0 gives false, while a
									// missing header or max-age=3600 gives true. A null Form is
									// still passed to formLoaded.
									form.shouldCache = cacheControlHeader == null || !cacheControlHeader.contains("max-age=0");
								}
								((FormLoadedCallback) callback).formLoaded(form);
							} else {
								UrlForm urlForm = serializer.read(UrlForm.class, responseString);
								((FormLoadedCallback) callback).urlFormLoaded(urlForm);
							}
						} catch (PersistenceException e) {
							Timber.d("*** Form load failure [ID: %s]", resourceId);
							((FormLoadedCallback) callback).formError(e.getMessage());
						} catch (XmlPullParserException e) {
							EsqLog.logException("xml malformed - form: [" + resourceId + "]",
									e, LogSeverity.WARNING);
							((FormLoadedCallback) callback).formError(e.getMessage());
						} catch (Exception e) {
							Timber.e(e);
							((FormLoadedCallback) callback).formError(e.getMessage());
						}
						// Runs after every parse outcome, so the serial queue moves on even when
						// parsing failed. Every read or parse failure is reported through formError.
						finish();
					} else {
						tryRepeatRequestWithErrorMessage(response, api, customerName, "The requested form resource " + resourceId + " was empty.");
					}
				} else {
					finish();
				}
			}

			@Override
			public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
				Timber.d("*** Form load failure [ID: %s]", resourceId);
				Timber.e(t);

				String errorMessage = LoadFormJob.this.errorMessageHandler.getCommonErrorMessageForNetworkErrors();

				// A NumberFormatException from the call is reported as a parsing failure rather
				// than a network failure.
				if (t instanceof NumberFormatException) {
					errorMessage = errorMessageHandler.getCommonErrorMessageForParsingFailed();
				}

				handleErrorWithMessage(errorMessage);

				finish();
			}
		});
	}

	@Override
	public void cancel() {
		currentCall.cancel();
	}

	/**
	 * Adds to the retry info the fields the JSON constructor reads; the type name must match the
	 * one fromJSONObject checks in BaseQueueJob.
	 */
	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jobJSON = toJSONObjectRetryInfo();
		jobJSON.put("transactionInfo", transactionInfo != null ? transactionInfo.toJSONObject() : null);
		jobJSON.put(JSON_RESOURCE_ID, resourceId);
		jobJSON.put(JSON_JOB_LOCATION, locationInformation);
		jobJSON.put(JSON_JOB_TYPE, "LoadFormJob");

		return jobJSON;
	}

	public String getResourceId() {
		return resourceId;
	}

	public interface FormLoadedCallback extends EasysquareApiCallback {

		void formLoaded(@Nullable final Form form);

		void urlFormLoaded(@Nullable final UrlForm urlForm);

		void formError(@Nullable final String errorMessage);
	}
}
