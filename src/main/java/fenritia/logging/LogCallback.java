/*
 * OkHttp callback for fire-and-forget requests that only logs, under the LogManager tag, whether a
 * call failed or got a response.
 */
package fenritia.logging;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class LogCallback implements Callback {
  @Override
  public final void onFailure(Call call, IOException ioe) {
    Log.d("LogManager", "onFailure");
  }

  @Override
  public final void onResponse(final Call call, final Response response) {
    Log.d("LogManager", "onResponse");
    response.close();
  }
}
