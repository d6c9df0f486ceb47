/*
 * Copies backup files into an app cache folder and offers them to other apps through the system
 * share chooser, settling a React promise with the outcome. start reads the message and then, on
 * an IO coroutine, copies each requested file into a subfolder named by the MD5 of its source
 * folder and collects FileProvider URIs for them. When every copy succeeds and the job is not
 * cancelled, it registers itself as an activity listener and opens the chooser, and
 * onActivityResult then removes the listener, deletes the temp folder and resolves the promise.
 * Copy failures and cancellation reject the promise instead.
 */
package com.solverex.jobs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.solverex.CONSTANTS
import com.solverex.helper.USBDiscoveryHelper
import java.io.File
import java.io.IOException
import java.math.BigInteger
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ShareFilesBackgroundJob: BackgroundJob(), ActivityEventListener {

    /**
     * These are set in start, before the listener is registered, so onActivityResult can rely on
     * them.
     */
    private lateinit var globalPromise: Promise
    private lateinit var folderShare: File
    private lateinit var reactContext: ReactApplicationContext

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CONSTANTS.SHARE_FILE_REQUEST_CODE) {
            // The chooser has returned, so this job listens no more.
            reactContext.removeActivityEventListener(this)
            Log.d("USBDiscoveryModule", "ShareFilesBackgroundJob filePaths: $resultCode")
            // Both a completed and a dismissed chooser are reported to JavaScript as true.
            if(resultCode == Activity.RESULT_OK){
                folderShare.delete()
                globalPromise.resolve(true)
            }
            if(resultCode == Activity.RESULT_CANCELED){
                folderShare.delete()
                globalPromise.resolve(true)
            }
        }
    }

    /**
     * Required by ActivityEventListener; this job has no use for new intents.
     */
    override fun onNewIntent(intent: Intent?) {

    }

    /**
     * Expects the keys promise, reactContext, displayMessage and filePaths; a missing or mistyped
     * entry throws at its cast before any work starts.
     */
    override fun start(message: HashMap<String, Any?>) {
        globalPromise = message["promise"] as Promise
        reactContext = message["reactContext"] as ReactApplicationContext
        val title = message["displayMessage"] as String
        val filePaths = message["filePaths"] as ArrayList<HashMap<String, String>>
        Log.d("USBDiscoveryModule", "ShareFilesBackgroundJob filePaths: $filePaths")
        if (USBDiscoveryHelper.isNotActive()) {
            globalPromise.reject("Error", "No devices found")
            return
        }

        val baseDir = "${reactContext.externalCacheDir}/tempShare"
        folderShare = File(baseDir)
        if (!folderShare.exists()) {
            folderShare.mkdir()
        }
        job = GlobalScope.launch(Dispatchers.IO) {

            if (!isActive) return@launch

            try
            {
                var hasError = false;
                val uris = ArrayList<Uri>()
                for (item in filePaths) {
                    if (job?.isCancelled != true) {
                        // A missing key becomes an empty string rather than null.
                        val filename = item["filename"] ?: ""
                        val hashPath = item["hashpath"] ?: ""
                        val file = File(filename)
                        val itemName = file.name
                        val fodlerName = file.parent ?: ""
                        try {
                            // String literals are interned by the JVM, so every instance of this
                            // job locks the same object, and the copies run one at a time across
                            // the process.
                            synchronized("__LOCK"){
                                val md = MessageDigest.getInstance("MD5")
                                // Hashing the parent path gives each source folder its own
                                // subfolder, so /a/x.jpg and /b/x.jpg do not overwrite each other.
                                val key = BigInteger(1, md.digest(fodlerName.toByteArray())).toString(16)
                                // left-pad the hex digest to the full 32 characters
                                var localHash = key
                                while (localHash.length < 32) {
                                    localHash = "0$localHash"
                                }
                                val localPath = File(baseDir, localHash)
                                if(!localPath.exists()){
                                    localPath.mkdir()
                                }
                                val outFile = File(localPath, itemName)
                                // A file left in the cache by an earlier share may hold another
                                // backup of the same name, so it is copied again. The source path
                                // is ".backup" followed by hashPath.
                                outFile.delete()
                                // A nonzero result from copyFile counts as failure; the
                                // IOException is caught below and ends the loop.
                                if (USBDiscoveryHelper.copyFile(".backup$hashPath", outFile) != 0) throw IOException("Cannot read .backup$hashPath")
                                // The authority must match a provider declared in the manifest,
                                // and outFile must be under a path that provider exposes, or
                                // getUriForFile throws and the item counts as failed.
                                uris.add(FileProvider.getUriForFile(
                                    reactContext,
                                    "com.solverex.provider",
                                    outFile))
                            }
                        } catch (e: Exception) {
                            // One failed item stops the whole share, so no partial set is offered.
                            hasError = true
                            break
                        }
                    }else {
                        break
                    }
                }

                if (!hasError) {
                    // A cancel during the loop only breaks out without setting hasError, so it is
                    // reported here.
                    if (job?.isCancelled == true) {
                        globalPromise.reject("Error", ":::Cancelled")
                    } else {
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                        // A wildcard type lets the chooser accept a mix of file kinds.
                        shareIntent.type = "*/*"
                        // Listens only for the chooser it opens; onActivityResult removes it.
                        reactContext.addActivityEventListener(this@ShareFilesBackgroundJob)
                        // The promise stays pending until onActivityResult sees this request code.
                        reactContext.startActivityForResult(Intent.createChooser(shareIntent, title), CONSTANTS.SHARE_FILE_REQUEST_CODE, null)
                    }
                } else {
                    globalPromise.reject("Error", ":::An error has been occurred while sync data to device")
                }
            }
            catch (e: Exception) {
                // Covers failures outside the per-item try, such as starting the chooser.
                folderShare.delete()
                globalPromise.reject("Error", e.toString())
            }
            finally {
                folderShare.delete()
                job?.cancelAndJoin()
                job = null
            }
        }
    }

}
