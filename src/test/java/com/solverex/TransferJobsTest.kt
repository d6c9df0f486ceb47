/*
 * Runs the module's network transfer calls against a MockWebServer: uploads, database and
 * encrypted-info downloads, restores into the public Downloads folder, Wi-Fi restore completion
 * and social downloads. Each test queues canned replies with answer and invokes a module method
 * through call. It then checks how the returned promise settled and what request takeRequest
 * recorded. MockWebServer serves replies in the order they were queued, so every reply must be
 * enqueued before the call that consumes it. An unreachable server is simulated with a closed
 * local port.
 */
package com.solverex

import android.os.Environment
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.solverex.helper.CryptoHelper
import hoststubs.ContactsProviderStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class TransferJobsTest : ModuleTestBase() {
    /**
     * The server starts when the object is built. JUnit builds a new test instance for every test
     * method, so each test gets its own server and port, and stopMock shuts that server down
     * afterwards.
     */
    private val server = MockWebServer().apply { start() }
    /**
     * This is an absolute URL ending in /api, used as the base for every module call. That is why
     * request paths are asserted as /api, /api/get_database and so on.
     */
    private val api get() = server.url("/api").toString()
    /**
     * Restored files are expected to land in this folder. The cancel test also watches a file
     * named tmp in it while a transfer is running.
     */
    private val restored get() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "InfinitiKloud")

    @After fun stopMock() = server.shutdown()

    /**
     * Queues exactly one reply. Calling it without arguments queues an empty 200.
     */
    private fun answer(body: String = "", code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))
    /**
     * The restore path is always /x/<hash>. The first restore shows that only the hash appears in
     * the request path.
     */
    private fun restore(hash: String, name: String, video: Boolean = false, encrypted: Boolean = false, key: String = "", contact: Boolean = false) =
        call { usb.getRestoreFile(api, hash, "/x/$hash", contact, video, encrypted, key, name, it) }

    @Test
    fun uploadSendsFileAndFieldsAndResolvesServerAnswer() {
        // The bytes cycle through every value from 0 to 255, so the byte-for-byte check on the
        // sent body covers all byte values.
        val file = File(app.filesDir, "photo.jpg").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        answer("{\"ok\":true}")
        val body = Arguments.createMap().apply { putString("path", "/DCIM"); putInt("size", 3000); putString("hash", "h1") }
        val upload = call { usb.uploadFile(api, file.path, body, it) }
        assertEquals("{\"ok\":true}", upload.resolved())
        val req = server.takeRequest()
        assertEquals("/api", req.path)
        // ISO-8859-1 maps each byte to exactly one char, so binary file bytes survive into the
        // string unchanged for the contains checks.
        val sent = req.body.readString(Charsets.ISO_8859_1)
        // Each map entry must appear as a multipart form field. The file part carries the literal
        // filename "filename", not photo.jpg.
        listOf("name=\"path\"", "/DCIM", "name=\"size\"", "3000", "name=\"hash\"", "h1", "name=\"file\"; filename=\"filename\"")
            .forEach { assertTrue(it, sent.contains(it)) }
        assertFalse(sent.contains("name=\"ctime\""))
        assertTrue(sent.contains(String(file.readBytes(), Charsets.ISO_8859_1)))
        // The pause lets any late second resolve or reject happen before settlements is read.
        Thread.sleep(300)
        assertEquals("settled once", 1, upload.settlements)
    }

    @Test
    fun downloadDatabaseAndEncryptedInfoResolveTheServerData() {
        answer("db-bytes")
        // The promise resolves with a map holding the HTTP status and the body as data.
        val db = call { usb.downloadDatabaseFile(api, "me@x.io", it) }.resolved() as ReadableMap
        assertEquals(200, db.getInt("status")); assertEquals("db-bytes", db.getString("data"))
        // The email travels verbatim as the Authorization header.
        server.takeRequest().let { assertEquals("/api/get_database", it.path); assertEquals("me@x.io", it.getHeader("Authorization")) }
        answer("enc-info")
        val info = call { usb.downloadEncryptedInfo(api, it) }.resolved() as ReadableMap
        assertEquals("enc-info", info.getString("data"))
        assertEquals("/api/get_encrypted", server.takeRequest().path)
    }

    @Test
    fun restorePlainVideoEncryptedAndContactFiles() {
        answer("one")
        assertEquals(true, restore("h1", "a.txt").resolved())
        assertEquals("/api/get_file?hash=h1", server.takeRequest().path)
        assertEquals("one", File(restored, "a.txt").readText())
        // The pattern repeats every 251 bytes, so a reordered or truncated chunk breaks the array
        // comparison.
        val video = ByteArray(40000) { (it % 251).toByte() }
        repeat(2) { server.enqueue(MockResponse().setBody(Buffer().write(video))) }
        // The same name is restored twice. The second copy does not overwrite the first; it is
        // saved as clip_1.mp4.
        repeat(2) { assertEquals(true, restore("h3", "clip.mp4", video = true).resolved()) }
        assertArrayEquals(video, File(restored, "clip.mp4").readBytes()); assertArrayEquals(video, File(restored, "clip_1.mp4").readBytes())
        val plain = ByteArray(10000) { (it * 7).toByte() }
        // The ciphertext is made with the same key string that restore receives, so the restore
        // has to decrypt it back to plain.
        val cipher = ByteArrayOutputStream().also { CryptoHelper.encrypt(plain.inputStream(), it, "me@x.io_42") }.toByteArray()
        server.enqueue(MockResponse().setBody(Buffer().write(cipher)))
        assertEquals(true, restore("h4", "secret.bin", encrypted = true, key = "me@x.io_42").resolved())
        assertArrayEquals(plain, File(restored, "secret.bin").readBytes())
        // Registering ContactsProviderStandIn under the contacts authority sends the restore's
        // contact inserts to a provider this test can query.
        Robolectric.setupContentProvider(ContactsProviderStandIn::class.java, ContactsContract.AUTHORITY)
        answer("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ann Lee\r\nN:Lee;Ann;;;\r\nTEL;TYPE=CELL:+15550100\r\nEND:VCARD\r\n")
        assertEquals(true, restore("h5", "c.vcf", contact = true).resolved())
        // Reads mimetype and data1 for every Data row. data1 holds the name for the name row and
        // the number for the phone row.
        val rows = app.contentResolver.query(ContactsContract.Data.CONTENT_URI, arrayOf("mimetype", "data1"), null, null, null)!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toList() }
        assertEquals(listOf(StructuredName.CONTENT_ITEM_TYPE to "Ann Lee", Phone.CONTENT_ITEM_TYPE to "+15550100"), rows)
        // The contact restore leaves no c.vcf behind, and no other files remain in the folder.
        assertEquals(setOf("a.txt", "clip.mp4", "clip_1.mp4", "secret.bin"), restored.list()!!.toSet())
    }

    @Test
    fun serverErrorsAndUnreachableServerReject() {
        val file = File(app.filesDir, "f.txt").apply { writeText("x") }
        // With InternalStorage selected, downloadSocialFile writes under IKBackup/.backup in the
        // app's external files folder.
        usb.updateBackupDestination("InternalStorage")
        // Binds a free port and closes it at once, which leaves a URL where every connection is
        // refused.
        val dead = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        // Each job is paired with the rejection code it must produce. Only downloadSocialFile uses
        // "Error".
        val jobs = listOf<Pair<String, (String, Promise) -> Unit>>(
            "error" to { u, p -> usb.uploadFile(u, file.path, Arguments.createMap(), p) },
            "error" to { u, p -> usb.downloadDatabaseFile(u, "e", p) },
            "error" to { u, p -> usb.downloadEncryptedInfo(u, p) },
            "error" to { u, p -> usb.getRestoreFile(u, "h", "/x/h", false, false, false, "", "a.txt", p) },
            "error" to { u, p -> usb.completeWifiRestore(u, p) },
            "Error" to { u, p -> usb.downloadSocialFile("$u/p.jpg", "fb/p.jpg", p) })
        // Six jobs times two statuses gives the twelve requests counted below. The dead-port runs
        // never reach the server.
        for ((code, job) in jobs) for (status in listOf(404, 500)) {
            answer("no", status)
            // The status is used as the assertion message so a failure shows which case broke.
            assertEquals("$status", code, call { job(api, it) }.rejected())
        }
        jobs.forEach { (_, job) -> call { job(dead, it) }.rejected() }
        assertEquals(12, server.requestCount)
        // Failed restores and downloads must leave no partial file behind.
        assertFalse(File(restored, "a.txt").exists())
        assertFalse(File(app.getExternalFilesDir(null), "IKBackup/.backup/fb/p.jpg").exists())
        // A 503 does not reject downloadDatabaseFile: the promise resolves and the map carries
        // status 503.
        answer("busy", 503)
        assertEquals(503, (call { usb.downloadDatabaseFile(api, "e", it) }.resolved() as ReadableMap).getInt("status"))
    }

    @Test
    fun cancelStopsUploadAndRestoreInFlight() {
        val file = File(app.filesDir, "big.bin").apply { writeBytes(ByteArray(100000)) }
        // Delaying the headers by 3 s keeps the upload pending long enough to cancel it.
        server.enqueue(MockResponse().setBody("late").setHeadersDelay(3, TimeUnit.SECONDS))
        val upload = call { usb.uploadFile(api, file.path, Arguments.createMap(), it) }
        // Blocks until the request is recorded, so the upload is still waiting for its reply when
        // it is cancelled.
        server.takeRequest()
        usb.cancelUploadFile(RecordingPromise())
        upload.rejected()
        // At 8192 bytes per 100 ms, the 200000 bytes take about 2.4 s, so the restore is
        // mid-transfer when it is cancelled.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(200000))).throttleBody(8192, 100, TimeUnit.MILLISECONDS))
        val restore = restore("h9", "big.bin")
        val tmp = File(restored, "tmp")
        // Polls for up to about 5 s until tmp has bytes, which shows the restore has started
        // writing.
        repeat(500) { if (tmp.length() == 0L) Thread.sleep(10) }
        usb.cancelRestoreFile(RecordingPromise())
        restore.rejected()
        // Cancelling removes both the temporary file and the final file.
        assertFalse(File(restored, "big.bin").exists()); assertFalse(tmp.exists())
    }

    @Test
    fun completeWifiRestoreAndSocialDownload() {
        answer()
        assertEquals(true, call { usb.completeWifiRestore(api, it) }.resolved())
        // An empty 200 from /completed resolves the promise with true.
        assertEquals("/api/completed", server.takeRequest().path)
        usb.updateBackupDestination("InternalStorage")
        answer("social")
        // The promise resolves with the saved byte count as a string; "social" is 6 bytes.
        assertEquals("6", call { usb.downloadSocialFile(server.url("/p.jpg").toString(), "fb/p.jpg", it) }.resolved())
        assertEquals("social", File(app.getExternalFilesDir(null), "IKBackup/.backup/fb/p.jpg").readText())
    }
}
