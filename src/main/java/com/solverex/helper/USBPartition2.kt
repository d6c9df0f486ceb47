/*
 * USBPartition's fields plus fileSystem, with no defaults, so callers supply each.
 */
package com.solverex.helper

data class USBPartition2(
    val freeSpace: Long,
    val capacity: Long,
    val occupiedSpace: Long,
    val chunkSize: Int,
    val isMounted: Boolean,
    val fileSystem: Int,
)
