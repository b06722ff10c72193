/*
 * Device setup steps run before logging and when leaving kiosk mode. setup grants this app
 * READ_LOGS through a root "pm grant" when it does not hold it yet, so the permission check that
 * follows in LogcatController can pass. removeKiosk clears the kiosk activity recorded by
 * KioskUtils.enterKiosk and turns the kiosk home setting off.
 */
package fenritia.setup;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import codec.DeviceSettings;
import codec.KioskUtils;
import codec.ShellCommands;

public final class LogSetup {

    public static void setup(final Context context) {
        if (context.getPackageManager().checkPermission(Manifest.permission.READ_LOGS, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            ShellCommands.ExecResult result = ShellCommands.exec("pm grant " + context.getPackageName() + " "
                    + Manifest.permission.READ_LOGS, true);
            Log.i("LogSetup", "grant READ_LOGS exit code: " + result.exitCode);
        } catch (Exception e) {
            Log.w("LogSetup", "grant READ_LOGS failed: " + e);
        }
    }

    public static boolean removeKiosk(final Context context) {
        boolean cleared = Settings.System.putString(context.getContentResolver(), KioskUtils.KIOSK_ACTIVITY_KEY, "");
        return DeviceSettings.setHomeButton(context, "off") && cleared;
    }
}
