/*
 * Turns successful GET downloads of images, PDFs, audio and choice catalogs into cache entries and
 * tells the caller where the resource was stored. The request goes out unchanged. A 200 or 201
 * response with a body is then matched by substring checks on the request's string form, which
 * holds its URL. Its body stream is written into the ResourceCache under an id, and the response
 * is replaced by a copy whose body is a small ResourceResult XML holding that id.
 */
package com.zenrivo.easysquare.api.interceptorchain;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.cache.ResourceCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Interceptor for caching resources that have been downloaded with a GET request.
 */
public class GetResourceInterceptor implements Interceptor {

  /**
   * Required by every get check here, except the pui_xmlpdf alternative in the PDF check.
   */
  private static final String COMMAND_GET = "command=get";
  private final ResourceCache diskLruCache;

  public GetResourceInterceptor(ResourceCache diskLruCache) {
    this.diskLruCache = diskLruCache;
  }

  @Override public Response intercept(Chain chain) throws IOException {
    Request request = chain.request();
    Response response = chain.proceed(request);

    ResponseBody body = response.body();
    Response newResponse = null;

    if (isSupportedByResourceInterceptor(request, response, body)) {
      // The id query parameter is both the cache key and the XML content. An absent or empty id
      // gets a random UUID, so the caller still receives a key that finds the stored entry.
      String id = request.url().queryParameter("id");
      if (id == null || id.isEmpty()) {
        id = UUID.randomUUID().toString();
      }
      // The body stream is consumed here, before the new response is built. buildNewResponse only
      // reads the old body's content type.
      saveResourceToCache(body.byteStream(), id, getResourceCacheType(request.toString()));
      newResponse = buildNewResponse(request, response, body, id);
    }
    if (newResponse != null) {
      // The original response is closed because its body has been read and is being replaced.
      response.close();
      return newResponse;
    }
    return response;
  }

  /**
   * Returns a copy of the response whose body is the XML result pointing to the cached resource.
   */
  private Response buildNewResponse(Request request, Response response, ResponseBody body,
      String cachePath) {
    // For a URL with command=get&resourceType=Image&id=42, the new body is
    // <ResourceResult>42</ResourceResult>, with the original content type.
    String xmlString = getXmlStringForRequest(request.toString(), cachePath);
    return response.newBuilder().body(
        ResponseBody.create(body.contentType(), xmlString == null ? "" : xmlString)).build();
  }

  private void saveResourceToCache(InputStream inputStream, String id, APIConstants.ResourceType resourceType)
      throws ResourceInterceptorException {
    // The stream is closed after the cache has read it. A failed close is only printed, and the
    // entry stays cached.
    diskLruCache.put(id, inputStream, resourceType);
    try {
      inputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the ResourceResult XML for a supported request, or null otherwise.
   */
  private String getXmlStringForRequest(String request, String cachePath) {
    if (isGetImageRequest(request) || isGetChoiceCatalogRequest(request) || isGetPdfRequest(request)
        || isGetAudioRequest(request)) {
      return "<ResourceResult>" + cachePath + "</ResourceResult>";
    }
    return null;
  }

  /**
   * Checks if request-response should be held locally.
   *
   * @param request Request object
   * @param response Response object
   * @param body responseBody object
   * @return true if the request-response should be filtered.
   */
  private boolean isSupportedByResourceInterceptor(Request request, Response response,
      ResponseBody body) {
    // Any other status code, or a missing body, leaves the response untouched.
    if (body != null && (response.code() == 200
        || response.code() == 201)) {
      if (isGetImageRequest(request.toString())) {
        return true;
      } else if (isGetPdfRequest(request.toString())) {
        return true;
      } else if (isGetAudioRequest(request.toString())) {
        return true;
      } else if (isGetChoiceCatalogRequest(request.toString())) {
        return true;
      }
    }
    return false;
  }

  private boolean isGetImageRequest(String requestString) {
    return requestString.contains("resourceType=Image") && requestString.contains(COMMAND_GET);
  }

  private boolean isGetChoiceCatalogRequest(String requestString) {
    return requestString.contains("resourceType=Choice") && requestString.contains(COMMAND_GET);
  }

  private boolean isGetPdfRequest(String requestString) {
    // pui_xmlpdf alone counts as a PDF download, even without command=get.
    return (requestString.contains("resourceType=Pdf") && requestString.contains(COMMAND_GET))
        || requestString.contains("pui_xmlpdf");
  }

  private boolean isGetAudioRequest(String requestString) {
    return requestString.contains("resourceType=Audio") && requestString.contains(COMMAND_GET);
  }

  /**
   * The order of checks decides the type when several match. A string holding both
   * resourceType=Image and pui_xmlpdf yields IMAGE.
   */
  private APIConstants.ResourceType getResourceCacheType(String requestString) {
    if (isGetImageRequest(requestString)) {
      return APIConstants.ResourceType.IMAGE;
    } else if (isGetAudioRequest(requestString)) {
      return APIConstants.ResourceType.AUDIO;
    } else if (isGetChoiceCatalogRequest(requestString)) {
      return APIConstants.ResourceType.CHOICE;
    } else if (isGetPdfRequest(requestString)) {
      return APIConstants.ResourceType.PDF;
    } else {
      return APIConstants.ResourceType.NOT_SUPPORTED;
    }
  }
}
