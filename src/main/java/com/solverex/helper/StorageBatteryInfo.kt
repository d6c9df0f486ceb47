/*
 * Holds a battery level and whether the device is charging.
 */
package com.solverex.helper

data class StorageBatteryInfo(
    val battery: Long,
    val isCharging: Boolean
)
