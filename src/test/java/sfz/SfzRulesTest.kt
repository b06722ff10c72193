/*
 * The rules the SFZ and APK jobs rest on: how ApkInstaller reads each kind of pm reply, its path
 * and overlay checks, and SFZ files with a wrong size, wrong JSON or wrong MD5.
 */
package sfz

import android.app.Application
import android.content.pm.PackageInfo
import org.robolectric.RuntimeEnvironment
import app.installer.ApkInstaller
import com.mirerio.touchoneframework.FenriTiaManager
import com.mirerio.touchoneframework.util.sfz.InstallResult
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import packages.ShadowDeviceSession
import sfw.unzip
import sfz.SfzFiles.PKG

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowDeviceSession::class])
class SfzRulesTest {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards; newFile throws if the
     * name already exists in it, so each test gives its files distinct names.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Collects every Throwable the installer hands to its error callback;
     * pmRepliesGiveInstallResults expects nothing here for success or parse failures and exactly
     * one entry for the downgrade.
     */
    private val errors = mutableListOf<Throwable>()

    @Before fun clear() = SfzFiles.clearDevice()

    /**
     * Returns the InstallResult of one install; overlay defaults to true and appId to PKG, and
     * reported errors go into errors.
     */
    private fun install(path: String, overlay: Boolean = true, appId: String = PKG) =
        ApkInstaller(context, appId, path).install(overlay) { errors += it }

    private fun apkFile(name: String, data: ByteArray) = tmp.newFile(name).apply { writeBytes(data) }

    /**
     * The order matters: version 5 must be installed first so that installing version 4 afterwards
     * is a downgrade.
     */
    @Test fun pmRepliesGiveInstallResults() {
        val ok = apkFile("ok.apk", SfzFiles.apk(PKG, versionCode = 5))
        assertEquals(InstallResult.Success, install(ok.path))
        // A successful install is expected to remove the APK file it was given.
        assertFalse(ok.exists())
        // Bytes that are not a zip give ApkParseFailed, and the next line checks that this failure
        // is not sent to the error callback.
        assertTrue(install(apkFile("junk.apk", "not a zip".toByteArray()).path) is InstallResult.ApkParseFailed)
        assertTrue(errors.isEmpty())
        // A downgrade is a failure pm names but ApkInstaller does not know: SessionCommitError, reported.
        assertTrue(install(apkFile("old.apk", SfzFiles.apk(PKG, versionCode = 4)).path) is InstallResult.SessionCommitError)
        // single() throws unless exactly one error was reported, so this also checks the downgrade
        // was reported once.
        assertTrue(errors.single().message!!.contains("INSTALL_FAILED_VERSION_DOWNGRADE"))
        // The reply is in lower case, so the test expects the match to ignore letter case.
        assertTrue(ApkInstaller.InstallErrorKind.isAlreadyExists("failure [install_failed_already_exists: x]"))
        // A null reply is not taken as a not-APK failure.
        assertFalse(ApkInstaller.InstallErrorKind.isNotApk(null))
    }

    @Test fun pathAndOverlayChecks() {
        assertEquals(InstallResult.PathNoExists, install(tmp.root.path + "/none.apk"))
        // The file exists, but an empty appId still gives PathNoExists.
        assertEquals(InstallResult.PathNoExists, install(apkFile("a.apk", SfzFiles.apk(PKG)).path, appId = ""))
        val dir = tmp.newFolder("apks")
        File(dir, "readme.txt").writeText("x")
        // A folder holding no APK gives ApkNotExists, not PathNoExists.
        assertEquals(InstallResult.ApkNotExists, install(dir.path))
        File(dir, "BASE.APK").writeBytes(SfzFiles.apk(PKG))
        // The upper-case BASE.APK is still listed, so the extension check ignores case; readme.txt
        // is left out.
        assertEquals(listOf("BASE.APK"), ApkInstaller(context, PKG, dir.path).listApkFiles()!!.map { it.name })

        // Marks PKG as installed in Robolectric's package manager, so the overlay check has an
        // existing app to find.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = PKG })
        val installer = ApkInstaller(context, PKG, dir.path)
        assertTrue(installer.install(false) { errors += it } is InstallResult.ExistedAppError)
        // When the existing app blocks the install, the installer field is expected to stay null.
        assertNull(installer.installer)
        assertEquals(InstallResult.Success, install(dir.path, overlay = true))
        // With overlay on, the install succeeds, empties the folder and keeps the folder itself,
        // as the next line checks.
        assertEquals(0, dir.list()!!.size)
        assertTrue(dir.exists())
    }

    @Test fun unzipMakesTheFoldersItsEntriesNeed() {
        // The zip holds only the file entry, with no entries for lib or lib/arm64, so unzip must
        // create those folders itself.
        val zip = tmp.newFile("nested.zip").apply { writeBytes(SfzFiles.zip(mapOf("lib/arm64/base.apk" to byteArrayOf(1, 2)))) }
        val dest = tmp.newFolder("out")
        zip.unzip(dest.path)
        assertArrayEquals(byteArrayOf(1, 2), File(dest, "lib/arm64/base.apk").readBytes())
    }

    @Test fun sfzSizeJsonAndMd5Errors() {
        val manager = FenriTiaManager.getInstance()
        val json = """{"Name":"A","PackageName":"$PKG"}"""
        // A size of 0 and a negative size of -5 both give invalid info.
        assertFalse(manager.getSfzInfo(SfzFiles.sfz(tmp.newFile(), json, size = 0)).isValid)
        assertFalse(manager.getSfzInfo(SfzFiles.sfz(tmp.newFile(), json, size = -5)).isValid)
        // Truncated JSON gives invalid info.
        assertFalse(manager.getSfzInfo(SfzFiles.sfz(tmp.newFile(), "{\"Name\": [1,")).isValid)
        assertEquals("A", manager.getSfzInfo(SfzFiles.sfz(tmp.newFile(), json)).name)

        val sfzInstaller = manager.getSfzInstaller(context)
        val apk = SfzFiles.apk(PKG)
        // Thirty-two zeros are well formed but do not match, giving MD5NotMatching.
        assertEquals(InstallResult.MD5NotMatching, sfzInstaller.install(SfzFiles.sfzOf(tmp.newFile(), "B", apk, md5 = "0".repeat(32)), true))
        // An empty MD5 also gives MD5NotMatching; the check is not skipped.
        assertEquals(InstallResult.MD5NotMatching, sfzInstaller.install(SfzFiles.sfzOf(tmp.newFile(), "C", apk, md5 = ""), true))
        // A plain APK that is not an SFZ gives MiscError, and the next line checks that nothing
        // was installed.
        assertTrue(sfzInstaller.install(apkFile("plain.apk", apk), true) is InstallResult.MiscError)
        assertFalse(SfzFiles.installedOnDevice(PKG))
        // The MD5 is checked on the decrypted package, in any letter case.
        assertEquals(InstallResult.Success, sfzInstaller.install(SfzFiles.sfzOf(tmp.newFile(), "D", apk, md5 = SfzFiles.md5(apk).uppercase()), true))
        assertTrue(SfzFiles.installedOnDevice(PKG))
    }
}
