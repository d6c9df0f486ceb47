/*
 * Wraps the library's default async client and tracks the latest request future. Each new request
 * first cancels the one still tracked. The result reaches the callback either as a 200 response or
 * as an error.
 */
package com.solverex.airtransfer.http

import com.solverex.airtransfer.TransferErrorException
import com.koushikdutta.async.future.Future
import com.koushikdutta.async.http.AsyncHttpClient
import com.koushikdutta.async.http.AsyncHttpRequest
import com.koushikdutta.async.http.AsyncHttpResponse

class HttpClient {

    var currentExecution: Future<AsyncHttpResponse>? = null

    private val client by lazy { AsyncHttpClient.getDefaultInstance() }

    fun doWithRequest(
        request: AsyncHttpRequest,
        callback: (result: AsyncHttpResponse?, error: TransferErrorException?) -> Unit
    ) {
        this.cancelCurrentExecution()

        val future = client.execute(request) { e: Exception?, response: AsyncHttpResponse? ->
            if (e == null && response != null && response.code() == 200) {
                callback(response, null)
            } else {
                // An exception or a non-200 status becomes an error carrying the response code, or
                // the fixed fallback code when no response arrived.
                callback(null, TransferErrorException(response?.code() ?: 4213))
            }
            this.currentExecution = null
        }

        this.currentExecution = future
    }

    fun cancelCurrentExecution() {
        this.currentExecution?.cancel()
    }

}
