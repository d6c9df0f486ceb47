package com.solverex.community

import com.facebook.react.bridge.ReactContext
import com.solverex.helper.StorageBatteryInfo
import com.solverex.helper.USBPartition

import java.io.File
import java.io.IOException
import java.io.InputStream

import org.json.JSONException

/**
 * Interface for network services
 */
interface INetworkCommunity {
    /**
     * Initialize all configurations for networking services
     * @param context context of the React native app
     */
    fun init(context: ReactContext, endpoint: String, callback: (Boolean) -> Unit)

    /**
     * Lock status
     */
    @Throws(IOException::class, JSONException::class)
    fun getLockStatus(callback: (Boolean) -> Unit)

    @Throws(IOException::class, JSONException::class)
    fun getBattery(function: (StorageBatteryInfo?) -> Unit)

    /**
     * Unlike getLockStatus, this declares no checked exceptions. The result still arrives only
     * through the callback.
     */
    fun setLockStatus(callback: (Boolean) -> Unit)

    /**
     * Get disk information
     */
    suspend fun getDiskInfo() : USBPartition

    /**
     * The result type allows null, so callers must handle a missing format value.
     */
    suspend fun getDiskFormat() : Int?

    /**
     * Get the access URL of a file
     */
    fun getFileUrl(path: String) : String

    /**
     * Delete a file if it exists
     */
    suspend fun deleteFile(path: String) : Boolean

    /**
     * Read a file
     */
    fun readFile(path: String) : InputStream?

    /**
     * Copy file from file to a destination
     */
    suspend fun copyFile(file: File, dest: String): Boolean

    /**
     * Copy file from inputstream to a destination
     */
    suspend fun copyFile(source: InputStream, dest: String): Boolean
    /**
     * Copy file from inputstream to a destination
     */
    suspend fun copyFile(source: InputStream, size: Int, dest: String): Boolean

    /**
     * This is not a suspend function, so it can be called outside a coroutine to stop copies
     * started by the suspending copyFile overloads.
     */
    fun stopCopyTasks()
}
