/*
 * Ten USB storage checks, each returning true on pass, which SDKTestActivity runs in this order
 * until one fails.
 */
package com.solverex.sdktest

interface TestSdkSuit {
    fun testReadUsbInfo(): Boolean
    fun testCreateFolder(): Boolean
    fun testCopyFileToUsb(): Boolean
    fun testCheckFileExist(): Boolean
    fun testGetFileInfo(): Boolean
    fun testReadFileContent(): Boolean
    fun testMoveFile(): Boolean
    fun testEncryptFile(): Boolean
    fun testDecryptFile(): Boolean
    fun testDeleteFile(): Boolean
}
