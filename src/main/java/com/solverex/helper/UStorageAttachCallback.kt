/*
 * Reports ATTACHED_USB on success or NO_CARD on failure, then clears isAnalysing in both cases.
 */
package com.solverex.helper

internal object UStorageAttachCallback : (Boolean) -> Unit {
    override fun invoke(isSuccess: Boolean) {
        if (isSuccess) {
            USBDiscoveryHelper.usbCallback("ATTACHED_USB")
        } else {
            USBDiscoveryHelper.usbCallback("NO_CARD")
        }
        USBDiscoveryHelper.isAnalysing = false
    }
}
