/*
 * Exposes a USB mass storage disk, opened through libaums, as slash-separated path operations that
 * return 0 on success and -1 on failure, or null when there is nothing to return. init picks the
 * first device and its first partition, and close clears them. Every other method reaches the disk
 * only through that partition's file system, so most of them fail before init succeeds or after
 * close. getFileAt resolves paths from the root directory one segment at a time, matching names
 * without regard to case. Writers first delete the target and create its parent folders, and three
 * of them synchronize on one string literal.
 */
package com.solverex.community.usb.libaums

import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.solverex.CONSTANTS
import com.solverex.copyToCancellable
import com.solverex.community.ISourceFileData
import com.solverex.community.IUSBCommunity
import com.github.mjdev.libaums.UsbMassStorageDevice
import com.github.mjdev.libaums.fs.FileSystem
import com.github.mjdev.libaums.fs.UsbFile
import com.github.mjdev.libaums.fs.UsbFileInputStream
import com.github.mjdev.libaums.fs.UsbFileOutputStream
import com.github.mjdev.libaums.fs.UsbFileStreamFactory
import com.github.mjdev.libaums.partition.Partition
import com.solverex.helper.USBFile
import com.solverex.helper.USBPartition
import com.solverex.jobs.BackgroundJob
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException

class LibaumsUSBCommunity : IUSBCommunity {
    /**
     * Set by init to the first mass-storage device found and cleared by close; init also calls
     * close on it when setup throws.
     */
    private var activeDevice: UsbMassStorageDevice? = null
    /**
     * First partition of activeDevice; getFileSystem returns its file system, so null here makes
     * the object inactive.
     */
    private var activePartition: Partition? = null

    override fun init(context: ReactContext, callback: (response: Boolean) -> Unit) {
        try {
            // Only the first device and its first partition are used, and the callback gets true
            // only when a partition was found; a device with no partitions gives false without an
            // exception.
            val devices = UsbMassStorageDevice.getMassStorageDevices(context)
            activeDevice = devices.firstOrNull()
            activeDevice?.init()
            activePartition = activeDevice?.partitions?.firstOrNull()
            callback(activePartition != null)
        } catch (e: Exception) {
            Log.d("USBDiscoveryModule", "init partition libaums error", e)
            activeDevice?.close()
            callback(false)
        }
    }

    /**
     * The device is closed before both references are dropped, so later lookups find no file
     * system.
     */
    override fun close() {
        activeDevice?.close()
        activeDevice = null
        activePartition = null
    }

    override fun createFile(path: String, content: String?): Int {
        // String literals are interned, so this block and the ones in copyFile and
        // createAndOpenFile share one monitor and do not interleave.
        synchronized("__LOCK") {
            // "docs/a.txt" gives parent "docs" and name "a.txt". A bare name gives an empty
            // parent, for which getFileAt returns null, so the method returns -1.
            val (parentPath, name) = parsePath(path)
            // The old entry is removed first so createFile does not meet an existing name, and the
            // parent folders are made next.
            deleteFile(path)
            createFolder(parentPath)
            val file = getFileAt(parentPath)?.createFile(name)
            file ?: return -1
            val fs = getFileSystem() ?: return -1
            // With null content the file is left empty but still counts as created.
            if (content != null) {
                UsbFileStreamFactory.createBufferedOutputStream(file, fs).use { stream ->
                    stream.write(content.toByteArray())
                }
            }
            return 0
        }
    }

    override fun createFolder(path: String): Int {
        if (path.isBlank()) return 0
        val fs = getFileSystem() ?: return -1
        // Each segment reuses an entry whose name matches without regard to case, otherwise a new
        // directory is made. With only "A" present, "a/b" enters "A" and creates "b" inside it.
        val paths = path.toValidPath().split("/")
        var parent: UsbFile = fs.rootDirectory
        paths.forEach { dir ->
            parent = parent.listFiles().firstOrNull {
                it.name.equals(dir, ignoreCase = true)
            } ?: parent.createDirectory(dir)
            Log.d("Arlo", "createFolder: $dir")
        }
        return 0
    }

    /**
     * getFileAt returns files and folders alike, so this renames either kind in place within its
     * folder.
     */
    override fun renameFolder(path: String, newName: String): Int {
        val file = getFileAt(path) ?: return -1
        file.name = newName
        return 0
    }

    /**
     * Opens whatever entry getFileAt finds; returns null when the path or the file system is
     * missing.
     */
    override fun readFileByPath(path: String): InputStream? {
        val folder = getFileAt(path)
        val fs = getFileSystem() ?: return null
        folder ?: return null
        return UsbFileStreamFactory.createBufferedInputStream(folder, fs)
    }

    /**
     * Looks only in the root directory and, unlike checkExistByName, matches the name exactly,
     * case included.
     */
    override fun readFileByName(name: String): InputStream? {
        val fs = getFileSystem() ?: return null
        val file = fs.rootDirectory
            .listFiles()
            .firstOrNull { it.name == name } ?: return null
        return UsbFileStreamFactory.createBufferedInputStream(file, fs)
    }

    override fun copyFile(
        from: InputStream,
        destinationPath: String,
        job: BackgroundJob,
        isActive: Boolean
    ): Int {
        synchronized("__LOCK") {
            val fs = getFileSystem() ?: return -1
            // Data is first written to a root file named ".tmp", replacing any left there, so the
            // destination is touched only after the copy has finished.
            try {
                val fileName = destinationPath.split("/").last()
                val rootDir = fs.rootDirectory
                rootDir.listFiles()
                    .firstOrNull { it.name.equals(".tmp", ignoreCase = true) }?.delete()
                val newFile = rootDir.createFile(".tmp")
                var finish = false
                UsbFileOutputStream(newFile).use { output ->
                    from.use { input ->
                        try {
                            // The buffer is the file system's chunk size times
                            // CONSTANTS.CHUNK_SIZE. finish becomes true only when the copy returns
                            // normally. A CancellationException leaves it false, and any other
                            // exception closes both streams and reaches the outer catch.
                            input.copyToCancellable(output, fs.chunkSize * CONSTANTS.CHUNK_SIZE, job, isActive)
                            finish = true
                        } catch (ex: CancellationException) {
                            ex.printStackTrace()
                        }
                    }
                }
                // On success the old destination is deleted, the temp file is renamed in the root,
                // its parent folders are created and it is moved there; after cancellation only
                // the temp file is deleted.
                if (finish) {
                    deleteFile(destinationPath)
                    newFile.name = fileName
                    createFolder(parsePath(destinationPath.toValidPath()).first)
                    val toFile = getFileAt(parsePath(destinationPath.toValidPath()).first)
                    // If the parent folder cannot be found, the renamed file stays in the root
                    // directory.
                    toFile ?: return 0
                    newFile.moveTo(toFile)
                } else newFile.delete()
            } catch (e: Exception) {
                Log.d("USBDiscoveryModule", "copyFile error $destinationPath")
                Log.d("USBDiscoveryModule", "copyFile error $e")
                return -1
            }
            // Returns 0 after success or cancellation, -1 after a logged error.
            return 0
        }
    }

    override fun createAndOpenFile(path: String): OutputStream? {
        synchronized("__LOCK") {
            val (parentPath, name) = parsePath(path)
            val fs = getFileSystem() ?: return null
            // Same order as createFile. The caller owns the returned buffered stream and must
            // close it so buffered bytes reach the file.
            deleteFile(path)
            createFolder(parentPath)
            val folder = getFileAt(parentPath) ?: return null
            return folder.createFile(name).run {
                UsbFileStreamFactory.createBufferedOutputStream(this, fs)
            }
        }
    }

    /**
     * Copies a USB file to a local file, which FileOutputStream truncates first; I/O exceptions
     * are not caught here and reach the caller.
     */
    override fun copyFile(fromPath: String, toFile: File): Int {
        val fromFile = getFileAt(fromPath)
        val fs = getFileSystem()
        if (fromFile == null || fs == null) return -1

        FileOutputStream(toFile).use { output ->
            UsbFileInputStream(fromFile).use { input ->
                input.copyTo(output, fs.chunkSize * CONSTANTS.CHUNK_SIZE)
            }
        }
        return 0
    }

    /**
     * toPath names the target folder, not the new file path; it is created if missing, and the
     * file keeps its name.
     */
    override fun moveFile(fromPath: String, toPath: String): Int {
        val file = getFileAt(fromPath) ?: return -1
        createFolder(toPath)
        val toDir = getFileAt(toPath) ?: return -1
        file.moveTo(toDir)
        return 0
    }

    /**
     * Returns 0 whether or not anything existed at path.
     */
    override fun deleteFile(path: String): Int {
        getFileAt(path)?.delete()
        return 0
    }

    /**
     * Only root entries are checked, ignoring case.
     */
    override fun checkExistByName(name: String): Boolean {
        val fs = getFileSystem() ?: return false
        return fs.rootDirectory
            .listFiles()
            .any {
                it.name.equals(name, ignoreCase = true)
            }
    }

    override fun checkExistByPath(path: String): Boolean {
        return getFileAt(path) != null
    }

    override fun getCurrentUSBPartitionInfo(): USBPartition? {
        val fileSystem = getFileSystem() ?: return null
        val freeSpace = fileSystem.freeSpace
        val totalSpace = fileSystem.capacity
        val occupiedSpace = fileSystem.occupiedSpace
        // isMounted is always true here, because a missing file system has already returned null.
        return USBPartition(
            freeSpace = freeSpace,
            capacity = totalSpace,
            occupiedSpace = occupiedSpace,
            chunkSize = fileSystem.chunkSize,
            isMounted = true
        )
    }

    override fun getFileInfo(path: String): USBFile? {
        val file = getFileAt(path) ?: return null
        return USBFile(
            name = file.name,
            length = file.length,
            createAt = file.createdAt(),
            lastModified = file.lastModified()
        )
    }

    /**
     * Depends only on whether init found a partition and close has not run since.
     */
    override fun isActive(): Boolean {
        return getFileSystem() != null
    }

    override fun isNotActive(): Boolean {
        return !isActive()
    }

    /**
     * =========================================================================
     * USB USING FUNCTION
     */

    private fun getFileAt(path: String): UsbFile? {
        return try {
            // A blank path returns null, so the root directory itself cannot be looked up this
            // way.
            if (path.isBlank()) return null
            val fileSystem = getFileSystem() ?: return null
            var parent = fileSystem.rootDirectory
            val dirs = path.toValidPath().split("/")
            // Each segment is matched against the current folder's entries without regard to case.
            // The return inside the inline lambda leaves getFileAt with null at the first missing
            // segment, so "a/x/c" stops at "x".
            dirs.forEachIndexed { index, s ->
                parent = parent.listFiles()
                    .firstOrNull { it.name.equals(s, ignoreCase = true) } ?: return null
            }
            parent
        } catch (e: Exception) {
            // Any exception while listing folders counts as not found.
            null
        }
    }

    private fun getFileSystem(): FileSystem? {
        return activePartition?.fileSystem
    }

    private fun parsePath(path: String): Pair<String, String> {
        // Segments are split after toValidPath, so "a//b/c" gives parent "a/b" and name "c".
        val paths = path.toValidPath().split("/")
        val name = paths.last()
        val parentPath = paths.dropLast(1).joinToString("/")
        return parentPath to name
    }

    override fun isEmptyFolder(path: String): Boolean {
        // A missing path and a listing error both count as not empty.
        val folder = getFileAt(path) ?: return false
        return try {
            folder.listFiles().isEmpty()
        } catch (e: Exception) {
            false
        }
    }

    override fun getChunkSize(): Int {
        // Returns 0 when no file system is mounted, otherwise the same buffer size the copy
        // methods use.
        return getFileSystem()?.run {
            this.chunkSize * CONSTANTS.CHUNK_SIZE
        } ?: 0
    }

    override fun moveFile(sourceData: ISourceFileData, toPath: String): Int {
        val sourceData = sourceData as? LibaumsSourceFileData ?: return -1
        // Rebuilds the file's path by walking up its parents to the root. b.txt inside folder a
        // gives [b.txt, a], reversed to "a/b.txt".
        val fromPath = generateSequence(sourceData.usbFile) { it.parent }.takeWhile { !it.isRoot }
            .map { it.name }.toList().reversed().joinToString("/")
        // The file moves to toPath under ".backup", so "/a/b.txt" becomes ".backup//a/b.txt", then
        // ".backup/a/b.txt": into target folder ".backup/a", named "b.txt", replacing a file there.
        val (backupPath, name) = parsePath(".backup/$toPath".replace("//", "/"))
        // When the file already sits in the target folder (compared without regard to case), it is
        // only renamed, and skipping the delete keeps it from removing itself.
        val moves = !parsePath(fromPath).first.equals(backupPath, ignoreCase = true)
        if (moves) deleteFile("$backupPath/$name")
        createFolder(backupPath)
        val toDir = getFileAt(backupPath)
        // Each lookup reads its folders anew and a folder writes back what it read, so the file is
        // looked up again after the writes above; a file already in the target folder stays.
        val fromFile = getFileAt(fromPath) ?: return -1
        if (moves) fromFile.moveTo(toDir)
        fromFile.name = name
        return 0
    }

    override fun getSourceDataAt(path: String): ISourceFileData? {
        val file = getFileAt(path)
        file ?: return null
        // Wraps the found entry so moveFile(sourceData, toPath) can later rebuild its path.
        return LibaumsSourceFileData(file)
    }

    override fun getUsbFormat(): Int? {
        // Any mounted disk reports the same constant; null means no file system.
        return if (isNotActive()) null else CONSTANTS.FAT32_NUMBER
    }

    private fun String.toValidPath(): String {
        // A single pass without overlap: "a//b" becomes "a/b", but "a///b" becomes "a//b".
        return this.replace("//", "/")
    }
}
