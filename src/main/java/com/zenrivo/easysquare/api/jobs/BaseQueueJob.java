/*
 * Shared base for queued server requests: it holds the account, API handle and caller callback for
 * one job, tracks backoff and retry counts, and rebuilds persisted jobs from JSON by type name.
 * Subclasses call execute here first, then enqueue their request into currentCall. On a failed
 * response they hand off to tryRepeatRequestWithErrorMessage, which pushes the retry time forward
 * and decides whether to repeat. A 401, a 5xx or a 403 without an XML content type leads to a
 * re-login, optionally after getting an MSAL token, and the re-login callbacks run execute again.
 */
package com.zenrivo.easysquare.api.jobs;

import android.content.Intent;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.exception.MsalException;
import com.zenrivo.easysquare.ESQCallback;
import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.api.QueueController;
import com.zenrivo.easysquare.data.intune.authentication.IntuneAuthenticationData;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.microsoft.intune.authentication.MSALUtil;
import com.zenrivo.easysquare.usecases.navigation.IntentUtils;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.user.ESQAccountManager;

import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import timber.log.Timber;

public abstract class BaseQueueJob implements QueueJob, Serializable {
	public static final String JSON_JOB_TYPE = "queueJobType";
	public static final String JSON_TIME_STAMP = "timeStamp";
	public static final String JSON_JOB_RETRIES = "jobRetries";
	/**
	 * Limit checked against numRepeats before a repeat or re-login is allowed.
	 */
	static final int MAX_REPEATS = 2;

	// These fields are serialized, so try to keep changes at a minimum!
	@NonNull
	protected transient ESQAccount account;
	/**
	 * Null for jobs created without transaction data; the transaction getters below then return
	 * null or false.
	 */
	TransactionInfo transactionInfo;

	private int jobRetries;
	private long delayEndTime;
	/**
	 * After Java deserialization, transient fields hold plain defaults (0, false, null) rather
	 * than their initializers, so counters restart and the handles must be set again through the
	 * setters.
	 */
	transient int numRepeats = 0;
	transient boolean storedToDB = false;
	/**
	 * Read from app resources whenever an instance is constructed, including the JSON
	 * constructors, which also go through the base constructor.
	 */
	boolean useMicrosoftLogin = EasysquareApplication.getInstance().getApplicationContext().getResources().getBoolean(R.bool.useMicrosoftLogin);
	transient boolean stopJob = false;
	/**
	 * Backoff steps in milliseconds; incrementRetries moves delayIndex through them and stays on
	 * the last one, so waits run 30 s, 1, 2, 4, 8 and 16 min, then hold at 30 min.
	 */
	private final long[] repetitionDelay = new long[] {

			// 0 minutes
			0,

			// 30 seconds
			30 * 1000,

			// 1 minute
			60 * 1000,

			// 2 minutes
			60 * 2 * 1000,

			// 4 minutes
			60 * 4 * 1000,

			// 8 minutes
			60 * 8 * 1000,

			// 16 minutes
			60 * 16 * 1000,

			// 30 minutes
			60 * 30 * 1000,

	};
	/**
	 * Not written by toJSONObjectRetryInfo, so a restored job starts its backoff again at the
	 * first step while keeping its stored retry time.
	 */
	transient int delayIndex = 0;
	transient QueueController parentQueueController;
	transient EasysquareApi api;
	transient EasysquareApiCallback callback;

	@Nullable
	transient Call currentCall;
	@Nullable
	transient ErrorMessageHandler errorMessageHandler;

	transient boolean isExecuting;
	/**
	 * Set when a 403 leads to a re-login and not cleared in this class, so later re-logins through
	 * the three-argument tryReAuthenticateUser also ask for a CSRF token.
	 */
	protected boolean csrfTokenRequired = false;

	BaseQueueJob(@NonNull final ESQAccount account) {
		this.account = account;
		this.jobRetries = 0;
		this.delayEndTime = 0L;
	}

	/**
	 * Starting point for subclass JSON; fromJSONObjectRetryInfo reads the same two keys back and
	 * throws JSONException if either is missing.
	 */
	protected JSONObject toJSONObjectRetryInfo() throws JSONException {
		JSONObject jobJSON = new JSONObject();
		jobJSON.put(JSON_JOB_RETRIES, this.jobRetries);
		jobJSON.put(JSON_TIME_STAMP, this.delayEndTime);
		return jobJSON;
	}

	protected void fromJSONObjectRetryInfo(final JSONObject jsonObject) throws JSONException {
		this.jobRetries = jsonObject.getInt(JSON_JOB_RETRIES);
		this.delayEndTime = jsonObject.getLong(JSON_TIME_STAMP);
	}

	/**
	 * Example from delayIndex 0: a 404 moves the index to 1, sets the retry time to now plus 30
	 * 000 ms, counts one retry and saves the serial queue. A 401, a 403 or any code of 500 or more
	 * moves the delay the same way but neither counts a retry nor saves. Code 0 counts as a client
	 * error.
	 */
	public void incrementRetries(final int responseCode) {
		boolean shouldSerializeQueues = false;

		if (this.delayIndex < this.repetitionDelay.length - 1) {
			this.delayIndex += 1;
		}

		this.delayEndTime = this.repetitionDelay[this.delayIndex] + System.currentTimeMillis();

		if (responseCode != 401 && responseCode != 403 && responseCode < 500) {
			if (this.delayIndex < this.repetitionDelay.length) {
				shouldSerializeQueues = true;
			}

			this.jobRetries += 1;
		}

		if (shouldSerializeQueues) {
			this.parentQueueController.serializeSerialQueue();
		}
	}

	public long getTimeForRetry() {
		return this.delayEndTime;
	}

	@Override
	public void resetDelay() {
		// Makes the job due at once and restarts the backoff, so the next failure waits 30 s
		// again.
		this.delayEndTime = System.currentTimeMillis();
		this.delayIndex = 0;
	}

	/**
	 * Picks the subclass from the type name each one writes under queueJobType; a null object or
	 * an unknown name gives null, and a missing type key makes get throw JSONException.
	 */
	@Nullable
	public static QueueJob fromJSONObject(final ESQAccount account, final JSONObject jsonObject) throws JSONException {
		if (jsonObject == null)
			return null;

		if (Objects.equals(jsonObject.get(BaseQueueJob.JSON_JOB_TYPE), "SendActionJob")) {
			return new SendActionJob(account, jsonObject);
		} else if (Objects.equals(jsonObject.get(BaseQueueJob.JSON_JOB_TYPE), "SaveResourceJob")) {
			return new SaveResourceJob(account, jsonObject);
		} else if (Objects.equals(jsonObject.get(BaseQueueJob.JSON_JOB_TYPE), "SaveFormJob")) {
			return new SaveFormJob(account, jsonObject);
		} else if (Objects.equals(jsonObject.get(BaseQueueJob.JSON_JOB_TYPE), "OpenFormJob")) {
			return new OpenFormJob(account, jsonObject);
		} else if (Objects.equals(jsonObject.get(BaseQueueJob.JSON_JOB_TYPE), "LoadFormJob")) {
			return new LoadFormJob(account, jsonObject);
		} else if (Objects.equals(jsonObject.get(BaseQueueJob.JSON_JOB_TYPE), "LoadResourceJob")) {
			return new LoadResourceJob(account, jsonObject);
		}

		return null;
	}

	@Override
	public void setIsStoredToDB() {
		storedToDB = true;
	}

	@Override
	public boolean isStoredToDB() {
		return storedToDB;
	}

	@Override
	@CallSuper
	public void setQueueController(@NonNull final QueueController queueController) {
		parentQueueController = queueController;
	}

	@Override
	@CallSuper
	public void setErrorMessageHandler(@NonNull final ErrorMessageHandler errorMessageHandler) {
		this.errorMessageHandler = errorMessageHandler;
	}

	@Override
	public ESQAccount getCurrentAccount() {
		return account;
	}

	@Override
	public void setCurrentAccount(@NonNull ESQAccount account) {
		this.account = account;
	}

	public void setCallback(final EasysquareApiCallback easysquareApiCallback) {
		this.callback = easysquareApiCallback;
	}

	boolean hasCallback() {
		return callback != null;
	}

	/**
	 * Only aborts the in-flight request; clearing isExecuting and telling the controller are left
	 * to finish.
	 */
	@Override
	public void cancel() {
		if (currentCall != null) {
			currentCall.cancel();
		}
	}

	@Override
	public void execute(@NonNull final EasysquareApi api, @NonNull final String customerName) {
		this.api = api;
		isExecuting = true;
	}

	@Override
	public void finish() {
		cancel();
		isExecuting = false;
		parentQueueController.finishJob(this);
	}

	@Override
	public boolean isExecuting() {
		return isExecuting;
	}

	void handleErrorWithMessage(String message) {
		if (hasCallback()) {
			callback.onError(message);
		}
	}

	/**
	 * Logs every response at error level and accepts only codes 200 to 210 inclusive with a body,
	 * so a 302, or a 204 with no body, counts as a failure.
	 */
	boolean handleResponseCode(Response<?> response) {
		Timber.e("Response code %s: %s", response.code(), response.toString());
		return response.code() >= 200 && response.code() <= 210 && response.body() != null;
	}

	/**
	 * Returns true while the job is still in play, because a repeat or re-login was allowed or
	 * because it is a SaveFormJob. On false the error message has gone to the callback, and a
	 * serial job has been finished so the queue moves on; a parallel job is not finished here.
	 */
	boolean tryRepeatRequestWithErrorMessage(@NonNull Response<?> response, final EasysquareApi api, final String customerName, final String errorMessage) {
		incrementRetries(response.code());

		if (!tryRepeatRequest(response, api, customerName)) {
			isExecuting = false;
			numRepeats = 0;
			// A SaveFormJob is never given up; the queue runs it again after its retry delay.
			if (this instanceof SaveFormJob) {
				return true;
			}
			handleErrorWithMessage(errorMessage);

			if (getQueueJobType() == QueueJobType.SERIAL) {
				finish();
			}

			return false;
		}

		return true;
	}

	/**
	 * For failures without an HTTP response: code 0 counts a client retry and saves the serial
	 * queue, then the job runs again directly, without re-login, until numRepeats reaches
	 * MAX_REPEATS.
	 */
	void tryRepeatRequestWithoutInputResponse(final EasysquareApi api, final String customerName) {
		incrementRetries(0);

		if (numRepeats < MAX_REPEATS) {
			++numRepeats;
			execute(api, customerName);
		}
	}

	/**
	 * For client errors this only reports whether repeats remain; it neither counts nor runs one.
	 * Example: a 500 with numRepeats 1 starts a re-login and returns true, and the same 500 with
	 * numRepeats 2 returns false.
	 */
	public boolean tryRepeatRequest(@Nullable final Response<?> response, final EasysquareApi api, final String customerName) {
		if (response == null) {
			return false;
		}

		// Client errors other than 401 are checked against the repeat limit. So is a 403 whose
		// Content-Type is exactly "text/xml". Everything else is refused once the repeat limit is
		// reached, and otherwise re-authenticates and returns true before that finishes.
		if (response.code() < 500 && response.code() != 401 && (response.code() != 403 || hasXmlContentType(response))) {
			return numRepeats < MAX_REPEATS;
		} else {
			if (numRepeats >= MAX_REPEATS) {
				return false;
			}

			if (useMicrosoftLogin) {
				// Token work runs on a new thread, so true is returned before it completes. A
				// parsed token is stored as the account password before the usual re-login; a
				// failed or unparsable silent attempt falls back to interactive sign-in.
				new Thread() {
					@Override
					public void run() {
						try {
							String accountId = ESQAccountManager.getInstance().getCurrentAccount().getAccountId();
							String[] scopes = { EasysquareApplication.getInstance().getString(R.string.msal_scopes) };

							MSALUtil.acquireTokenSilent(EasysquareApplication.getInstance().getApplicationContext(),
									accountId,
									scopes,
									new AuthenticationCallback() {
										@Override
										public void onSuccess(IAuthenticationResult authenticationResult) {
											IntuneAuthenticationData intuneAuthenticationData = MSALUtil.parseAuthenticationResult(authenticationResult);

											if (intuneAuthenticationData != null) {
												ESQAccountManager.getInstance().getCurrentAccount().setPassword(intuneAuthenticationData.getIdToken());
												tryReAuthenticateUser(api, customerName, response.code());
											} else {
												getNewTokenWithUserInteraction(accountId, scopes, customerName, response.code());
											}
										}

										@Override
										public void onError(MsalException exception) {
											getNewTokenWithUserInteraction(accountId, scopes, customerName, response.code());
										}

										@Override
										public void onCancel() {
										}
									});
						} catch (MsalException | InterruptedException e) {
							Timber.e(e);
							e.printStackTrace();
							ESQAccountManager.getInstance().logoutCurrentAccount();
						}
					}
				}.start();
			} else {
				tryReAuthenticateUser(api, customerName, response.code());
			}

			return true;
		}
	}

	/**
	 * Re-login without a CSRF token or the password-change check. Pending privacy or terms
	 * acceptance logs out and stops; any other answer, and even a failed re-login, counts a repeat
	 * and runs the job again.
	 */
	void tryReAuthenticateUser(final EasysquareApi api, final String customerName) {
		ESQAccountManager.getInstance().reAuthenticateUser(account, account.getOnlinePassword(), useMicrosoftLogin, false, new ESQCallback<AuthenticationResponse>() {

			@Override
			public void onResponse(@Nullable final AuthenticationResponse authenticationResponse) {
				if (authenticationResponse != null && (authenticationResponse.shouldShowAcceptPrivacy() || authenticationResponse.shouldShowAcceptTerms())) {
					ESQAccountManager.getInstance().logoutCurrentAccount();
				} else {
					++numRepeats;
					execute(api, customerName);
				}
			}

			@Override
			public void onFailure(@NonNull final String message) {
				++numRepeats;
				Timber.e("Error when trying to relogin user.");
				execute(api, customerName);
			}
		});
	}

	/**
	 * Pending privacy or terms logs out, and the job is neither repeated nor finished. A 401 whose
	 * re-login reports a required password change opens the password change screen and finishes
	 * the job. Anything else, including a failed re-login, counts a repeat and runs the job again.
	 */
	void tryReAuthenticateUser(final EasysquareApi api, final String customerName, int responseCode) {
		if (responseCode == 403) {
			csrfTokenRequired = true;
		}

		ESQAccountManager.getInstance().reAuthenticateUser(account, account.getOnlinePassword(), useMicrosoftLogin, csrfTokenRequired, new ESQCallback<AuthenticationResponse>() {
			@Override
			public void onResponse(@Nullable AuthenticationResponse authenticationResponse) {
				if (authenticationResponse != null && (authenticationResponse.shouldShowAcceptPrivacy() || authenticationResponse.shouldShowAcceptTerms())) {
					ESQAccountManager.getInstance().logoutCurrentAccount();
				} else {
					if (authenticationResponse != null && responseCode == 401 && authenticationResponse.isPasswordChangeRequired()) {
						ESQAccountManager.getInstance().getCurrentAccount().setForcedPassword(true);
						Intent passwordChangeActivity = IntentUtils.getPasswordChangeActivity(true);
						
						EasysquareApplication.getInstance().getApplicationContext().startActivity(passwordChangeActivity);
						finish();
					} else {
						++numRepeats;
						execute(api, customerName);
					}
				}
			}

			@Override
			public void onFailure(@NonNull String message) {
				++numRepeats;
				Timber.e("Error when trying to relogin user.");
				execute(api, customerName);
			}
		});
	}

	@Override
	public boolean isObsolete() {
		return transactionInfo != null && transactionInfo.isObsolete();
	}

	@Override
	public String getTransactionOriginalId() {
		return transactionInfo != null ? transactionInfo.originalId : null;
	}

	@Override
	public String getTransactionId() {
		return transactionInfo != null ? transactionInfo.transactionId : null;
	}

	/**
	 * Exact match: a header of text/xml; charset=utf-8 does not match, so a 403 carrying it takes
	 * the re-login route.
	 */
	private boolean hasXmlContentType(@NonNull Response<?> response) {
		return Objects.equals(response.headers().get("Content-Type"), "text/xml");
	}

	boolean isTimeOutError(Throwable error) {
		return error instanceof SocketTimeoutException;
	}

	@Override
	public void stopJob() {
		stopJob = true;
	}

	/**
	 * Interactive MSAL sign-in through the account's activity context. A parsed token continues
	 * into re-login with the original response code; an unparsable result or an error logs out; a
	 * cancel does nothing. Checked exceptions are rethrown unchecked on the calling thread.
	 */
	public void getNewTokenWithUserInteraction(String accountId, String[] scopes, String customerName, int responseCode) {
		try {
			MSALUtil.acquireToken(account.getActivityContext(), scopes, accountId, new AuthenticationCallback() {

				@Override
				public void onSuccess(IAuthenticationResult authenticationResult) {
					IntuneAuthenticationData intuneAuthenticationData = MSALUtil.parseAuthenticationResult(authenticationResult);

					if (intuneAuthenticationData != null) {
						ESQAccountManager.getInstance().getCurrentAccount().setPassword(intuneAuthenticationData.getIdToken());
						tryReAuthenticateUser(api, customerName, responseCode);
					} else {
						ESQAccountManager.getInstance().logoutCurrentAccount();
					}
				}

				@Override
				public void onError(MsalException exception) {
					ESQAccountManager.getInstance().logoutCurrentAccount();
				}

				@Override
				public void onCancel() {
				}
			});
		} catch (MsalException | InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Expects transactionInfo to be set, as it dereferences it directly.
	 */
	@Override
	public void setLastActionForOriginalId(boolean isLastActionForOriginalId) {
		this.transactionInfo.lastActionForOriginalId = isLastActionForOriginalId;
	}
}
