/*
 * Installs an app file for SfwInstaller by building an ApkInstaller on the stored context from the
 * given path, app id and name, and returns its InstallResult; each failure it reports is printed
 * as a stack trace.
 */
package sfw

import android.content.Context
import app.installer.ApkInstaller
import com.mirerio.touchoneframework.util.sfz.InstallResult

class SfwInstallerImpl(private val appContext: Context) :
    SfwInstaller {

    override fun install(
        appPath: String,
        appId: String,
        appName: String?,
        replaceExisting: Boolean
    ): InstallResult {
        val installer = ApkInstaller(
            context = appContext,
            appId = appId,
            path = appPath,
            appName = appName
        )

        return installer.install(replaceExisting, onError = { it.printStackTrace() })
    }

}
