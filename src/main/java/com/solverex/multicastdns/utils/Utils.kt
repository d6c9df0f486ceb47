package com.solverex.multicastdns.utils

import android.content.Context
import android.net.wifi.WifiManager
import android.util.Log

/**
 * The Wi-Fi IPv4 address as a dotted string; the int from WifiManager is little-endian.
 */
fun getIpAddress(context: Context): String {
    val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val ip = wm.connectionInfo.ipAddress
    return String.format("%d.%d.%d.%d", ip and 0xff, ip shr 8 and 0xff, ip shr 16 and 0xff, ip shr 24 and 0xff)
}

fun dgLog(message: String?) {
    Log.d("DUCGAO", message ?: "")
}
