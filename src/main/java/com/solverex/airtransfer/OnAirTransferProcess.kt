/*
 * Reports the start and end of one file's processing, by name, path and size.
 */
package com.solverex.airtransfer

interface OnAirTransferProcess {
    fun  begin(fileName: String, filePath: String, fileSize: Long)
    fun finish(fileName: String, filePath: String, fileSize: Long)
}
