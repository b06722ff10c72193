/*
 * Installs an APK file through the platform PackageInstaller and turns app-server HTTP replies
 * into RMSResponseCallback calls. install copies the file into a full-install session and commits
 * it, and the outcome is broadcast back to this app. handleResponse is the shared reply parser
 * that AppInfoCallback uses for RMS observers, and Holder supplies the single shared instance.
 */
package app.installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import com.mirerio.touchoneframework.app.RMSResponseCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import install.InstallPreparer;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppInstaller {

    static final String LOG_TAG = "TOFWAppManager";

    public static void install(Context context, File file) {
        new InstallPreparer().prepare(context);
        // The commit result arrives as a broadcast whose action is LOG_TAG, limited to this app's
        // own package so that only its own receivers get it.
        Intent intent = new Intent(LOG_TAG).setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

        try {
            int sessionId = installer.createSession(params);
            try (var session = installer.openSession(sessionId)) {
                // The session entry is named after the file, and the file length is declared as
                // its expected size.
                try (OutputStream os = session.openWrite(file.getName(), 0, file.length());
                     FileInputStream in = new FileInputStream(file)) {
                    byte[] buff = new byte[8192];
                    int n;
                    // Copies in 8192-byte chunks until read returns -1. For example, a 20,000-byte
                    // file is written as 8192, 8192 and 3616 bytes.
                    while ((n = in.read(buff, 0, buff.length)) >= 0) {
                        os.write(buff, 0, n);
                    }
                }
                // Both streams are closed before commit, because a session cannot be committed
                // while it still has open write streams.
                session.commit(pendingIntent.getIntentSender());
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "installer session", e);
        }
    }

    public static void handleResponse(AppInstaller installer, Response response, RMSResponseCallback callback) {
        // Non-2xx replies are reported with the HTTP status and reason phrase before any body is
        // read.
        if (!response.isSuccessful()) {
            response.close();
            callback.onFail(response.code(), response.message(), "");
            return;
        }
        try {
            ResponseBody body = response.body();
            JSONObject entire = new JSONObject(body != null ? body.string() : "");
            JSONObject result = entire.getJSONObject("data");
            // A body without "code" or "msg" reports 200 and "". A missing "data" object throws
            // and is reported as a failure with code 0.
            callback.onSuccess(entire.optInt("code", 200), entire.optString("msg", ""), result);
        } catch (JSONException | IOException exception) {
            callback.onFail(0, exception.getMessage(), exception.toString());
        }
    }

    public static final class Holder {
        /**
         * The instance is created when Holder is first accessed, through JVM class initialization.
         */
        public static final AppInstaller INSTANCE = new AppInstaller();
    }
}
