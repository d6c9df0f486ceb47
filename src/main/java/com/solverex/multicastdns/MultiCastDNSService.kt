/*
 * Keeps a DNS-SD service advertised on the local network while a network is available. start
 * replaces any earlier session with an InternalNetworkCallback registered with
 * ConnectivityManager. That callback registers the service through NsdManager when a network
 * becomes available and unregisters it when one is lost. stop unregisters the network callback and
 * then drops the service registration.
 */
package com.solverex.multicastdns

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import com.solverex.multicastdns.listener.RegistrationListener

class MultiCastDNSService(private val context: Context) {
    private var cmNetworkCallback: InternalNetworkCallback? = null

    private val nsdManager: NsdManager by lazy {
        NsdManager(context)
    }

    private val cm: ConnectivityManager by lazy {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }

    fun start(
        port: Int,
        name: String,
        type: String,
        attributes: Map<String, String>?
    ) {
        // Clearing the previous session first keeps at most one network callback, and so one
        // advertised service, per instance.
        stop()

        cmNetworkCallback = InternalNetworkCallback(nsdManager, port, name, type, attributes)
        val req =
            NetworkRequest.Builder().build()
        // ConnectivityManager also calls onAvailable for matching networks that are already
        // connected, so registration can follow soon after this call.
        cm.registerNetworkCallback(req, cmNetworkCallback!!)
    }

    fun stop() {
        cmNetworkCallback?.let {
            cm.unregisterNetworkCallback(it)
            it.forceStop()
            cmNetworkCallback = null
        }
    }

    inner class InternalNetworkCallback(
        private val manager: NsdManager,
        private val port: Int,
        private val name: String,
        private val type: String,
        private val attributes: Map<String, String>? = null
    ) : ConnectivityManager.NetworkCallback() {
        /**
         * Each callback gets one listener, so every start uses a new listener, and all register
         * and unregister calls within one session refer to the same registration.
         */
        private val registrationListener: RegistrationListener by lazy {
            RegistrationListener()
        }

        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // onAvailable can fire for several networks. Android rejects this same listener while
            // it is registered, so there is only one registration.
            manager.register(name, type, attributes, port, registrationListener)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            manager.unregister(registrationListener)
        }

        fun forceStop() {
            manager.unregister(registrationListener)
        }
    }

    companion object {
        private var theInstance: MultiCastDNSService? = null

        @JvmStatic
        fun getInstance(context: Context): MultiCastDNSService {
            // The context from the first call is kept, and later calls get the same instance
            // whatever context they pass.
            if (theInstance == null) {
                theInstance = MultiCastDNSService(context)
            }
            return theInstance!!
        }
    }
}
