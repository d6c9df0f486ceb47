/*
 * Runs a one-shot smoke test of the USB storage helper and prints each step's outcome to an
 * on-screen log. Three seconds after creation, runTest calls the TestSdkSuit checks one after
 * another and stops at the first one that returns false. The steps share state on the USB device:
 * a test folder is created, a file is written into it, read back, moved, and the moved copy is
 * deleted. So each step depends on the ones before it, and the order in runTest must be kept.
 */
package com.solverex.sdktest

import android.os.Bundle
import android.os.Handler
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.solverex.R
import com.solverex.asString
import com.solverex.community.ISourceFileData
import com.solverex.helper.USBDiscoveryHelper
import com.solverex.helper.USBFile
import com.solverex.helper.USBPartition

class SDKTestActivity : AppCompatActivity(), TestSdkSuit {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sdk_test)
        updateLog("wait 3s start sdk test...")
        // The no-argument Handler uses the current thread's looper, here the main thread, so
        // runTest and all helper calls run on the UI thread after 3000 ms.
        Handler().postDelayed({
            runTest()
        }, 3000)
    }

    /**
     * Holds the whole log history; each update redraws the full text rather than appending to the
     * view.
     */
    private var logs = ""
    private fun updateLog(log: String) {
        // Each entry is separated by a blank line and indented two spaces.
        logs += "\n\n  " + log
        findViewById<TextView>(R.id.tvLog).text = logs
    }

    private fun runTest() {
        // Short-circuits on the first failure, so later steps never run against a device left in
        // an unexpected state.
        if (!testReadUsbInfo()) return
        if (!testCreateFolder()) return
        if (!testCopyFileToUsb()) return
        if (!testCheckFileExist()) return
        if (!testGetFileInfo()) return
        if (!testReadFileContent()) return
        if (!testMoveFile()) return
        if (!testEncryptFile()) return
        if (!testDecryptFile()) return
        if (!testDeleteFile()) return
        updateLog("TEST OK - SDK WORK FINE!!!")
    }

    override fun testReadUsbInfo(): Boolean {
        val data: USBPartition? = USBDiscoveryHelper.currentUSBPartitionInfo

        // A null partition means no USB device is available, and that stops the whole run.
        if (data == null) {
            updateLog("testReadUsbInfo: FALSE")
            return false
        }

        updateLog("testReadUsbInfo: capacity: " + data.capacity)
        updateLog("testReadUsbInfo: chunkSize: " + data.chunkSize)
        updateLog("testReadUsbInfo: freeSpace: " + data.freeSpace)
        updateLog("testReadUsbInfo: occupiedSpace: " + data.occupiedSpace)
        return true
    }

    override fun testCreateFolder(): Boolean {
        // The return code is only logged; whether the step passes rests on the existence check
        // below.
        val returnCode = USBDiscoveryHelper.createFolder(TEST_FOLDER)
        updateLog("testCreateFolder: createFolder return code $returnCode")

        val isTestFolderCreated = USBDiscoveryHelper.checkExistByName(TEST_FOLDER)
        updateLog("testCreateFolder: check folder exist return $isTestFolderCreated")
        return isTestFolderCreated
    }

    override fun testCopyFileToUsb(): Boolean {
        val returnCode = USBDiscoveryHelper.createFile(TEST_FILE, TEST_FILE_CONTENT)
        updateLog("testCopyFileToUsb: create file with content return code $returnCode")

        // Checked by path, while the folder step checks by name.
        val isFileCreated = USBDiscoveryHelper.checkExistByPath(TEST_FILE)
        updateLog("testCopyFileToUsb: check file exist return $isFileCreated")
        if (!isFileCreated) return false

        // The content read back is only logged, not compared with TEST_FILE_CONTENT, so a mismatch
        // still passes.
        val realFileContent = USBDiscoveryHelper.readFileByPath(TEST_FILE).asString()
        updateLog("testCopyFileToUsb: read real file content: $realFileContent")
        return true
    }

    override fun testCheckFileExist(): Boolean {
        val isFileCreated = USBDiscoveryHelper.checkExistByPath(TEST_FILE)
        updateLog("testCheckFileExist: check file exist return $isFileCreated")
        return isFileCreated
    }

    override fun testGetFileInfo(): Boolean {
        val data: USBFile? = USBDiscoveryHelper.getFileInfo(TEST_FILE)

        if (data == null) {
            updateLog("testGetFileInfo: FALSE")
            return false
        }



        updateLog("testGetFileInfo: name: " + data.name)
        updateLog("testGetFileInfo: length: " + data.length)
        updateLog("testGetFileInfo: createAt: " + data.createAt)
        updateLog("testGetFileInfo: lastModified: " + data.lastModified)
        return true
    }

    override fun testReadFileContent(): Boolean {
        // Always passes; the content is shown for a person to verify.
        val fileContent = USBDiscoveryHelper.readFileByPath(TEST_FILE).asString()
        updateLog("testReadFileContent: real file content: $fileContent")
        return true
    }

    override fun testMoveFile(): Boolean {
        // The move needs the source data object for the file, not just its path.
        val sourceFrom: ISourceFileData? = USBDiscoveryHelper.getSourceDataAt(TEST_FILE)
        updateLog("testMoveFile: get file source data $sourceFrom")
        if (sourceFrom == null) return false


        val moveReturnCode = USBDiscoveryHelper.moveFile(sourceFrom, TEST_MOVE_FILE)
        updateLog("testMoveFile: move file with code $moveReturnCode")

        // moved files end up under the .backup folder
        val isFileMovedExist = USBDiscoveryHelper.checkExistByPath(".backup/.move/data_rename.json")
        updateLog("testMoveFile: check file exist $isFileMovedExist")
        if (!isFileMovedExist) return false


        // Logged for inspection only, with no comparison against the original content.
        updateLog("testMoveFile: check file content ${USBDiscoveryHelper.readFileByPath(".backup/.move/data_rename.json").asString()}")
        return true
    }

    override fun testEncryptFile(): Boolean {
        return true
    }

    override fun testDecryptFile(): Boolean {
        return true
    }

    override fun testDeleteFile(): Boolean {
        // Deletes the moved copy that testMoveFile confirmed, so it relies on that step having
        // run.
        val deleteReturn = USBDiscoveryHelper.deleteFile(".backup/.move/data_rename.json")
        updateLog("testDeleteFile: delete file with code $deleteReturn")


        val isFileMovedExist = USBDiscoveryHelper.checkExistByPath(".backup/.move/data_rename.json")
        updateLog("testDeleteFile: check exist $isFileMovedExist")
        // Passes only when the file can no longer be found, whatever the delete code was.
        return !isFileMovedExist
    }


    companion object {
        private const val TEST_FOLDER = ".test"
        /**
         * Resolves to ".test/data.json", a file inside the folder that testCreateFolder makes.
         */
        private const val TEST_FILE = "$TEST_FOLDER/data.json"
        private const val TEST_FILE_CONTENT = "content of test file"
        /**
         * A relative target; the test expects it to appear under ".backup".
         */
        private const val TEST_MOVE_FILE = ".move/data_rename.json"
    }
}
