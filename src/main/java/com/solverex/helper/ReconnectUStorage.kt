/*
 * Stops if cancelled or lacking a context, closes an initialised UStorage community, waits two
 * seconds, then installs and initialises a new one.
 */
package com.solverex.helper

import com.solverex.community.usb.UStorage.UStorageUSBCommunity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.reconnectUStorage() {
    if (!isActive) return
    if (USBDiscoveryHelper.context == null) return
    // as? gives null for other community types, which are left unclosed.
    val uStorageCommunity = USBDiscoveryHelper._usbCommunity as? UStorageUSBCommunity
    if (uStorageCommunity != null && uStorageCommunity.checkDidInit()) {
        uStorageCommunity.close()
    }
    delay(2000)
    USBDiscoveryHelper._usbCommunity = UStorageUSBCommunity()
    USBDiscoveryHelper._usbCommunity!!.init(USBDiscoveryHelper.context!!, UStorageAttachCallback)
}
