/*
 * Turns a boolean into a usbCallback message: "ATTACHED_USB" when true,
 * "USB_PERMISSION_NOT_GRANTED" when false.
 */
package com.solverex.helper

object InitExfatCallback: (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (!granted) {
            USBDiscoveryHelper.usbCallback.invoke("USB_PERMISSION_NOT_GRANTED")
        } else {
            USBDiscoveryHelper.usbCallback.invoke("ATTACHED_USB")
        }
    }
}
