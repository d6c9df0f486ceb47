package com.solverex.httpserver.http

import android.net.Uri
import com.solverex.httpserver.AsyncServer

typealias AsyncHttpResponse = com.koushikdutta.async.http.AsyncHttpResponse

// Kotlin classes, not aliases: named constructor arguments and nested callbacks need them.
open class AsyncHttpRequest(uri: Uri, method: String) : com.koushikdutta.async.http.AsyncHttpRequest(uri, method)

open class AsyncHttpGet(uri: String) : AsyncHttpRequest(Uri.parse(uri), "GET")

open class AsyncHttpPost(uri: String) : AsyncHttpRequest(Uri.parse(uri), "POST")

open class AsyncHttpClient(server: AsyncServer) : com.koushikdutta.async.http.AsyncHttpClient(server) {
    abstract class JSONObjectCallback : com.koushikdutta.async.http.AsyncHttpClient.JSONObjectCallback()
    abstract class JSONArrayCallback : com.koushikdutta.async.http.AsyncHttpClient.JSONArrayCallback()

    companion object {
        private val instance by lazy { AsyncHttpClient(AsyncServer.getDefault()) }
        fun getDefaultInstance(): AsyncHttpClient = instance
    }
}
