/*
 * Adapts an OkHttp callback to a one-argument function that receives whether the request
 * succeeded. A transport failure reports false. Otherwise the body is read first and the
 * response's success status is reported. The response is closed on both the normal and the
 * throwing path.
 */
package app.logging2;

import java.io.IOException;

import kotlin.Unit;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ResponseCallback implements Callback {
    public final Function1 callback;

    public ResponseCallback(Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final void onFailure(Call call, IOException ex) {
        call.getClass();
        ex.getClass();
        this.callback.invoke(false);
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        call.getClass();
        response.getClass();
        Function1 function1 = this.callback;
        try {
            // Reading the body to a string consumes it fully before the result is reported; the
            // text itself is discarded.
            response.body().string();
            function1.invoke(response.isSuccessful());
            Unit unit = Unit.INSTANCE;
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                // Closes the response and keeps the caught exception as the one that propagates.
                CloseableKt.closeFinally(response, e);
            }
        }
        CloseableKt.closeFinally(response, null);
    }
}
