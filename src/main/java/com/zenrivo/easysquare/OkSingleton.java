/*
 * Builds, once per process, two OkHttpClient instances that share timeouts, a 10 MiB disk cache, a
 * dispatcher and the same interceptor chain; only one of them has the app's persistent cookie jar.
 * Before building, the platform security provider is updated through Google Play services, and a
 * failure there is only logged. Callers get the single instance through getInstance and choose a
 * client, and clearCookies empties the jar of the cookie-carrying client.
 */
package com.zenrivo.easysquare;

import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.google.android.gms.security.ProviderInstaller;
import com.zenrivo.easysquare.api.interceptorchain.CookieInterceptor;
import com.zenrivo.easysquare.api.interceptorchain.GetResourceInterceptor;
import com.zenrivo.easysquare.api.interceptorchain.ResponseInterceptor;
import com.zenrivo.easysquare.api.interceptorchain.SaveResourceInterceptor;
import com.zenrivo.easysquare.api.interceptorchain.TokenHeaderInterceptor;
import com.zenrivo.easysquare.api.interceptorchain.XmlCompletionInterceptor;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import timber.log.Timber;

public class OkSingleton {
    /**
     * Idle dispatcher threads are kept for 60,000 ms before they end.
     */
    private static final int HTTP_TIMEOUT_RELEASE_KEEPALIVE = 60_000;

    private final OkHttpClient okHttpClientWithoutAuth;
    private final OkHttpClient okHttpClient;

    private OkSingleton() {
        try {
            // Any failure is caught so the clients are still built, using whatever security
            // provider is already installed.
            ProviderInstaller.installIfNeeded(EasysquareApplication.getInstance());
        } catch (Exception e) {
            Timber.e(e);
        }
        ResponseInterceptor responseInterceptor = new ResponseInterceptor();
        SaveResourceInterceptor saveResourceInterceptor = new SaveResourceInterceptor(EasysquareApplication.getSerializer(), EasysquareApplication.getResourceCache());
        XmlCompletionInterceptor xmlCompletionInterceptor = new XmlCompletionInterceptor();
        GetResourceInterceptor getResourceInterceptor = new GetResourceInterceptor(EasysquareApplication.getResourceCache());
        CookieInterceptor cookieInterceptor = new CookieInterceptor();
        final TokenHeaderInterceptor tokenHeaderInterceptor = new TokenHeaderInterceptor();
        // Both clients share this cache in the app's cache directory.
        Cache cache = new Cache(EasysquareApplication.getInstance().getCacheDir(), 10 * 1024 * 1024);
        // With zero core threads, an unbounded maximum and a SynchronousQueue, every call is
        // handed straight to an idle thread or a new one, and idle threads exit after the
        // keep-alive. MIN_PRIORITY + 4 equals 5, the same value as Thread.NORM_PRIORITY.
        final ThreadPoolExecutor backgroundThreadsExecutor = new ThreadPoolExecutor(
                0,
                Integer.MAX_VALUE,
                HTTP_TIMEOUT_RELEASE_KEEPALIVE,
                TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(),
                runnable -> {
                    Thread thread = new Thread(runnable, "Low Priority Dispatcher");
                    thread.setPriority(Thread.MIN_PRIORITY + 4);
                    return thread;
                });
        // All three timeouts come from R.integer.timeout and are read as milliseconds. Application
        // interceptors run in the order they are added; the network interceptor runs for each
        // network exchange and is skipped for responses served from the cache.
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(EasysquareApplication.getInstance().getApplicationContext().getResources().getInteger(R.integer.timeout), TimeUnit.MILLISECONDS)
                .connectTimeout(EasysquareApplication.getInstance().getApplicationContext().getResources().getInteger(R.integer.timeout), TimeUnit.MILLISECONDS)
                .writeTimeout(EasysquareApplication.getInstance().getApplicationContext().getResources().getInteger(R.integer.timeout), TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .retryOnConnectionFailure(true)
                .dispatcher(new Dispatcher(backgroundThreadsExecutor))
                .cache(cache)
                .addNetworkInterceptor(responseInterceptor)
                .addInterceptor(saveResourceInterceptor)
                .addInterceptor(xmlCompletionInterceptor)
                .addInterceptor(getResourceInterceptor)
                .addInterceptor(cookieInterceptor)
                .addInterceptor(tokenHeaderInterceptor);

        // Order matters: this client is built before the cookie jar is set and keeps OkHttp's
        // default jar that stores nothing; reversing the two builds would give both clients the
        // persistent jar.
        okHttpClientWithoutAuth = builder.build();
        okHttpClient = builder
                .cookieJar(EasysquareApplication.getCookieJar())
                .build();
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpClient;
    }

    public OkHttpClient getOkHttpClientWithoutAuth() {
        return okHttpClientWithoutAuth;
    }
    /**
     * The cast succeeds only while the authenticated client is built with a PersistentCookieJar;
     * the client without the jar has no cookies to clear.
     */
    public void clearCookies() {
        ((PersistentCookieJar) okHttpClient.cookieJar()).clear();
    }

    /**
     * JVM class initialisation is thread-safe, so the instance is built exactly once, on the first
     * getInstance call.
     */
    private static class LazyHolder {
        private static final OkSingleton INSTANCE = new OkSingleton();
    }

    public static OkSingleton getInstance() {
        return LazyHolder.INSTANCE;
    }

}
