/*
 * Predicate that is true for zip entries that are not directories.
 */
package com.solverex

import com.solverex.USBDiscoveryModule.ZipIO

object IsFileEntry : (ZipIO) -> Boolean {
  override fun invoke(it: ZipIO) = !it.entry.isDirectory
}
