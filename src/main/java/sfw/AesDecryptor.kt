/*
 * Decrypts AES/CBC data with PKCS5 padding, either streamed from one file into another or held
 * fully in memory. The two paths fail differently: file decryption prints the error and rethrows
 * it, while byte decryption prints it and returns null. Both build a new Cipher for each call, so
 * no cipher state is shared between calls.
 */
package sfw

import com.mirerio.touchoneframework.util.sfz.SfzCipher
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import javax.crypto.Cipher
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class AesDecryptor : SfzCipher {

    override fun decryptFile(
        sourceFile: File,
        destPath: String,
        keyBytes: ByteArray,
        ivBytes: ByteArray,
    ): File {
        // Any existing file at destPath is truncated when its output stream opens.
        val outFile = File(destPath)
        try {
            sourceFile.inputStream().use { src ->
                outFile.outputStream().use { dst ->
                    decryptStream(src, dst, keyBytes, ivBytes)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Rethrowing lets the caller see the failure, so a returned file always comes from a
            // decryption that finished.
            throw e
        }

        return outFile
    }

    private fun decryptStream(
        src: FileInputStream,
        dst: FileOutputStream,
        keyBytes: ByteArray,
        ivBytes: ByteArray
    ) {
        val key = SecretKeySpec(keyBytes, "AES")
        val iv = IvParameterSpec(ivBytes)

        // The key must be 16, 24 or 32 bytes and the IV 16 bytes, otherwise init throws.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, key, iv)
        // Closing the CipherOutputStream runs the final block and strips the padding, which is
        // where wrong keys or corrupt data usually throw; it also closes dst.
        CipherOutputStream(dst, cipher).use { cipherOut ->
            src.copyTo(cipherOut, bufferSize = 1024 * 1024)
        }
    }

    override fun decryptBytes(
        encrypted: ByteArray,
        keyBytes: ByteArray,
        ivBytes: ByteArray
    ): ByteArray? {
        // Unlike decryptFile, any failure here becomes a null result rather than an exception.
        return try {
            val key = SecretKeySpec(keyBytes, "AES")
            val iv = IvParameterSpec(ivBytes)

            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, key, iv)
            cipher.doFinal(encrypted)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
