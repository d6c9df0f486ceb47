/*
 * Reads partition info from networkCommunity into info, leaving null there when no community
 * exists.
 */
package com.solverex.helper

import kotlin.jvm.internal.Ref

suspend fun loadCurrentPartitionInfo(info: Ref.ObjectRef<USBPartition?>) {
    val jet = USBDiscoveryHelper.networkCommunity
    info.element = jet?.getDiskInfo()
}
