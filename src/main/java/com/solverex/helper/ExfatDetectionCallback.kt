/*
 * Handles a detection result: with both a name and an id it passes them to InitFsFoundCallback,
 * otherwise it ends analysis and reports FOUND_USB_UNSUPPORTED.
 */
package com.solverex.helper

object ExfatDetectionCallback: (String?, String?) -> Unit {
    override fun invoke(name: String?, uuid: String?) {
        if (name != null && uuid != null) {
            InitFsFoundCallback(name, uuid)
        } else {
            // Detection timed out without a name and id.
            USBDiscoveryHelper.isAnalysing = false
            USBDiscoveryHelper.usbCallback("FOUND_USB_UNSUPPORTED")
        }
    }
}
