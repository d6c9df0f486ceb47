/*
 * Describes a disk's mount state, free space, capacity and file-system code.
 */
package com.solverex.mili

data class MiliDiskInfo (
    val isMounted: Boolean,
    val freeSpace: Long,
    val capacity: Long,
    val fileSystem: Int,
)
