// Stand-in for the accessory storage device's vendor SDK (com.jni): the "device" is a folder of this
// machine, system property ustorage.root (default <java.io.tmpdir>/ustorage); disk format from ustorage.format (default 1).
package com.jni

import android.content.Context
import android.hardware.usb.UsbAccessory

class UStorageDeviceModule private constructor() {
    val gStorageCommandHandle = StorageDeviceCommand()

    /** The folder is always attached: reports event 5 (disk ready) at once. */
    fun initUStorageDeviceModuleWithAOA(context: Context, accessory: UsbAccessory?, cb: (event: Int, p1: Int, p2: Int) -> Unit) {
        cb(5, 0, 0)
    }

    fun destoryUStorageDeviceModule() = gStorageCommandHandle.closeAll()

    companion object {
        private val instance = UStorageDeviceModule()
        @JvmStatic fun getInstance() = instance
    }
}

class AOADeviceHandle {
    class AOADevicePartInfo {
        var mTotalSize = 0L
        var mAvailSize = 0L
        var mUsedSize = 0L
        var mountDir: String? = null
    }
}
