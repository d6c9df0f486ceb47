package com.solverex.community

import com.facebook.react.bridge.ReactContext
import com.solverex.helper.USBFile
import com.solverex.helper.USBPartition
import com.solverex.jobs.BackgroundJob

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * This interface define all necessary function for a working with USB slot
 */
interface IUSBCommunity {
    /**
     * Initialize the USB devices
     */
    fun init(context: ReactContext, callback: (Boolean) -> Unit)

    /**
     * Get partition information of the current USB
     */
    fun getCurrentUSBPartitionInfo(): USBPartition?

    /**
     * Get file or folder information at the specified path
     */
    fun getFileInfo(path: String): USBFile?

    /**
     * Check existence of a folder at the path
     */
    fun checkExistByPath(path: String): Boolean

    /**
     * check existence of a folder with the specified name
     */
    fun checkExistByName(name: String): Boolean

    /**
     * Create a folder in the USB device
     */
    fun createFolder(path: String): Int

    /**
     * Delete a file or folder at the specified path
     */
    fun deleteFile(path: String): Int

    /**
     * Rename a folder at the path with the new name
     */
    @Throws(IOException::class)
    fun renameFolder(path: String, newName: String): Int

    /**
     * Read a file at a specified path
     */
    fun readFileByPath(path: String): InputStream?

    /**
     * Read a file with specified name
     */
    fun readFileByName(name: String): InputStream?

    /**
     * Copy from absolute path to new file
     */
    fun copyFile(fromPath: String, toFile: File): Int

    /**
     * Copy from inputstream to new file at path
     */
    fun copyFile(from: InputStream, destinationPath: String, job: BackgroundJob, isActive: Boolean): Int

    /**
     * Close all the USB connection as well as do necessary cleaning stuffs
     */
    fun close()

    /**
     * get the access data of a specified path
     */
    fun getSourceDataAt(path: String): ISourceFileData?

    /**
     * move a file in source data to a destination at toPath
     */
    fun moveFile(sourceData: ISourceFileData, toPath: String): Int

    /**
     * move a file in source path to a destination at toPath
     */
    @Throws(IOException::class)
    fun moveFile(fromPath: String, toPath: String): Int

    /**
     * Create and open a file in the USB device
     */
    fun createAndOpenFile(path: String): OutputStream?

    /**
     * Check if a folder at path in USB is empty or not
     */
    fun isEmptyFolder(path: String): Boolean

    /**
     * Unlike the Int status codes returned elsewhere in this interface, this may return null, so
     * callers must handle a missing format.
     */
    fun getUsbFormat(): Int?

    fun getChunkSize(): Int

    /**
     * This is declared separately from isNotActive. Callers may check either one, so an
     * implementation has to keep the two answers consistent.
     */
    fun isActive() : Boolean

    fun isNotActive() : Boolean
    /**
     * Create a file in the USB device
     */
    fun createFile(path: String, content: String? = null): Int
}
