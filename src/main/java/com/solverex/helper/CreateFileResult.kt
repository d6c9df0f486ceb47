/*
 * Creates a file at path holding content via USBDiscoveryHelper, storing the returned integer in
 * ret.
 */
package com.solverex.helper

import kotlin.jvm.internal.Ref

suspend fun createFileResult(ret: Ref.IntRef, path: String, content: String) {
    ret.element = USBDiscoveryHelper.createFileSuspend(path, content)
}
