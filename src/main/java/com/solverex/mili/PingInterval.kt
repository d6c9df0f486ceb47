/*
 * Polls a battery-info endpoint over HTTP to check that a device still answers, and reports when
 * it does not. start schedules each ping on a main-looper Handler; getBatteryInfo runs callGet and
 * turns the JSON reply into a MiliBatteryInfo or null. A null result is retried at once, and
 * onPingFail runs after three failed requests in a row. stop sets a shared flag and clears pending
 * posts, and every reply callback checks that flag before acting.
 */
package com.solverex.mili

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.AsyncHttpRequest
import com.koushikdutta.async.http.AsyncHttpResponse
import org.json.JSONObject

class PingInterval {
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Volatile because stop and start write it, while the HTTP reply callback reads it, and that
     * callback may run on another thread.
     */
    @Volatile private var isStopped = false

    /**
     * @param onPingFail: tất cả lần ping fail
     */
    fun start(firstTime: Boolean? = true, retryTime: Int = 0, onPingFail: () -> Unit) {
        // A true firstTime cancels anything pending and waits INTERVAL_TIME before pinging. A
        // false firstTime pings at once and is used only for retries. A success always re-enters
        // with true, so the 30 s wait starts again. A ping that answers after stop ends the cycle.
        if (firstTime == true) {
            stop()
            isStopped = false

            handler.postDelayed({
                Log.d("DUCGAO", "do ping")
                getBatteryInfo {
                    Log.d("DUCGAO", "do ping with rs: " + it)
                    if (isStopped) return@getBatteryInfo
                    if (it == null) {
                        // With RETRY_TIME 2, a failure at retryTime 0 retries as 1, then as 2, and
                        // a failure at 2 calls onPingFail. So three requests fail before it gives
                        // up, and nothing calls start again after onPingFail.
                        if (retryTime >= RETRY_TIME) {
                            onPingFail()
                        } else {
                            start(false, retryTime + 1, onPingFail)
                        }
                    } else {
                        start(true, 0, onPingFail)
                    }
                }
            }, INTERVAL_TIME)
        } else {
            Log.d("DUCGAO", "do ping retry")
            getBatteryInfo {
                Log.d("DUCGAO", "do ping with rs: " + it)
                if (isStopped) return@getBatteryInfo
                if (it == null) {
                    if (retryTime >= RETRY_TIME) {
                        onPingFail()
                    } else {
                        start(false, retryTime + 1, onPingFail)
                    }
                } else {
                    start(true, 0, onPingFail)
                }
            }
        }
    }

    fun stop() {
        isStopped = true
        // Passing null removes every pending callback and message on this handler, which cancels
        // the next scheduled ping. A request already in flight still completes, and the isStopped
        // check drops its result.
        handler.removeCallbacksAndMessages(null)
    }

    companion object {
        private const val RETRY_TIME = 2
        private const val INTERVAL_TIME = 30000L // 30s
    }

    /**
     * Get Mili battery info
     */
    private fun getBatteryInfo(callback: (MiliBatteryInfo?) -> Unit) {
        val url = "${MiliFileSystem.MILI_API_ADDRESS}/${MiliFileSystem.REQUEST_BATTERY_INFO_API}"
        callGet(url) { json ->
            if (json == null) {
                callback(null)
            } else {
                // as? yields null for a missing key or any other type. For example, {"bat": 85,
                // "charge": true} gives MiliBatteryInfo(85, true), but "bat": "85" or 85.5 counts
                // as a failed ping.
                val battery = json.opt("bat") as? Int
                val charge = json.opt("charge") as? Boolean
                if (battery == null || charge == null) {
                    callback(null)
                } else {
                    callback(MiliBatteryInfo(battery.toLong(), charge))
                }
            }
        }
    }

    private fun callGet(
        url: String,
        callback: (json: JSONObject?) -> Unit
    ) {
        val request =
            AsyncHttpRequest(
                Uri.parse(url),
                "GET"
            )
        // no-cache makes each ping reach the device rather than a cached reply, and the 3000 ms
        // timeout bounds how long one ping can take.
        request.addHeader("Cache-Control", "no-cache")
        request.timeout = 3000
        AsyncHttpClient.getDefaultInstance().executeJSONObject(
            request,
            object :
                AsyncHttpClient.JSONObjectCallback() {
                override fun onCompleted(
                    e: Exception?,
                    source: AsyncHttpResponse?,
                    result: JSONObject?
                ) {
                    // Only result is passed on and e is dropped, so the caller sees a failure only
                    // as a null result.
                    callback(result)
                }
            }
        )
    }
}
