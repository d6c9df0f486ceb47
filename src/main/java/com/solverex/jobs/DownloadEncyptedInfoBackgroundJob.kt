/*
 * Downloads the text at "$api/get_encrypted" on the IO dispatcher and passes the outcome to a
 * React Native promise. start reads "api" and "promise" from the message map, launches a
 * GlobalScope coroutine and registers it with setJob. A successful status resolves the promise
 * with a map holding "status" and "data"; a failed status or any exception rejects it. The finally
 * block then cancels and clears the stored job reference.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class DownloadEncyptedInfoBackgroundJob: BackgroundJob() {
  /**
   * Holds the client only while the call runs; it is set to null once execute returns.
   */
  var client: OkHttpClient? = null
  override fun start(message: HashMap<String, Any?>) {
    // Unchecked casts: a missing or wrongly typed entry throws here, before any coroutine starts.
    val api = message["api"] as String
    val promise: Promise = message["promise"] as Promise
    this.setJob(
      GlobalScope.launch(Dispatchers.IO) {
        try {
          val builder: OkHttpClient.Builder = OkHttpClient.Builder()
          // Only the connect timeout is set, so read and write timeouts keep OkHttp's defaults.
          builder.connectTimeout(15000L, TimeUnit.MILLISECONDS)
          this@DownloadEncyptedInfoBackgroundJob.client = builder.build()
          val url = "$api/get_encrypted"
          Log.d("USBDiscoveryModule","getDBURL $url")

          val request = Request.Builder().url(url).build()
          // execute blocks this IO thread until the response headers arrive.
          val response = this@DownloadEncyptedInfoBackgroundJob.client!!.newCall(request).execute()
          this@DownloadEncyptedInfoBackgroundJob.client = null
          Log.d("USBDiscoveryModule", "download encrypt file with status code ${response.code}")

          if (response.isSuccessful) {
            Log.d("USBDiscoveryModule","download encrypt response.isSuccessful ${response.isSuccessful}")
            // string() reads the whole body into memory and closes it; a null body yields null
            // "data".
            val data = response.body?.string()
            val res = Arguments.createMap()
            res.putInt("status", response.code)
            res.putString("data", data)

            Log.d("USBDiscoveryModule","download encrypt status $data")
            Log.d("USBDiscoveryModule","download encrypt data $data")

            promise.resolve(res)
          } else {
            Log.d("USBDiscoveryModule", "Downloading encrypt info failed")
            response.close()
            promise.reject("error", "Downloading encrypt info failed")
          }
        } catch (e: Exception) {
          Log.d("USBDiscoveryModule", "error while downloading database: $e")

          promise.reject(e)
        } finally {
          Log.d("USBDiscoveryModule", "Finally download database")

          this@DownloadEncyptedInfoBackgroundJob.job?.cancelAndJoin()
          this@DownloadEncyptedInfoBackgroundJob.job = null
        }
      }
    )
  }
}
