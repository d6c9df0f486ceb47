/*
 * Deletes the file at path via USBDiscoveryHelper and stores the returned integer in ret.
 */
package com.solverex.helper

import kotlin.jvm.internal.Ref

suspend fun deleteFileResult(ret: Ref.IntRef, path: String) {
    ret.element = USBDiscoveryHelper.deleteFileSuspend(path)
}
