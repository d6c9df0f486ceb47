// Stand-in for the accessory storage device's vendor SDK command handle (com.jni.StorageDeviceCommand):
// file operations on the device folder. Results: 0 = OK (or a byte count), -1 = failure; never throws.
package com.jni

import com.jni.AOADeviceHandle.AOADevicePartInfo
import com.jnibean.FTATimeInfoBean
import com.jnibean.VSDiskInfoBean
import com.jnibean.VSFileInfoBean
import com.jnibean.VSFileInfoObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.Collections

class StorageDeviceCommand internal constructor() {
    private val openHandles = Collections.synchronizedSet(HashSet<VSFileInfoObject>())

    private val root: File
        get() = File(System.getProperty("ustorage.root") ?: (System.getProperty("java.io.tmpdir") + "/ustorage"))
            .absoluteFile.also { it.mkdirs() }

    /** A path under the root (absolute) or relative to it; null when it would leave the root. */
    private fun resolve(path: String?): File? {
        if (path == null || path.split('/').contains("..")) return null
        val r = root
        return if (path == r.path || path.startsWith(r.path + "/")) File(path) else File(r, path)
    }

    private inline fun op(block: () -> Int): Int = try { block() } catch (e: Exception) { -1 }

    fun vsDiskInfo(disk: Int, out: VSDiskInfoBean): Int = op {
        if (disk != 0) return -1
        out.totalSize = root.totalSpace
        0
    }

    fun vsAcceptPartInfoList(disk: Int, out: MutableList<AOADevicePartInfo>, flags: Int): Int = op {
        if (disk != 0) return -1
        val info = AOADevicePartInfo()
        val result = vsGetPartInfo(root.path, info)
        if (result == 0) out.add(info)
        result
    }

    fun vsGetDiskFormat(disk: Int): Int = Integer.getInteger("ustorage.format", 1)

    fun vsGetPartInfo(mountDir: String?, out: AOADevicePartInfo): Int = op {
        val dir = resolve(mountDir ?: return -1)?.takeIf { it.isDirectory } ?: return -1
        out.mTotalSize = dir.totalSpace
        out.mAvailSize = dir.usableSpace
        out.mUsedSize = dir.totalSpace - dir.freeSpace
        out.mountDir = root.path
        0
    }

    private fun fileInfo(f: File) = VSFileInfoBean().apply {
        fileName = f.name
        fileSize = if (f.isFile) f.length() else 0L
        fileTime = FTATimeInfoBean().apply {
            setmCreateTime(Files.readAttributes(f.toPath(), BasicFileAttributes::class.java).creationTime().toMillis())
            setmModifyTime(f.lastModified())
        }
    }

    fun vsAcceptFileInfo(path: String, out: VSFileInfoBean): Int = op {
        val f = resolve(path)?.takeIf { it.exists() } ?: return -1
        val info = fileInfo(f)
        out.fileSize = info.fileSize
        out.fileTime = info.fileTime
        out.fileName = info.fileName
        0
    }

    fun vsAcceptFileList(dir: String, out: MutableList<VSFileInfoBean>): Int = op {
        val children = resolve(dir)?.listFiles() ?: return -1
        children.forEach { out.add(fileInfo(it)) }
        0
    }

    fun vsMkdir(path: String, t: FTATimeInfoBean): Int = op {
        val f = resolve(path) ?: return -1
        if (f.isDirectory) return 0
        if (!f.mkdir()) return -1
        f.setLastModified(t.getmModifyTime())
        0
    }

    fun vsCreateFile(path: String, t: FTATimeInfoBean): Int = op {
        val f = resolve(path) ?: return -1
        f.writeBytes(ByteArray(0))
        f.setLastModified(t.getmModifyTime())
        0
    }

    fun vsDeleteFile(path: String): Int = op { if (resolve(path)?.takeIf { it.isFile }?.delete() == true) 0 else -1 }

    /** Removes an empty folder only. */
    fun vsDeleteDir(path: String): Int = op {
        val f = resolve(path)?.takeIf { it.isDirectory && it != root } ?: return -1
        if (f.delete()) 0 else -1
    }

    /** The new name is a sibling name, or a whole path when it holds a "/". */
    fun vsRenameFile(path: String, newNameOrPath: String): Int = op {
        val from = resolve(path)?.takeIf { it.exists() && it != root } ?: return -1
        val to = (if (newNameOrPath.contains('/')) resolve(newNameOrPath)
            else if (newNameOrPath.isEmpty() || newNameOrPath == "..") null
            else File(from.parentFile, newNameOrPath)) ?: return -1
        if (from.renameTo(to)) 0 else -1
    }

    fun vsMoveFile(from: String, toDir: String): Int = op {
        val f = resolve(from)?.takeIf { it.exists() && it != root } ?: return -1
        val dir = resolve(toDir)?.takeIf { it.isDirectory } ?: return -1
        if (f.renameTo(File(dir, f.name))) 0 else -1
    }

    /** mode 0x1 reads, 0x2 writes (creates or truncates). */
    fun vsOpenFile(path: String, mode: Int, h: VSFileInfoObject): Int = op {
        val f = resolve(path) ?: return -1
        vsCloseFile(h)
        h.file = if (mode and 0x2 != 0) RandomAccessFile(f, "rw").apply { setLength(0) }
            else if (f.isFile) RandomAccessFile(f, "r") else return -1
        openHandles.add(h)
        0
    }

    fun vsCloseFile(h: VSFileInfoObject): Int = op {
        val file = h.file ?: return -1
        h.file = null
        openHandles.remove(h)
        file.close()
        0
    }

    fun vsSeekFile(h: VSFileInfoObject, offset: Long): Int = op {
        (h.file ?: return -1).seek(offset)
        0
    }

    /** Fills buf[0, len) as far as the file goes; returns the byte count. */
    fun vsReadFile(h: VSFileInfoObject, buf: ByteArray, len: Int): Int = op {
        val file = h.file ?: return -1
        val n = minOf(len, buf.size)
        var count = 0
        while (count < n) {
            val r = file.read(buf, count, n - count)
            if (r < 0) break
            count += r
        }
        count
    }

    /** Writes buf[0, len) at the current position; returns the byte count. */
    fun vsWriteFile(h: VSFileInfoObject, buf: ByteArray?, len: Int): Int = op {
        val file = h.file ?: return -1
        if (buf == null || len <= 0) return 0
        val n = minOf(len, buf.size)
        file.write(buf, 0, n)
        n
    }

    internal fun closeAll() {
        synchronized(openHandles) { openHandles.toList() }.forEach { vsCloseFile(it) }
    }
}
