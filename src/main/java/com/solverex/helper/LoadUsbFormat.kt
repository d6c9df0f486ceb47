/*
 * Stores networkCommunity's disk format in info, or null when there is no community.
 */
package com.solverex.helper

import kotlin.jvm.internal.Ref

suspend fun loadUsbFormat(info: Ref.ObjectRef<Int?>) {
    val jet = USBDiscoveryHelper.networkCommunity
    info.element = jet?.getDiskFormat()
}
