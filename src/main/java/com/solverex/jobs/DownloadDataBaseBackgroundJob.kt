/*
 * Runs one authenticated GET to the database endpoint on an IO coroutine and reports the outcome
 * through the promise. Status 200, 400 or 503 resolves a map with the code and the raw body text.
 * Any other status rejects. Any exception rejects with that exception.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class DownloadDataBaseBackgroundJob : BackgroundJob() {

    /**
     * Set just before the blocking call and nulled after it returns; if execute throws, the
     * reference is left set.
     */
    var client: OkHttpClient? = null

    override fun start(message: HashMap<String, Any?>) {

        // These casts run before launch, so a missing api or email entry throws on the caller's
        // thread. Promise is cast to non-null, so its absence throws too.
        val apiBaseUrl = message["api"] as String;
        val promise: Promise? = message["promise"] as Promise
        // The email entry is sent unchanged as the Authorization header value.
        val token: String = message["email"] as String
        val URL = "$apiBaseUrl/get_database"


        job = GlobalScope.launch(Dispatchers.IO) {
            try {
                val okHttpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
                // Only the connect timeout is set; read and write timeouts keep OkHttp defaults.
                okHttpClientBuilder.connectTimeout(15000, TimeUnit.MILLISECONDS)
                val okHttpClient: OkHttpClient = okHttpClientBuilder.build()
                client = okHttpClient

                Log.d("USBDiscoveryModule", "getDBURL $URL")
                val request = Request.Builder()
                    .url(URL)
                    .header("Authorization", token)
                    .build()

                val respons = client!!.newCall(request).execute()
                client = null
                Log.d("USBDiscoveryModule", "download database with status code ${respons.code}")
                // 400 and 503 resolve rather than reject, so the caller must inspect status. A 503
                // yields status 503 with the server's body as data.
                if (respons.code == 200 || respons.code == 400 || respons.code == 503) {
                    // string() reads the whole body into memory and closes the response.
                    val value = respons.body?.string()
                    val map = Arguments.createMap()
                    map.putInt("status", respons.code)
                    map.putString("data", value)
                    Log.d("USBDiscoveryModule", "download database with map $map")
                    promise?.resolve(map)
                } else {
                    // Other codes are closed explicitly because their body is never read.
                    respons.close()
                    promise?.reject("error", "Downloading database failed")
                }
            } catch (e: Exception) {
                Log.d("USBDiscoveryModule", "error while downloading database: $e")
                promise?.reject(e)
            } finally {

                Log.d("USBDiscoveryModule", "Finally download database")
                // This always runs, so the job field ends up null after success or failure.
                job?.cancelAndJoin()
                job = null
            }
        }
    }
}
