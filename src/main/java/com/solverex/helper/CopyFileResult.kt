package com.solverex.helper

import java.io.File
import kotlin.jvm.internal.Ref

// 0 when the copy succeeded, -1 when there is no community or the copy failed
suspend fun copyFileResult(ret: Ref.IntRef, from: File, dest: String) {
    // Read once so the null check and the copy use the same instance.
    val jet = USBDiscoveryHelper.networkCommunity
    ret.element = if (jet == null) -1 else if (jet.copyFile(from, dest)) 0 else -1
}
