package com.solverex.utils

import com.solverex.helper.dgLog
import com.solverex.jobs.BackgroundJob
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException

class ISCopy(
    private val source: InputStream, private val dest: OutputStream,
    private val bufferSize: Int = 8192, job: BackgroundJob?, private val isActive: Boolean = true
) {

    private var shouldContinue = !(job?.isCancelled ?: false)

    init {
        job?.cancelCallBack {
            shouldContinue = false
        }
    }

    fun go(): Long {
        var bytesCopied: Long = 0
        val buffer = ByteArray(bufferSize)
        var bytes = source.read(buffer)
        while (bytes >= 0 && isActive && shouldContinue) {
            dgLog("write: $bytesCopied")
            dest.write(buffer, 0, bytes)
            bytesCopied += bytes
            bytes = source.read(buffer)
        }
        if (!shouldContinue)
            throw CancellationException()
        return bytesCopied
    }
}
