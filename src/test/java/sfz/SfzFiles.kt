/*
 * Makes the files the SFZ and APK tests install: APKs (zips with a text AndroidManifest.xml that
 * the pm stand-in reads), SFZ packages (header, JSON size, JSON, payload encrypted with the key
 * material SfzInstallerImpl holds), and looks at the device state the pm stand-in keeps.
 */
package sfz

import com.mirerio.touchoneframework.util.sfz.SfzInstallerImpl
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import packages.ShadowDeviceSession
import sfw.XorUtils

object SfzFiles {
    const val PKG = "com.example.sfztest"

    fun zip(entries: Map<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            entries.forEach { (name, data) -> zip.putNextEntry(ZipEntry(name)); zip.write(data); zip.closeEntry() }
        }
    }.toByteArray()

    fun apk(pkg: String, versionCode: Int = 1): ByteArray = zip(mapOf("AndroidManifest.xml" to
        "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$pkg\" android:versionCode=\"$versionCode\"/>".toByteArray()))

    private fun keyMaterial(name: String) =
        SfzInstallerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as ByteArray

    fun encrypt(plain: ByteArray): ByteArray {
        val iv = keyMaterial("cipherIv")
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(XorUtils.xor(keyMaterial("cipherKey"), iv), "AES"), IvParameterSpec(iv))
        return cipher.doFinal(plain)
    }

    fun md5(data: ByteArray): String = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }

    /** An SFZ file: 8-byte header, JSON size as a signed big-endian int, the JSON, then the payload. */
    fun sfz(file: File, json: String, payload: ByteArray = ByteArray(0), header: String = "8DEVSFZX", size: Int? = null): File {
        val js = json.toByteArray()
        file.writeBytes(header.toByteArray() + ByteBuffer.allocate(4).putInt(size ?: js.size).array() + js + payload)
        return file
    }

    /** A package as an SFZ build tool makes it: payload = encrypted APK (or zip of APKs) with its MD5 in the JSON. */
    fun sfzOf(file: File, name: String, plain: ByteArray, apkCount: Int = 1, md5: String = md5(plain)) = sfz(file,
        """{"Name":"$name","ShortName":"${name}S","PackageName":"$PKG","ApkCount":$apkCount,"VersionCode":3,"VersionName":"3.3.7","Md5":"$md5","Icon":"$ICON"}""",
        encrypt(plain))

    const val ICON = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="

    fun device(): File = ShadowDeviceSession.stateDir()

    fun installedOnDevice(pkg: String) = File(device(), "packages/$pkg").isDirectory

    fun clearDevice() {
        File(device(), "sessions").deleteRecursively()
        File(device(), "packages").listFiles { f -> f.name.startsWith(PKG) }?.forEach { it.deleteRecursively() }
    }
}
