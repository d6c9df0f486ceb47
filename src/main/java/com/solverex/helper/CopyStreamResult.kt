/*
 * Copies the stream to dest through USBDiscoveryHelper and writes its integer result into ret.
 */
package com.solverex.helper

import java.io.InputStream
import kotlin.jvm.internal.Ref

suspend fun copyStreamResult(ret: Ref.IntRef, from: InputStream, dest: String) {
    ret.element = USBDiscoveryHelper.copyFile(from, dest)
}
