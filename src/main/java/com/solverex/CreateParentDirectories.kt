/*
 * Creates any missing parent folders for a zip entry's output file, then returns the entry
 * unchanged.
 */
package com.solverex

import com.solverex.USBDiscoveryModule.ZipIO

object CreateParentDirectories : (ZipIO) -> ZipIO {
  override fun invoke(it: ZipIO): ZipIO {
    it.output.parentFile?.let { parent ->
      if (!parent.exists()) parent.mkdirs()
    }
    return it
  }
}
