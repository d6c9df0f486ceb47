/*
 * Notifies a server that the wifi restore is complete. start takes a base URL and a React Native
 * promise from the message. A coroutine on the IO dispatcher then sends one GET to
 * "<api>/completed" and settles the promise from the response status or any thrown exception.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Promise
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class CompleteWifiRestoreBackgroundJob: BackgroundJob() {
  /**
   * This is set only while the request runs. It is cleared once execute returns, but stays set if
   * the call throws.
   */
  var client: OkHttpClient? = null

  @Override
  override fun start(message: HashMap<String, Any?>) {
    // A missing or mistyped entry throws here, before launch, so the promise is never settled.
    val api: String = message.get("api") as String
    val promise = message.get("promise") as Promise

    job = GlobalScope.launch(Dispatchers.IO) {
      try {
        client = OkHttpClient.Builder().connectTimeout(
          15000,
          TimeUnit.MILLISECONDS,
        ).build()
        val url = "$api/completed"

        Log.d(
          "USBDiscoveryModule",
          "getDBURL $url",
        )

        val request = Request.Builder().url(url).build()

        val response = client!!.newCall(request).execute()
        client = null

        Log.d("USBDiscoveryModule", "complete wifi restore with status code " + response.code)
        // isSuccessful covers codes 200 to 299, so 204 resolves true and 404 rejects.
        if (response.isSuccessful) {
          promise.resolve(true)
        } else {
          promise.reject("error", "Completing wifi restore failed")
        }
      } catch (ex: Exception) {
        Log.d("USBDiscoveryModule", "error while completing wifi restore: $ex")
        promise.reject(ex)
      } finally {
        Log.d("USBDiscoveryModule", "Finally complete wifi restore")
        if (job == null) job = null
        else {
          job!!.cancelAndJoin()
          job = null
        }
      }
    }
  }
}
