/*
 * Gives the app's USB storage operations a drive reached through a granted Storage Access
 * Framework document tree. init either finds a persisted read and write grant for treeUri or opens
 * the system folder picker, and onActivityResult persists the chosen tree and answers the stored
 * callback. Each path is resolved by walking its "/"-separated segments from the tree's root
 * document, matching child names without regard to case, and makeFolders creates any folders that
 * are missing on the way. Writes, deletes, renames and moves then act on the resolved document
 * URIs, and most operations return 0 on success and -1 on failure.
 */
package com.solverex.community.usb.DDKExFat

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.DocumentsContract.Root
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.ReactContext
import com.solverex.CONSTANTS
import com.solverex.copyToCancellable
import com.solverex.community.ISourceFileData
import com.solverex.community.IUSBCommunity
import com.solverex.helper.USBFile
import com.solverex.helper.USBPartition
import com.solverex.jobs.BackgroundJob
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException

/** Request code to identify our requests to get USB document */
private const val REQUEST_USER_DOCUMENT_CODE = 4213

/**
 * Storage on an exFAT drive reached through the Storage Access Framework: paths are "/"-separated
 * and relative to the granted document tree. Without a persisted grant, init asks for the tree.
 */
class DDKExFatUSBCommunity(private var treeUri: Uri) : IUSBCommunity, ActivityEventListener {
    /**
     * Set only by init, so any operation other than close and isActive throws if it runs before
     * init.
     */
    private lateinit var context: ReactContext
    /**
     * Held only while the folder picker is open; close clears it, so the callback fires at most
     * once per init.
     */
    private var initCallback: ((Boolean) -> Unit)? = null

    /**
     * Shared by every instance, so the last recorded name and value persist across drives and
     * survive close.
     */
    companion object {
        @JvmStatic
        var latestRecordedUUID: String? = null

        @JvmStatic
        var latestRecordedName: String? = null

        @JvmStatic
        fun setLatestDataRecorded(data: String, mountPath: String) {
            latestRecordedName = data
            latestRecordedUUID = mountPath
        }
    }

    /**
     * A persisted grant answers true at once; otherwise the answer comes later from
     * onActivityResult, or false right away if the picker cannot be started.
     */
    override fun init(context: ReactContext, callback: (Boolean) -> Unit) {
        this.context = context
        if (hasPermission()) {
            callback(true)
            return
        }
        initCallback = callback
        // Removing the listener before adding it keeps a repeated init from registering it twice.
        context.removeActivityEventListener(this)
        context.addActivityEventListener(this)
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            .putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeUri)
        // When the start is refused, nothing will report back, so the listener is released and
        // false is reported here.
        if (!context.startActivityForResult(intent, REQUEST_USER_DOCUMENT_CODE, null)) {
            close()
            callback(false)
        }
    }

    /**
     * The listener sees every activity result in the app, so results for other request codes are
     * ignored.
     */
    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_USER_DOCUMENT_CODE) return
        val uri = data?.data
        val granted = resultCode == Activity.RESULT_OK && uri != null
        if (granted) {
            // Persisting the grant lets hasPermission find it later, even in a new process;
            // treeUri then becomes the folder the user actually picked, which can differ from the
            // one first suggested.
            context.contentResolver.takePersistableUriPermission(
                uri!!, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            treeUri = uri
        }
        // The callback is copied first because close clears the field.
        val callback = initCallback
        close()
        callback?.invoke(granted)
    }

    override fun onNewIntent(intent: Intent?) {}

    override fun close() {
        initCallback = null
        // The isInitialized check lets close run even before init.
        if (::context.isInitialized) context.removeActivityEventListener(this)
    }

    /**
     * Used as the copy buffer size and reported in the partition info.
     */
    override fun getChunkSize(): Int = 8192

    override fun isActive(): Boolean = ::context.isInitialized && hasPermission()

    override fun isNotActive(): Boolean = !isActive()

    /**
     * Null while there is no usable grant; otherwise the exFAT format constant.
     */
    override fun getUsbFormat(): Int? = if (isNotActive()) null else CONSTANTS.EXFAT_NUMBER

    /**
     * Reads the provider's roots and reports the first one whose document id prefixes the tree's;
     * used bytes are total minus free, so 30 free of 100 gives 70 used. Null when the URI has no
     * authority or no root matches.
     */
    override fun getCurrentUSBPartitionInfo(): USBPartition? {
        val authority = treeUri.authority ?: return null
        val treeDocId = DocumentsContract.getTreeDocumentId(treeUri)
        val columns = arrayOf(Root.COLUMN_DOCUMENT_ID, Root.COLUMN_AVAILABLE_BYTES, Root.COLUMN_CAPACITY_BYTES)
        context.contentResolver.query(DocumentsContract.buildRootsUri(authority), columns, null, null)?.use { c ->
            while (c.moveToNext()) {
                // The granted tree lies inside the root whose document id prefixes the tree's.
                if (!treeDocId.startsWith(c.getString(0) ?: continue)) continue
                val free = c.getLong(1)
                val total = c.getLong(2)
                return USBPartition(free, total, total - free, getChunkSize(), true)
            }
        }
        return null
    }

    /**
     * Passes the last-modified time for both time fields; null when the path is missing or the
     * query returns no row.
     */
    override fun getFileInfo(path: String): USBFile? {
        val doc = getDocAt(path) ?: return null
        val columns = arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED)
        context.contentResolver.query(doc, columns, null, null)?.use { c ->
            if (c.moveToFirst()) return USBFile(c.getString(0), c.getLong(1), c.getLong(2), c.getLong(2))
        }
        return null
    }

    override fun checkExistByPath(path: String): Boolean = getDocAt(path) != null

    /**
     * Looks only among the root folder's direct children.
     */
    override fun checkExistByName(name: String): Boolean = findChild(rootDocument(), name) != null

    /**
     * Existing folders are reused, so creating a path that already exists also returns 0.
     */
    override fun createFolder(path: String): Int {
        makeFolders(path) ?: return -1
        return 0
    }

    override fun deleteFile(path: String): Int {
        val doc = getDocAt(path) ?: return -1
        return if (DocumentsContract.deleteDocument(context.contentResolver, doc)) 0 else -1
    }

    override fun renameFolder(path: String, newName: String): Int {
        val doc = getDocAt(path) ?: return -1
        DocumentsContract.renameDocument(context.contentResolver, doc, newName) ?: return -1
        return 0
    }

    /**
     * The caller owns the returned stream and must close it.
     */
    override fun readFileByPath(path: String): InputStream? {
        return getDocAt(path)?.let { context.contentResolver.openInputStream(it) }
    }

    override fun readFileByName(name: String): InputStream? {
        return findChild(rootDocument(), name)?.let { context.contentResolver.openInputStream(it) }
    }

    /**
     * Both streams are closed here; I/O errors propagate rather than becoming -1.
     */
    override fun copyFile(fromPath: String, toFile: File): Int {
        val input = readFileByPath(fromPath) ?: return -1
        input.use { FileOutputStream(toFile).use { output -> it.copyTo(output, getChunkSize()) } }
        return 0
    }

    /**
     * Closes both streams whatever happens; a CancellationException from copyToCancellable marks
     * the copy as cancelled instead of failing it.
     */
    override fun copyFile(from: InputStream, destinationPath: String, job: BackgroundJob, isActive: Boolean): Int {
        val output = createAndOpenFile(destinationPath) ?: return -1
        // The partial file of a cancelled copy is deleted; the result is still 0.
        val isCanceled = output.use {
            from.use { input ->
                try {
                    input.copyToCancellable(it, getChunkSize(), job, isActive)
                    false
                } catch (e: CancellationException) {
                    e.printStackTrace()
                    true
                }
            }
        }
        if (isCanceled) deleteFile(destinationPath)
        return 0
    }

    /**
     * Deleting an existing document at path first means the path then names only the new one;
     * parent folders are created as needed.
     */
    override fun createAndOpenFile(path: String): OutputStream? {
        val (parentPath, name) = parsePath(path)
        getDocAt(path)?.let { DocumentsContract.deleteDocument(context.contentResolver, it) }
        val parent = makeFolders(parentPath) ?: return null
        val doc = DocumentsContract.createDocument(
            context.contentResolver, parent, "application/octet-stream", name
        ) ?: return null
        // The caller owns this stream and must close it.
        return context.contentResolver.openOutputStream(doc)
    }

    /**
     * Null content leaves an empty file; either way the stream is closed here.
     */
    override fun createFile(path: String, content: String?): Int {
        val output = createAndOpenFile(path) ?: return -1
        output.use { if (content != null) it.write(content.toByteArray()) }
        return 0
    }

    /**
     * A missing path reports false, not empty.
     */
    override fun isEmptyFolder(path: String): Boolean {
        val folder = getDocAt(path) ?: return false
        return children(folder).isEmpty()
    }

    /**
     * Pairs the document with its parent folder's URI, which moveDocument needs. The parent
     * already exists because the file was found, so makeFolders only resolves it.
     */
    override fun getSourceDataAt(path: String): ISourceFileData? {
        val file = getDocAt(path) ?: return null
        val parent = makeFolders(parsePath(path).first) ?: return null
        return DDKExFatSourceFileData(file, parent)
    }

    /**
     * For example, toPath "a/b.txt" yields parent ".backup/a" and name "b.txt". The file is
     * renamed in place only if its display name differs, and then moved into that parent.
     */
    override fun moveFile(sourceData: ISourceFileData, toPath: String): Int {
        val data = sourceData as? DDKExFatSourceFileData ?: return -1
        // Like the internal and accessory storages: the file becomes ".backup/<toPath>",
        // replacing a file there.
        val (parentPath, name) = parsePath(".backup/$toPath")
        val target = makeFolders(parentPath) ?: return -1
        getDocAt(".backup/$toPath")?.let { DocumentsContract.deleteDocument(context.contentResolver, it) }
        val named = context.contentResolver.query(data.file, arrayOf(Document.COLUMN_DISPLAY_NAME), null, null)
            ?.use { it.moveToFirst() && it.getString(0) == name } ?: false
        val file = if (named) data.file else DocumentsContract.renameDocument(context.contentResolver, data.file, name) ?: return -1
        return moveDocument(DDKExFatSourceFileData(file, data.parent), target)
    }

    /**
     * For example, fromPath "a/x.txt" and toPath "b" move x.txt into folder b, keeping its name.
     */
    override fun moveFile(fromPath: String, toPath: String): Int {
        // toPath is the destination folder, created if missing.
        val data = getSourceDataAt(fromPath) as DDKExFatSourceFileData? ?: return -1
        val target = makeFolders(toPath) ?: return -1
        return moveDocument(data, target)
    }

    /**
     * Moving within the same parent is skipped and counts as success; otherwise the provider needs
     * both the source parent and the target.
     */
    private fun moveDocument(data: DDKExFatSourceFileData, target: Uri): Int {
        if (data.parent == target) return 0
        DocumentsContract.moveDocument(context.contentResolver, data.file, data.parent, target) ?: return -1
        return 0
    }

    /**
     * Only a persisted grant for exactly this treeUri with both read and write counts; a grant on
     * any other URI does not.
     */
    private fun hasPermission(): Boolean = context.contentResolver.persistedUriPermissions.any {
        it.uri == treeUri && it.isReadPermission && it.isWritePermission
    }

    private fun rootDocument(): Uri =
        DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri))

    /**
     * Returns each child as a pair of display name and document URI built within the tree; the
     * list is empty when the query returns no cursor.
     */
    private fun children(parent: Uri): List<Pair<String, Uri>> {
        val uri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(parent))
        val result = ArrayList<Pair<String, Uri>>()
        val columns = arrayOf(Document.COLUMN_DISPLAY_NAME, Document.COLUMN_DOCUMENT_ID)
        context.contentResolver.query(uri, columns, null, null)?.use { c ->
            while (c.moveToNext()) {
                result.add(c.getString(0) to DocumentsContract.buildDocumentUriUsingTree(treeUri, c.getString(1)))
            }
        }
        return result
    }

    /** exFAT names are case-insensitive, so names match ignoring case. */
    private fun findChild(parent: Uri, name: String): Uri? =
        children(parent).firstOrNull { it.first.equals(name, ignoreCase = true) }?.second

    /** Null for a blank path or a missing segment, so the root itself is never returned. */
    private fun getDocAt(path: String): Uri? {
        // A provider exception during the walk also yields null instead of propagating. "a//b/"
        // walks "a" then "b".
        return try {
            if (path.isBlank()) return null
            segments(path).fold(rootDocument()) { parent, name -> findChild(parent, name) ?: return null }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Walks the folders of path from the root, creating missing ones; "" gives the root. One walk
     * at a time, so that jobs copying into the same new folder do not each create one.
     */
    @Synchronized
    private fun makeFolders(path: String): Uri? {
        // Each segment reuses a child that matches without regard to case or creates a folder; if
        // any creation fails, the whole call returns null. The fold starts at the root, so ""
        // returns the root.
        return segments(path).fold(rootDocument()) { parent, dir ->
            findChild(parent, dir)
                ?: DocumentsContract.createDocument(context.contentResolver, parent, Document.MIME_TYPE_DIR, dir)
                ?: return null
        }
    }

    /**
     * Leading, trailing and doubled slashes produce no segments.
     */
    private fun segments(path: String): List<String> = path.split("/").filter { it.isNotEmpty() }

    /** "a/b/c.txt" gives ("a/b", "c.txt"). */
    private fun parsePath(path: String): Pair<String, String> {
        // A single name "c.txt" gives ("", "c.txt"), and "" gives ("", "").
        val paths = segments(path)
        return paths.dropLast(1).joinToString("/") to (paths.lastOrNull() ?: "")
    }
}
