/*
 * Wires the file-receiving HTTP routes to app callbacks and lets the user pick the folder where
 * received files are saved. embeddedIn registers start, upload and complete routes on an
 * AsyncHttpServer, and each route forwards its event to a callback held in the companion. Because
 * these callbacks are static, a route always calls the most recently set callback, and it skips
 * the call if none is set. On the instance side, requestPickDestination opens the system folder
 * picker. onActivityResult then turns the chosen tree into a document URI, passes it to
 * AirTransferHelper and reports the resolved path.
 */
package com.solverex.airtransfer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.ReactContext
import com.solverex.airtransfer.http.ATCompletedApiCallback
import com.solverex.airtransfer.http.ATStartApiCallback
import com.solverex.airtransfer.http.ATUploadApiCallback
import com.solverex.airtransfer.utils.getPath
import com.koushikdutta.async.http.server.AsyncHttpServer

class AirTransferReceivingManager(private val context: ReactContext) :
    ActivityEventListener {

    companion object {
        private const val WIFI_AIR_TRANSFER_START: String = "/api/start_air_transfer"
        private const val WIFI_AIR_TRANSFER_UPLOAD: String = "/api/do_air_transfer"
        private const val WIFI_AIR_TRANSFER_COMPLETE: String = "/api/complete_air_transfer"
        private const val PICK_FOLDER_RESULT_CODE: Int = 2

        /**
         * Kept in the companion so routes registered once by embeddedIn see callbacks set at any
         * later time; a null value means that event is ignored.
         */
        private var atStartCallback: ((totalFiles: Int) -> Unit)? = null
        private var onAirTransferProcess: OnAirTransferProcess? = null
        private var atCompletedCallback: (() -> Unit)? = null

        @JvmStatic
        fun embeddedIn(context: Context, server: AsyncHttpServer) {
            server.get(
                WIFI_AIR_TRANSFER_START,
                ATStartApiCallback {
                    atStartCallback?.invoke(it)
                }
            )
            // Upload requests pass the file name, path and size to the begin and finish steps of
            // the process listener.
            server.post(
                WIFI_AIR_TRANSFER_UPLOAD,
                ATUploadApiCallback(
                    context,
                    { fileName, filePath, fileSize ->
                        onAirTransferProcess?.begin(
                            fileName,
                            filePath,
                            fileSize
                        )
                    },
                    { fileName, filePath, fileSize ->
                        onAirTransferProcess?.finish(
                            fileName,
                            filePath,
                            fileSize
                        )
                    }
                )
            )
            server.get(
                WIFI_AIR_TRANSFER_COMPLETE,
                ATCompletedApiCallback {
                    atCompletedCallback?.invoke()
                }
            )
        }

        @JvmStatic
        fun setOnAirTransferStart(callback: (totalFiles: Int) -> Unit) {
            atStartCallback = callback
        }

        @JvmStatic
        fun setOnAirTransferProcess(oATP: OnAirTransferProcess) {
            onAirTransferProcess = oATP
        }

        @JvmStatic
        fun setOnAirTransferCompleted(callback: () -> Unit) {
            atCompletedCallback = callback
        }
    }

    /**
     * Per instance, and replaced each time a destination is requested.
     */
    private var onPickDestinationComplete: ((destination: String) -> Unit)? = null

    override fun onActivityResult(
        activity: Activity?,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (activity == null) {
            return
        }
        // Only the folder-picker request with an OK result is handled; a cancel leaves the current
        // destination unchanged.
        if (requestCode == PICK_FOLDER_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            val initialUri: Uri = data?.data ?: return
            // Converts the picked tree into the document URI of its root, which AirTransferHelper
            // uses as the parent for new files.
            val documentUri: Uri = DocumentsContract.buildDocumentUriUsingTree(
                initialUri,
                DocumentsContract.getTreeDocumentId(initialUri)
            )
            // If no path can be resolved, neither the destination nor the callback is touched.
            val path: String = getPath(context, documentUri) ?: return
            // Setting the destination also closes the streams of any earlier transfer.
            AirTransferHelper.setCurrentUri(documentUri)
            onPickDestinationComplete?.invoke(path)
        }

    }

    override fun onNewIntent(intent: Intent?) {

    }

    /**
     * Request for selecting a folder to save the processing [AirTransfer]
     * @param onPickComplete the callback on pick destination complete
     */
    fun requestPickDestination(onPickComplete: (destination: String) -> Unit) {
        // Removing before adding avoids registering this listener twice when the picker is
        // requested again.
        context.removeActivityEventListener(this)
        context.addActivityEventListener(this)
        onPickDestinationComplete = onPickComplete
        val intent: Intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        context.startActivityForResult(intent, PICK_FOLDER_RESULT_CODE, null)
    }
}
