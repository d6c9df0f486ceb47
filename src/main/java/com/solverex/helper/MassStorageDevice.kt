/*
 * Holds a USB storage device's identity.
 */
package com.solverex.helper

data class MassStorageDevice(
    val vendorId: Int,
    val productId: Int,
    val deviceName: String,
    val productName: String,
    val serialNumber: String
)
