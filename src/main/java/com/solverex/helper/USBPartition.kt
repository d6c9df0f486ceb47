/*
 * Partition space, chunk size and mount flag, all defaulting to zero or false.
 */
package com.solverex.helper

data class USBPartition(
    val freeSpace: Long = 0,
    val capacity: Long = 0,
    val occupiedSpace: Long = 0,
    val chunkSize: Int = 0,
    val isMounted: Boolean = false
)
