/*
 * Streams a file stored under the ".backup" folder, chosen by the hash_path query value. It
 * replies 404 when the value is missing, contains a ".." segment, or cannot be opened or sized.
 */
package com.solverex.http.remote

import android.util.Log
import com.solverex.helper.USBDiscoveryHelper
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class GetContentApiCallback: HttpServerRequestCallback {
  override fun onRequest(req: AsyncHttpServerRequest?, resp: AsyncHttpServerResponse?) {
    req ?: return
    resp ?: return
    val query = req.query
    // Only the first hash_path value is used when the parameter is repeated.
    val hashPath = query["hash_path"]?.first()
    if (hashPath == null || !isWithinBackupFolder(hashPath)) {
      resp.code(404)
      resp.send("file not found")
      return
    }
    val realPath = ".backup/$hashPath"
    Log.d("USBDiscoveryModule", "GetContentApiCallback with realPath $realPath")
    val stream = USBDiscoveryHelper.readFileByPath(realPath)
    val f = USBDiscoveryHelper.getFileInfo(realPath)
    if (stream == null || f == null) {
      resp.code(404)
      resp.send("file not found")
      return
    }
    // The stream length comes from the file info, not from the stream itself.
    resp.sendStream(stream, f.length)
  }

  private fun isWithinBackupFolder(hashPath: String): Boolean {
    // Splits on both slash kinds and rejects any segment that is exactly "..". For example,
    // "a/../b" is rejected, but "a..b" is accepted.
    return hashPath.split('/', '\\').none { it == ".." }
  }
}
