/*
 * Installs an app from a path under an id and an optional name, returning the outcome as an
 * InstallResult.
 */
package sfw

import com.mirerio.touchoneframework.util.sfz.InstallResult

interface SfwInstaller {

    fun install(
        appPath: String,
        appId: String,
        appName: String?,
        replaceExisting: Boolean
    ): InstallResult

}
