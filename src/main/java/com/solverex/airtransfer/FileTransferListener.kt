/*
 * Upload callbacks: beforeTransfer comes before each file's completed or error call; a failed
 * start request reports a null file.
 */
package com.solverex.airtransfer

interface FileTransferListener {
    fun beforeTransfer(file: AirTransferUploadFileModel)
    fun transferCompleted(file: AirTransferUploadFileModel)
    fun transferError(file: AirTransferUploadFileModel?, error: TransferErrorException)
    fun transferFinish()
}
