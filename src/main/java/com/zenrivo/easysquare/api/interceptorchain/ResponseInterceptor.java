/*
 * Logs every request and response, then rewrites two kinds of responses before the caller sees
 * them. For an API5 URL answered with 500, it takes the status code from an HTML Status meta tag.
 * For a send_pdf action that returns a PDF, it swaps the body for plain text.
 */
package com.zenrivo.easysquare.api.interceptorchain;

import android.net.Uri;
import android.util.Base64;

import com.zenrivo.easysquare.api.APIConstants;
import com.zenrivo.easysquare.util.esqlog.EsqLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Interceptor that logs requests and responses and rewrites responses which should be analyzed by
 * our own logic instead of okHttp. An API5 response with code 500 gets the status code given in
 * its Status meta tag. A successful send_pdf action response carrying a PDF is replaced by a plain
 * "OK" text response.
 */
public class ResponseInterceptor implements Interceptor {

  final String STATUS_HTML = "meta[http-equiv=\"Status\"]";

  @Override public Response intercept(Chain chain) throws IOException {
    EsqLog.logRequest(chain.request());
    Response response = chain.proceed(chain.request());
    EsqLog.logResponse(chain.request(), response);
    if (isApi5Request(chain.request()) && response.code() == 500) {
      // Copies up to 1 MiB of the body without consuming it, because string() on the next line
      // consumes the original. The copy becomes the rewritten response's body.
      ResponseBody peekBody = response.peekBody(1048576);

      String html = response.body() != null ? response.body().string() : "";
      Document doc = Jsoup.parse(html);
      if (doc != null && doc.select("meta[http-equiv=\"Status\"]").hasAttr("content")) {
        // With content="401" the response gets code 401 and the message constant. A non-numeric
        // value makes parseInt throw out of intercept.
        int responseCode = Integer.parseInt(
            doc.select("meta[http-equiv=\"Status\"]").attr("content"));
        response = response.newBuilder()
            .code(responseCode)
            .body(peekBody)
            .message(APIConstants.CHANGE_RESPONSE_CODE_FROM_500_TO_401)
            .build();
      } else {
        // Without a Status tag the code stays 500, but the consumed body is replaced by the copy.
        response = response.newBuilder().body(peekBody).build();
      }
    } else if (isActionSendPdf(chain.request())) {
      if (response.code() == 200) {
        String contentType = response.header("content-type");
        // Any content type containing "pdf", such as application/pdf, qualifies.
        if (contentType != null && contentType.contains("pdf")) {
          ResponseBody peekBody = ResponseBody.create(
              "OK",
              MediaType.parse("text/plain"));
          response = response.newBuilder()
              .code(200)
              .body(peekBody)
              .message("OK")
              .build();
        }
      }
    }
    return response;
  }

  private boolean isApi5Request(Request request) {
    return request.url().toString().contains(APIConstants.API5_REQUEST);
  }

  private boolean isActionSendPdf(Request request){
    // The sap-ffield_b64 parameter is Base64-decoded as UTF-8 and searched for the send_pdf action
    // marker. Without that parameter, this returns false.
    String encodedString = Uri.parse(request.url().toString()).getQueryParameter("sap-ffield_b64");
    if(encodedString != null){
      byte[] data = Base64.decode(encodedString, Base64.DEFAULT);
      String decodedstring = new String(data, StandardCharsets.UTF_8);

      if(decodedstring.contains("action&name=send_pdf")){
        return true;
      }
    }

    return false;
  }

}
