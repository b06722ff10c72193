/*
 * Delivers the reply to an app-info HTTP request to a FenriTiaAppObserver in one of two styles.
 * Observers that also implement RMSResponseCallback get a status code, message and detail through
 * AppInstaller.handleResponse. Plain observers receive only the "data" object, or null. Each
 * request ends in exactly one observer call, whether the network fails, the reply is parsed or
 * parsing fails.
 */
package app.installer;

import android.util.Log;

import com.mirerio.touchoneframework.app.RMSResponseCallback;
import com.mirerio.touchoneframework.app.FenriTiaAppObserver;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfoCallback implements Callback {
    public final AppInstaller installer = AppInstaller.Holder.INSTANCE;
    public final FenriTiaAppObserver observer;

    public AppInfoCallback(FenriTiaAppObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.d(AppInstaller.LOG_TAG, "onFailure");
        // A transport failure has no HTTP status, so RMS observers get code 0 and the exception
        // message.
        if (observer instanceof RMSResponseCallback) {
            ((RMSResponseCallback) observer).onFail(0, e.getMessage(), "");
        } else {
            observer.onDidReceiveAppInfo(null);
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        Log.d(AppInstaller.LOG_TAG, "response: " + response.toString());
        JSONObject result = null;
        try {
            if (observer instanceof RMSResponseCallback) {
                // handleResponse checks the HTTP status and does all the reporting itself, so the
                // return skips the plain-observer call below.
                AppInstaller.handleResponse(installer, response, (RMSResponseCallback) observer);
                return;
            }
            ResponseBody body = response.body();
            // This path does not check the HTTP status. An absent body becomes "", which
            // JSONObject rejects, and a missing "data" key also throws, so both cases leave result
            // null.
            result = new JSONObject(body != null ? body.string() : "").getJSONObject("data");
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        observer.onDidReceiveAppInfo(result);
    }
}
