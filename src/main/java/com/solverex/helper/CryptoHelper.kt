/*
 * Streams data through a cipher whose algorithm, IV and chunk size come from USBDiscoveryHelper
 * and whose key comes from a string. encrypt and decrypt copy a whole stream and close both ends.
 * The get* methods return wrapping streams for callers who do their own streaming.
 */
package com.solverex.helper

import com.solverex.utils.stringextensions.secretKey
import java.io.InputStream
import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.IvParameterSpec

object CryptoHelper {
    fun encrypt(input: InputStream, output: OutputStream, keyString: String) {
        // Closing the cipher stream runs the final cipher step and closes output. The input is
        // closed inside that block.
        getCipherOutputStream(output, keyString).use { cipherOutputStream ->
            input.use { inputStream ->
                inputStream.copyTo(cipherOutputStream, USBDiscoveryHelper.currentChunkSize)
            }
        }
    }

    fun decrypt(input: InputStream, output: OutputStream, keyString: String) {
        output.use {
            getCipherInputStream(input, keyString).use { inputStream ->
                inputStream.copyTo(it, USBDiscoveryHelper.currentChunkSize)
            }
        }
    }

    fun getCipherInputStream(input: InputStream, keyString: String, mode: Int = Cipher.DECRYPT_MODE): InputStream {
        val cipher = getCipher(keyString, mode)
        return CipherInputStream(input, cipher)
    }

    fun getCipherOutputStream(output: OutputStream, keyString: String, mode: Int = Cipher.ENCRYPT_MODE): OutputStream {
        val cipher = getCipher(keyString, mode)
        return CipherOutputStream(output, cipher)
    }

    /**
     * Each call builds a new cipher because Cipher instances hold state. Decryption works only
     * with the same key string and IV used to encrypt.
     */
    private fun getCipher(
        keyString: String,
        mode: Int
    ): Cipher {
        val secretKey = keyString.secretKey()
        val cipher = Cipher.getInstance(USBDiscoveryHelper.ALGORITHM)
        val ivSpec = IvParameterSpec(USBDiscoveryHelper.ivString.toByteArray())
        cipher.init(mode, secretKey, ivSpec)
        return cipher
    }


}
