/*
 * Downloads a URL into ".backup/$desPath" through USBDiscoveryHelper.copyFile and reports the
 * result to a React Native promise. start reads "promise", "url" and "desPath" from the message
 * map. It rejects at once, without launching anything, when USBDiscoveryHelper.isNotActive() is
 * true. Otherwise it runs a blocking OkHttp request in a GlobalScope IO coroutine registered
 * through setJob. The promise is resolved with the body's content length after the copy, or
 * rejected on a failed status, a missing stream, cancellation or any other exception; finally
 * always clears the job.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Promise
import com.solverex.helper.USBDiscoveryHelper
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class DownloadFileBackgroundJob : BackgroundJob() {
  var client: OkHttpClient? = null
  override fun start(message: HashMap<String, Any?>){
    // Unchecked casts throw on a missing or wrongly typed entry before any check runs.
    val promise = message["promise"] as Promise
    val url = message["url"] as String
    val desPath = message["desPath"] as String

    Log.d("USBDiscoveryModule",":::DownloadFileBackgroundJob $url")

    if (USBDiscoveryHelper.isNotActive()) {
      promise.reject("Error", "No devices found")
      return
    }
    this.setJob(
      GlobalScope.launch(Dispatchers.IO) {
        // Returns without settling the promise if the coroutine is already cancelled when it
        // starts.
        if (!isActive) {
          return@launch
        }

        try {
            val builder: OkHttpClient.Builder = OkHttpClient.Builder()
            builder.connectTimeout(15000L, TimeUnit.MILLISECONDS)
            this@DownloadFileBackgroundJob.client = builder.build()
            val request = Request.Builder().url(url).build()
            val response = this@DownloadFileBackgroundJob.client!!.newCall(request).execute()
            this@DownloadFileBackgroundJob.client = null

            Log.d("USBDiscoveryModule", "DownloadFileBackgroundJob with status code ${response.code}")
            if (response.isSuccessful) {
              Log.d("USBDiscoveryModule","DownloadFileBackgroundJob response.isSuccessful ${response.isSuccessful}")
              val body = response.body
              // OkHttp reports -1 when the length is unknown, so the resolved string may be "-1",
              // or "null" if there is no body.
              val contentLen = body?.contentLength()
              val inputStream = body?.byteStream()

              Log.d("USBDiscoveryModule","DownloadFileBackgroundJob status ${response.code}")
              Log.d("USBDiscoveryModule","DownloadFileBackgroundJob size $contentLen")
              inputStream?.let {
                // The isActive argument is a Boolean read once at this call, not a live
                // cancellation check.
                USBDiscoveryHelper.copyFile(
                  it,
                  ".backup/$desPath", this@DownloadFileBackgroundJob,
                  this@launch.isActive
                )
                // Runs only after copyFile returns; a null stream takes the reject branch instead.
                promise.resolve(contentLen.toString())
              } ?: promise.reject("Error","DownloadFileBackgroundJob cannot download file")
            } else {
              Log.d("USBDiscoveryModule", "DownloadFileBackgroundJob info failed")
              // A non-2xx status rejects with a fixed message; the code only appears in the log.
              promise.reject("Error", "DownloadFileBackgroundJob info failed")
            }
        } catch (e: CancellationException) {
          // On the JVM, coroutine cancellation throws this type, so a cancelled job is reported as
          // a rejection.
          Log.d("USBDiscoveryModule", "DownloadFileBackgroundJob :::cancel... $url")
          promise.reject("Error",e.toString())
        } catch (e: Exception){
          Log.d("USBDiscoveryModule", "DownloadFileBackgroundJob :::exception... $url")
          promise.reject("Error",e.toString())
        } finally {
          Log.d("USBDiscoveryModule", "DownloadFileBackgroundJob :::finally... $url")

          this@DownloadFileBackgroundJob.job?.cancelAndJoin()
          this@DownloadFileBackgroundJob.job = null
        }
      }
    )
  }
}
