/*
 * File name, length and two timestamps, defaulting to null or zero.
 */
package com.solverex.helper

data class USBFile(
    val name: String? = null,
    val length: Long = 0,
    val createAt: Long = 0,
    val lastModified: Long = 0
)
