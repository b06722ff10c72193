/*
 * Declares the install entry point and a factory that builds an SfzInstallerImpl. The factory
 * wires a reader, an SfwInstallerImpl, a file provider and the shared cipher together, all bound
 * to the given context.
 */
package com.mirerio.touchoneframework.util.sfz

import android.content.Context
import java.io.File
import sfw.SfwInstallerImpl
import sfw.SfwFileProviderImpl
import sfw.SfzReaderImpl

interface SfzInstaller {
    companion object InstallerFactory {
        fun createInstaller(appContext: Context): SfzInstallerImpl {
            val sfzReader = SfzReaderImpl()
            val apkInstaller = SfwInstallerImpl(appContext)
            val sfwFileProvider = SfwFileProviderImpl(appContext)
            // Returns the process-wide decryptor, which is created lazily and shared by all
            // installers.
            val cipher = SfzCipher.getCipher()

            return SfzInstallerImpl(
                sfzReader,
                apkInstaller,
                sfwFileProvider,
                cipher,
                appContext
            )
        }
    }

    fun install(file: File, fromCloud: Boolean): InstallResult
}
