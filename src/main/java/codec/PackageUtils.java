/*
 * Package and task queries for FenriTiaManager, and the silent install by the device's pm tool.
 * install runs "pm install -r" through ShellCommands (in su unless this app is a system
 * application) and answers with the codes that FenriTiaManager.uninstall uses: 1 success, -1
 * failure for another reason, -3 no APK file at the path, -4 permission denied. The activity
 * checks compare a fully qualified activity class name with the running tasks: the top activity
 * of the front task, or the top or base activity of any task.
 */
package codec;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.util.List;

public final class PackageUtils {

    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED = -1;
    public static final int INSTALL_FAILED_INVALID_URI = -3;
    public static final int INSTALL_FAILED_PERMISSION_DENIED = -4;

    private PackageUtils() {
    }

    public static boolean isActivityOnTop(Context context, String activityName) {
        List<ActivityManager.RunningTaskInfo> tasks = runningTasks(context, 1);
        return !tasks.isEmpty() && isActivity(tasks.get(0).topActivity, activityName);
    }

    public static boolean isActivityRunning(Context context, String activityName) {
        for (ActivityManager.RunningTaskInfo task : runningTasks(context, Integer.MAX_VALUE)) {
            if (isActivity(task.topActivity, activityName) || isActivity(task.baseActivity, activityName)) {
                return true;
            }
        }
        return false;
    }

    /** True when the package is installed as a system application (FLAG_SYSTEM). */
    public static boolean isSystemApplication(Context context, String packageName) {
        try {
            return (context.getPackageManager().getApplicationInfo(packageName, 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int install(Context context, String apkPath) {
        if (apkPath == null || apkPath.length() == 0 || !new File(apkPath).isFile()) {
            return INSTALL_FAILED_INVALID_URI;
        }
        // -r replaces an installed app of the same package and keeps its data.
        ShellCommands.ExecResult execResult = ShellCommands.exec("LD_LIBRARY_PATH=/vendor/lib64:/system/lib64 pm install -r '"
                + apkPath.replace("'", "'\\''") + "'", !isSystemApplication(context, context.getPackageName()), true);
        if (execResult.output != null && (execResult.output.contains("Success") || execResult.output.contains("success"))) {
            return INSTALL_SUCCEEDED;
        }
        Log.e("PackageUtils", "installSilent successMsg:" + execResult.output + ", ErrorMsg:" + execResult.error);
        if (execResult.error != null && execResult.error.contains("Permission denied")) {
            return INSTALL_FAILED_PERMISSION_DENIED;
        }
        return INSTALL_FAILED;
    }

    @SuppressWarnings("deprecation")
    private static List<ActivityManager.RunningTaskInfo> runningTasks(Context context, int max) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getRunningTasks(max);
    }

    private static boolean isActivity(ComponentName component, String activityName) {
        return component != null && component.getClassName().equals(activityName);
    }
}
