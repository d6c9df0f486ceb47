/*
 * Handles an HTTP request asking whether an export destination exists. It checks the USB state,
 * reads dest_path from the query, asks EmergencyDocumentsManager, and replies with JSON built from
 * CheckExistData. Every failure replies 500 with a plain-text message and returns early.
 */
package com.solverex.http.component.ed

import com.solverex.helper.USBDiscoveryHelper
import com.solverex.http.ed.core.EmergencyDocumentsManager
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class CheckEDExportDestExistCallback : HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if (request == null || response == null) return

        if (USBDiscoveryHelper.isNotActive()) {
            response.code(500)
            response.send("usb is not plugged")
            return
        }

        // Only the first dest_path value is used if the parameter repeats, and a missing parameter
        // ends the request here.
        val destPath = request.query["dest_path"]?.first() ?: run {
            response.code(500)
            response.send("invalid des path")
            return
        }

        val result = EmergencyDocumentsManager.checkExportDestinationExist(destPath) ?: run {
            response.code(500)
            response.send("document not found")
            return
        }

        response.code(200)
        response.send(Json.encodeToString(CheckExistData(result)))
    }
}
