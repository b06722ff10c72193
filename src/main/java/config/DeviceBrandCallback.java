/*
 * Parses the device brand reply and passes its "data" object, or null, to a
 * FenriTiaDeviceBrandObserver. Each request leads to exactly one observer call, whether the call
 * fails, the body cannot be read or the JSON has no "data".
 */
package config;

import android.util.Log;

import com.mirerio.touchoneframework.config.FenriTiaDeviceBrandObserver;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceBrandCallback implements Callback {

    public final FenriTiaDeviceBrandObserver observer;

    public DeviceBrandCallback(FenriTiaDeviceBrandObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // A transport failure is reported as a null brand.
        observer.onDidReceiveDeviceBrand(null);
    }

    @Override
    public final void onResponse(Call call, Response response) {
        Log.d("ConfigurationManager", "response: " + response.toString());
        JSONObject result = null;
        try {
            ResponseBody body = response.body();
            // The HTTP status is not checked. An empty body becomes "", which throws
            // JSONException, and a missing "data" also throws, so both leave result null.
            result = new JSONObject(body != null ? body.string() : "").getJSONObject("data");
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }
        observer.onDidReceiveDeviceBrand(result);
    }
}
