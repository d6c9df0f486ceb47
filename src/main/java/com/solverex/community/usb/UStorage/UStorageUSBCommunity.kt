/*
 * Implements the USB storage interface over a native storage module reached through an Android
 * accessory connection. init hands the first attached accessory to the module and waits for native
 * event 5. On that event it finds the first disk with a non-zero size and keeps the mount
 * directory of that disk's first partition as rootDirectory. Most other methods build absolute
 * paths from that root and call the module's command handle. rootDirectory also serves as the
 * active flag, and close clears it. Copies write to a "temp" file that is moved and renamed into
 * place only after the copy completes.
 */
package com.solverex.community.usb.UStorage

import android.content.Context
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.solverex.community.ISourceFileData
import com.solverex.community.IUSBCommunity
import com.solverex.copyToCancellable
import com.solverex.helper.USBFile
import com.solverex.helper.USBPartition
import com.solverex.jobs.BackgroundJob
import com.jni.AOADeviceHandle.AOADevicePartInfo
import com.jni.UStorageDeviceModule
import com.jnibean.FTATimeInfoBean
import com.jnibean.VSDiskInfoBean
import com.jnibean.VSFileInfoBean
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.Date
import java.util.concurrent.CancellationException

class UStorageUSBCommunity : IUSBCommunity {
    private var context: Context? = null
    /**
     * Null until init finds a partition and again after close; while null, getValidPath returns ""
     * and isActive is false.
     */
    private var rootDirectory: String? = null
    /**
     * Shared by the timeout runnable and the event handler, so that whichever runs first reports
     * to the caller and the other does nothing.
     */
    private var isInitCallbackFired: Boolean = false
    /**
     * Set on each event 5, even after the callback has already fired; getUsbFormat returns it only
     * while rootDirectory is set.
     */
    private var usbFormat: Int? = null

    /**
     * ReactContext is a Context, so the cast routes to the public overload below.
     */
    override fun init(context: ReactContext, callback: (Boolean) -> Unit) {
        init(context as Context, callback)
    }

    // Start this communication with the attached USB accessory
    public fun init(context: Context, callback: (Boolean) -> Unit) {
        // Cleared so that a new init can report again after an earlier one has already fired its
        // callback.
        isInitCallbackFired = false
        this.context = context

        // Report failure if the device does not answer within the timeout
        val timeoutMillis = 10000L
        // Runs on the main looper; if event 5 has already reported, the flag is set and this
        // runnable does nothing.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isInitCallbackFired) {
                callback(false)
                isInitCallbackFired = true
            }
        }, timeoutMillis)

        val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        // Only the first accessory in the list is used; when none is attached this is null and is
        // passed on as null.
        val usbAccessory = usbManager.accessoryList?.toList()?.firstOrNull()
        UStorageDeviceModule.getInstance()
                .initUStorageDeviceModuleWithAOA(context, usbAccessory) { event: Int, p1: Int, p2: Int ->
                    when (event) {
                        // No other event value is handled.
                        5 -> {
                            val vsDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle

                            val partitionInfos = ArrayList<AOADevicePartInfo>()

                            // Example: if disk 0 reports size 0 and disk 1 reports a non-zero
                            // size, the loop ends with diskIndex 1.
                            var diskIndex: Int = -1
                            var candidateIndex = 0

                            // iterate disks from 0 upwards until one with a non-zero total size is found;
                            // a failed query means no disk is left, and diskIndex stays -1
                            while (diskIndex < 0) {
                                val vsDiskInfoBean = VSDiskInfoBean()
                                if (vsDiskHandle.vsDiskInfo(candidateIndex, vsDiskInfoBean) != 0) break
                                if (vsDiskInfoBean.getmTotalSize() == 0L) {
                                    candidateIndex++
                                    continue
                                }
                                diskIndex = candidateIndex
                            }

                            // query partition information for the found disk
                            vsDiskHandle.vsAcceptPartInfoList(diskIndex, partitionInfos, 0)

                            // Read before the once-only check, so a late event 5 still updates the
                            // stored format.
                            usbFormat = vsDiskHandle.vsGetDiskFormat(diskIndex)

                            // The callback fires only once
                            if (isInitCallbackFired) {
                                return@initUStorageDeviceModuleWithAOA
                            }
                            if (partitionInfos.isEmpty()) {
                                isInitCallbackFired = true
                                callback(false)
                            } else {
                                // The first partition's mount directory becomes the root for all
                                // later path building.
                                rootDirectory = partitionInfos.first().mountDir
                                isInitCallbackFired = true
                                callback(true)
                            }
                        }
                    }
                }
    }

    override fun getSourceDataAt(path: String): ISourceFileData? {
        // The stored path is absolute and converted; moveFile(ISourceFileData, String) later reads
        // it back from the source data.
        val path = Utils.getUTF8CodeInfoFromURL(getValidPath(path))
        return UStorageSourceFileData(path = path)
    }

    fun checkDidInit(): Boolean {
        return rootDirectory != null
    }

    override fun close() {
        // Destroys the native module before clearing the root, so later calls see an inactive
        // connection.
        UStorageDeviceModule.getInstance().destoryUStorageDeviceModule()
        rootDirectory = null
    }

    override fun createFile(path: String, content: String?): Int {
        val vsDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle
        val filePath = Utils.getUTF8CodeInfoFromURL(getValidPath(path))

        // Removes any existing file first, so the file is recreated empty rather than appended to.
        vsDiskHandle.vsDeleteFile(filePath)

        val allPath = path.split("/")
        val fileName = allPath.last()
        var currentDir = rootDirectory

        // Walks the segments under the root, making each directory and creating the file at the
        // segment that equals the last name. For example, "a/b/c.txt" makes root/a and root/a/b,
        // then creates root/a/b/c.txt.
        allPath.forEach {
            currentDir = currentDir + "/" + it
            val currentPath = Utils.getUTF8CodeInfoFromURL(currentDir);
            if (!it.equals(fileName)) {
                val ftaTimeInfoBean = FTATimeInfoBean()
                val date = Date()
                ftaTimeInfoBean.setmCreateTime(date.time)
                ftaTimeInfoBean.setmModifyTime(date.time)
                vsDiskHandle.vsMkdir(currentPath, ftaTimeInfoBean)
            } else {
                val ftaTimeInfoBean = FTATimeInfoBean()
                val date = Date()
                ftaTimeInfoBean.setmCreateTime(date.time)
                ftaTimeInfoBean.setmModifyTime(date.time)
                vsDiskHandle.vsCreateFile(currentPath, ftaTimeInfoBean)
            }
        }

        // With null content the file is left empty; otherwise the bytes go through
        // UStorageOutputStream in getChunkSize (262144-byte) pieces.
        if (content != null) {
            // Wrap the string in an input stream
            val inputStream = ByteArrayInputStream(content.toByteArray())

            // Create the output stream
            val outputStream = UStorageOutputStream(filePath)

            // Copy the data from the input stream to the output stream
            val buffer = ByteArray(getChunkSize())
            outputStream.use { output ->
                inputStream.copyTo(output, bufferSize = buffer.size)
            }
            // Close the input stream
            inputStream.close()
        }
        // Returns 0 whatever the native calls returned.
        return 0
    }

    override fun createFolder(path: String): Int {
        val vsDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle
        val allPath = path.split("/")
        var currentDir = rootDirectory
        // Only missing segments are made; for "a/b" it checks root/a and then root/a/b, using the
        // unconverted path for the check.
        allPath.forEach {
            currentDir = currentDir + "/" + it
            val currentPath = Utils.getUTF8CodeInfoFromURL(currentDir);
            if (!checkExistByPath(currentDir!!)) {
                val ftaTimeInfoBean = FTATimeInfoBean()
                val date = Date()
                ftaTimeInfoBean.setmCreateTime(date.time)
                ftaTimeInfoBean.setmModifyTime(date.time)
                vsDiskHandle.vsMkdir(currentPath, ftaTimeInfoBean)
            }
        }
        return 0
    }

    override fun renameFolder(path: String, newName: String): Int {
        val vsDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle
        // Only the path is converted; newName is passed to the native rename as given.
        return vsDiskHandle.vsRenameFile(Utils.getUTF8CodeInfoFromURL(getValidPath(path)), newName)
    }

    override fun readFileByPath(path: String): InputStream? {
        val filepath = getValidPath(path)
        // The stream gets the unconverted absolute path, while the write paths pass converted
        // ones.
        if (checkExistByPath(filepath)) {
            return UStorageInputStream(filepath)
        }
        return null
    }

    override fun readFileByName(name: String): InputStream? {
        // Names are treated as paths relative to the root.
        return readFileByPath(name)
    }

    override fun copyFile(from: InputStream, destinationPath: String, job: BackgroundJob, isActive: Boolean): Int {
        val vsDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle
        val toPath = toPath(destinationPath)
        val toPathCodeInfo = Utils.getUTF8CodeInfoFromURL(getValidPath(toPath))
        // The staging file sits directly under the root as "temp", so concurrent copies would
        // share it.
        val saveFilePathInTemp = this.toPath("temp")
        val saveFilePathInTempCode = Utils.getUTF8CodeInfoFromURL(getValidPath(saveFilePathInTemp))

        // Only a leftover temp file is deleted before copying starts; the old destination goes once
        // the copy is complete, so a cancel keeps it.
        vsDiskHandle.vsDeleteFile(saveFilePathInTempCode)

        var isCancelled = false
        // createAndOpenFile deletes and recreates the temp file; both use blocks close the streams
        // before the cleanup below.
        createAndOpenFile(saveFilePathInTemp)?.use {
            val outFile = it
            from.use {
                try {
                    // The 262144-byte buffer matches getChunkSize.
                    it.copyToCancellable(outFile, 262144, job, isActive)
                } catch (exception: CancellationException) {
                    exception.printStackTrace()
                    isCancelled = true
                }
            }
        }

        if (isCancelled) {
            vsDiskHandle.vsDeleteFile(saveFilePathInTempCode)
            // A cancelled copy removes the staged data and reports 0, the same code as a finished
            // copy.
            return 0
        }

        vsDiskHandle.vsDeleteFile(toPathCodeInfo)
        // The result is moveFile's: the move's code, or the rename's code when the move succeeded.
        return moveFile(saveFilePathInTemp, toPath)
    }

    override fun copyFile(fromPath: String, toFile: File): Int {
        // Opening the local file truncates it first, so when the source is missing the result is
        // an empty local file and still 0.
        FileOutputStream(toFile).use {
            val outFile = it
            readFileByPath(fromPath)?.use {
                it.copyTo(outFile)
            }
        }
        return 0
    }

    override fun createAndOpenFile(path: String): OutputStream? {
        val vsDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle
        val filePath = Utils.getUTF8CodeInfoFromURL(getValidPath(path))

        vsDiskHandle.vsDeleteFile(filePath)

        val allPath = path.split("/")
        val fileName = allPath.last()
        var currentDir = rootDirectory

        // Same walk as createFile. The returned stream writes to the converted path; it is never
        // null here.
        allPath.forEach {
            currentDir = currentDir + "/" + it
            val currentPath = Utils.getUTF8CodeInfoFromURL(currentDir);
            if (!it.equals(fileName)) {
                val ftaTimeInfoBean = FTATimeInfoBean()
                val date = Date()
                ftaTimeInfoBean.setmCreateTime(date.time)
                ftaTimeInfoBean.setmModifyTime(date.time)
                vsDiskHandle.vsMkdir(currentPath, ftaTimeInfoBean)
            } else {
                val ftaTimeInfoBean = FTATimeInfoBean()
                val date = Date()
                ftaTimeInfoBean.setmCreateTime(date.time)
                ftaTimeInfoBean.setmModifyTime(date.time)
                vsDiskHandle.vsCreateFile(currentPath, ftaTimeInfoBean)
            }
        }

        return UStorageOutputStream(filePath)
    }

    override fun moveFile(fromPath: String, toPath: String): Int {
        Log.d("USBDiscoveryModule", "Move file fromPath: ${fromPath}, toPath: ${toPath}")
        val vsDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle

        var currentDir = rootDirectory
        val fileName = fromPath.split("/").last()
        val allPath = toPath.split("/")
        val renameTo = allPath.last()

        // Creates each destination directory; segments equal to the final name are skipped. For
        // example, moveFile("temp", "a/b/c.bin") makes root/a and root/a/b.
        allPath.forEach {
            currentDir = currentDir + "/" + it
            val currentPath = Utils.getUTF8CodeInfoFromURL(currentDir);
            if (!it.equals(renameTo)) {
                val ftaTimeInfoBean = FTATimeInfoBean()
                val date = Date()
                ftaTimeInfoBean.setmCreateTime(date.time)
                ftaTimeInfoBean.setmModifyTime(date.time)
                vsDiskHandle.vsMkdir(currentPath, ftaTimeInfoBean)
            }
        }

        val validPathFrom = getValidPath(fromPath);
        // Drops the last segment to get the parent directory the source is moved into; for
        // "a/b/c.bin" it is root/a/b.
        val newFilePath = getValidPath(toPath).split("/").dropLast(1).joinToString("/")
        Log.d("USBDiscoveryModule", "move file with validFromPath: ${validPathFrom}, validToPath: ${newFilePath}")
        val moveFileResult = vsDiskHandle.vsMoveFile(
                validPathFrom,
                newFilePath
        )
        Log.d("USBDiscoveryModule", "Move file with move result: ${moveFileResult}")

        // The move keeps the source name, so a second rename, to the bare name, is needed when the
        // destination name differs; its failure is the result.
        if (!renameTo.equals(fileName)) {
            // Continuing the example, root/a/b/temp is renamed to c.bin; this path and the move
            // paths are not converted through Utils.
            val renameResult = vsDiskHandle.vsRenameFile(newFilePath + "/" + fileName, renameTo)
            Log.d("USBDiscoveryModule", "Move file with rename result: ${renameResult}")
            if (moveFileResult == 0) return renameResult
        } else {
            Log.d("USBDiscoveryModule", "Move file with the same name")
        }
        return moveFileResult
    }

    override fun deleteFile(path: String): Int {
        val vsDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle
        // Both a directory delete and a file delete are tried because the kind of entry is not
        // checked; their results are ignored and 0 is returned.
        vsDiskHandle.vsDeleteDir(Utils.getUTF8CodeInfoFromURL(getValidPath(path)))
        vsDiskHandle.vsDeleteFile(Utils.getUTF8CodeInfoFromURL(getValidPath(path)))
        return 0
    }

    override fun checkExistByName(name: String): Boolean {
        Log.d("USBDiscoveryModule", "checkExistByName with name ${name}")
        val vsDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle
        val vsFileInfoBean = VSFileInfoBean()
        // The root is joined directly without getValidPath. The entry counts as existing when the
        // native call filled in a file name.
        vsDiskHandle.vsAcceptFileInfo(rootDirectory + "/" + name, vsFileInfoBean)
        return vsFileInfoBean.getmFileName() != null;
    }

    override fun checkExistByPath(path: String): Boolean {
        val vsDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle
        val vsFileInfoBean = VSFileInfoBean()
        vsDiskHandle.vsAcceptFileInfo(getValidPath(path), vsFileInfoBean)
        val allPath = path.split("/")
        val fileName = allPath.last()
        // Case-insensitive match of the reported name against the last segment. For example,
        // "a/B.txt" matches a reported "b.txt". A null reported name gives false, because the
        // nullable equals compares it against a non-null name.
        return vsFileInfoBean.getmFileName().equals(fileName, true)
    }

    override fun getCurrentUSBPartitionInfo(): USBPartition {
        val vSDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle
        val aoaDevicePartInfo = AOADevicePartInfo()
        vSDiskHandle.vsGetPartInfo(rootDirectory, aoaDevicePartInfo)
        return USBPartition(
                aoaDevicePartInfo.mAvailSize,
                aoaDevicePartInfo.mTotalSize,
                aoaDevicePartInfo.mUsedSize,
                0,
                rootDirectory != null
        )
    }

    override fun isActive(): Boolean {
        return rootDirectory != null
    }

    override fun isNotActive() = rootDirectory == null

    override fun getChunkSize(): Int {
        return 262144
    }

    private fun getValidPath(path: String): String {
        rootDirectory?.let {
            // If the path already contains the root anywhere, only doubled slashes are collapsed;
            // otherwise the root is prefixed. With root "/mnt/u", "a//b" gives "/mnt/u/a/b" and
            // "/mnt/u/x" stays the same.
            return if (path.contains(it)) toPath(path) else toPath(it + "/" + path)
        } ?: return ""
    }

    private fun toPath(path: String): String {
        // A single pass over non-overlapping matches, so "///" becomes "//", not "/".
        return path.replace("//", "/")
    }

    override fun moveFile(sourceData: ISourceFileData, toPath: String): Int {
        // Returns -1 for source data of any other implementation, and for an empty path.
        val sourceData = sourceData as? UStorageSourceFileData ?: return -1
        val path = sourceData.path
        if (path != "") {
            // Picks the part of the path from the last ".tmp" onward, or else from the last
            // ".backup", or else the whole path. For example, "/mnt/u/.tmp/a.bin" gives ".tmp/a.bin",
            // "/mnt/u/.backup/x/a.bin" gives ".backup/x/a.bin" and "/mnt/u/x/a.bin" stays.
            val fileName = if (path.indexOf(".tmp") >= 0) ".tmp" + path.split(".tmp").last()
                else if (path.indexOf(".backup") >= 0) ".backup" + path.split(".backup").last() else path
            // Example: toPath "x/a.bin" becomes "/.backup/x/a.bin", and the part after the last
            // ".backup" gives ".backup/x/a.bin". The result is relative, so moveFile prefixes the
            // root.
            val newFilePath = ".backup" + this.toPath("/.backup/" + toPath).split(".backup").last()
            return this.moveFile(fileName, newFilePath)
        }
        return -1
    }

    override fun getUsbFormat(): Int? {
        // Null while inactive, even though a format from an earlier init may still be stored.
        if (isNotActive()) {
            return null
        }
        return usbFormat
    }

    override fun getFileInfo(path: String): USBFile? {
        val vsDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle
        val vsFileInfoBean = VSFileInfoBean()

        vsDiskHandle.vsAcceptFileInfo(getValidPath(path), vsFileInfoBean)
        val timeInfo = vsFileInfoBean.getmFileTime()

        // A null name from the native call means the entry does not exist. Missing time info gives
        // 0 for both times.
        return if (vsFileInfoBean.getmFileName() == null) {
            null
        } else {
            USBFile(
                    vsFileInfoBean.getmFileName(),
                    vsFileInfoBean.getmFileSize(),
                    timeInfo?.getmCreateTime() ?: 0L,
                    timeInfo?.getmModifyTime() ?: 0L
            )
        }
    }

    override fun isEmptyFolder(path: String): Boolean {
        val vsDiskHandle = UStorageDeviceModule.getInstance().gStorageCommandHandle
        val fileBeanList = ArrayList<VSFileInfoBean>()
        // The path is used as given, without getValidPath, so callers pass the full device path.
        // An empty list after the call counts as empty, whatever caused it.
        vsDiskHandle.vsAcceptFileList(path, fileBeanList)
        return fileBeanList.isEmpty()
    }
}
