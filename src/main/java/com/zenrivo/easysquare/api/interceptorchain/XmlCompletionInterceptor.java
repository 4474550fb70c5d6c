package com.zenrivo.easysquare.api.interceptorchain;

import android.text.Html;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Interceptor that completes responses of supported requests with HTTP status code 200 or 201 into
 * an XML body. A response without body gets the request's XML template filled with the status
 * code; otherwise the HTML-escaped body is wrapped into the template. Authentication and
 * notification responses that already have a body are passed through unchanged.
 */
public class XmlCompletionInterceptor implements Interceptor {

  @Override public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Response response = chain.proceed(request);

    ResponseBody body = response.body();
    Response newResponse = null;

    String requestString = request.toString();

    // Templates are applied only to 200 or 201 responses of matching requests that have a body
    // object.
    if (isSupportedBycompletionInterceptor(requestString) && body != null && (
        response.code() == 200 || response.code() == 201)) {
      String xmlString = getXmlStringForRequest(requestString);
      // Only an explicit "Content-Length: 0" counts as empty. Without that header the body is
      // treated as present, since it is known non-null here.
      if (!hasBody(response)) {
        // Example: an empty 201 save reply becomes "<SaveResult>201</SaveResult>". Templates
        // without %s, such as "<response />", come out unchanged.
        String transformedXmlString = String.format(xmlString, response.code());
        newResponse = response.newBuilder()
            .body(ResponseBody.create(body.contentType(), transformedXmlString))
            .build();
      } else {
        // Returns before body.string(), so the original stream stays unread for the caller.
        if (isAuthenticationRequest(requestString) || isNotificationsRequest(requestString)) {
          return response;
        }

        // Escaping keeps body markup as text inside the element; "<a>" becomes "&lt;a&gt;".
        // Passing the body as an argument keeps any "%" in it from acting as a format code.
        String bodyString = Html.escapeHtml(body.string()).replace("&nbsp;", " ");
        String transformedXmlString = String.format(xmlString, bodyString);
        newResponse = response.newBuilder()
            .body(ResponseBody.create(
                body.contentType(),
                transformedXmlString))
            .build();
      }
    }

    if (newResponse != null) {
      response.close();
      return newResponse;
    }

    return response;
  }

  private boolean hasBody(Response response) {
    String contentLength = response.header("Content-Length");
    if (contentLength != null) {
      return !contentLength.equals("0");
    } else {
      return response.body() != null;
    }
  }

  /**
   * Order matters: a request that is both a form save and an action gets the SaveResult template.
   */
  private String getXmlStringForRequest(String request) {
    if (isSaveFormRequest(request)) {
      return "<SaveResult>%s</SaveResult>";
    } else if (isAction(request)) {
      return "<FormUrl>%s</FormUrl>";
    } else if (isDeepQuery(request)) {
      return "<FormUrl>%s</FormUrl>";
    } else if (isAuthenticationRequest(request)) {
      return "<response />";
    } else if (isNotificationsRequest(request)) {
      return "<updates xmlns=\"http://www.zenrivo.com/OPPC/XMLForms\"> </updates>";
    }
    return "";
  }

  /**
   * Checks if the response of the request should be completed by this interceptor.
   *
   * @param request Request string
   * @return true if the request is handled by this interceptor.
   */
  private boolean isSupportedBycompletionInterceptor(String request) {
    return isAction(request) || isDeepQuery(request) || isNotificationsRequest(request)
        || isSaveFormRequest(request) || isAuthenticationRequest(request);
  }

  private boolean isAction(String request) {
    return request.contains("command=action");
  }

  private boolean isDeepQuery(String request) {
    return request.contains("/deepquery?q=");
  }

  private boolean isSaveFormRequest(String request) {
    return request.contains("resourceType=Form") && request.contains("command=save");
  }

  private boolean isNotificationsRequest(String request) {
    return request.contains("notifications");
  }

  /**
   * Plain substrings, so any request string containing these words, such as "register" in a path,
   * counts as authentication.
   */
  private boolean isAuthenticationRequest(String request) {
    return request.contains("authenticate") || request.contains("register") || request.contains(
        "forgotpassword") || request.contains("setpassword");
  }
}
