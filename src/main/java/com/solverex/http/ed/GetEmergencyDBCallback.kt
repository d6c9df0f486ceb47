/*
 * Opens a new section for a user and returns its key as the plain-text response body. It refuses
 * with 500 when USBDiscoveryHelper.isNotActive() is true, and that check runs before the query
 * parameters are even read. It then requires user_id and email, calls startNewSection with them,
 * and logs and sends the returned key with a 200.
 */
package com.solverex.http.ed

import com.solverex.helper.USBDiscoveryHelper
import com.solverex.helper.dgLog
import com.solverex.http.ed.core.EmergencyDocumentsManager
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class GetEmergencyDBCallback : HttpServerRequestCallback {
    override fun onRequest(
        request: AsyncHttpServerRequest?,
        response: AsyncHttpServerResponse?
    ) {
        if (request == null) return
        if (response == null) return

        if(USBDiscoveryHelper.isNotActive()) {
            response.code(500)
            response.send("usb is not plugged")
            return
        }

        val userId = request.query["user_id"]?.first()
        val email = request.query["email"]?.first()

        if(userId == null || email == null) {
            response.code(500)
            response.send("invalid user id")
            return
        }

        // The argument order is userId then email, the reverse of the order in which they are read
        // above.
        val sectionKey = EmergencyDocumentsManager.startNewSection(userId, email)
        dgLog(sectionKey)

        response.code(200)
        response.send(sectionKey)
    }
}
