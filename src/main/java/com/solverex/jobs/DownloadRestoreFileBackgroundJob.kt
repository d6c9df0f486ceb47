/*
 * Downloads one file by its hash in a background IO coroutine and restores it into an app
 * subfolder of the public Downloads directory, reporting the outcome through a React Native
 * promise. The start method reads its parameters from the message map, runs a blocking OkHttp GET
 * and streams the body into a fixed temporary file through USBDiscoveryHelper.saveFile. A contact
 * file is then parsed as a vCard and inserted into the device contacts. An encrypted file is
 * passed to the helper's decrypt call, and any other file is kept as is. Both of those are renamed
 * to a name not yet taken.
 */
package com.solverex.jobs

import android.os.Environment
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.solverex.helper.USBDiscoveryHelper
import ezvcard.VCard
import ezvcard.android.AndroidCustomFieldScribe
import ezvcard.android.ContactOperations
import ezvcard.io.text.VCardReader
import java.io.File
import java.io.InputStream
import java.util.HashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

class DownloadRestoreFileBackgroundJob: BackgroundJob() {
    /**
     * Holds a client only while the request is in flight: it is built inside the coroutine and
     * reset to null as soon as execute returns.
     */
    var client: OkHttpClient? = null
    override fun start(message: HashMap<String, Any?>) {
        // Every key read here must be present with the listed type. A missing or mistyped entry
        // throws on the calling thread before the coroutine is launched, so this method does not
        // settle the promise.
        val reactContext  = message["reactContext"] as ReactApplicationContext
        val api = message["api"] as String
        val hashKey = message["hashKey"] as String
        val hashPath = message["hashPath"] as String
        val isContact  = message["isContact"] as Boolean
        val isVideo = message["isVideo"] as Boolean
        val isEncryptFile = message["isEncryptFile"] as Boolean
        val encryptKeyString = message["encryptKeyString"] as String
        val filename = message["filename"] as String
        val promise = message["promise"] as Promise
        job = GlobalScope.launch(Dispatchers.IO) {
            try {
                // A new client is built on each start call with a 15 second connect timeout, while
                // the read and write timeouts keep OkHttp's defaults.
                client = OkHttpClient.Builder().connectTimeout(15000, TimeUnit.MILLISECONDS).build()
                // hashKey goes into the query string exactly as passed, so it must already be a
                // valid query value.
                val getFileURL = "$api/get_file?hash=$hashKey"
                Log.d("USBDiscoveryModule", "getFileURL $getFileURL")

                val splitPath = hashPath.split("/");
                if(splitPath.isNotEmpty()){
                    val request = Request.Builder()
                      .url(getFileURL)
                      .build()

        
                    // execute blocks this IO thread until the response arrives. Network failures
                    // and timeouts throw here and reach the outer catch.
                    val response = client!!.newCall(request).execute()
                    client = null
                    Log.d("USBDiscoveryModule", "DownloadRestoreFileBackgroundJob response ${response.isSuccessful }")

                    Log.d("USBDiscoveryModule", "download restore file with status code ${response.code}")
                    // Only a 2xx status continues, and any other code rejects with the generic
                    // download-failed message.
                    if  (response.isSuccessful) {
        
                        val iis: InputStream? = response?.body?.byteStream()
                        if(iis != null) {
                            try {
                                // String literals are interned, so every block locking on this
                                // same literal shares one monitor. That monitor is held while the
                                // fixed-name tmp file is written, read and renamed.
                                synchronized("__LOCK") {
        
                                    val fileTempPath = File(Environment.getExternalStorageDirectory().absolutePath, Environment.DIRECTORY_DOWNLOADS)
        
                                    if (!fileTempPath.exists()) {
                                        fileTempPath.mkdir()
                                    }
        
                                    // Restored files land in a subfolder of the public Downloads
                                    // directory, which is created on first use.
                                    val downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                                    val appDownloadPath = File(downloadPath, "InfinitiKloud")
        
                                    if (!appDownloadPath.exists()) {
                                        appDownloadPath.mkdir()
                                    }
        
                                    // Only the name parts of filename are used. For
                                    // "docs/report.pdf", fileName is "report" and extensionString
                                    // is ".pdf", and the directory part is dropped.
                                    val file = File(filename)
        
                                    val fileName = file.nameWithoutExtension
                                    val fileExtension = file.extension
                                    val extensionString = ".$fileExtension"
                                    // Each download first goes to the fixed name tmp in that
                                    // folder, and a leftover from an earlier run is removed before
                                    // the new data is written there.
                                    var tmpFile = File(appDownloadPath, "tmp")
                                    if (tmpFile.exists()) {
                                        tmpFile.delete()
                                    }
                                    tmpFile = File(appDownloadPath, "tmp")
                                    Log.d("USBDiscoveryModule", "DownloadRestoreFileBackgroundJob file url ${tmpFile.absolutePath}")
        
                                    if (isContact) {
                                        var reader: VCardReader? = null
                                        try {
        
                                            // saveFile receives this coroutine's job and its
                                            // isActive flag along with the stream and target. Its
                                            // boolean result decides between rejecting and
                                            // parsing.
                                            val saveTempFile = USBDiscoveryHelper.saveFile(
                                              iis, tmpFile, job, isActive, false)
                                            if (!saveTempFile) {
                                                promise.reject("Error", "Could not insert contact")
        
                                            } else {
                                                // The custom-field scribe is registered before any
                                                // card is read, so Android custom-field properties
                                                // in the card are handled by it.
                                                reader = VCardReader(tmpFile)
        
                                                // Register the scribe for the custom property:
                                                reader.registerScribe(AndroidCustomFieldScribe())
        
        
                                                val contactOperations = ContactOperations(
                                                  reactContext)
        
                                                // Only the first vCard is read and inserted, and
                                                // further cards are left unread. readNext returns
                                                // null for a file with no card, in which case
                                                // nothing is inserted.
                                                val vcard1: VCard? = reader.readNext()
                                                if (vcard1 != null) {
                                                    Log.d("USBDiscoveryModule", ":::DownloadRestoreFileBackgroundJob insert vcard ${vcard1.photos}")
                                                    contactOperations.insertContact(vcard1)
                                                }
                                            }
        
        
        
                                        } catch (e: Exception) {
                                            // A parse or insert failure removes the temporary file
                                            // and rejects with the exception text. The reader is
                                            // closed in finally, and the close is skipped when it
                                            // was never created.
                                            e.printStackTrace()
                                            Log.d("Error", ":::Could not insert DownloadRestoreFileBackgroundJob contact")
                                            tmpFile.delete()
                                            promise.reject("Error", e.toString())
                                        } finally {
                                            reader?.close()
                                        }
                                        tmpFile.delete()
                                        promise.resolve(true)
        
                                    } else {
                                        Log.d("USBDiscoveryModule","isEncryptFile $isEncryptFile")
                                        if (isEncryptFile) {
                                            Log.d("USBDiscoveryModule","fileName $fileName")
                                            // The encrypted download is kept apart under the name
                                            // e_tmp, so tmp can be passed to the decrypt call as
                                            // its second argument.
                                            if(File(appDownloadPath, "e_${ tmpFile.name}").exists()){
                                                tmpFile.delete()
                                            }
                                            val encryptFile =
                                              File(appDownloadPath, "e_${ tmpFile.name}")
        
                                            val saveTempFile = USBDiscoveryHelper.saveFile(
                                              iis, encryptFile, job, isActive, false)
        
                                            Log.d("USBDiscoveryModule","encyptFile path ${encryptFile?.absolutePath}")
        
                                            if(saveTempFile){
        
                                                // The decrypt helper gets the downloaded ciphertext,
                                                // the tmp file and the key string. Afterwards tmp is
                                                // moved to its final name and the e_ copy is
                                                // deleted.
                                                USBDiscoveryHelper.deCrypFromMobileDevice(encryptFile, tmpFile, encryptKeyString)
        
                                                // Picks the first free name. With fileName "photo"
                                                // and ".jpg", if photo.jpg exists it tries
                                                // photo_1.jpg, then photo_2.jpg, and so on, so no
                                                // existing file in the folder is overwritten.
                                                var newFile = File(appDownloadPath, "$fileName${extensionString}")
                                                var counter = 1;
                                                while(newFile.exists()){
                                                    val newFName =  "${fileName}_${counter}$extensionString"
                                                    newFile = File(appDownloadPath, newFName)
                                                    counter++
        
                                                }
        
                                                tmpFile.renameTo(newFile)
        
                                                encryptFile.delete()
        
                                                promise.resolve(true)
                                            }else{
                                                // When saving fails, both the partial e_ file and
                                                // tmp are removed. This reject passes only a code
                                                // string.
                                                encryptFile.delete()
                                                tmpFile.delete()
                                                promise.reject("Could not restore file decrypt")
                                            }
        
        
        
                                        } else {
                                            // Unencrypted files skip the e_ copy: the stream is
                                            // saved straight to tmp and renamed with the same
                                            // free-name search.
                                            val saveTempFile = USBDiscoveryHelper.saveFile(
                                              iis, tmpFile, job, isActive, false)
                                            if(saveTempFile){
                                                var newFile = File(appDownloadPath, "$fileName${extensionString}")
                                                var counter = 1;
                                                while(newFile.exists()){
                                                    val newFName =  "${fileName}_${counter}${extensionString}"
                                                    newFile = File(appDownloadPath, newFName)
                                                    counter++
        
                                                }
                                                tmpFile.renameTo(newFile)
        
                                                promise.resolve(true)
                                            }else{
                                                tmpFile.delete()
                                                promise.reject("Could not restore file decrypt")
                                            }
                                        }
        
                                    }
                                }
                            } catch (e: Exception) {
                                // Errors raised while creating folders, saving, decrypting or
                                // renaming reject with the exception's text.
                                promise.reject("Error", e.toString())
                            } finally {
                                job?.cancelAndJoin()
                                job = null
                            }
                        }else{
                            // A successful response without a body is reported as a missing file.
                            promise.reject("Error", "File not found")
                        }
        
        
        
                    }else{
                        promise.reject("error", "Downloading wifi restore file failed")
        
        
        
                    }
        
                }else{
                    promise.reject("error", "Downloading wifi restore file failed")
        
        
        
                }



            }catch(e: Exception){
                // Failures of the request itself, such as a connect timeout, are handled here and
                // reject with the exception object. The inner handlers do not rethrow, so errors
                // they already rejected never reach this block.
                Log.d("USBDiscoveryModule", "error while downloading wifi restore file: $e")
                promise.reject(e)
            }finally {
                Log.d("USBDiscoveryModule", "Finally download wifi restore file")
                job?.cancelAndJoin()
                job = null;
            }

        }
    }


}
