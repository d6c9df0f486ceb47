/*
 * Handles the request that opens a transfer. It answers 500 when wifi transfer is not started, 400
 * while another transfer is busy, and 500 when no_of_files is not a positive integer. Otherwise it
 * marks the shared state busy, passes the count to the callback and answers 200.
 */
package com.solverex.airtransfer.http

import com.solverex.airtransfer.utils.ATHttpSharedInstance
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class ATStartApiCallback(
    private val callback: (n: Int) -> Unit
) : HttpServerRequestCallback {

    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if (request == null) return
        if (response == null) return

        if (!ATHttpSharedInstance.isStartedWifiTransfer) {
            response.code(500)
            response.send("wifi transfer is not available")
            return
        }

        // Only one transfer runs at a time. A second start gets 400 (busy) until the completed
        // endpoint clears the flag.
        if (ATHttpSharedInstance.isAirTransferBusy) {
            response.code(400)
            response.send("wifi transfer is busy")
            return
        }

        // A missing or non-numeric value becomes 0, so "abc" or an absent field takes the invalid
        // branch below, just like "0" or "-3".
        val n = request.get("no_of_files")?.toIntOrNull() ?: 0

        if (n <= 0) {
            response.code(500)
            response.send("input invalid")
            return
        }

        // The flag is set before the callback runs, so a start request arriving during the
        // callback already sees busy.
        ATHttpSharedInstance.isAirTransferBusy = true
        this.callback(n)
        response.code(200)
        response.send("ok")
    }

}
