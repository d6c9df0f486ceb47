/*
 * Handles an export request: it reads five query parameters and replies 500 if any is missing. It
 * then checks the user_id section and replies 401 if that check fails. Otherwise it calls export
 * and replies 200 "ok", without reading any result from export.
 */
package com.solverex.http.component.ed

import com.solverex.http.ed.core.EmergencyDocumentsManager
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class ExportEDCallback : HttpServerRequestCallback {
    override fun onRequest(request: AsyncHttpServerRequest?, response: AsyncHttpServerResponse?) {
        if (request == null || response == null) return

        val doctypeShortcut = request.query["doc_id"]?.first()
        val personId = request.query["person_id"]?.first()
        val userId = request.query["user_id"]?.first()
        val email = request.query["email"]?.first()
        val destPath = request.query["dest_path"]?.first()

        // All five values are required, and for a repeated parameter only its first value counts.
        if (doctypeShortcut == null || personId == null || userId == null ||
            email == null || destPath == null
        ) {
            response.code(500)
            response.send("invalid input")
            return
        }

        if (!EmergencyDocumentsManager.isValidSection(userId)) {
            response.code(401)
            response.send("invalid section")
            return
        }

        EmergencyDocumentsManager.export(
            personId,
            doctypeShortcut,
            "${email}_$userId",
            destPath
        )

        response.code(200)
        response.send("ok")
    }
}
