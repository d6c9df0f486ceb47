/*
 * Streams stored emergency document content back in response to a GET carrying email, user_id and
 * hash query parameters. After the presence and section checks, it asks getEDContent for the entry
 * under hash and the key email_userId. The returned triple supplies the stream, the content type
 * and the length for sendStream. There is no try block, so any exception from the manager goes to
 * the server.
 */
package com.solverex.http.ed

import com.solverex.http.ed.core.EmergencyDocumentsManager
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class GetEDContentDBCallback : HttpServerRequestCallback {
    override fun onRequest(
        request: AsyncHttpServerRequest?,
        response: AsyncHttpServerResponse?
    ) {
        if (request == null) return
        if (response == null) return
        // Takes the first value when a parameter is repeated.
        val email = request.query["email"]?.first()
        val userId = request.query["user_id"]?.first()
        val hash = request.query["hash"]?.first()

        if(email == null || userId == null || hash == null) {
            response.code(500)
            response.send("invalid user id")
            return
        }

        if (
            !EmergencyDocumentsManager.isValidSection(
                userId
            )
        ) {
            response.code(401)
            response.send("invalid section")
            return
        }

        // The owner key joins the two values with an underscore; for example, email "e" and
        // user_id "u1" give "e_u1".
        val edContent = EmergencyDocumentsManager.getEDContent(
            hash,
            "${email}_${userId}"
        )

        // A null result means no content for this hash and key, and is reported as 404.
        if(edContent == null) {
            response.code(404)
            response.send("file not found")
            return
        }

        response.code(200)
        response.setContentType(edContent.second)
        response.sendStream(edContent.first, edContent.third)
    }
}
