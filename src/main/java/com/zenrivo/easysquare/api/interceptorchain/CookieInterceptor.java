/*
 * Passes each request on unchanged and returns the answer unchanged. Its only effect is a debug
 * log line naming the request's path when the answer carries at least one Set-Cookie header.
 */
package com.zenrivo.easysquare.api.interceptorchain;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

import timber.log.Timber;

/**
 * Session cookies: the cookie jar of the authenticated client keeps and sends them; this logs when
 * an answer sets a new one.
 */
public class CookieInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (!response.headers("Set-Cookie").isEmpty()) {
            Timber.d("Session cookie set by %s", response.request().url().encodedPath());
        }
        return response;
    }
}
