/*
 * Lazily holds one RestClient, and in it three Retrofit services for EasysquareApi. Two use
 * scalars plus XML converters: one on the authenticated OkHttp client and one on the client
 * without auth. The third uses Gson on the authenticated client. Every getter first calls update,
 * which compares the current server setting with the URL the services were last built for and
 * rebuilds all three only when they differ. Because update is synchronized, a changed setting is
 * applied by the next getter call on any thread.
 */
package com.zenrivo.easysquare;

import androidx.core.content.ContextCompat;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.api.EasysquareApi;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

/**
 * The Retrofit clients of EasysquareApi. Every call passes its full URL; the base URL is the
 * server setting (APIConstants.currentEasysquareServerUrl), read on each call, and the clients are
 * built again when it changes.
 */
public class RestClient {
    private static RestClient instance;

    private String baseUrl;
    private Retrofit retrofit;
    private EasysquareApi api;
    private EasysquareApi apiWithJson;
    private EasysquareApi apiWithoutAuth;

    private RestClient() {
    }

    /**
     * Synchronized so that two threads calling for the first time cannot create two instances.
     */
    public static synchronized RestClient getInstance() {
        if (instance == null) {
            instance = new RestClient();
        }
        return instance;
    }

    /**
     * The server setting with the trailing "/" that Retrofit needs of a base URL.
     */
    public static String baseUrl() {
        String url = APIConstants.currentEasysquareServerUrl();
        // A setting ending in "api" becomes "api/", and one already ending in a slash is returned
        // unchanged; without the slash, Retrofit's builder rejects the base URL.
        return url.endsWith("/") ? url : url + "/";
    }

    private synchronized void update() {
        String url = baseUrl();
        // baseUrl starts out null, so the first call always builds the services; later calls
        // return at once while the setting stays the same.
        if (url.equals(baseUrl)) {
            return;
        }
        OkSingleton okSingleton = OkSingleton.getInstance();
        retrofit = xmlRetrofit(url, okSingleton.getOkHttpClient());
        api = retrofit.create(EasysquareApi.class);
        apiWithoutAuth = xmlRetrofit(url, okSingleton.getOkHttpClientWithoutAuth()).create(EasysquareApi.class);
        // The JSON service shares the authenticated OkHttp client with the XML one, but it has
        // only the Gson converter.
        apiWithJson = new Retrofit.Builder()
                .baseUrl(url)
                .callbackExecutor(ContextCompat.getMainExecutor(EasysquareApplication.getInstance()))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okSingleton.getOkHttpClient())
                .build()
                .create(EasysquareApi.class);
        // The URL is recorded only after all three services are built, so if building throws,
        // baseUrl keeps its old value and the next call tries again.
        baseUrl = url;
    }

    /**
     * Scalars first, so that String bodies and answers stay plain text; everything else is XML.
     * Callbacks run on the main thread, as Retrofit arranges by itself on a device.
     */
    private static Retrofit xmlRetrofit(String url, OkHttpClient client) {
        return new Retrofit.Builder()
                .baseUrl(url)
                .callbackExecutor(ContextCompat.getMainExecutor(EasysquareApplication.getInstance()))
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(SimpleXmlConverterFactory.createNonStrict(EasysquareApplication.getSerializer()))
                .client(client)
                .build();
    }

    public EasysquareApi getApi() {
        // Each getter refreshes first, so a changed server setting takes effect without restarting
        // the app.
        update();
        return api;
    }

    public EasysquareApi getApiWithJson() {
        update();
        return apiWithJson;
    }

    public EasysquareApi getApiWithoutAuth() {
        update();
        return apiWithoutAuth;
    }

    public Retrofit getRetrofit() {
        update();
        return retrofit;
    }
}
