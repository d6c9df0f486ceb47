package com.solverex.http

import com.solverex.airtransfer.utils.ATHttpSharedInstance
import com.solverex.httpserver.http.server.AsyncHttpServerRequest
import com.solverex.httpserver.http.server.AsyncHttpServerResponse
import com.solverex.httpserver.http.server.HttpServerRequestCallback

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
