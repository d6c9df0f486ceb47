/*
 * Stores the found data and mount path in DDKExFatUSBCommunity and USBDiscoveryHelper, then
 * announces "FOUND_USB".
 */
package com.solverex.helper

import com.solverex.community.usb.DDKExFat.DDKExFatUSBCommunity

object InitFsFoundCallback: (String, String) -> Unit {
    override fun invoke(data: String, mountPath: String) {
        DDKExFatUSBCommunity.setLatestDataRecorded(data, mountPath)
        USBDiscoveryHelper.setUsbMountPath(mountPath)
        // Sent last, so a listener handling "FOUND_USB" already sees the new mount path.
        USBDiscoveryHelper.usbCallback.invoke("FOUND_USB")
    }
}
