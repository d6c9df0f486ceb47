/*
 * Writes to a file on a USB storage device as a java OutputStream, through the native storage
 * command handle. Construction opens the file. Single-byte and whole-array writes both go through
 * the offset write, and close releases the native handle.
 */
package com.solverex.community.usb.UStorage

import com.jni.StorageDeviceCommand
import com.jni.UStorageDeviceModule
import com.jnibean.VSFileInfoObject
import java.io.OutputStream

class UStorageOutputStream(filePath: String) : OutputStream() {


    private var isOpen = false
    private var index: Long = 0
    private val vsFile: VSFileInfoObject by lazy {
        VSFileInfoObject()
    }
    private val command: StorageDeviceCommand by lazy {
        UStorageDeviceModule.getInstance().gStorageCommandHandle
    }

    var path : String = ""

    init {
        path = filePath
        command.vsOpenFile(filePath, 0x00000002, vsFile)
        isOpen = true
    }


    override fun write(b: ByteArray?) {
        var count = 0
        if (b != null) {
            count = b.size
        }
        write(b, 0, count)
    }

    override fun write(b: Int) {
        val writeB = ByteArray(1)
        // Keeps only the low 8 bits of b, as OutputStream requires.
        writeB[0] = b.toByte()
        write(writeB, 0, 1)
    }

    override fun write(b: ByteArray?, off: Int, len: Int) {
        // The native write takes the array's start, so a slice at an offset is copied out first.
        command.vsWriteFile(vsFile, if (off == 0 || b == null) b else b.copyOfRange(off, off + len), len)
    }

    override fun close() {
        super.close()
        // Guards against closing the native file twice.
        if (isOpen) {
            command.vsCloseFile(vsFile)
        }
        isOpen = false
    }

}
