/*
 * Opens an HTTP GET through the shared OkHttp client and returns the response body as a stream. It
 * returns null, after logging, when offline, when the status is not successful, or when the URL is
 * malformed or the call fails with an IOException.
 */
package rs.lib.download;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.AppLog;

public class OkHttpUtil {
   public static InputStream openStream(Uri inUri) {
      InputStream stream = null;
      log("fromOKHttp: uri=%s", inUri);

      try {
         OkHttpClient client = HttpLoader.getSharedClient();
         URL url = new URL(inUri.toString());
         Request request = (new Request.Builder()).url(url).build();
         // While offline no request is made and null is returned.
         if(!OfflineState.isOffline()) {
            Response response = client.newCall(request).execute();
            if(response == null) {
               log("fromOKHttp: response null");
            } else if(!response.isSuccessful()) {
               log("fromOKHttp: response code=%d, success=%b", new Object[]{Integer.valueOf(response.code()), Boolean.valueOf(response.isSuccessful())});
               // A failed response is closed here because its body is never handed out.
               response.close();
            } else {
               // The response stays open; closing the returned stream is what releases it.
               InputStream inputStream = response.body().byteStream();
               stream = inputStream;
            }
         }
      } catch (MalformedURLException malformedURLException) {
         AppLog.logException(malformedURLException);
      } catch (IOException ioException) {
         AppLog.logException(ioException);
      }

      return stream;
   }

   /**
    * The message is built with String.format, so format needs a placeholder for each argument.
    */
   private static void log(String format, Object... args) {
      AppLog.log(String.format("OkHttpUtil: " + format, args));
   }
}
