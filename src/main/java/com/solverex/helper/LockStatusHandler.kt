/*
 * Forwards true at once; on false it queries networkCommunity's lock status, or does nothing when
 * that is null.
 */
package com.solverex.helper

internal class LockStatusHandler(private val callback: (Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(status: Boolean) {
        if (status) {
            callback(true)
            return
        }

        USBDiscoveryHelper.networkCommunity?.setLockStatus(LockStatusResultHandler(callback))
    }
}
