/*
 * Receives one uploaded backup file as multipart form data and streams its file part into a
 * staging file named ".backup/<filename>". When the request ends, it checks the received byte
 * count against the "size" field. On a match, it moves the staged file to the "path" field and
 * emits WIFI_BACKUP_UPLOAD_FILE_SUCCESS with the metadata fields. On a mismatch, it deletes the
 * staged file and emits the same event with null. The fields gotten, path and filename belong to
 * the callback instance, so every request handled by the same object shares them.
 */
package com.solverex.http.backup

import android.util.Log
import com.beust.klaxon.JsonObject
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.solverex.community.ISourceFileData
import com.solverex.helper.USBDiscoveryHelper
import com.koushikdutta.async.http.body.MultipartFormDataBody
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import java.io.OutputStream

class WifiBackupApiUploadFileCallback(private val context: ReactContext) :
  HttpServerRequestCallback {

  /**
   * Bytes written for the current file part. It is reset to 0 when a staging stream opens and
   * compared with "size" at the end. For example, with size "1024", chunks of 600 and 424 give
   * 1024, which counts as success.
   */
  var gotten: Long = 0L

  /**
   * Looked up from the React context on every access, not cached.
   */
  private val eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter
    get() = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)


  var path = ""
  var filename = ""

  /**
   * Returns true when no segment split on '/' or '\' is exactly "..". For example, "a/../b" gives
   * false, but "a/..b" gives true.
   */
  private fun hasNoParentSegment(value: String): Boolean =
    value.split('/', '\\').none { it == ".." }

  /**
   * onRequest hàm call back khi request dc nhận về
   *
   * @param request request info khi gọi lên API phía client
   * @param response trả về response cho client
   */
  override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
    if (response == null) return
    if (request == null) return

    // These are locals per request, shared by the part, data and end callbacks through capture.
    var sourceData: ISourceFileData? = null
    var outputStream: OutputStream? = null
    val body = request.getBody<MultipartFormDataBody>()
    body.setMultipartCallback { part ->
      Log.d("Khoa", "part name: ${part.name}")
      if (part.isFile) {
        // The "path" field is read when the file part arrives, so it must come earlier in the
        // form. Only its last segment names the staging file, so "photos/a.jpg" becomes "a.jpg".
        val field = body.getField("path")
        filename = field.split("/").last()
        Log.d("Khoa", "filename: $filename")
        // If the path has a ".." segment, nothing is created, outputStream stays null, and later
        // chunks are counted but not written.
        if (hasNoParentSegment(field)) {
          outputStream = USBDiscoveryHelper.createFileAt(".backup/$filename")
          sourceData = USBDiscoveryHelper.getSourceDataAt(".backup/$filename") //to get original data (fullpath, hash,..) before move file
        }
        if (outputStream != null) {
          Log.d("Khoa", "File is not null")
          gotten = 0
        }

        // A new data callback is installed for each file part. Each chunk's bytes are written and
        // its length is added to gotten.
        body.setDataCallback { emitter, list ->
          Log.d("Khoa", "bb length is: ${list.remaining()} --- gotten byte length is: $gotten --- file name is: $filename")
          val length = list.remaining()
          outputStream?.write(list.allByteArray)

          gotten += length

          // The buffer list is recycled only after its bytes have been copied out and counted.
          list.recycle()
        }
      }
    }

    /** Kết quả nhận từ file request, sau khi ghi dữ liệu vào file */
    request.setEndCallback {
      /** khóa chung "__LOCK", dùng để lock call back execute, mỗi thời điểm chỉ có 1 request được process */
      synchronized("__LOCK") {
        // The stream is closed first, so the staged file is complete before it is moved or
        // deleted.
        outputStream?.close()
        val jsonObject = JsonObject()
        Log.d("WIFI_BACKUP_UPLOAD_FILE_SUCCESS", "jsonObject ${jsonObject.toJsonString()}")
        // Only fields present in the form are copied, so JavaScript receives just the metadata the
        // client sent.
        if (body.getField("fullpath") != null) {
          jsonObject["fullpath"] = body.getField("fullpath")
        }
        if (body.getField("hash") != null) {
          jsonObject["hash"] = body.getField("hash")
        }
        if (body.getField("ctime") != null) {
          jsonObject["ctime"] = body.getField("ctime")
          Log.d("Khoa", "ctime: ${body.getField("ctime")}")
        }
        if (body.getField("mtime") != null) {
          jsonObject["mtime"] = body.getField("mtime")
        }
        if (body.getField("size") != null) {
          jsonObject["size"] = body.getField("size")
        }
        if (body.getField("path") != null) {
          jsonObject["path"] = body.getField("path")
        }
        Log.d("Khoa", "WIFI_BACKUP_API_UPLOAD_FILE endCallback gotten: $gotten")
        val size = jsonObject["size"]
        Log.d("Khoa", "WIFI_BACKUP_API_UPLOAD_FILE endCallback jsonObject[\"size\"]: ${size.toString().toLong()}")
        val targetPath: String? = body.getField("path")
        val validPath = targetPath == null || hasNoParentSegment(targetPath)
        // Success needs the path to be absent or free of "..", and the byte count to equal the
        // "size" field parsed as a Long.
        if (validPath && gotten == size.toString().toLong()) {
          Log.d("Khoa", "WIFI_BACKUP_API_UPLOAD_FILE endCallback sourceData: $sourceData")
          // sourceData is set only when staging was created for a valid path, so the move happens
          // only for files actually written.
          if (sourceData != null) {
            path = body.getField("path")
            Log.d("Khoa", "WIFI_BACKUP_API_UPLOAD_FILE endCallback toPath: $path")
            USBDiscoveryHelper.moveFile(sourceData!!, path)
            // Cleared so the same source data is not moved twice.
            sourceData = null
          }
          Log.d("WIFI_BACKUP_UPLOAD_FILE_SUCCESS", "Send event WIFI_BACKUP_UPLOAD_FILE_SUCCESS")
          eventEmitter.emit("WIFI_BACKUP_UPLOAD_FILE_SUCCESS", jsonObject.toJsonString())
          response.send("OK")
        } else {
          Log.d("Khoa", "WIFI_BACKUP_API_UPLOAD_FILE endCallback no update database")
          // The delete is skipped for a rejected path, since no staging file was created under
          // that name.
          if (validPath) {
            USBDiscoveryHelper.deleteFile(".backup/$filename")
          }
          // A null payload on the success event name tells JavaScript this upload was not
          // recorded.
          eventEmitter.emit("WIFI_BACKUP_UPLOAD_FILE_SUCCESS", null)
          response.send("OK")
        }
      }
    }
  }
}
