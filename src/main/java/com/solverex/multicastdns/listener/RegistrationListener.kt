/*
 * Logs each NsdManager registration and unregistration event and takes no other action; only the
 * registration failure message includes its error code.
 */
package com.solverex.multicastdns.listener

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

import com.solverex.multicastdns.utils.dgLog

class RegistrationListener : NsdManager.RegistrationListener {

    override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) = dgLog("onUnregistrationFailed")

    override fun onServiceUnregistered(serviceInfo: NsdServiceInfo?) = dgLog("onServiceUnregistered")

    override fun onRegistrationFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) = dgLog("onRegistrationFailed: $errorCode")

    override fun onServiceRegistered(serviceInfo: NsdServiceInfo?) = dgLog("onServiceRegistered")

}
