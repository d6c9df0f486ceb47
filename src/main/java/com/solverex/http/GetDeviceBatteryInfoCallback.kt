/*
 * Answers each request with a JSON object whose "battery" field is the current charge level. The
 * level is read from the system BatteryManager through the Context given at construction.
 */
package com.solverex.http

import android.content.Context
import android.os.BatteryManager
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import org.json.JSONObject

class GetDeviceBatteryInfoCallback(
    private val context: Context
) : HttpServerRequestCallback {
    override fun onRequest(
        request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?
    ) {
        if (request == null) return

        if (response == null) return

        val percentage = getBatteryPercentage(this.context)

        response.send(JSONObject().apply {
            put("battery", percentage)
        })
    }

    private fun getBatteryPercentage(context: Context): Int {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager

        // BATTERY_PROPERTY_CAPACITY is the remaining capacity as an integer percentage, so a full
        // battery reads 100.
        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }
}
