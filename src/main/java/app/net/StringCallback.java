/*
 * Reads each response body as a string and passes it with a success flag to the two-argument
 * callback, calling it directly on whichever thread runs these methods; transport failures pass
 * the exception message with false.
 */
package app.net;

import java.io.IOException;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Passes the response body as a string, with a success flag, to the callback.
 * Failures deliver the exception message and false.
 */
public final class StringCallback implements Callback {
   public final Function2 callback;

   public StringCallback(Function2 callback) {
      this.callback = callback;
   }

   @Override
   public final void onFailure(Call call, IOException e) {
      // The message may be null, so the callback can receive (null, false).
      this.callback.invoke(e.getMessage(), Boolean.FALSE);
   }

   @Override
   public final void onResponse(Call call, Response response) throws IOException {
      Function2 callback = this.callback;
      try {
         if (response.isSuccessful()) {
            callback.invoke(response.body().string(), Boolean.TRUE);
         } else {
            // Error statuses still read the body, so callers get the server's error text.
            callback.invoke(response.body().string(), Boolean.FALSE);
         }
      } catch (Throwable e) {
         try {
            throw e;
         } finally {
            // If reading throws, the callback is skipped and the response is closed as the error
            // propagates.
            CloseableKt.closeFinally(response, e);
         }
      }
      CloseableKt.closeFinally(response, null);
   }
}
