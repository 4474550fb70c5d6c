/*
 * Lets each request through unchanged, then reads the x-csrf-token header of the answer and stores
 * a usable value. Requests sent afterwards can then carry the latest token the server issued.
 */
package com.zenrivo.easysquare.api.interceptorchain;

import android.preference.PreferenceManager;

import com.zenrivo.easysquare.EasysquareApplication;
import com.zenrivo.easysquare.api.APIConstants;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Keeps the CSRF token that the server hands out in the x-csrf-token answer header in the default
 * preferences under the same name, where EasySquareCallBuilder.addCsrfTokenHeader reads it.
 */
public class TokenHeaderInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        String key = APIConstants.Parameter.X_CSRF_TOKEN.toString();
        String token = response.header(key);
        // A missing or empty header, or one equal to the FETCH value in any case, is skipped, so
        // none of these ever overwrites a stored token.
        if (token != null && !token.isEmpty() && !token.equalsIgnoreCase(APIConstants.Parameter.FETCH.toString())) {
            Timber.d("x-csrf-token received");
            // apply updates the preferences in memory at once and writes them to disk in the
            // background.
            PreferenceManager.getDefaultSharedPreferences(EasysquareApplication.getInstance())
                    .edit()
                    .putString(key, token)
                    .apply();
        }
        return response;
    }
}
