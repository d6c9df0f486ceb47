/*
 * Receives the result POST built by EmitApiCallback.callFallbackWith and settles the promise
 * stored in EmitPromiseResolver for that action_name. It replies 500 only when action_name or
 * params is missing, and 200 "OK" in every other case.
 */
package com.solverex.http.remote

import com.facebook.react.bridge.ReactContext
import com.solverex.community.network.remote.EmitPromiseResolver
import com.koushikdutta.async.http.body.JSONObjectBody
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class OnApiCallback(context: ReactContext): HttpServerRequestCallback {

  override fun onRequest(req: AsyncHttpServerRequest?, resp: AsyncHttpServerResponse?) {
    req ?: return
    resp ?: return

    val body = req.getBody<JSONObjectBody>().get()
    val actionName = if (body.has("action_name")) body.getInt("action_name") else null
    val data = if (body.has("params")) body.getJSONObject("params") else null

    if (actionName == null || data == null) {
      resp.code(500)
      resp.send("invalid input")
      return
    }

    // If no promise is stored for this action, the reply is still 200 and nothing is settled.
    val promise = EmitPromiseResolver.get(actionName) ?: run {
      resp.code(200)
      resp.send("OK")
      return
    }

    val succeed = if (data.has("succeed")) data.getJSONArray("succeed") else null
    val fail = if (data.has("fail")) data.getJSONArray("fail") else null
    // If either list is absent, the promise resolves as success.
    if (succeed == null || fail == null) {
      promise.resolve(true)
      resp.code(200)
      resp.send("OK")
      return
    }

    // The promise is rejected only when succeed is empty, whatever fail holds. For example,
    // succeed [] with fail [] rejects, and succeed ["a"] with fail ["b"] resolves.
    if (succeed.length() == 0) {
      promise.reject("Error", "nothing worked")
    } else {
      promise.resolve(true)
    }

    resp.code(200)
    resp.send("OK")
  }
}
