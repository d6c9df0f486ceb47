/*
 * Decrypts a stored file into the app's "DECRYPTED" cache folder and sends the plain copy back.
 * The request needs email, user_id and hash_path in the query. A missing input gets 500, and a
 * file that cannot be read gets 404.
 */
package com.solverex.http.remote

import com.facebook.react.bridge.ReactContext
import com.solverex.helper.CryptoHelper
import com.solverex.helper.USBDiscoveryHelper
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import com.solverex.mili.utils.prepareCacheFolder
import java.io.File
import java.io.FileOutputStream

class GetEncryptedContentApiCallback(private val context: ReactContext): HttpServerRequestCallback {
  override fun onRequest(req: AsyncHttpServerRequest?, resp: AsyncHttpServerResponse?) {
    req ?: return
    resp ?: return

    val email = req.query
      .get("email")
      ?.first()
    val userId = req.query
      .get("user_id")
      ?.first()
    val hashPath = req.query
      .get("hash_path")
      ?.first()

    if (hashPath == null || email == null || userId == null) {
      resp.code(500)
      resp.send("invalid inputs")
      return
    }

    // hashPath is used as given, without the ".backup/" prefix or the ".." check that
    // GetContentApiCallback applies.
    val encryptedInputStream = USBDiscoveryHelper.readFileByPath(hashPath)
    encryptedInputStream
      ?: return send404(resp)

    val decryptedFolderPath = prepareCacheFolder(context, "DECRYPTED")
    // The whole folder is emptied on every request, so only the file from the latest request
    // remains.
    for (f in File(decryptedFolderPath).listFiles()) {
      f.delete()
    }
    // The last path segment becomes the file name. For example, "x/y/f.bin" gives "f.bin".
    val fileName = hashPath.split("/").last()
    val decryptedFile = File("$decryptedFolderPath/$fileName")
    if (decryptedFile.exists()) {
      decryptedFile.delete()
    }
    decryptedFile.createNewFile()
    val outputStream = FileOutputStream(decryptedFile)
    // The key has the same "email_userId" form that EmitApiCallback uses to encrypt.
    CryptoHelper.decrypt(encryptedInputStream, outputStream, "${email}_$userId")
    resp.sendFile(decryptedFile)
  }

  private fun send404(resp: AsyncHttpServerResponse) {
    resp.code(404)
    resp.send("file not found")
  }
}
