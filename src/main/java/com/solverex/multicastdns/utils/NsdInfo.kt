/*
 * Holds a resolved service's name, address, port and TXT attribute bytes.
 */
package com.solverex.multicastdns.utils

data class NsdInfo(

    val name: String,

    val ip: String,

    val port: Int,

    val metaData: Map<String, ByteArray> = mapOf()
)
