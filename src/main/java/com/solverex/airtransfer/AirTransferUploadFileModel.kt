/*
 * One file to upload: its path, size as sent, and a video flag sent as 1 or 0.
 */
package com.solverex.airtransfer

data class AirTransferUploadFileModel(val file: String, val size: Int, val isVideo: Boolean)
