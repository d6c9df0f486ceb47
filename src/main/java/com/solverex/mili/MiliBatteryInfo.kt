/*
 * Holds a battery level as a Long and whether it is charging.
 */
package com.solverex.mili

data class MiliBatteryInfo (
    val battery: Long,
    val charge: Boolean,
)
