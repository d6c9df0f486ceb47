// The host's SD card and folder picker, Android's part: a card goes in as a removable mounted StorageVolume
// over a folder of this machine, its uuid the root id of the external storage provider stand-in, and comes
// out again; the user answers Android's folder picker (any ACTION_OPEN_DOCUMENT_TREE started for result)
// with a folder on a card, as a tree URI of that provider with the grants Android gives, or cancels it.
// Lines: `sdcard insert <uuid> <folder>`, `sdcard remove <uuid>`, `pick <folder>`, `pick cancel`.
package com.solverex.example

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ProviderInfo
import android.os.Environment
import android.os.Process
import android.provider.DocumentsContract
import com.facebook.react.bridge.ReactContext
import hoststubs.ExternalStorageProviderStandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File

const val EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents"

/** Registers the provider as Android declares a document provider: exported, granting URIs, behind MANAGE_DOCUMENTS. */
fun registerExternalStorageProvider(): ExternalStorageProviderStandIn = Robolectric.buildContentProvider(
    ExternalStorageProviderStandIn::class.java).create(ProviderInfo().apply {
    authority = EXTERNAL_STORAGE_AUTHORITY
    exported = true
    grantUriPermissions = true
    readPermission = Manifest.permission.MANAGE_DOCUMENTS
    writePermission = Manifest.permission.MANAGE_DOCUMENTS
}).get()

class SdCardHost(private val context: ReactContext) {
    val provider = registerExternalStorageProvider()

    fun insert(uuid: String, folder: File) {
        val dir = folder.absoluteFile.apply { mkdirs() }
        provider.addRoot(uuid, dir)
        addVolume(StorageVolumeBuilder("public:$uuid", dir, "SD card", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setIsRemovable(true).setFsUuid(uuid).build())
    }

    fun remove(uuid: String) {
        removeVolumes { it.uuid == uuid }
        provider.removeRoot(uuid)
    }

    /** Answers the folder picker with [folder] (a tree URI of the provider), or cancels it when null. */
    fun pick(folder: File?) {
        val activity = context.currentActivity ?: return println("no activity")
        val request = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .firstOrNull { it.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE } ?: return println("no folder picker is open")
        if (folder == null) return context.onActivityResult(activity, request.requestCode, Activity.RESULT_CANCELED, null)
        val id = provider.documentIdOf(folder).takeIf { folder.isDirectory } ?: return println("no card holds the folder $folder")
        val tree = DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_AUTHORITY, id)
        println("picked $tree")
        context.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, Intent().setData(tree).addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or Intent.FLAG_GRANT_PREFIX_URI_PERMISSION))
    }

    /** Runs an `sdcard …` or `pick …` line. */
    fun run(line: String) {
        val words = line.split(Regex("\\s+"), 4)
        when {
            words[0] == "pick" -> line.substringAfter(' ').trim().let { pick(if (it == "cancel") null else File(it)) }
            words.getOrNull(1) == "insert" && words.size == 4 -> insert(words[2], File(words[3]))
            words.getOrNull(1) == "remove" && words.size == 3 -> remove(words[2])
            else -> println("usage: sdcard insert <uuid> <folder> | sdcard remove <uuid> | pick <folder> | pick cancel")
        }
    }
}
