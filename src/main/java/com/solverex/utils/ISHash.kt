package com.solverex.utils

import com.solverex.helper.USBDiscoveryHelper
import com.solverex.jobs.BackgroundJob
import java.io.InputStream
import java.security.MessageDigest

class ISHash(
    private val source: InputStream, private val algorithm: String = "md5", job: BackgroundJob?
) {

    private var shouldContinue = !(job?.isCancelled ?: false)

    init {
        job?.cancelCallBack {
            shouldContinue = false
        }
    }

    fun go(): String? {
        val algHashMap: HashMap<String, String> = HashMap()
        algHashMap["md5"] = "MD5"
        algHashMap["sha1"] = "SHA-1"
        algHashMap["sha224"] = "SHA-224"
        algHashMap["sha256"] = "SHA-256"
        algHashMap["sha384"] = "SHA-384"
        algHashMap["sha512"] = "SHA-512"

        if (!algHashMap.containsKey(algorithm)) throw Exception("Invalid hash algorithm")
        val bufferSize = USBDiscoveryHelper.currentChunkSize
        val digest = MessageDigest.getInstance(algHashMap[algorithm])
        val buffer = ByteArray(bufferSize)
        while (shouldContinue) {
            val bytes = source.read(buffer)
            if (bytes == -1) break
            digest.update(buffer, 0, bytes)
        }
        if (!shouldContinue) return null
        val builder = StringBuilder()
        for (b in digest.digest()) {
            builder.append(String.format("%02x", b))
        }
        return builder.toString()
    }
}
