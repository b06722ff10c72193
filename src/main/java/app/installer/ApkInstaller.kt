/*
 * Installs one APK, or a directory of split APKs, through a PackageInstaller session and then
 * commits it by running the pm install-commit command. install checks the path and app id, lists
 * the APK files, and stops if the app is present and overlay is false. It then creates a session
 * and passes the files to writeSession, which streams each one into the session. The first line of
 * the command's output selects the InstallResult, and the source file or directory entries are
 * then deleted.
 */
package app.installer

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.util.Log
import com.mirerio.touchoneframework.util.sfz.InstallResult
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import logging.LogFacade
import sfw.ErrorPrinter

class ApkInstaller constructor(
    val context: Context, val appId: String, val path: String, appName: String? = ""
) {

    /**
     * Stays null until install reaches session creation, and afterwards holds the installer of the
     * last session.
     */
    var installer: PackageInstaller? = null
    /**
     * The session id as text; an empty value means no session was created, and install treats that
     * as failure.
     */
    var sessionId: String = ""

    /**
     * Returns at the first failing check; overlay true allows installing over an app that is
     * already present.
     */
    fun install(overlay: Boolean, onError: ErrorPrinter): InstallResult {
        if (path.isEmpty() || appId.isEmpty() || !File(path).exists()) {
            return InstallResult.PathNoExists
        }
        val apks = listApkFiles()
        if (apks.isNullOrEmpty()) {
            return InstallResult.ApkNotExists
        }
        // getPackageInfo throws NameNotFoundException for a package that is not installed, so
        // reaching true means the package exists.
        val appInstalled = try {
            // For this one app id, presence is judged by a fixed system file instead of by the
            // package manager.
            if (appId == "com.mirerio.fenritia") {
                File("/system/priv-app/touchoneinterface.apk").exists()
            } else {
                context.packageManager.getPackageInfo(appId, PackageManager.GET_ACTIVITIES)
                true
            }
        }catch (e: PackageManager.NameNotFoundException) {
            Log.w("ApkInstallerNew","Exception: $e")
            false
        }
        // For example, an installed app with overlay false returns ExistedAppError before any
        // session is created.
        if (appInstalled && !overlay) {
            return InstallResult.ExistedAppError()
        }
        
        installer = context.packageManager.packageInstaller
        val params =
            PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.apply {
            setInstallLocation(PackageInfo.INSTALL_LOCATION_AUTO)
            setInstallReason(PackageManager.INSTALL_REASON_USER)
        }
        // The int id is kept as a string, so an empty string can mark the case where there is no
        // installer.
        sessionId = installer?.createSession(params)?.toString() ?: ""
        Log.i("ApkInstallerNew", sessionId)
        if (sessionId.isEmpty()) {
            return InstallResult.SessionCreateError()
        }

        // The APKs must be in the session before the commit command runs, because the commit
        // installs whatever the session holds.
        if (!writeSession(installer, sessionId, apks, onError)) {
            return InstallResult.SessionWriteError()
        }
        LogFacade.info("ApkInstallerNew") { "commit ${sessionId}" }
        val commitStr = "pm install-commit $sessionId"


        val resultLines = mutableListOf<String>()
        var dos: DataOutputStream? = null
        var dis: DataInputStream? = null
        var error: DataInputStream? = null
        try {
            Log.i("ExecuteCmd", "executeCmd: $commitStr")
            // exec splits the string on whitespace, so the trailing newline does not end up inside
            // an argument.
            val process: Process = Runtime.getRuntime().exec("$commitStr\n")
            dos = DataOutputStream(process.outputStream)
            dis = DataInputStream(process.inputStream)
            error = DataInputStream(process.errorStream)
            dos.writeBytes("exit\n")
            dos.flush()
            var readLine: String? = null
            // stdout is read to the end before stderr, so lines from both streams land in
            // resultLines in that order, and only the first line is examined later.
            while (dis.readLine().also { readLine = it } != null) {
                Log.i("ExecuteCmd", "[stdout] $readLine")
                resultLines.add(readLine!!)
            }
            var errorLine: String? = null
            while (error.readLine().also { errorLine = it } != null) {
                Log.i("ExecuteCmd", "[stderr] $errorLine")
                resultLines.add(errorLine!!)
            }
            // 阻塞到命令执行完成。
            process.waitFor()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            dos?.close()
            dis?.close()
            error?.close()
        }

        LogFacade.debug {
            "result: $resultLines"
        }

        // Without any output the temporary APK files are kept.
        if (resultLines.isEmpty()) {
            return InstallResult.SessionCommitError()
        }
        // Only the first line is classified, for example 'Failure [INSTALL_FAILED_ALREADY_EXISTS:
        // ...]' matches isAlreadyExists regardless of case and yields ExistedAppError.
        return (if (resultLines[0].startsWith("Success")) {
            InstallResult.Success
        } else if (InstallErrorKind.isAlreadyExists(resultLines[0])) {
            InstallResult.ExistedAppError()
        } else if (InstallErrorKind.isNotApk(resultLines[0])) {
            InstallResult.ApkParseFailed()
        } else {
            // Only unrecognised failures reach the error callback; the known kinds are returned
            // without calling it.
            onError(Throwable(resultLines[0]))
            InstallResult.SessionCommitError()
        }).also {
            // Runs after every branch above, so source APKs are removed after both success and
            // failure; a directory loses its direct entries, but the directory itself remains.
            val file = File(path)
            if (file.exists()) {
                when {
                    file.isFile -> {
                        file.delete()
                    }

                    file.isDirectory -> {
                        file.listFiles()?.forEach {
                            it.delete()
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the path itself for a file, its .apk entries for a directory (not recursive), an
     * empty array when the path is neither, or null if the directory listing fails.
     */
    fun listApkFiles(): Array<File>? {
        val apk = File(path)
        return when {
            apk.isFile -> {
                arrayOf(apk)
            }

            apk.isDirectory -> {
                apk.listFiles { _, name -> isApkFile(name) }
            }

            else -> emptyArray()
        }
    }

    /**
     * Maps recognisable substrings of pm output to kinds; install consults only the already-exists
     * and not-apk messages.
     */
    enum class InstallErrorKind(var message: String) {
        INSTALL_FAILED_INSUFFICIENT_STORAGE("INSTALL_FAILED_INSUFFICIENT_STORAGE"),
        FAILED_TO_ALLOCATE("Failed to allocate"),
        INSUFFICIENT_DISK_INSTALL("Requested internal only, but not enough space"),
        DATABASE_OR_DISK_FULL("database or disk is full"),
        NO_SPACE_LEFT("No space left on device"),
        INSTALL_FAILED_ALREADY_EXISTS("INSTALL_FAILED_ALREADY_EXISTS"),
        INSTALL_PARSE_FAILED_NOT_APK("INSTALL_PARSE_FAILED_NOT_APK");

        companion object {
            /**
             * Uses a case-insensitive substring match; null input never matches.
             */
            fun isAlreadyExists(errInfo: String?): Boolean {
                if (errInfo == null) {
                    return false
                }
                return errInfo.contains(INSTALL_FAILED_ALREADY_EXISTS.message, true)
            }

            fun isNotApk(errInfo: String?): Boolean {
                if (errInfo == null) {
                    return false
                }
                return errInfo.contains(INSTALL_PARSE_FAILED_NOT_APK.message, true)
            }

        }
    }

    companion object {

        /**
         * The extension check ignores case, so a name ending in .APK also counts.
         */
        private fun isApkFile(name: String): Boolean {
            return name.endsWith(".apk", true)
        }

        // Errors are reported through the callback; returns false once an APK could not be written.
        fun writeSession(
            installer: PackageInstaller?, sessionId: String, apks: Array<File>, logger: ErrorPrinter
        ): Boolean {
            if (installer == null) {
                return false
            }
            // The first failed copy clears this flag and also stops the loop, so later APKs are
            // not written.
            var written = true
            val session: PackageInstaller.Session = try {
                installer.openSession(sessionId.toInt())
            } catch (e: Exception) {
                logger(e)
                return false
            }
            // use closes the session once writing ends without committing it; the commit is done
            // by install through pm.
            session.use {
                try {
                    for (apk in apks) {
                        Log.i("ApkInstallerNew", "writing ${apk.path}")
                        var input: FileInputStream? = null
                        var output: OutputStream? = null
                        try {
                            input = apk.inputStream()
                            // Each APK is stored under its file name with its exact length, so two
                            // entries with the same name would target the same session file.
                            output = it.openWrite(apk.name, 0, apk.length())

                            input.copyTo(output, 1024 * 1024)
                            // fsync pushes the written bytes to storage before the streams are
                            // closed in finally.
                            it.fsync(output)
                        } catch (e: Exception) {
                            LogFacade.info("ApkInstallerNew") {
                                "writing ${apk.path} exception"
                            }
                            logger(e)
                            written = false
                        } finally {
                            input?.close()
                            output?.close()
                        }
                        if (!written) {
                            break
                        }
                    }
                } catch (e: Exception) {
                    logger(e)
                }
            }
            return written
        }

    }

}
