/*
 * Handles JSON POST requests that carry an integer action_name and a params object, and runs a
 * delete, encrypt or decrypt over a list of paths, or emits an event to JavaScript. Each
 * recognised action replies 200 "OK" before any work starts, so the HTTP reply never carries the
 * outcome. For the file actions, the lists of paths that worked and failed are sent later in a
 * separate POST to the caller's response_url. An unknown or missing action gets a 500 reply.
 */
package com.solverex.http.remote

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.solverex.helper.USBDiscoveryHelper
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.AsyncHttpPost
import com.koushikdutta.async.http.body.JSONObjectBody
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import com.solverex.utils.BundleJSONConverter
import org.json.JSONArray
import org.json.JSONObject

class EmitApiCallback(private val context: ReactContext): HttpServerRequestCallback {

  companion object {
    /**
     * These codes are read from the incoming action_name and sent back as action_name in the
     * result POST, so both sides must use the same numbers.
     */
    private const val ENCRYPT_FILE_ACTION = 2
    private const val DECRYPT_FILE_ACTION = 3
    private const val DELETE_FILE_ACTION= 4
    private const val DELETE_ENCRYPTED_FILE_ACTION = 5
    private const val SEND_EVENT = 6
  }

  /**
   * The emitter is looked up from the ReactContext every time this property is read.
   */
  private val eventEmitter: DeviceEventManagerModule.RCTDeviceEventEmitter
    get() = context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)

  override fun onRequest(req: AsyncHttpServerRequest?, resp: AsyncHttpServerResponse?) {
    req ?: return
    resp ?: return
    val body = req.getBody<JSONObjectBody>().get()
    // If action_name is missing, actionName is null and falls to the else branch, which replies
    // 500.
    val actionName = if (body.has("action_name")) body.getInt("action_name") else null
    val data = if (body.has("params")) body.getJSONObject("params") else null

    when (actionName) {
      DELETE_FILE_ACTION -> {
        // The reply is written before the work runs. The file actions need params to be present,
        // because data!! throws if it is absent.
        sendOK(resp)
        deleteFiles(data!!)
      }
      DELETE_ENCRYPTED_FILE_ACTION -> {
        sendOK(resp)
        deleteEDFiles(data!!)
      }
      ENCRYPT_FILE_ACTION -> {
        sendOK(resp)
        encryptFiles(data!!)
      }
      DECRYPT_FILE_ACTION -> {
        sendOK(resp)
        decryptFiles(data!!)
      }
      SEND_EVENT -> {
        sendOK(resp)
        // Unlike the file actions, this passes data as nullable, and sendEvent returns quietly
        // when it is null.
        sendEvent(data)
      }
      else -> {
        resp.code(500)
        resp.send("invalid action name")
      }
    }
  }

  private fun sendEvent(data: JSONObject?) {
    data ?: return
    // If event_name is missing, nothing is emitted.
    val eventName = data.optString("event_name", null) ?: return
    val eventData = data.optJSONObject("data")
    val arg = if (eventData != null) {
      // The JSON payload is turned into a Bundle and then into a bridge map. Without a data
      // object, the event is emitted with a null argument.
      Arguments.fromBundle(BundleJSONConverter.convertToBundle(eventData))
    } else {
      null
    }
    eventEmitter.emit(eventName, arg)
  }

  private fun deleteFiles(params: JSONObject) {
    val url = if (params.has("response_url")) params.getString("response_url") else null
    val paths = if (params.has("hash_path")) params.getJSONArray("hash_path") else null

    // If response_url or hash_path is missing, the method returns without deleting anything and
    // without sending a result POST.
    url ?: return
    paths ?: return

    val succeed = ArrayList<String>()
    val fail = ArrayList<String>()
    for (i in 0 until paths.length()) {
      // toString lets non-string array entries, such as numbers, be used as paths.
      val pathString = paths.get(i).toString()
      val result = USBDiscoveryHelper.deleteFile(pathString)
      // Only a return code of 0 counts as a successful delete.
      if (result == 0) {
        succeed.add(pathString)
      } else {
        fail.add(pathString)
      }
    }

    callFallbackWith(url, DELETE_FILE_ACTION, succeed, fail)
  }

  private fun deleteEDFiles(params: JSONObject) {
    // This does the same work as deleteFiles, so the result POST reports action 4
    // (DELETE_FILE_ACTION) even when the request was action 5.
    deleteFiles(params)
  }

  private fun encryptFiles(params: JSONObject) {
    val url = if (params.has("response_url")) params.getString("response_url") else null
    val paths = if (params.has("hash_path")) params.getJSONArray("hash_path") else null
    val email = if (params.has("email")) params.getString("email") else null
    val userId = if (params.has("user_id")) params.getString("user_id") else null

    url ?: return
    paths ?: return
    email ?: return
    userId ?: return

    val succeed = ArrayList<String>()
    val fail = ArrayList<String>()
    for (i in 0 until paths.length()) {
      val pathString = paths.get(i).toString()
      val status = USBDiscoveryHelper.encrypt(pathString, "${email}_${userId}")
      if (status) {
        succeed.add(pathString)
      } else {
        fail.add(pathString)
      }
    }

    callFallbackWith(url, ENCRYPT_FILE_ACTION, succeed, fail)
  }

  private fun decryptFiles(params: JSONObject) {
    val url = if (params.has("response_url")) params.getString("response_url") else null
    val paths = if (params.has("hash_path")) params.getJSONArray("hash_path") else null
    val email = if (params.has("email")) params.getString("email") else null
    val userId = if (params.has("user_id")) params.getString("user_id") else null

    url ?: return
    paths ?: return
    email ?: return
    userId ?: return

    val succeed = ArrayList<String>()
    val fail = ArrayList<String>()
    for (i in 0 until paths.length()) {
      val pathString = paths.get(i).toString()
      // This uses the same key form as encryptFiles, so the same email and user_id are needed to
      // reverse an encryption.
      val status = USBDiscoveryHelper.decrypt(pathString, "${email}_${userId}")
      if (status) {
        succeed.add(pathString)
      } else {
        fail.add(pathString)
      }
    }

    callFallbackWith(url, DECRYPT_FILE_ACTION, succeed, fail)
  }

  private fun sendOK(resp: AsyncHttpServerResponse) {
    resp.code(200)
    resp.send("OK")
  }

  private fun callFallbackWith(url: String, action: Int, succeed: List<String>, fail: List<String>) {
    val fulledUrl = "$url/api/v3/on"
    val json = JSONObject()
    json.put("action_name", action)
    val params = JSONObject()
    params.put("succeed", JSONArray(succeed))
    params.put("fail", JSONArray(fail))
    json.put("params", params)

    val post = AsyncHttpPost(fulledUrl)
    val body = JSONObjectBody(json)
    post.body = body
    // The response is ignored, so a failed delivery is not noticed here.
    AsyncHttpClient.getDefaultInstance().execute(post) { _, _ -> }
  }
}
