/*
 * Merges disk info and disk format from networkCommunity into one USBPartition2, returning null
 * when the format is null.
 */
package com.solverex.helper

suspend fun loadDeviceInfo(): USBPartition2? {
    // Throws NullPointerException if networkCommunity is null; the property is read again on the
    // next line.
    val partitionInfo = USBDiscoveryHelper.networkCommunity!!.getDiskInfo()
    val format = USBDiscoveryHelper.networkCommunity!!.getDiskFormat()
    return format?.let {
        USBPartition2(
            partitionInfo.freeSpace,
            partitionInfo.capacity,
            partitionInfo.occupiedSpace,
            partitionInfo.chunkSize,
            partitionInfo.isMounted,
            it
        )
    }
}
