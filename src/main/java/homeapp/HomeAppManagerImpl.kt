/*
 * Tells the FenriTia home app how the installation of the calling app ended, by a broadcast in
 * the home app's com.mirerio.fenritia action space (as notifyApkInstallation does) that carries the
 * calling app's package name. The deprecated restartApp and installationAppFailed send the same
 * notifications through the methods that replace them.
 */
package homeapp

import android.content.Context
import android.content.Intent
import com.mirerio.touchoneframework.homeapp.HomeAppManager

@Suppress("OVERRIDE_DEPRECATION", "DEPRECATION")
class HomeAppManagerImpl : HomeAppManager {

    override fun notifyInstallationAppSuccess(context: Context) = notify(context, ACTION_SUCCESS)

    override fun notifyInstallationAppFailed(context: Context) = notify(context, ACTION_FAILED)

    override fun restartApp(context: Context) = notifyInstallationAppSuccess(context)

    override fun installationAppFailed(context: Context) = notifyInstallationAppFailed(context)

    private fun notify(context: Context, action: String) {
        context.sendBroadcast(Intent(action).putExtra(EXTRA_PACKAGE, context.packageName))
    }

    companion object {
        const val ACTION_SUCCESS = "com.mirerio.fenritia.INSTALLATION_APP_SUCCESS"
        const val ACTION_FAILED = "com.mirerio.fenritia.INSTALLATION_APP_FAILED"
        const val EXTRA_PACKAGE = "packageName"
    }
}
