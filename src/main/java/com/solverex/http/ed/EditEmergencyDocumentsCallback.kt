/*
 * Applies a create, update or delete to an emergency document from the JSON body of an HTTP
 * request, then tells the React Native side that the save worked. The request moves through the
 * checks in order: required fields, the section check on user_id, then the action code. Only after
 * all three pass are the assets decoded and EmergencyDocumentsManager.updateDocuments called. The
 * event is posted to the main thread and the 200 reply is sent without waiting for it. Any
 * exception along the way becomes a 500 "invalid params", and the componentN extensions at the end
 * let the eight fields be destructured.
 */
package com.solverex.http.ed

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.solverex.http.ed.core.EDActionName
import com.solverex.http.ed.core.EDAsset
import com.solverex.http.ed.core.EmergencyDocumentsManager
import com.koushikdutta.async.http.body.JSONObjectBody
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import org.json.JSONArray

/**
 * The context is kept only so the JS event emitter can be reached after a successful update.
 */
class EditEmergencyDocumentsCallback(private val context : ReactContext) : HttpServerRequestCallback {

    /**
     * Looks up the emitter again on each call; it is only called from inside the main-thread post
     * below.
     */
    private fun getEventEmitter(): DeviceEventManagerModule.RCTDeviceEventEmitter {
        return context
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
    }

    override fun onRequest(
        request: AsyncHttpServerRequest?,
        response: AsyncHttpServerResponse?
    ) {
        if (request == null) return
        if (response == null) return
        try {
            // get() blocks until the parsed body is available; a body that is not a JSON object
            // throws and lands in the catch below.
            val jsonObject = request.getBody<JSONObjectBody>().get()

            // listOf mixes String? and JSONArray? and Int?, so the list is List<Any?>. That is why
            // the casts further down are needed, and each field is null when its key is absent.
            val (
                email,
                userId,
                personId,
                docId,
                type,
                assets,
                metadata,
                action
            ) = listOf(
                if(jsonObject.has("email")) jsonObject.getString("email") else null,
                if(jsonObject.has("user_id")) jsonObject.getString("user_id") else null,
                if(jsonObject.has("person_id")) jsonObject.getString("person_id") else null,
                if(jsonObject.has("doc_id")) jsonObject.getString("doc_id") else null,
                if(jsonObject.has("type")) jsonObject.getString("type") else null,
                if(jsonObject.has("assets")) jsonObject.getJSONArray("assets") else null,
                if(jsonObject.has("metadata")) jsonObject.getString("metadata") else null,
                if(jsonObject.has("action")) jsonObject.getInt("action") else null,
            )
            // Only type, assets and metadata may be missing; they pass through as null.
            if(
                email == null ||
                userId == null ||
                personId == null ||
                docId == null ||
                action == null
            ) {
                response.code(500)
                response.send("invalid params")
                return
            }

            // A section that isValidSection rejects gets 401, not 500, so callers can tell the two
            // failures apart.
            if (
                !EmergencyDocumentsManager.isValidSection(
                    userId as String
                )
            ) {
                response.code(401)
                response.send("invalid section")
                return
            }

            // Checked before any asset decoding, so an unknown action code never reaches
            // updateDocuments.
            if(!listOf(EDActionName.ACTION_CREATE, EDActionName.ACTION_UPDATE, EDActionName.ACTION_DELETE).contains(action as Int)) {
                response.code(500)
                response.send("invalid params")
                return
            }

            // The JSONArray is turned back into text (toString(4) only adds four-space
            // indentation) so kotlinx.serialization can decode it into EDAsset objects. A shape
            // mismatch throws and ends as 500.
            val edAssets = if(assets != null) {
                val assetsDecoded = (assets as JSONArray).toString(4)
                Json.decodeFromString(ListSerializer(EDAsset.serializer()), assetsDecoded)
            } else {
                null
            }

            // These casts cannot fail on null, because the check above already rejected null for
            // every non-optional argument.
            EmergencyDocumentsManager.updateDocuments(
                email as String,
                personId as String,
                docId as String,
                type as String?,
                metadata as String?,
                edAssets,
                action
            )
            // The emit is posted to the main looper rather than called on the server thread.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                getEventEmitter().emit("SAVE_EMERGENCY_SUCCESSFULLY", true)
            }
            response.code(200)
            response.send("ok")
        } catch (e: Exception) {
            Log.d("USBDiscoveryModule", "EditEmergencyDocumentsCallback with error $e")
            response.code(500)
            response.send("invalid params")
        }
    }
}

// Destructuring support for lists beyond the standard component5.
operator fun <E> List<E>.component6(): E = get(5)

operator fun <E> List<E>.component7(): E = get(6)

/**
 * Like component6 and component7, this reads by index, here 7, which is action in the
 * eight-element list above.
 */
operator fun <E> List<E>.component8(): E = get(7)
