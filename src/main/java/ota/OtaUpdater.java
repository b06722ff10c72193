/*
 * Checks for and applies OTA system updates from the API service host. checkUpdate asks the host
 * for this device's OTA info and hands the reply's "data" object (or null) to the observer.
 * doUpdate downloads the named package through FetchCallback to the download cache as update.zip (the file whose MD5
 * FenriTiaManager.getOtaPackageMd5sum reports), then checks its MD5, verifies its signature and
 * installs it through RecoverySystem, reporting each FenriTiaOtaStatus step and the download
 * progress to the observer.
 */
package ota;

import android.content.Context;
import android.os.Environment;
import android.os.RecoverySystem;
import android.util.Log;

import com.mirerio.touchoneframework.FenriTiaManager;
import com.mirerio.touchoneframework.ota.FenriTiaFetchObserver;
import com.mirerio.touchoneframework.ota.FenriTiaOtaObserver;
import com.mirerio.touchoneframework.ota.FenriTiaOtaStatus;
import com.mirerio.touchoneframework.util.DigestUtils;

import java.io.File;
import java.io.IOException;

import codec.ApiClient;
import codec.DeviceSettings;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class OtaUpdater {

    private static final String TAG = "OtaUpdater";

    public static void checkUpdate(Context context, FenriTiaOtaObserver observer) {
        String url = FenriTiaManager.getInstance().getHost(context) + "/v1/ota/devices/" + DeviceSettings.getProperty(context, "serial");
        ApiClient.getInstance().send(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                observer.onDidReceiveOtaInfo(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject info = null;
                try (ResponseBody body = response.body()) {
                    // As with the other backend replies, an empty body or a missing "data" gives null.
                    info = new JSONObject(body != null ? body.string() : "").getJSONObject("data");
                } catch (Exception e) {
                    Log.w(TAG, "checkUpdate: " + e);
                }
                observer.onDidReceiveOtaInfo(info);
            }
        });
    }

    public boolean doUpdate(Context context, String packageName, String md5, FenriTiaOtaObserver observer) {
        File packageFile = new File(Environment.getDownloadCacheDirectory(), "update.zip");
        String url = FenriTiaManager.getInstance().getHost(context) + "/v1/ota/packages/" + packageName;
        status(observer, FenriTiaOtaStatus.OTA_DOWNLOAD_STARTED);
        // The download goes through FetchCallback; its steps are reported as OTA statuses.
        ApiClient.getInstance().send(url, new FetchCallback(new FenriTiaFetchObserver() {
            private boolean started;

            @Override
            public void onError(String message) {
                Log.w(TAG, "download: " + message);
                status(observer, FenriTiaOtaStatus.OTA_DOWNLOADED_FAILED);
            }

            @Override
            public void onFetchCompleted(String path) {
                status(observer, FenriTiaOtaStatus.OTA_DOWNLOADED_COMPLETED);
                apply(context, packageFile, md5, observer);
            }

            @Override
            public void onFetchProgress(long progress, long total) {
                if (!started) {
                    started = true;
                    status(observer, FenriTiaOtaStatus.OTA_DOWNLOAD_IN_PROGRESS);
                }
                observer.onOtaDownloadProgress(progress, total);
            }
        }, packageFile.getName(), packageFile.getParent()));
        return true;
    }

    private static void apply(Context context, File packageFile, String md5, FenriTiaOtaObserver observer) {
        status(observer, FenriTiaOtaStatus.OTA_PACKAGE_MD5_CHECKING);
        String actual = DigestUtils.getFileMD5(packageFile);
        if (actual == null || !actual.equalsIgnoreCase(md5)) {
            status(observer, FenriTiaOtaStatus.OTA_PACKAGE_MD5_NOT_MATCHED);
            return;
        }
        status(observer, FenriTiaOtaStatus.OTA_PACKAGE_MD5_CHECKED);
        try {
            status(observer, FenriTiaOtaStatus.OTA_PACKAGE_SIGNATURE_VERIFYING);
            // Checks the package signature against the device's OTA certificates.
            RecoverySystem.verifyPackage(packageFile, null, null);
            status(observer, FenriTiaOtaStatus.OTA_PACKAGE_SIGNATURE_VERIFIED);
            status(observer, FenriTiaOtaStatus.OTA_PACKAGE_INSTALLING);
            // Writes the recovery command and reboots into recovery to install the package.
            RecoverySystem.installPackage(context, packageFile);
        } catch (Exception e) {
            Log.e(TAG, "apply: " + e);
        }
    }

    private static void status(FenriTiaOtaObserver observer, FenriTiaOtaStatus status) {
        observer.onOtaStatusChanged(status.getCode());
    }

    public static final class Holder {
        /**
         * The instance is created when Holder is first accessed, through JVM class initialization.
         */
        public static final OtaUpdater INSTANCE = new OtaUpdater();
    }
}
