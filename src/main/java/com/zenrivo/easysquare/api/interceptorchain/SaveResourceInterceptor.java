package com.zenrivo.easysquare.api.interceptorchain;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.cache.ResourceCache;
import com.zenrivo.easysquare.data.forms.ResourceResult;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

import org.simpleframework.xml.Serializer;

import timber.log.Timber;

/**
 * Interceptor for caching resources that have been uploaded.
 */
public class SaveResourceInterceptor implements Interceptor {

  private Serializer serializer;
  private final ResourceCache diskLruCache;

  public SaveResourceInterceptor(Serializer serializer, ResourceCache diskLruCache) {
    this.serializer = serializer;
    this.diskLruCache = diskLruCache;
  }

  /**
   * For Image, Audio, Log, Pdf and Choice save requests, replaces the body (a ResourceResult XML holding a
   * local path) with the file itself. It also copies that file into the cache before sending.
   */
  @Override public Response intercept(Chain chain) throws IOException {

    Request request = chain.request();

    String resourcePathToSerialize = null;
    String id = null;
    if (isSupportedByResourceInterceptor(request)) {
      // An unreadable or non-XML body throws ResourceInterceptorException here, outside the try
      // below, so it leaves intercept.
      resourcePathToSerialize = getResourcePathToSerializeFromRequest(request);
      try {
        request = buildRequestFromFile(request, resourcePathToSerialize);
        id = request.url().queryParameter("id");
        if (id == null || id.isEmpty()) {
          id = UUID.randomUUID().toString();
        }
        // A missing file is only logged by buildRequestFromFile, so FileInputStream throws
        // FileNotFoundException here. Only images get a real cache type; audio and log files are
        // stored as NOT_SUPPORTED.
        saveResourceToCache(new FileInputStream(resourcePathToSerialize), id,
            getResourceCacheType(request.toString()));
      } catch (ResourceInterceptorException e) {
        Timber.e(e);
      }
    }

    // Sends the rewritten request carrying the file contents.
    Response response = chain.proceed(request);

    Response newResponse = null;

    // The check runs on the rewritten request; only the body changed, so the URL and the outcome
    // stay the same.
    if (isSupportedByResourceInterceptor(request) && (response.code() == 200
        || response.code() == 201)) {
      newResponse = buildNewResponse(request, response, id);
    } else {
      newResponse = response;
    }

    return newResponse;
  }

  /**
   * Builds POST request that sends the file through HTTP
   * @param oldRequest object containing ResourceUpload POST
   * @param resourcePath on the local device
   * @return HTTP POST request
   */
  private Request buildRequestFromFile(Request oldRequest, String resourcePath) {
    File file = new File(resourcePath);
    if (!file.exists()) {
      Timber.e(new ResourceInterceptorException(
          "File " + resourcePath + " cannot be found during resource upload"));
    }
    // Example: "photo.JPG" yields extension "JPG", lowercased to "jpg" for the lookup. An unknown
    // extension falls back to application/octet-stream.
    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

    RequestBody formBody = RequestBody.create(
        MediaType.parse(mimeType == null ? "application/octet-stream" : mimeType), file);

    return oldRequest.newBuilder().post(formBody).build();
  }

  /**
   * Reads the file path from the ResourceUpload Request body
   */
  private String getResourcePathToSerializeFromRequest(Request request) {
    String resourcePathToSerialize = null;

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    try (Sink sink = Okio.sink(byteArrayOutputStream)) {
      BufferedSink buffer = Okio.buffer(sink);
      // With no body the content is empty, parsing fails and ResourceInterceptorException is
      // thrown.
      if (request.body() != null) {
        request.body().writeTo(buffer);
      }

      String content = buffer.buffer().readUtf8();
      // The body must deserialize to ResourceResult, whose resource URL is taken as the local file
      // path.
      ResourceResult resource = serializer.read(ResourceResult.class, content);
      resourcePathToSerialize = resource.getResourceUrl();
    } catch (Exception readExc) {
      EsqLog.logException("Could not read resource path from ResourceUpload Request", readExc);
      throw new ResourceInterceptorException(
          "Could not read resource path from ResourceUpload Request");
    } finally {
      try {
        byteArrayOutputStream.close();
      } catch (IOException e) {
        EsqLog.logException("Could not read resource path from ResourceUpload Request", e);
      }
    }

    return resourcePathToSerialize;
  }

  /**
   * Returns a copy of the response whose body is the XML result with the resource id; log uploads
   * are returned unchanged.
   */
  private Response buildNewResponse(Request request, Response response, String id) {
    // Log uploads are sent and cached, but their response reaches the caller as the server sent
    // it.
    if (APIConstants.ResourceType.LOG.toString()
        .equals(request.url().queryParameter("resourceType"))) {
      return response;
    }
    String requestString = request.toString();
    // The id is the cache key: the id query parameter, or the generated UUID.
    String xmlString = getXmlStringForRequest(requestString, id);

    return response.newBuilder().body(
        ResponseBody.create(MediaType.parse("application/xml"), xmlString == null ? "" : xmlString))
        .build();
  }

  /**
   * Builds the ResourceResult XML for image, audio, PDF and catalog uploads, or null otherwise.
   */
  private String getXmlStringForRequest(String requestString, String clientIdentifier) {
    if (isPostImageRequest(requestString) || isPostAudioRequest(requestString) || isPostFileRequest(requestString)) {
      // Audio gets a result here even though it is cached as NOT_SUPPORTED.
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ResourceResult>" + clientIdentifier
          + "</ResourceResult>";
    }
    return null;
  }

  private void saveResourceToCache(InputStream inputStream, String id, APIConstants.ResourceType resourceType)
      throws ResourceInterceptorException {
    diskLruCache.put(id, inputStream, resourceType);
    try {
      inputStream.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Checks if request-response should be held locally.
   *
   * @param request Request object
   * @return true if the request-response should be filtered.
   */
  private boolean isSupportedByResourceInterceptor(Request request) {
    return isPostImageRequest(request.toString()) || isPostAudioRequest(request.toString())
        || isPostLogRequest(request.toString()) || isPostFileRequest(request.toString());
  }

  private boolean isPostFileRequest(String request) {
    return (request.contains("resourceType=Pdf") || request.contains("resourceType=Choice"))
        && request.contains("name=save");
  }

  private boolean isPostLogRequest(String request) {
    // All three checks need "name=save" anywhere in the request string, not only as a query
    // parameter.
    return request.contains("resourceType=Log") && request.contains("name=save");
  }

  private boolean isPostImageRequest(String request) {
    return request.contains("resourceType=Image") && request.contains("name=save");
  }

  private boolean isPostAudioRequest(String request) {
    return request.contains("resourceType=Audio") && request.contains("name=save");
  }

  private APIConstants.ResourceType getResourceCacheType(String requestString) {
    if (isPostImageRequest(requestString)) {
      return APIConstants.ResourceType.IMAGE;
    } else {
      return APIConstants.ResourceType.NOT_SUPPORTED;
    }
  }
}
