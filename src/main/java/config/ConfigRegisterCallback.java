/*
 * Receives the reply to the device register request and passes the whole parsed JSON body to a
 * configuration observer. ConfigurationManager.register gives it an observer that starts the init
 * request, so the body's "data" field becomes that request's cipher key.
 */
package config;

import android.util.Log;

import com.mirerio.touchoneframework.config.FenriTiaConfigurationObserver;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public final class ConfigRegisterCallback implements Callback {

    public final FenriTiaConfigurationObserver observer;

    public ConfigRegisterCallback(FenriTiaConfigurationObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // A transport failure is reported as a null result.
        observer.onDidReceiveConfigurations(null);
    }

    @Override
    public final void onResponse(Call call, Response response) {
        Log.d("ConfigurationManager", "register.onResponse");
        JSONObject result = null;
        try {
            assert response.body() != null;
            String body = response.body().string();
            // An empty body is treated as "{}", so the observer gets an empty object instead of a
            // parse error.
            if (body.isEmpty()) {
                body = "{}";
            }
            result = new JSONObject(body);
        } catch (Exception e) {
            Log.w("ConfigurationManager", "register.Exception: " + e);
        }
        // A body that cannot be read or parsed is reported as a null result, like a transport
        // failure.
        observer.onDidReceiveConfigurations(result);
    }
}
