/*
 * Turns NsdManager resolve results into NsdInfo for an optional callback, and reports a failed
 * resolve as null.
 */
package com.solverex.multicastdns.listener

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import com.solverex.multicastdns.utils.NsdInfo

class IKResolveListener(private val callback: ((NsdInfo?) -> Unit)?) : NsdManager.ResolveListener {

    /**
     * The elvis operator yields Unit when there is no callback, so the expression body still
     * matches the override's return type.
     */
    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = callback?.invoke(null) ?: Unit

    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        callback?.invoke(
            NsdInfo(
                serviceInfo.serviceName,
                serviceInfo.host.hostAddress,
                serviceInfo.port,
                serviceInfo.attributes
            )
        )
    }
}
