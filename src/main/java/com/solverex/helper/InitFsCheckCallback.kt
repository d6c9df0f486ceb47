/*
 * Reports "ATTACHED_USB" or "UNSUPPORT_USB" to usbCallback depending on supported, then clears
 * isAnalysing.
 */
package com.solverex.helper

object InitFsCheckCallback: (Boolean) -> Unit {
    override fun invoke(supported: Boolean) {
        if (supported) {
            USBDiscoveryHelper.usbCallback.invoke("ATTACHED_USB")
        } else {
            USBDiscoveryHelper.usbCallback.invoke("UNSUPPORT_USB")
        }

        // Cleared only after the callback returns, so a listener still sees the earlier
        // isAnalysing value.
        USBDiscoveryHelper.isAnalysing = false
    }
}
