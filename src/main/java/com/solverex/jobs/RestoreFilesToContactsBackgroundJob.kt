/*
 * Restores one contact from a backup in the background. It reads the request from the message map,
 * stages the backup as a file in a cache subfolder, inserts the first vCard of that file as a
 * contact, and settles the promise. The work runs on the IO dispatcher inside a lock on a string
 * literal, so restores that share the temp folder run one at a time.
 */
package com.solverex.jobs

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.solverex.helper.USBDiscoveryHelper
import ezvcard.android.AndroidCustomFieldScribe
import ezvcard.android.ContactOperations
import ezvcard.io.text.VCardReader
import java.io.File
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RestoreFilesToContactsBackgroundJob : BackgroundJob() {
    override fun start(message: HashMap<String, Any?>) {
        // These casts run before the coroutine starts, so a missing or wrongly typed entry throws
        // to the caller of start, not through the promise; only promise may be absent.
        val context = message["reactContext"] as ReactApplicationContext
        val promise = message["promise"] as Promise?
        val filename = message["filename"] as String
        val hashpath = message["hashpath"] as String
        val isEncryptFile = message["isEncryptFile"] as Boolean
        // The mkdir below creates only this last folder level, under the app's external cache
        // directory.
        val folderStoreContactsUrl = "${context.externalCacheDir}/tempContact"
        val folderStoreContacts = File(folderStoreContactsUrl)
        if(!folderStoreContacts.exists()){
            folderStoreContacts.mkdir()
        }
        job = GlobalScope.launch(Dispatchers.IO) {
            if (!isActive) return@launch
            try {
                synchronized("__LOCK") {
                    val file = File("$folderStoreContactsUrl/$filename")
                    val baseDirPath = folderStoreContacts.canonicalPath
                    // Rejects names that resolve outside the temp folder, such as "../x". Adding
                    // the separator also stops a sibling like "tempContact2/x" from passing the
                    // prefix test.
                    if (!file.canonicalPath.startsWith(baseDirPath + File.separator)) {
                        throw IllegalArgumentException("Invalid filename: $filename")
                    }
                    // Bring the backup into the temp folder, decrypting it when a key is given
                    if(!file.exists()){
                        // If the encrypted flag is set but no key is supplied, the backup is
                        // copied as it is.
                        if (isEncryptFile && message["keyString"] != null) {
                            Log.d("Dev", "RestoreFilesToContactsBackgroundJob")
                            val keyString: String = message["keyString"] as String
                            USBDiscoveryHelper.deCrypFrom(".backup$hashpath", keyString, file)
                        } else {
                            USBDiscoveryHelper.copyFile(".backup$hashpath", file)
                        }
                    }
                    // The reader is nullable so the finally block can close it even when the
                    // constructor throws.
                    var reader: VCardReader? = null
                    try {
                        reader = VCardReader(file)
                        reader.registerScribe(AndroidCustomFieldScribe())
                        val co = ContactOperations(context)
                        // Only the first vCard of the file is inserted
                        val vcard = reader.readNext()
                        if (vcard != null) {
                            Log.d("USBDiscoveryModule", ":::restoreFilesToContacts vcard ${vcard.getPhotos()}")
                            co.insertContact(vcard)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        Log.d("Error", ":::Could not inserrestoreFilesToContactst contact")
                        file.delete()
                        promise?.reject("Error", e.toString())

                    } finally {
                        reader?.close()
                    }
                    // Only the copy goes: the folder stays for the restores already started, which
                    // made it before waiting for the lock.
                    file.delete()
                    promise!!.resolve(true)
                }
            } catch (e: Exception) {
                promise?.reject("Error", e.toString())
            } finally {
                job?.cancelAndJoin()
                // Cleared once the coroutine finishes, whether the restore succeeded or failed.
                job = null
            }
        }
    }
}
