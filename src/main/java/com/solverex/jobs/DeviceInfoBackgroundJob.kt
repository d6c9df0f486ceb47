/*
 * Runs on an IO coroutine and reports the current storage partition to JavaScript through the
 * promise passed in the message. It resolves with capacity, used, free and chunk sizes, a mount
 * flag and a storage-kind label. It resolves null when there is no partition, and rejects on
 * exceptions. The launched coroutine is kept in the inherited job field and cleared when the work
 * ends.
 */
package com.solverex.jobs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactContext
import com.solverex.CONSTANTS
import com.solverex.helper.USBDiscoveryHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DeviceInfoBackgroundJob : BackgroundJob() {
    override fun start(message: HashMap<String, Any?>) {
        val promise: Promise? = message["promise"] as Promise?
        var reactContext : ReactContext = message["reactContext"] as ReactContext
        job = GlobalScope.launch(Dispatchers.IO) {
            // If the coroutine is already cancelled when its body starts, it returns without
            // touching the promise.
            if(!isActive) return@launch
            try {
                // String literals are interned, so every block in the process that locks on this
                // same literal runs one at a time.
                synchronized("__LOCK") {
                    try {
                        val usbPartitionInfo = USBDiscoveryHelper.getCurrentUSBPartitionInfo()
                        if (usbPartitionInfo != null) {
                            val diskInfo = Arguments.createMap()
                            // The numeric sizes are sent as strings produced by interpolation, not
                            // as JavaScript numbers.
                            diskInfo.putString("capacity", "${usbPartitionInfo.capacity}");
                            diskInfo.putString("occupiedSpace", "${usbPartitionInfo.occupiedSpace}");
                            diskInfo.putString("freeSpace", "${usbPartitionInfo.freeSpace}");
                            diskInfo.putString("chunkSize", "${usbPartitionInfo.chunkSize}");
                            diskInfo.putBoolean("diskMount", usbPartitionInfo.isMounted);

                            val connectedDevice = USBDiscoveryHelper.getActiveMassStorageDevice(reactContext)
                            val vendorID = connectedDevice?.vendorId
                            // Network wins only when miliFS is also set; internal comes next;
                            // otherwise the USB device decides. For example, with network on but
                            // miliFS null and internal on, the label is internal_storage.
                            var ikDeviceType = "";
                            if(USBDiscoveryHelper.isUseNetwork && USBDiscoveryHelper.miliFS != null) {
                                ikDeviceType = "wireless_5g";
                            } else if(USBDiscoveryHelper.isUseInternal) {
                                ikDeviceType = "internal_storage";
                            } else {
                                // The name match ignores case. With no connected device the name
                                // is null, so this fails, and vendorID is null, so the 0x05E3
                                // check is skipped.
                                if("Infinikloud".equals(connectedDevice?.productName, ignoreCase = true)) {
                                    ikDeviceType = "gen_2_charge"
                                } else if(vendorID != null && vendorID == 0x05E3) {
                                    ikDeviceType = "gen_2_sd"
                                } else if(CONSTANTS.VENDOR_ID.indexOf(vendorID) >= 0) {
                                    ikDeviceType = "gen_1"
                                } else {
                                    ikDeviceType = "unknown_usb_device"
                                }
                            }
                            diskInfo.putString("ikDeviceType", ikDeviceType);

                            promise?.resolve(diskInfo);
                        } else {
                            // No partition is a successful null result, not a rejection.
                            promise?.resolve(null);
                        }
                    } catch (e: Exception) {
                        promise?.reject("Error", e.toString())
                    }
                }
            } catch (e: Exception) {
                promise?.reject("Error", e.toString())
            } finally {
                // This always runs, so the job field is cleared whether the promise was resolved
                // or rejected.
                job?.cancelAndJoin()
                job = null
            }
        }
    }
}
