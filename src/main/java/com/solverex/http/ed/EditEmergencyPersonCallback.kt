/*
 * Applies a create, update or delete to an emergency person record from a JSON request body and
 * notifies the React Native side on success. It follows the same order of checks as the document
 * callback: required fields, then isValidSection on user_id, then the action code. user_id is used
 * only for that check and is not passed to updatePerson. Unlike the document callback, the catch
 * here logs nothing before sending 500 "invalid params".
 */
package com.solverex.http.ed

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.solverex.http.ed.core.EDActionName
import com.solverex.http.ed.core.EmergencyDocumentsManager
import com.koushikdutta.async.http.body.JSONObjectBody
import com.koushikdutta.async.http.server.AsyncHttpServerRequest
import com.koushikdutta.async.http.server.AsyncHttpServerResponse
import com.koushikdutta.async.http.server.HttpServerRequestCallback

class EditEmergencyPersonCallback(private val context : ReactContext) : HttpServerRequestCallback {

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
            val jsonObject = request.getBody<JSONObjectBody>().get()
            // Five names fit the standard library's component1 to component5. The mixed String?
            // and Int? values make this a List<Any?>.
            val (
                user_id,
                id,
                name,
                metadata,
                action
            ) = listOf(
                if(jsonObject.has("user_id")) jsonObject.getString("user_id") else null,
                if(jsonObject.has("id")) jsonObject.getString("id") else null,
                if(jsonObject.has("name")) jsonObject.getString("name") else null,
                if(jsonObject.has("metadata")) jsonObject.getString("metadata") else null,
                if(jsonObject.has("action")) jsonObject.getInt("action") else null
            )

            // name and metadata are optional and stay null when their keys are absent.
            if(user_id == null || id == null || action == null) {
                response.code(500)
                response.send("invalid params")
                return
            }

            if (
                !EmergencyDocumentsManager.isValidSection(
                    user_id as String
                )
            ) {
                response.code(401)
                response.send("invalid section")
                return
            }

            // contains compares the boxed Int by equality, so action needs no cast at this point.
            if(!listOf(EDActionName.ACTION_CREATE, EDActionName.ACTION_UPDATE, EDActionName.ACTION_DELETE).contains(action)) {
                response.code(500)
                response.send("invalid params")
                return
            }

            // The action as Int cast is safe because the null check above returned early for a
            // missing action.
            EmergencyDocumentsManager.updatePerson(
                id as String,
                name as String?,
                metadata as String?,
                action as Int
            )

            // The emit is posted to the main looper, and the reply below is sent straight away.
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post {
                Log.d("USBDiscoveryModule", "EditEmergencyDocumentsCallback ban person")
                getEventEmitter().emit("SAVE_EMERGENCY_SUCCESSFULLY", true)
            }
            response.code(200)
            response.send("ok")
        } catch (e: Exception) {
            response.code(500)
            response.send("invalid params")
        }
    }
}
