/*
 * Maps a zip entry to its output file under a root folder and rejects any entry whose canonical
 * path leaves that folder.
 */
package com.solverex

import com.solverex.USBDiscoveryModule.ZipIO
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry

class ZipEntryToZipIO(private val rootFolder: File) : (ZipEntry) -> ZipIO {
  override fun invoke(entry: ZipEntry): ZipIO {
    val output = File(rootFolder.absolutePath + File.separator + entry.name)
    val rootPath = rootFolder.canonicalPath
    val outputPath = output.canonicalPath
    // The root itself passes. For root "/out", "/out2/x" fails because the separator is appended
    // before comparing.
    if (outputPath != rootPath && !outputPath.startsWith(rootPath + File.separator)) {
      throw IOException("Zip entry is outside of the target folder: ${entry.name}")
    }
    return ZipIO(entry, output)
  }
}
