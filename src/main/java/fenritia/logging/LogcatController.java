/*
 * Static helpers that report device system information and start or stop the log-forwarding
 * service. reportSystemInfo reads the serial number and OTA checksum from the framework manager
 * singleton, builds null-safe JSON objects and issues a request through the shared ApiClient with
 * a LogCallback. configureLogcatService runs LogSetup, checks READ_LOGS, and always stops
 * LogcatUdpService before any start, so a new destination replaces the old one.
 */
package fenritia.logging;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.mirerio.touchoneframework.FenriTiaManager;
import com.mirerio.touchoneframework.log.LogcatUdpService;

import codec.ApiClient;
import fenritia.setup.LogSetup;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogcatController {
  /**
   * Maps null to an empty string so every JSON value below stays a string; JSONObject.put with a
   * null value would remove the key instead of storing it.
   */
  public static String nullToEmpty(final String str) {
    if (str == null) {
      return "";
    }
    return str;
  }

  public static void reportSystemInfo(
      final String mcuVersion,
      final String reason,
      final String endpoint,
      final String otaVersion,
      final String otaPackageId,
      final String otaPackageUpdatedTime) {
    // The serial number goes into the payload and also becomes a path segment of the request URL.
    String serialNumber = FenriTiaManager.getInstance().getSerialNumber();
    String otaMd5String = FenriTiaManager.getInstance().getOtaPackageMd5sum();
    JSONObject systemInfoObject = new JSONObject();
    JSONObject appObject = new JSONObject();
    try {
      appObject.put("version", nullToEmpty(otaVersion));
      appObject.put("packageId", nullToEmpty(otaPackageId));
      appObject.put("updatedTime", nullToEmpty(otaPackageUpdatedTime));
      appObject.put("otaMd5", nullToEmpty(otaMd5String));
      appObject.put("total", 1);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    // Each object is filled in its own try block, so a JSONException while building the app object
    // still lets the outer object be filled.
    try {
      systemInfoObject.put("os", nullToEmpty(Build.DISPLAY));
      systemInfoObject.put("mcu", nullToEmpty(mcuVersion));
      systemInfoObject.put("serial", nullToEmpty(serialNumber));
      systemInfoObject.put("reason", nullToEmpty(reason));
      systemInfoObject.put("endpoint", nullToEmpty(endpoint));
      systemInfoObject.put("apps", appObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    String url =
        "https://api.device-service.example/device/"
            + serialNumber
            + "/systemInfo";
    // The request's outcome reaches only LogCallback, which logs it; nothing is reported back to
    // the caller.
    ApiClient.getInstance().request(url, systemInfoObject.toString(), new LogCallback());
  }

  /**
   * Stops the current LogcatUdpService.
   * This is required in order to restart the service described below.
   *
   * @param context An Application Context or Activity must be supplied
   */
  public static void stopLogcatService(final Context context) {
    final Intent serviceIntent = new Intent(context, LogcatUdpService.class);

    Log.d("LogManager", "Stop service");

    // stopService returns true only when a running service was actually stopped, so the second log
    // line marks a real stop.
    if (context.stopService(serviceIntent)) {
      Log.d("LogManager", "Service Stopped!");
    }
  }

  /**
   * Starts or stops the Logcat Service, provided READ_LOGS is granted.
   *
   * @param context Context, may be Service or Activity
   * @param logging Start the Logcat Service when true, stop it otherwise
   * @param destUrl Destination to send logs to
   */
  public static void configureLogcatService(final Context context, final boolean logging,
      final String destUrl) {
    if (context == null) {
      return;
    }

    // Setup runs on every non-null call, even when READ_LOGS is denied and nothing else happens.
    LogSetup.setup(context);

    if (context.getPackageManager()
        .checkPermission(Manifest.permission.READ_LOGS, context.getPackageName())
        == PackageManager.PERMISSION_GRANTED) {
      if (logging) {
        // Stop existing logging
        stopLogcatService(context);

        Log.d("LogManager", "Start service");

        final Intent serviceIntent = new Intent(context, LogcatUdpService.class);
        // The destination travels to the service as the logDestination extra; a null destUrl is
        // passed through unchanged.
        serviceIntent.putExtra("logDestination", destUrl);

        context.startService(serviceIntent);
      } else {
        stopLogcatService(context);
      }
    }
  }
}
