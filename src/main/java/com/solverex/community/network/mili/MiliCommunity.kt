/*
 * Adapts a MiliFileSystem to the INetworkCommunity interface, so callers can read disk details,
 * copy, read and delete files, and manage lock, battery, SSID, ping and internet settings through
 * one object. init creates the MiliFileSystem and must run before any other instance method,
 * because the lateinit field is unset until then. Most methods forward straight to that object,
 * and a few convert its results into the helper types. The companion function builds its own
 * MiliFileSystem and blocks the calling thread to read storage details.
 */
package com.solverex.community.network.mili

import com.facebook.react.bridge.ReactContext
import com.solverex.community.INetworkCommunity
import com.solverex.helper.StorageBatteryInfo
import com.solverex.helper.USBPartition
import com.solverex.helper.USBPartition2
import com.solverex.mili.MiliFileSystem
import com.solverex.mili.MiliSSIDInfo
import com.solverex.mili.MiliWifiDevice
import java.io.File
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.runBlocking

class MiliCommunity: INetworkCommunity {

    /**
     * Assigned only in init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var miliFileSystem: MiliFileSystem;
    override fun init(
        context: ReactContext,
        endpoint: String,
        callback: (Boolean) -> Unit
    ) {
        miliFileSystem = MiliFileSystem(context);
        // Reports success once the object is built, without contacting the endpoint, which this
        // method does not use.
        callback(true);
    }

    override suspend fun getDiskInfo(): USBPartition {
        // Missing disk info yields an all-zero, unmounted partition instead of null.
        val diskInfo = miliFileSystem.getDiskInfo() ?: return USBPartition(0, 0, 0, 0, false);
        // Used space is derived, e.g. capacity 1000 and freeSpace 300 give 700.
        return USBPartition(diskInfo.freeSpace, diskInfo.capacity, diskInfo.capacity - diskInfo.freeSpace, 8192, diskInfo.isMounted);
    }

    override suspend fun copyFile(file: File, dest: String): Boolean {
        return miliFileSystem.copyFile(file, dest);
    }

    override suspend fun copyFile(source: InputStream, size: Int, dest: String): Boolean {
        return miliFileSystem.copyFile(source, size, dest);
    }

    override suspend fun copyFile(source: InputStream, dest: String): Boolean {
        val result =  miliFileSystem.copyFile(source, dest);
        // Remove the partially written target when the copy fails
        if(!result){
            deleteFile(dest);
        }
        return result
    }

    override suspend fun deleteFile(path: String): Boolean {
        return miliFileSystem.deleteFile(path);
    }

    override suspend fun getDiskFormat(): Int? {
        // Null when disk info is unavailable.
        return miliFileSystem.getDiskInfo()?.fileSystem;
    }

    override fun readFile(path: String): InputStream? {
        return try{
             // Any exception while building or opening the URL is printed and turned into null, so
             // callers must handle null.
             URL(getFileUrl(path)).openStream();
        }catch (e: Exception){
            e.printStackTrace();
            null
        }
    }

    override fun getFileUrl(path: String): String {
        return miliFileSystem.getMiliFileUrl(path);
    }

    override fun getLockStatus(callback: (Boolean) -> Unit) {
        miliFileSystem.getLockStatus(callback);
    }

    override fun setLockStatus(callback: (Boolean) -> Unit) {
        miliFileSystem.setLockStatus(callback);
    }

    override fun stopCopyTasks() {
        miliFileSystem.stopCopyTasks();
    }

    override fun getBattery(function: ((StorageBatteryInfo?) -> Unit)) {
        miliFileSystem.getBatteryInfo {
            if(it == null){
                function(null)
            }else{
                // Copies only battery and charge; a null result from MiliFileSystem is passed on
                // as null.
                function(StorageBatteryInfo(it.battery, it.charge))
            }
        }
    }

    fun updateInternetSwitchStatus(on: Boolean, function: ((Boolean) -> Unit)){
        miliFileSystem.updateInternetSwitchStatus(on, function);
    }

     fun searchInternetDeviceList(function: ((String?) -> Unit)){
        miliFileSystem.searchInternetDeviceList(function);
    }

     fun updateSSIDInfo(info: MiliSSIDInfo, function: ((Boolean) -> Unit)){
        miliFileSystem.updateSSIDInfo(info, function);
    }

     fun stopPingInterval(){
        // Calls the companion-level function on MiliFileSystem, not the instance held in the
        // field, and works even before init.
        MiliFileSystem.stopPingInterval();
    }

    fun stopPing(){
        miliFileSystem.stopPing();
    }

     fun startPingInterval(function: (() -> Unit)){
        MiliFileSystem.startPingInterval(function);
    }

     fun ping(function: ((MiliSSIDInfo?) -> Unit)){
        miliFileSystem.ping(function);
    }

     fun joinInternet(miliWifiDevice: MiliWifiDevice, function: (Boolean) -> Unit){
        miliFileSystem.joinInternet(miliWifiDevice, function);
    }

    companion object{
       @JvmStatic
        fun getStorageInfo(context: ReactContext): USBPartition2? {
            // Blocks the calling thread until getDiskInfo finishes.
            return  runBlocking {
               val miliFileSystem = MiliFileSystem(context);
               // Returns null when no disk info exists, unlike the instance getDiskInfo, which
               // returns zeros.
               val diskInfo = miliFileSystem.getDiskInfo() ?: return@runBlocking null
               return@runBlocking USBPartition2(diskInfo.freeSpace, diskInfo.capacity, diskInfo.capacity - diskInfo.freeSpace, 8192, diskInfo.isMounted, diskInfo.fileSystem);
            };
        }
    }
}
