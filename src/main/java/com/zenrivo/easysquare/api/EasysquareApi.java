/*
 * Declares the server calls as a Retrofit interface, where each annotation marks a method as an
 * HTTP GET or POST. Every method takes the full address through @Url, which replaces the base URL
 * for that call. Every method also takes a query map and a header map, matching the two maps
 * EasySquareCallBuilder collects. GET methods carry their data only in the query, while POST
 * methods also send a body. Each method returns a Call that does nothing until it is executed or
 * enqueued.
 */
package com.zenrivo.easysquare.api;

import com.zenrivo.easysquare.data.SearchListResponse;
import com.zenrivo.easysquare.data.boxlist.Boxlist;
import com.zenrivo.easysquare.data.forms.FormUrl;
import com.zenrivo.easysquare.data.forms.ResourceResult;
import com.zenrivo.easysquare.data.forms.SaveResult;
import com.zenrivo.easysquare.data.notification.NotificationUpdates;
import com.zenrivo.easysquare.data.onboarding.AuthenticationResponse;
import com.zenrivo.easysquare.data.onboarding.BrandSettings;
import com.zenrivo.easysquare.data.onboarding.PasswordPolicyResponse;
import com.zenrivo.easysquare.data.onboarding.Profile;
import com.zenrivo.easysquare.data.onboarding.VerificationMethodsResponse;
import com.zenrivo.easysquare.data.service.ServiceList;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Main API of this app. Representing each API function using an annotation.
 */

public interface EasysquareApi {

    /**
     * Two authenticate overloads share a response type: this one sends everything in the query,
     * and the POST one also sends the credentials as a body.
     */
    @GET
    Call<AuthenticationResponse> authenticate(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    @POST
    Call<AuthenticationResponse> authenticate(@Url String url, @QueryMap Map<String, String> queryMap, @Body RequestBody jsonCredentials, @HeaderMap Map<String, String> headerMap);

    /**
     * Query the servers about the ESQ's page content;
     *
     * @return ESQ's page content
     */
    @GET
    Call<Boxlist> getBoxlist(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<BrandSettings> getBrandSettings(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    /**
     * A String result requires Retrofit to be configured with a converter that produces plain
     * strings.
     */
    @GET
    Call<String> getDeepQuery(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    /**
     * A ResponseBody result skips conversion and gives the raw response, which the caller must
     * close after reading.
     */
    @GET
    Call<ResponseBody> getForm(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<ResourceResult> getImage(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<NotificationUpdates> getNotificationUpdates(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<PasswordPolicyResponse> getPasswordPolicy(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<Profile> getProfile(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<ServiceList> getServiceList(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<VerificationMethodsResponse> getVerificationMethods(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<FormUrl> invokeAction(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    /**
     * Like getForm, this returns the raw body unconverted.
     */
    @GET
    Call<ResponseBody> openForm(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    /**
     * The form is sent as a prepared JSON string, whereas saveResource below passes an object that
     * the configured converter serialises.
     */
    @POST
    Call<SaveResult> saveForm(@Url String url, @QueryMap Map<String, String> queryMap, @Body String json, @HeaderMap Map<String, String> headerMap);

    @POST
    Call<ResourceResult> saveResource(@Url String url, @QueryMap Map<String, String> queryMap, @Body ResourceResult json, @HeaderMap Map<String, String> headerMap);

    @GET
    Call<SearchListResponse> search(@Url String url, @QueryMap Map<String, String> queryMap, @HeaderMap Map<String, String> headerMap);

    /**
     * Both verification posts take a prebuilt OkHttp RequestBody, so no converter is used for the
     * body, and both return the reply as a String.
     */
    @POST
    Call<String> verificationRequest(@Url String url, @QueryMap Map<String, String> queryMap, @Body RequestBody json, @HeaderMap Map<String, String> headerMap);

    @POST
    Call<String> verifyCode(@Url String url, @QueryMap Map<String, String> queryMap, @Body RequestBody json, @HeaderMap Map<String, String> headerMap);
}
