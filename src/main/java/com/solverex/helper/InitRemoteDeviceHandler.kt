/*
 * Stores the remote community as USBDiscoveryHelper.networkCommunity only when readiness is true;
 * false leaves the previous value.
 */
package com.solverex.helper

import com.solverex.community.network.remote.RemoteDeviceUsbCommunity

internal class InitRemoteDeviceHandler(private val remoteCommunity: RemoteDeviceUsbCommunity) :
    (Boolean) -> Unit {
    override fun invoke(isUSBReady: Boolean) {
        if (isUSBReady) {
            USBDiscoveryHelper.networkCommunity = remoteCommunity
        }
    }
}
