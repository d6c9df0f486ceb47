/*
 * Routes a readiness result by file system name: fat32 installs a new LibaumsUSBCommunity in
 * USBDiscoveryHelper and initialises it, exfat starts deep detection, and anything else reports
 * unsupported.
 */
package com.solverex.helper

import com.facebook.react.bridge.ReactContext
import com.solverex.community.usb.libaums.LibaumsUSBCommunity

internal class InitFsResultHandler(private val fs: String, private val context: ReactContext) :
    (Boolean) -> Unit {
    override fun invoke(isUSBReady: Boolean) {
        dgLog("isUSBReady: $isUSBReady" + "/" + fs)
        if (isUSBReady) {
            // The comparison ignores case, so "FAT32" also takes this branch.
            if ("fat32".equals(fs, ignoreCase = true)) {
                USBDiscoveryHelper.usbCallback("FOUND_USB")
                USBDiscoveryHelper._usbCommunity = LibaumsUSBCommunity()
                USBDiscoveryHelper._usbCommunity!!.init(context, InitFsCheckCallback)
            } else if ("exfat".equals(fs, ignoreCase = true)) {
                UsbDeviceDeepInfoDetection.startDetecting(context, ExfatDetectionCallback)
            } else {
                // Clearing isAnalysing here ends the analysis for unsupported or unready devices.
                USBDiscoveryHelper.isAnalysing = false
                USBDiscoveryHelper.usbCallback("FOUND_USB_UNSUPPORTED")
            }
        } else {
            USBDiscoveryHelper.isAnalysing = false
            USBDiscoveryHelper.usbCallback("FOUND_USB_UNSUPPORTED")
        }
    }
}
