/*
 * Declares decryption of byte arrays and files. Its companion hands out a single AesDecryptor that
 * is created on first use.
 */
package com.mirerio.touchoneframework.util.sfz

import java.io.File
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.NoSuchPaddingException
import sfw.AesDecryptor

interface SfzCipher {
    companion object CipherHolder {
        /**
         * Kotlin's lazy uses synchronized initialization by default, so concurrent first calls
         * still build only one instance.
         */
        val cipherLazy: Lazy<AesDecryptor> = lazy { AesDecryptor() }

        fun getCipher(): SfzCipher {
            return cipherLazy.value
        }
    }

    fun decryptBytes(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray?
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        NoSuchPaddingException::class
    )
    fun decryptFile(sourceFile: File, destPath: String, keyBytes: ByteArray, ivBytes: ByteArray): File
}
