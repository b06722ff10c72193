/*
 * One test per job of the SFZ and app-install area, each from FenriTiaManager, on files the tests
 * make; pm runs the stubs/bin stand-in and PackageInstaller sessions reach it through
 * ShadowDeviceSession.
 */
package sfz

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageInfo
import org.robolectric.RuntimeEnvironment
import com.mirerio.touchoneframework.FenriTiaManager
import com.mirerio.touchoneframework.util.DigestUtils
import com.mirerio.touchoneframework.util.sfz.InstallResult
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import packages.ShadowDeviceSession
import sfz.SfzFiles.PKG

/**
 * Exercises the SFZ and app-install jobs through the FenriTiaManager singleton, using files that
 * SfzFiles builds in a temporary folder. The tests cover reading an SFZ header and its JSON,
 * installing a package of several APKs, session installs and their result receiver, install and
 * uninstall return codes, task queries, and the broadcasts that report installs.
 * ShadowDeviceSession keeps the device state in a directory; the checks look for installed
 * packages there, and clear() removes this test's packages and all sessions before each test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowDeviceSession::class])
class SfzJobsTest {
    /**
     * TemporaryFolder gives each test fresh files and deletes them afterwards.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = FenriTiaManager.getInstance()

    @Before fun clear() = SfzFiles.clearDevice()

    @Test fun sfzInfoFromHeaderAndJson() {
        val plain = SfzFiles.apk(PKG)
        // Both header strings must be read as valid SFZ files with the same fields.
        for (header in listOf("8DEVSFZX", "8DEVSDZX")) {
            val file = SfzFiles.sfz(tmp.newFile(), """{"Name":"Long","ShortName":"Short","PackageName":"$PKG","VersionCode":7,"VersionName":"1.2.3","Md5":"ab","Icon":"${SfzFiles.ICON}"}""", plain, header)
            val info = manager.getSfzInfo(file)
            assertTrue(info.isValid)
            assertEquals(listOf("Short", PKG, 7, "1.2.3", "ab"), listOf(info.name, info.packageName, info.versionCode, info.versionName, info.md5))
            assertTrue(info.icon != null)
            // sfwOffset marks where the payload starts, so the file length minus the offset equals
            // the payload size.
            assertEquals(plain.size.toLong(), file.length() - info.sfwOffset)
        }
        // A file without an SFZ header gives an invalid result instead of an exception.
        assertFalse(manager.getSfzInfo(tmp.newFile().apply { writeText("PK not an sfz file") }).isValid)
    }

    @Test fun sfzInstallOfMultiApkPackage() {
        val payload = SfzFiles.zip(mapOf("base.apk" to SfzFiles.apk(PKG), "split_a.apk" to SfzFiles.apk(PKG)))
        // The payload is a zip holding two APKs, and the JSON declares two, so the installer has
        // to unpack it before installing.
        val sfz = SfzFiles.sfzOf(tmp.newFile("app.sfz"), "App", payload, apkCount = 2)
        val result = manager.getSfzInstaller(context).install(sfz, false)
        assertEquals(InstallResult.Success, result)
        // Both APKs from the zip end up under the package's folder in the device state.
        assertEquals(listOf("base.apk", "split_a.apk"), File(SfzFiles.device(), "packages/$PKG").list()!!.sorted())
        // The icon from the JSON is written out as a file under the app's external files folder.
        assertTrue(File(context.getExternalFilesDir(null), "sfw/icon.png").length() > 0)
    }

    @Test fun installApkCommitsSessionAndReceiverHearsResult() {
        val apk = tmp.newFile("one.apk").apply { writeBytes(SfzFiles.apk(PKG)) }
        manager.installApk(context, apk.path)
        // The commit result arrives by broadcast, so the main looper must run before the
        // receiver's log line and the installed package exist.
        ShadowLooper.idleMainLooper()
        assertTrue(SfzFiles.installedOnDevice(PKG))
        assertTrue(ShadowLog.getLogsForTag("TOFWAppManager").any { it.msg.matches(Regex("session \\d+ installed")) })
        // After the result, no receiver for that action is left registered.
        assertTrue(shadowOf(context).registeredReceivers.none { it.intentFilter.hasAction("TOFWAppManager") })

        // A file that is not an APK still goes through a session; the receiver then logs the
        // failure status 1 with the parse error.
        manager.installApk(context, tmp.newFile("junk.apk").apply { writeText("no apk") }.path)
        ShadowLooper.idleMainLooper()
        assertTrue(ShadowLog.getLogsForTag("TOFWAppManager").any {
            it.msg.matches(Regex("session \\d+ failed, status 1: Failure \\[INSTALL_PARSE_FAILED_NOT_APK.*"))
        })
    }

    @Test fun installAndUninstallCodes() {
        val apk = tmp.newFile("a.apk").apply { writeBytes(SfzFiles.apk(PKG)) }
        // Install returns 1 on success, -3 for a missing file and -1 for a file that is not an
        // APK.
        assertEquals(1, manager.install(context, apk.path))
        assertEquals(-3, manager.install(context, tmp.root.path + "/missing.apk"))
        assertEquals(-1, manager.install(context, tmp.newFile("junk.apk").path))
        assertEquals(1, manager.uninstall(context, PKG))
        // Removing a package that is already gone returns -1, and an empty package name returns
        // -3.
        assertEquals(-1, manager.uninstall(context, PKG))
        assertEquals(-3, manager.uninstall(context, ""))

        // On a device without root, an app that is not a system app asks the user instead.
        manager.install(context, apk.path)
        // The marker file makes the device side act as if there were no root; it is deleted in
        // finally so later steps and tests see root again.
        val noRoot = File(SfzFiles.device(), "no-root").apply { writeText("") }
        try {
            assertEquals(1, manager.uninstall(context, PKG))
        } finally {
            noRoot.delete()
        }
        // Without root, uninstall still returns 1, but it only starts the system delete activity
        // for the package, and the package stays installed.
        val dialog = shadowOf(context).nextStartedActivity
        assertEquals("android.intent.action.DELETE", dialog.action)
        assertEquals("package:$PKG", dialog.dataString)
        assertTrue(SfzFiles.installedOnDevice(PKG))

        manager.install(context, apk.path)
        // The PackageManager shadow now reports version 3.3.7 for the package.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = PKG; versionName = "3.3.7" })
        // The test expects the call with 7 to return true and keep the app, and the call with 8 to
        // remove it.
        assertTrue(manager.uninstallAppUnderSpecificVersion(context, 7, PKG))
        assertTrue(SfzFiles.installedOnDevice(PKG))
        assertTrue(manager.uninstallAppUnderSpecificVersion(context, 8, PKG))
        assertFalse(SfzFiles.installedOnDevice(PKG))
        // A package that is not installed makes the call return false.
        assertFalse(manager.uninstallAppUnderSpecificVersion(context, 8, "$PKG.absent"))
    }

    @Test fun activityOnTopAndRunningFromTasks() {
        fun task(top: String, base: String) = ActivityManager.RunningTaskInfo().apply {
            topActivity = ComponentName("p", top); baseActivity = ComponentName("p", base)
        }
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setTasks(listOf(task("p.Front", "p.Home"), task("p.Back", "p.Root")))
        // Only the top activity of the first task counts as on top; p.Back is on top of a later
        // task.
        assertTrue(manager.isActivityOnTop(context, "p.Front"))
        assertFalse(manager.isActivityOnTop(context, "p.Back"))
        // p.Root is the base of the second task, so a base activity anywhere in the task list
        // counts as running.
        assertTrue(manager.isActivityRunning(context, "p.Root"))
        assertFalse(manager.isActivityRunning(context, "p.Other"))
    }

    @Test fun notifyApkInstallationBroadcastsPath() {
        val window = Robolectric.buildActivity(Activity::class.java).setup().get().window
        // Returns true and sends a broadcast that carries the APK path as an extra.
        assertTrue(manager.notifyApkInstallation(window, "/sdcard/x.apk"))
        val sent = shadowOf(context).broadcastIntents.last()
        assertEquals("com.mirerio.fenritia.INSTALL_APK", sent.action)
        assertEquals("/sdcard/x.apk", sent.getStringExtra("apkPath"))
    }

    @Suppress("DEPRECATION")
    @Test fun homeAppHearsInstallationOutcome() {
        val home = manager.homeAppManager
        home.notifyInstallationAppSuccess(context)
        home.notifyInstallationAppFailed(context)
        home.restartApp(context)
        home.installationAppFailed(context)
        val sent = shadowOf(context).broadcastIntents
        // restartApp sends the same SUCCESS action as a success notice, and installationAppFailed
        // the same FAILED action as a failure notice; all four carry this app's package name.
        assertEquals(listOf("SUCCESS", "FAILED", "SUCCESS", "FAILED"), sent.map { it.action!!.substringAfterLast('_') })
        assertTrue(sent.all { it.action!!.startsWith("com.mirerio.fenritia.") && it.getStringExtra("packageName") == context.packageName })
    }

    @Test fun digests() {
        // These are the published MD5, SHA-256 and SHA-512 digests of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DigestUtils.getMD5("abc"))
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", DigestUtils.getSHA256("abc"))
        assertEquals("ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", DigestUtils.getSHA512("abc"))
        // The path and File overloads of the file MD5 must both match an MD5 of the bytes computed
        // in memory.
        val file = tmp.newFile().apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val md5 = SfzFiles.md5(file.readBytes())
        assertEquals(md5, DigestUtils.getFileMD5(file.path))
        assertEquals(md5, DigestUtils.getFileMD5(file))
    }
}
