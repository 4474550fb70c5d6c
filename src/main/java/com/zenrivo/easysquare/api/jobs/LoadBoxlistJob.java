/*
 * Loads the box list in a parallel job that is never persisted. It builds a BOXLIST call, with a
 * type parameter and a geo header when they are given, and hands the parsed list and the request's
 * UTC header to a BoxlistCallback. An empty list is still delivered, then fetched again after a
 * one-second pause through a re-login, up to MAX_REPEATS times. Error codes go through the base
 * retry logic, and network failures end the job with the common network error message.
 */
package com.zenrivo.easysquare.api.jobs;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasySquareCall;
import com.zenrivo.easysquare.api.EasySquareCallBuilder;
import com.zenrivo.easysquare.api.EasysquareApi;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.user.ESQAccount;
import com.zenrivo.easysquare.util.esqlog.EsqLog;
import com.zenrivo.easysquare.util.esqlog.LogSeverity;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LoadBoxlistJob extends BaseQueueJob {

	private String mReason;
	private String mLocationInformation;
		
	public LoadBoxlistJob(ESQAccount account, String locationInformation, String reason) {
		super(account);
		this.mLocationInformation = locationInformation;
		this.mReason = reason;
	}

	@Override
	public QueueJobType getQueueJobType() {
		return QueueJobType.PARALLEL;
	}

	@Override
	public void execute(@NonNull final EasysquareApi api, @NonNull final String customerName) {
		super.execute(api, customerName);

		executeLoadBoxListJob(customerName);
	}

	private void executeLoadBoxListJob(final String customerName) {
		EasySquareCallBuilder builder = new EasySquareCallBuilder().command(APIConstants.Command.BOXLIST);
		// An empty reason is treated like null, so no type parameter is sent.
		if (mReason != null && !mReason.isEmpty()) {
			builder.paramType(mReason);
		}
		if (mLocationInformation != null) {
			builder.addHeaderField(APIConstants.Parameter.GEO_POSITION, mLocationInformation);
		}
		EasySquareCall easysquareApiCall = builder.build();
		currentCall = api.getBoxlist(customerName, easysquareApiCall.getParameters(), easysquareApiCall.headerFields());
		currentCall.enqueue(new Callback<Boxlist>() {

			@Override
			public void onResponse(@NonNull Call<Boxlist> call, @NonNull Response<Boxlist> response) {
				//utc - request utc time
				String utc = "0";
				// Falls back to "0" when the request carried no UTC header.
				if (call.request().header("UTC") != null) {
					utc = call.request().header("UTC");
				}
				if (callback != null) {
					// The callback must implement BoxlistCallback, or the cast below fails.
					if (handleResponseCode(response)) {
						((BoxlistCallback) callback).boxlistLoaded(response.body(), utc);
						if (isBoxlistEmpty(response.body())) {
							retryBecauseOfEmptyBoxlist(customerName);
						} else {
							finish();
						}
					} else {
						tryRepeatRequestWithErrorMessage(response, api, customerName, "The requested boxlist resource was empty.");
					}
				} else {
					finish();
				}
			}

			@Override
			public void onFailure(@NonNull Call<Boxlist> call, @NonNull Throwable t) {
				EsqLog.logException("xml malformed - boxList [" + customerName + "]",
					t instanceof Exception ? (Exception) t : new Exception(t), LogSeverity.WARNING);
				handleErrorWithMessage( LoadBoxlistJob.this.errorMessageHandler.getCommonErrorMessageForNetworkErrors());
				finish();
			}
		});
	}

	private boolean isBoxlistEmpty(final @Nullable Boxlist boxlist) {
		return (boxlist == null || boxlist.getSections().isEmpty());
	}

	private void retryBecauseOfEmptyBoxlist(@NonNull final String customerName) {
		if (numRepeats < MAX_REPEATS) {
			// Handler() posts to the current thread's Looper; the re-login callback counts the
			// repeat and calls execute, which fetches the list again.
			new Handler().postDelayed(() -> tryReAuthenticateUser(api, customerName), 1000);
		} else {
			finish();
		}
	}

	@Override
	public JSONObject toJSONObject() { return null; } // There is no object to serialize

	public interface BoxlistCallback extends EasysquareApiCallback {

		void boxlistLoaded(final Boxlist boxlist, final String utc);
	}
}
