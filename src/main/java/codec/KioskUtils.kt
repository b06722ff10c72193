/*
 * Puts one activity into kiosk use: the activity named by package and class must be installed;
 * it is recorded in the system settings (where the home app and LogSetup.removeKiosk find it),
 * the kiosk home setting is turned on, and the activity is started in a fresh task.
 */
package codec

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

object KioskUtils {

    /** Settings.System key holding the kiosk activity as "package/class", empty when none. */
    const val KIOSK_ACTIVITY_KEY = "kiosk_activity"

    /** Returns false when the names are empty or no such activity is installed. */
    @JvmStatic
    fun enterKiosk(context: Context, pkgName: String?, activityClass: String?): Boolean {
        if (pkgName.isNullOrEmpty() || activityClass.isNullOrEmpty()) return false
        val component = ComponentName(pkgName, activityClass)
        val intent = Intent(Intent.ACTION_MAIN).setComponent(component)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        try {
            context.packageManager.getActivityInfo(component, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
        if (!Settings.System.putString(context.contentResolver, KIOSK_ACTIVITY_KEY, component.flattenToString())) return false
        DeviceSettings.setHomeButton(context, "on")
        context.startActivity(intent)
        return true
    }
}
