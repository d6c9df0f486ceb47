/*
 * Describes a Wi-Fi network's name and security, with optional password, MAC and firmware.
 */
package com.solverex.mili

data class MiliSSIDInfo (
    val name: String,
    val encrypt: String,
    val password: String? = null,
    val tkip_aes: String,
    val mac: String? = null,
    val fwVersion: String? = null,
)
