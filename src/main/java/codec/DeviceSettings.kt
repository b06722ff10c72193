/*
 * Device-wide values and actions that FenriTiaManager and SmackManager need: device properties
 * (only the serial number is asked for), the kiosk home-button setting that the home app reads
 * when it gets the kiosk broadcasts, and rebooting through PowerManager.
 */
package codec

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings

object DeviceSettings {

    /** Settings.System key holding "on" (kiosk home, button hidden) or "off" (button shown). */
    const val HOME_BUTTON_KEY = "kiosk_home"

    /** Returns the device property named [key]; "serial" is the device serial number. */
    @JvmStatic
    fun getProperty(context: Context?, key: String): String? = when (key) {
        "serial" -> try {
            Build.getSerial()
        } catch (e: SecurityException) {
            // Without READ_PRIVILEGED_PHONE_STATE the platform refuses; the old field is the fallback.
            @Suppress("DEPRECATION") Build.SERIAL
        }
        else -> null
    }

    /** Writes the kiosk home-button state ("on" or "off") to the system settings. */
    @JvmStatic
    fun setHomeButton(context: Context, state: String): Boolean =
        Settings.System.putString(context.contentResolver, HOME_BUTTON_KEY, state)

    @JvmStatic
    fun reboot(context: Context) {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        powerManager.reboot(null)
    }
}
