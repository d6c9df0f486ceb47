/*
 * Implements the IUSBCommunity storage operations on a folder named by ROOT_NAME inside the app's
 * external files directory, so callers can treat local storage like a USB target. init must run
 * first: it creates that folder and stores it in rootFolder, and every other path method joins
 * rootFolder with the caller's relative path using "/". getFileAt gives null for a missing entry,
 * so reads, deletes and renames report -1 or null on missing entries. Writes use getVirtualFileAt
 * instead, which always builds the File, and create its parent folders first. Space figures come
 * from StatFs on the external storage directory.
 */
package com.solverex.community.usb.internalstorage

import android.content.Context
import android.os.Environment
import android.os.StatFs
import com.facebook.react.bridge.ReactContext
import com.solverex.copyToCancellable
import com.solverex.community.ISourceFileData
import com.solverex.community.IUSBCommunity
import com.solverex.helper.USBFile
import com.solverex.helper.USBPartition
import com.solverex.helper.USBPartition2
import com.solverex.jobs.BackgroundJob
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException

class InternalStorageCommunity : IUSBCommunity {
    /**
     * Set only by init; reading it before init throws UninitializedPropertyAccessException.
     */
    private lateinit var rootFolder: File
    companion object{
        private const val ROOT_NAME = "IKBackup"

        @JvmStatic
        fun getStorageInfo(context: Context):USBPartition2{
            val stat = StatFs(Environment.getExternalStorageDirectory().absolutePath)
            // Bytes are block count times block size, for example 1000 blocks of 4096 bytes gives
            // 4,096,000; used space is total minus available.
            val total = stat.blockCountLong * stat.blockSizeLong
            val available = stat.availableBlocksLong * stat.blockSizeLong
            return USBPartition2(available, total, total - available, 8192, true, 2)
        }
    }

    override fun init(context: ReactContext, callback: (Boolean) -> Unit) {
        this.rootFolder = prepareRootFolder(context)
        // Reports success unconditionally, since preparing the folder is not checked.
        callback(true)
    }

    override fun close() {}

    override fun getChunkSize(): Int = 8192

    override fun isActive(): Boolean = true

    override fun isNotActive(): Boolean = false

    override fun createFile(path: String, content: String?): Int {
        val file = getVirtualFileAt(path)
        // Removing an existing file lets createNewFile succeed; if the file still exists,
        // createNewFile returns false and the method returns -1.
        if (file.exists()) {
            file.delete()
        }
        //create all parents path if not exits
        file.parentFile.mkdirs()
        if (!file.createNewFile()) {
            return -1
        }
        // A null content leaves an empty file in place.
        file.outputStream().use { outputStream ->
            if (content != null) {
                content.byteInputStream().use { it -> it.copyTo(outputStream) }
            }
        }
        return 0
    }

    override fun createFolder(path: String): Int { //path is relative
        val folder = File(rootFolder.absolutePath + "/" + path)
        folder.mkdirs()
        return 0
    }

    override fun renameFolder(path: String, newName: String): Int {
        val oldFolder = getFileAt(path) ?: return -1
        val newFile = File(oldFolder.parentFile.absolutePath + "/" + newName)
        return if (oldFolder.renameTo(newFile)) 0 else -1
    }

    override fun readFileByPath(path: String): InputStream? { //path is relative
        val file = getFileAt(path)
        return file?.inputStream()
    }

    override fun readFileByName(name: String): InputStream? {
        return readFileByPath(name)
    }

    override fun copyFile(
        from: InputStream,
        destinationPath: String,
        job: BackgroundJob,
        isActive: Boolean
    ): Int {
        val file = getVirtualFileAt(destinationPath)
        if (file.exists()) {
            file.delete()
        }
        //create all parents path if not exits
        file.parentFile.mkdirs()
        if (!file.createNewFile()) {
            return -1
        }
       // use returns the lambda's value: false after a full copy, and true when copyToCancellable
       // throws CancellationException. Both streams are closed before the check below.
       val isCanceled = file.outputStream().use {
           from.use { input ->
               try{
                   input.copyToCancellable(it, 8192, job, isActive)
                   return@use false
               }catch (e:CancellationException){
                   e.printStackTrace()
                   return@use true
               }
           }
        }
        if(isCanceled){
            // A cancelled copy deletes the partial file, but the method still returns 0.
            deleteFile(destinationPath)
        }
        return 0
    }

    override fun copyFile(fromPath: String, toFile: File): Int {
        val sourceFile = getFileAt(fromPath) ?: return -1
        // copyTo without overwrite throws if toFile already exists.
        sourceFile.copyTo(toFile)
        return 0
    }

    override fun moveFile(fromPath: String, toPath: String): Int {
        val sourceFile = getFileAt(fromPath) ?: return -1
        val destinationFile = getVirtualFileAt(toPath)
        //create all parents path if not exits
        destinationFile.parentFile.mkdirs()

        // delete clears any previous destination so that createNewFile can succeed. copyTo then
        // overwrites that empty file.
        destinationFile.delete()
        if (!destinationFile.createNewFile()) {
            return -1
        }
        sourceFile.copyTo(destinationFile, true)
        // The source is deleted only after copyTo returns, because copyTo throws on failure.
        sourceFile.delete()
        return 0
    }

    override fun moveFile(sourceData: ISourceFileData, toPath: String): Int {
        // The ".backup/" prefix places the moved file under rootFolder/.backup. Any
        // ISourceFileData other than InternalStorageSourceFileData fails this cast with
        // ClassCastException.
        return moveFile((sourceData as InternalStorageSourceFileData).path, ".backup/$toPath")
    }

    override fun deleteFile(path: String): Int {
        val file = getFileAt(path) ?: return -1
        file.delete()
        return 0
    }

    override fun checkExistByName(name: String): Boolean {
        return checkExistByPath(name)
    }

    override fun checkExistByPath(path: String): Boolean {
        val file = File(rootFolder.absolutePath + "/" + path)
        return file.exists()
    }

    override fun getCurrentUSBPartitionInfo(): USBPartition {
        val stat = StatFs(Environment.getExternalStorageDirectory().absolutePath)
        val total = stat.blockCountLong * stat.blockSizeLong
        val available = stat.availableBlocksLong * stat.blockSizeLong
        return USBPartition(available, total, total - available, 8192, true)
    }

    override fun getFileInfo(path: String): USBFile? {
        val file = getFileAt(path) ?: return null
        // lastModified fills both time fields of USBFile.
        return USBFile(file.name, file.length(), file.lastModified(), file.lastModified())
    }

    override fun isEmptyFolder(path: String): Boolean {
        // A missing path counts as not empty, so this returns false.
        val documentFile = getFileAt(path) ?: return false
        return documentFile.listFiles().isEmpty()
    }

    override fun createAndOpenFile(path: String): OutputStream? {
        // Deletion happens only when the path already exists, because getFileAt returns null
        // otherwise.
        getFileAt(path)?.apply {
            if (exists()) {
                delete()
            }
        }
        val file = getVirtualFileAt(path)
        //create all parents path if not exits
        file.parentFile.mkdirs()

        if (!file.createNewFile()) {
            return null
        }
        return file.outputStream()
    }

    override fun getSourceDataAt(path: String): ISourceFileData? {
        // The path is wrapped as given, with no check that it exists.
        return InternalStorageSourceFileData(path)
    }

    override fun getUsbFormat(): Int? {
        return 2
    }

    private fun prepareRootFolder(context: ReactContext): File {
        // getExternalFilesDir(null) is the app's own directory on external storage.
        val folder = File(context.getExternalFilesDir(null).toString() + "/${ROOT_NAME}")
        folder.mkdirs()
        return folder
    }

    private fun getFileAt(path: String): File? {
        // A missing path gives null, which callers turn into -1 or null.
        if (!checkExistByPath(path)) return null
        return File(rootFolder.absolutePath + "/" + path)
    }

    private fun getVirtualFileAt(path: String):File{
        return File(rootFolder.absolutePath + "/" + path)
    }
}
