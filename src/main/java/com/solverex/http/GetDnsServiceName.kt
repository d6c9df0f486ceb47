package com.solverex.http

import com.solverex.airtransfer.utils.ATHttpSharedInstance
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class GetDnsServiceName : HttpServerRequestCallback {
    override fun onRequest(
        request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?
    ) {
        if (request == null) return

        if (response == null) return

        // The body is the name held by ATHttpSharedInstance when the request arrives, sent as
        // plain text (empty while no service is advertised).
        response.code(200)

        response.send(ATHttpSharedInstance.currentDnsServiceName.orEmpty())
    }
}
