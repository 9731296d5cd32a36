package app.net;

import android.os.Handler;

import java.io.IOException;

import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reads the body bytes of a successful response and hands them, with a success flag,
 * to the callback on the handler's thread. Failures deliver (null, false).
 */
public final class BytesCallback implements Callback {
   public final Handler handler;
   public final Function2 callback;

   public BytesCallback(Handler handler, Function2 callback) {
      this.handler = handler;
      this.callback = callback;
   }

   public static final void deliverFailure(Function2 callback) {
      callback.invoke(null, Boolean.FALSE);
   }

   @Override
   public final void onFailure(Call call, IOException e) {
      Handler handler = this.handler;
      Function2 callback = this.callback;
      handler.post(() -> deliverFailure(callback));
   }

   @Override
   public final void onResponse(Call call, Response response) throws IOException {
      byte[] bytes;
      try {
         // Only a 2xx body is read. Any other status yields null, which becomes (null, false) like
         // a network failure.
         bytes = response.isSuccessful() ? response.body().bytes() : null;
      } catch (Throwable e) {
         try {
            throw e;
         } finally {
            // Posts (null, false) for the read error and closes the response before the error
            // propagates.
            this.handler.post(() -> deliverFailure(this.callback));
            CloseableKt.closeFinally(response, e);
         }
      }
      CloseableKt.closeFinally(response, null);
      Handler handler = this.handler;
      Function2 callback = this.callback;
      byte[] body = bytes;
      handler.post(() -> deliverBytes(callback, body));
   }

   public static final void deliverBytes(Function2 callback, byte[] bytes) {
      // The flag tracks non-null only, so a 2xx with an empty body delivers an empty array and
      // true.
      callback.invoke(bytes, bytes != null);
   }
}
