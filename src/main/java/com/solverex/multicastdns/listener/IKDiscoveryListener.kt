/*
 * Queues services reported by NsdManager discovery and resolves them one at a time, passing each
 * successful result to callback and calling endCallback when discovery stops.
 */
package com.solverex.multicastdns.listener

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import com.solverex.multicastdns.utils.NsdInfo
import com.solverex.multicastdns.utils.dgLog

import java.util.LinkedList

class IKDiscoveryListener(
    private val prefix: String,
    private val manager: NsdManager,
    private val callback: (NsdInfo) -> Unit,
    private val endCallback: () -> Unit
) : NsdManager.DiscoveryListener {

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) =
        dgLog("onStartDiscoveryFailed")

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) =
        dgLog("onStopDiscoveryFailed")

    override fun onDiscoveryStarted(serviceType: String) = dgLog("onDiscoveryStarted")

    override fun onDiscoveryStopped(serviceType: String) {
        dgLog("onDiscoveryStopped")
        endCallback()
    }

    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        // Queued rather than resolved at once, so services found while a resolve is pending wait
        // their turn.
        pendingInfoObjects.add(serviceInfo)
        resolve()
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo) = dgLog("onServiceLost")

    /* private */

    private val pendingInfoObjects = LinkedList<NsdServiceInfo>()
    /**
     * True while a resolveService call is pending, so only one runs at a time.
     */
    private var isResolving = false
    private fun resolve() {
        if (isResolving) return

        isResolving = true
        if (pendingInfoObjects.isEmpty()) {
            isResolving = false
            return
        }

        val info = pendingInfoObjects.poll()

        manager.resolveService(info, IKResolveListener {
            // A failed resolve yields null and is skipped; either way, the next queued service is
            // then resolved.
            it?.apply(callback)
            isResolving = false
            resolve()
        })
    }
}
