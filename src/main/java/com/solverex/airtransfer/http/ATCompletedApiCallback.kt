/*
 * Handles the request that ends a transfer. When wifi transfer is started, it clears the shared
 * busy flag, runs the completion callback and answers 200 "ok"; otherwise it answers 500.
 */
package com.solverex.airtransfer.http

import com.solverex.airtransfer.utils.ATHttpSharedInstance
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class ATCompletedApiCallback(
    private val onTransferCompleted: () -> Unit
) : HttpServerRequestCallback {

    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if (request == null) return
        if (response == null) return

        if (!ATHttpSharedInstance.isStartedWifiTransfer) {
            response.code(500)
            response.send("wifi transfer is not available")
            return
        }

        // Clearing the flag is what lets the start endpoint accept the next transfer.
        ATHttpSharedInstance.isAirTransferBusy = false
        this.onTransferCompleted()
        response.code(200)
        response.send("ok")
    }

}
