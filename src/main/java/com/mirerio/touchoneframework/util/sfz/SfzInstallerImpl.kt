/*
 * Installs an app from an sfz archive. The reader supplies its info and encrypted payload. The
 * icon is saved as a PNG, the payload is decrypted beside itself and unzipped when it holds
 * several apks, and the MD5 is checked before the containing folder goes to the apk installer.
 * install wraps extractAndInstall in a SessionController session and maps thrown errors to
 * InstallResult values.
 */
package com.mirerio.touchoneframework.util.sfz

import android.content.Context
import android.graphics.Bitmap
import com.mirerio.touchoneframework.util.DigestUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOError
import java.io.IOException
import logging.LogFacade
import session.SessionController
import sfw.SfwInstaller
import sfw.SfwInstallerImpl
import sfw.OutputFileMessage
import sfw.SfwFileProvider
import sfw.SfwFileProviderImpl
import sfw.SfzReaderImpl
import sfw.XorUtils
import sfw.unzip

class SfzInstallerImpl(sfzReader: SfzReaderImpl,
                       apkInstaller: SfwInstallerImpl,
                       fileManager: SfwFileProviderImpl,
                       private val cipher: SfzCipher, private val appContext: Context) : SfzInstaller {

    private val sfzReader: SfzReader = sfzReader

    private val apkInstaller: SfwInstaller = apkInstaller

    private val fileManager: SfwFileProvider = fileManager

    fun extractAndInstall(sfzFile: File, forcibly: Boolean): InstallResult {
        val sfzInfo = sfzReader.getInfoFrom(sfzFile)
        // Invalid info stops here, before the icon or payload files are written.
        if (sfzInfo.isNotValid) return InstallResult.MiscError(IllegalArgumentException("Sfz info is not valid"))

        val icon = sfzInfo.icon

        // Icon failures are only printed, so they never stop the install; a null icon leaves an
        // empty icon file.
        try {
            FileOutputStream(fileManager.getIconFile()).use { fos ->
                icon?.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.flush()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        val sfwFile = fileManager.getSfwFile(sfzInfo)
        // Example: apkCount 3 gives ".zip", while 1 gives ".apk".
        val isZip = sfzInfo.apkCount > 1
        val sfwExtension = if (isZip) ".zip" else ".apk"
        sfzReader.extractSfw(sfzInfo, FileInputStream(sfzFile), FileOutputStream(sfwFile))

        val deploymentFileExtension = if (sfzInfo.apkCount > 1) ".zip" else ".apk"
        // The deployment file sits in the payload's folder under the payload's base name: a
        // payload "pkg.bin" with apkCount 2 becomes "pkg.zip".
        val deploymentFile = File(sfwFile.parentFile, sfwFile.nameWithoutExtension + deploymentFileExtension)

        LogFacade.info(TAG, OutputFileMessage(deploymentFile))

        // The key passed to decryptFile is cipherKey XORed byte by byte with cipherIv, and the
        // same IV goes alongside it.
        val decryptionKey = XorUtils.xor(cipherKey, cipherIv)
        // A decryption exception is returned as MiscError rather than thrown, so install's catch
        // never sees it and the session is not cancelled.
        val decrypted = try {
            cipher.decryptFile(sfwFile, deploymentFile.absolutePath, decryptionKey, cipherIv)
            true
        } catch (e: Exception) {
            e.printStackTrace()
            return InstallResult.MiscError(e)
        }

        // A zip is unpacked into its own folder; in both cases the folder holding the deployment
        // file becomes the path given to the installer.
        val deploymentPath = when {
            decrypted -> {
                if (sfwExtension == ".zip")
                    deploymentFile.unzip(deploymentFile.parent ?: "")
                deploymentFile.parent ?: ""
            }
            else -> null
        }

        // A deployment file with no parent folder yields an empty path and ends as ApkNotExists.
        if (deploymentPath.isNullOrEmpty()) {
            LogFacade.warn(MissingSfzPathMessage(deploymentPath))
            return InstallResult.ApkNotExists
        }

        // An empty md5 in the info skips the check and falls through to MD5NotMatching, so an
        // absent checksum counts as a mismatch.
        if (sfzInfo.md5.isNotEmpty()) {
            val md5SfwFile = fileManager.getSfwFile(sfzInfo)
            sfzReader.extractSfw(sfzInfo, FileInputStream(sfzFile), FileOutputStream(md5SfwFile))
            val decryptedExtension = if (sfzInfo.apkCount > 1) ".zip" else ".apk"
            val decryptedFile = File(md5SfwFile.parentFile, md5SfwFile.nameWithoutExtension + decryptedExtension)
            // Case is ignored, so upper- and lower-case hex digests of the same bytes match.
            val md5Correct = sfzInfo.md5.equals(DigestUtils.getFileMD5(decryptedFile), ignoreCase = true)
            if (md5Correct)
                return apkInstaller.install(deploymentPath, sfzInfo.packageName, sfzInfo.name, forcibly)
        }
        LogFacade.warn(Md5MismatchMessage)
        return InstallResult.MD5NotMatching
    }

    /**
     * The session starts before extraction, and any throwable cancels it. FileNotFoundException
     * must be tested before IOException because it is a subclass; otherwise it would map to
     * SessionCreateError.
     */
    override fun install(sfzFile: File, forcibly: Boolean): InstallResult {
        return try {
            SessionController.getInstance().start(appContext)

            extractAndInstall(sfzFile, forcibly)

        } catch (e: Throwable) {
            SessionController.getInstance().cancel(appContext)

            e.printStackTrace()

            when (e) {
                is FileNotFoundException -> InstallResult.ApkNotExists
                is IOError, is IOException -> InstallResult.SessionCreateError(e)
                else -> InstallResult.MiscError(e)
            }

        }

    }

    /**
     * Log messages are function objects whose text is built only when invoked.
     */
    private class MissingSfzPathMessage(private val path: String?) : () -> String {
        override fun invoke() = "installSfzFile: $path does not exist"
    }

    private object Md5MismatchMessage : () -> String {
        override fun invoke() = "installSfzFile: MD5 is not matching"
    }


    companion object {

        private const val TAG = "SfzInstaller"

        // Placeholder key material
        private val cipherKey = ByteArray(16)

        private val cipherIv = ByteArray(16)

    }

}
