/*
 * Wraps Android's NsdManager for DNS-SD discovery and service registration. discover starts a
 * search through an IKDiscoveryListener, forwards only services from other IPs whose names pass
 * the optional check, and stops the search after 20 s. register builds an NsdServiceInfo from a
 * name, type, port and optional TXT attributes. register, unregister and stop print exceptions
 * from the system instead of throwing them.
 */
package com.solverex.multicastdns

import android.content.Context
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import com.solverex.multicastdns.listener.IKDiscoveryListener
import com.solverex.multicastdns.listener.RegistrationListener
import com.solverex.multicastdns.utils.NsdInfo
import com.solverex.multicastdns.utils.getIpAddress

class NsdManager(private val context: Context) {
    companion object {
        private const val TIMEOUT = 20000L
    }

    private val systemNsdManager: android.net.nsd.NsdManager by lazy {
        context.getSystemService(Context.NSD_SERVICE) as android.net.nsd.NsdManager
    }

    fun discover(
        type: String,
        validation: ((String) -> Boolean)? = null,
        foundCallback: (NsdInfo) -> Unit,
        endCallback: () -> Unit
    ) {
        // The lambda filters each NsdInfo the listener hands over, and endCallback is passed
        // through unchanged.
        val listener = IKDiscoveryListener(type, systemNsdManager, {
            // skip services advertised from this device's own IP
            if (!getIpAddress(context).equals(it.ip, true)) {
                // check validation with service name
                if (validation == null || validation(it.name)) {
                    foundCallback(it)
                }
            }
        }, endCallback)
        // The timed stop below uses Handler(), which takes the calling thread's Looper, so
        // discover must be called on a thread that has a Looper, such as the main thread.
        systemNsdManager.discoverServices(
            type,
            android.net.nsd.NsdManager.PROTOCOL_DNS_SD,
            listener
        )

        // stop discover after TIMEOUT milliseconds
        Handler().postDelayed(
            { stop(listener) }, TIMEOUT
        )
    }

    fun stop(
        listener: IKDiscoveryListener
    ) {
        try {
            // Android throws IllegalArgumentException for a listener that is not active, for
            // example when the 20 s timer fires after discovery has already stopped. Here that is
            // printed, not thrown.
            systemNsdManager.stopServiceDiscovery(listener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun register(
        name: String,
        type: String,
        attributes: Map<String, String>?,
        availablePort: Int,
        registrationListener: RegistrationListener
    ) {
        try {
            // Android rejects a listener that is already registered (until an unregistration has
            // completed, which happens later): that registration then stays and keeps advertising.
            val serviceInfo = NsdServiceInfo()
            serviceInfo.serviceName = name
            serviceInfo.serviceType = type
            serviceInfo.port = availablePort

            (attributes ?: emptyMap()).forEach {
                serviceInfo.setAttribute(it.key, it.value)
            }

            systemNsdManager.registerService(
                serviceInfo,
                android.net.nsd.NsdManager.PROTOCOL_DNS_SD,
                registrationListener
            )
        } catch (e: java.lang.IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun unregister(registrationListener: RegistrationListener) {
        try {
            // Unregistering a listener that is not registered throws IllegalArgumentException, for
            // example when onLost and then stop both unregister the same listener. Here it is only
            // printed.
            systemNsdManager.unregisterService(registrationListener)
        } catch (e: java.lang.IllegalArgumentException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
