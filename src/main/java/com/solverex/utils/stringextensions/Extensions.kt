/*
 * String helpers that hash the string's UTF-8 bytes: an MD5 hex string and an AES key built from a
 * SHA-256 digest.
 */
package com.solverex.utils.stringextensions

import com.google.android.gms.common.util.Hex
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.spec.SecretKeySpec

fun String.md5():String{
    val md = MessageDigest.getInstance("MD5")
    // BigInteger with signum 1 drops leading zero bytes, so padStart restores the 32 hex
    // characters. A digest starting 0x0a would otherwise begin with "a".
    return BigInteger(1, md.digest(toByteArray())).toString(16).padStart(32, '0')
}

@Throws(NoSuchAlgorithmException::class)
fun String.secretKey():SecretKeySpec{
    val sha = MessageDigest.getInstance("SHA-256")
    sha.update(toByteArray())
    val byteHexKey = Hex.bytesToStringLowercase(sha.digest())

    val bytes = Hex.stringToBytes(byteHexKey)

    return SecretKeySpec(bytes, "AES")
}
