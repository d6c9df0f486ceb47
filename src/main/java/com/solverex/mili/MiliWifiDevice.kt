/*
 * Describes a Wi-Fi device by name, encryption, channel, signal and MAC, with an optional
 * password.
 */
package com.solverex.mili

data class MiliWifiDevice (
    val name: String,
    val encrypt: String,
    val channel: String,
    val signal: String,
    val password: String? = null,
    val tkip_aes: String,
    val mac: String,
)
