package com.solverex.airtransfer

import com.solverex.airtransfer.http.HttpClient
import com.solverex.airtransfer.utils.CountingRequestBody
import com.solverex.airtransfer.utils.dgLog
import com.koushikdutta.async.http.AsyncHttpGet
import com.koushikdutta.async.http.AsyncHttpPost
import com.koushikdutta.async.http.AsyncHttpResponse
import com.koushikdutta.async.http.body.MultipartFormDataBody
import com.squareup.okhttp.MediaType
import com.squareup.okhttp.MultipartBuilder
import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.Request
import com.squareup.okhttp.RequestBody
import java.io.IOException

class AirTransferSendingManager {
    companion object {
        private const val SEND_FILE_TAG = "SEND_FILE_TAG"
    }

    private val httpClient: HttpClient by lazy {
        HttpClient()
    }
    private val okClient: OkHttpClient by lazy {
        OkHttpClient()
    }

    /**
     * Non-null only while a run is active; the upload loops check it before each file, so clearing
     * it stops the run.
     */
    private var currentSection: Section? = null

    fun stopSendFiles() {
        // Read the URL before clearing the section, because the completion request below still
        // needs it. With no run (e.g. the error a stop raises), there is nothing to stop, and the
        // completion request already sent stays.
        val baseUrl = currentSection?.baseUrl ?: return
        currentSection = null
        httpClient.cancelCurrentExecution()
        // Cancels the blocking upload in sendFileBlocking, whose request carries this tag.
        okClient.cancel(SEND_FILE_TAG)
        val getRequest = AsyncHttpGet("$baseUrl/api/complete_air_transfer")
        httpClient.doWithRequest(getRequest) { _: AsyncHttpResponse?, _: TransferErrorException? -> }
    }

    fun sendFiles(url: String, files: List<AirTransferUploadFileModel>, listener: FileTransferListener) {
        currentSection = Section(url)
        // Announces how many files follow; uploads start only after this request succeeds.
        val getRequest = AsyncHttpGet("${currentSection?.baseUrl}/api/start_air_transfer?no_of_files=${files.size}")
        httpClient.doWithRequest(getRequest) { _: AsyncHttpResponse?, transferErrorException: TransferErrorException? ->
            if (transferErrorException == null) {
                sendFileBlocking(0, files, listener)
            } else {
                // The receiver did not start this run (e.g. busy with another sender's), so no
                // completion request goes to it. The file is null because no upload has started yet.
                currentSection = null
                listener.transferError(null, transferErrorException)
            }
        }
    }

    /**
     * Async variant: the next file is requested from the response callback, not from the calling
     * thread.
     */
    private fun sendFile(index: Int, files: List<AirTransferUploadFileModel>, listener: FileTransferListener) {
        if (index >= files.size || currentSection == null) {
            val getRequest = AsyncHttpGet("${currentSection?.baseUrl}/api/complete_air_transfer")
            httpClient.doWithRequest(getRequest) { _: AsyncHttpResponse?, _: TransferErrorException? -> }
            listener.transferFinish()
        } else {
            val file = files[index]
            val multipartReq = MultipartFormDataBody()
            multipartReq.addStringPart("file", file.file)
            multipartReq.addStringPart("name", file.file.split("/").last())
            multipartReq.addStringPart("size", "${file.size}")
            multipartReq.addStringPart("isVideo", if (file.isVideo) "1" else "0")
            // The path goes in a string part and the content in a file part, both named "file".
            multipartReq.addFilePart("file", java.io.File(file.file))

            val request: AsyncHttpPost = AsyncHttpPost("${currentSection?.baseUrl}/api/do_air_transfer")
            request.body = multipartReq

            listener.beforeTransfer(file)

            httpClient.doWithRequest(request) { _: AsyncHttpResponse?, transferErrorException: TransferErrorException? ->
                if (transferErrorException == null) {
                    listener.transferCompleted(file)
                } else {
                    if (currentSection != null) {
                        listener.transferError(file, transferErrorException)
                    } else {
                        sendFile(index + 1, files, listener)
                    }
                }
                sendFile(index + 1, files, listener)
            }
        }
    }

    // Uploads the files one after another, each with a blocking OkHttp call
    private fun sendFileBlocking(index: Int, files: List<AirTransferUploadFileModel>, listener: FileTransferListener) {
        if (index >= files.size || currentSection == null) {
            // A stopped run has sent its completion request in stopSendFiles; a second one here
            // would cancel it.
            val baseUrl = currentSection?.baseUrl ?: return
            val getRequest = AsyncHttpGet("$baseUrl/api/complete_air_transfer")
            // The run ends once the completion request is answered: the next run's first request
            // cancels one still in flight.
            httpClient.doWithRequest(getRequest) { _: AsyncHttpResponse?, _: TransferErrorException? -> listener.transferFinish() }
        } else {
            val file = files[index]
            // Last path segment, e.g. "/sdcard/a/b.mp4" gives "b.mp4".
            val filename = file.file.split("/").last()
            val realFile = java.io.File(file.file)

            val mediaType = MediaType.parse("application/octet-stream")
            val cRequestBody = MultipartBuilder().type(MultipartBuilder.FORM)
                    .addFormDataPart("file", file.file)
                    .addFormDataPart("name", filename)
                    .addFormDataPart("size", "${file.size}")
                    .addFormDataPart("isVideo", if (file.isVideo) "1" else "0")
                    .addFormDataPart("file", filename, RequestBody.create(mediaType, realFile))
                    .build()

            // The counting wrapper only logs progress: bytes written so far against the total.
            val requestBody = CountingRequestBody(cRequestBody) { writtenBytes: Long, totalBytes: Long -> dgLog("${writtenBytes} ---- $totalBytes")  };
            // The tag lets stopSendFiles cancel this call through okClient.cancel.
            val request = Request.Builder().tag(SEND_FILE_TAG)
                    .url("${currentSection?.baseUrl}/api/do_air_transfer")
                    .post(requestBody)
                    .build();

            listener.beforeTransfer(file)
           try {
                // execute() blocks this thread, so the next file starts only after this response
                // arrives.
                val response = okClient.newCall(request).execute();
                // Only a 200 counts as success; any other code is reported with that code.
                if (response.isSuccessful && (response.code() == 200)) {
                    listener.transferCompleted(file)
                } else {
                    listener.transferError(file, TransferErrorException(response.code()))
                }
                response.body().close()

                sendFileBlocking(index + 1, files, listener)
            } catch (e: IOException) {
                e.printStackTrace()
                // I/O failures, including cancellation, are reported with code 500.
                listener.transferError(file, TransferErrorException(500))
            }

        }
    }
}
