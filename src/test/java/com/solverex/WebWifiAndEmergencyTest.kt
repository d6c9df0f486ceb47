/*
 * Drives the app's web server over HTTP to check the Wi-Fi backup and restore routes and the
 * emergency-documents API, using the WebTestBase helpers for requests, recorded JS events and the
 * storage root. Several Wi-Fi routes answer only after JS replies to an event they emit. For
 * these, replied sends the request first and then feeds it the reply that becomes the status or
 * the body. Each Wi-Fi test turns transfer mode on, exercises its routes, then stops it and
 * restarts the plain server to show those routes then give 500. The emergency test never starts
 * Wi-Fi transfer, and it keys its storage by email and user id.
 */
package com.solverex

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.solverex.helper.CryptoHelper
import com.solverex.utils.stringextensions.md5
import me.tom.react.event.ReactEventEmitter
import android.os.Environment
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class WebWifiAndEmergencyTest : WebTestBase() {
    /** Sends the request, gives JS's reply {"data": data} to the event it waits on, then gives code and body. */
    private fun replied(event: String, data: Any?, path: String, body: RequestBody? = null,
                        reply: ReadableMap? = Arguments.makeNativeMap(mapOf("data" to data))): Pair<Int, String> {
        val call = send(path, body, "Authorization" to "token")
        val end = System.currentTimeMillis() + 10000
        // Retries the reply every 10 ms for up to ten seconds, until ReactEventEmitter.reply
        // returns true. A timeout does not fail here; it only lets the request finish with
        // whatever the server then answers.
        while (!ReactEventEmitter.reply(event, reply) && System.currentTimeMillis() < end) Thread.sleep(10)
        return call.result().let { it.first to String(it.second) }
    }

    private fun startWifiTransfer() {
        setWifi()
        call { web.startWifiTransfer(it) }.resolved()
    }

    @Test
    fun wifiBackup() {
        startWifiTransfer()
        // The number JS replies with becomes the HTTP status: 200 gives the body OK, and 401 gives
        // 401.
        assertEquals(200 to "OK", replied("WIFI_BACKUP_PING", 200, "/ping"))
        assertEquals(401, replied("WIFI_BACKUP_PING", 401, "/ping").first)
        // The ping event carries the Authorization header value as its payload, and a ping without
        // that header gets 400 with no reply needed.
        assertEquals("token", events.first { it.first == "WIFI_BACKUP_PING" }.second)
        assertEquals(400, http("/ping").first)
        // file_info forwards the JSON body as the event payload and answers with the status JS
        // replies, here 200 and then 409.
        assertEquals(200, replied("WIFI_BACKUP_FILE_INFO", 200, "/file_info", json("{\"count\":2}")).first)
        assertEquals(409, replied("WIFI_BACKUP_FILE_INFO", 409, "/file_info", json("{\"count\":3}")).first)
        assertEquals("{\"count\":2}", events.first { it.first == "WIFI_BACKUP_FILE_INFO" }.second)

        // Size is sent as its own form field, so the declared size can differ from the real byte
        // count.
        fun upload(path: String, data: ByteArray, size: Int = data.size) =
            text("/upload_file", multipart("path" to path, "size" to size, "file" to data))
        assertEquals(200 to "OK", upload("2024/a.jpg", byteArrayOf(1, 2, 3)))
        assertEquals(200 to "OK", upload("2024/b.txt", "bee".toByteArray()))
        // Declares 9 bytes for a 5-byte body: the server still answers 200 OK but, as checked
        // below, writes nothing.
        assertEquals(200 to "OK", upload("2024/c.txt", "short".toByteArray(), size = 9))
        // A path holding .. also gets 200 OK, yet it is written neither under .backup nor at the
        // root.
        assertEquals(200 to "OK", upload("../d.txt", "dd".toByteArray()))
        assertArrayEquals(byteArrayOf(1, 2, 3), File(root, ".backup/2024/a.jpg").readBytes())
        assertEquals("bee", File(root, ".backup/2024/b.txt").readText())
        assertFalse(File(root, ".backup/a.jpg").exists() || File(root, ".backup/c.txt").exists() || File(root, ".backup/2024/c.txt").exists())
        assertFalse(File(root, ".backup/d.txt").exists() || File(root, "d.txt").exists())
        // Every upload emits WIFI_BACKUP_UPLOAD_FILE_SUCCESS. Only the two stored files carry JSON
        // with their path; the two rejected ones carry null.
        val uploads = events.filter { it.first == "WIFI_BACKUP_UPLOAD_FILE_SUCCESS" }.map { it.second as String? }
        assertEquals(listOf("2024/a.jpg", "2024/b.txt"), uploads.take(2).map { JSONObject(it!!).getString("path") })
        assertEquals(listOf(null, null), uploads.drop(2))

        assertEquals(200 to "OK", text("/completed"))
        assertEquals(1, events.count { it.first == "WIFI_BACKUP_COMPLETED" })
        call { web.stopWifiTransfer(it) }.resolved()
        call { web.start(it) }.resolved()
        // Once transfer is stopped and the plain server restarted, the Wi-Fi routes give 500 even
        // with the token.
        assertEquals(500, http("/ping", null, "Authorization" to "token").first)
        assertEquals(500, http("/file_info", json("{}")).first)
    }

    @Test
    fun wifiRestore() {
        startWifiTransfer()
        // With no .data.json stored, get_database answers {} once JS replies true, and
        // get_encrypted answers {} without any reply.
        assertEquals(200 to "{}", replied("WIFI_RESTORE_GET_DATABASE", true, "/get_database"))
        assertEquals(200 to "{}", text("/get_encrypted"))
        stored(".backup/.data.json", "{\"files\":[1,2]}".toByteArray())
        stored(".backup/.encrypt.json", "{\"enc\":true}".toByteArray())
        // Once the files are stored, each route returns the file's text unchanged.
        assertEquals(200 to "{\"files\":[1,2]}", replied("WIFI_RESTORE_GET_DATABASE", true, "/get_database"))
        // A reply of false, or a reply map without a data key, gives 400.
        assertEquals(400, replied("WIFI_RESTORE_GET_DATABASE", false, "/get_database").first)
        assertEquals(400, replied("WIFI_RESTORE_GET_DATABASE", null, "/get_database", reply = Arguments.createMap()).first)
        assertEquals(200 to "{\"enc\":true}", text("/get_encrypted"))

        stored(".backup/ab/h1", byteArrayOf(7, 7))
        stored(".backup/h2", "two".toByteArray())
        // get_file emits the hash as the payload. JS answers with a hashpath relative to .backup,
        // and the bytes of that file become the body.
        fun file(hash: String, hashPath: String) = replied("WIFI_RESTORE_GET_HASHPATH", mapOf("hashpath" to hashPath), "/get_file?hash=$hash")
        assertEquals(200 to "\u0007\u0007", file("h1", "ab/h1"))
        assertEquals(200 to "two", file("h2", "h2"))
        // h3 has no stored file behind its hashpath, so the route gives 500.
        assertEquals(500, file("h3", "h3").first)
        // Both a null reply and an empty map, which has no hashpath, give 404.
        for (reply in listOf(null, Arguments.createMap())) assertEquals(404, replied("WIFI_RESTORE_GET_HASHPATH", null, "/get_file?hash=h4", reply = reply).first)
        // A request without hash gives 400 and emits no event, as the list of five payloads below
        // shows.
        assertEquals(400, http("/get_file").first)
        assertEquals(listOf("h1", "h2", "h3", "h4", "h4"), events.filter { it.first == "WIFI_RESTORE_GET_HASHPATH" }.map { it.second })

        call { web.stopWifiTransfer(it) }.resolved()
        call { web.start(it) }.resolved()
        for (path in listOf("/get_database", "/get_encrypted", "/get_file?hash=h1")) assertEquals(500, http(path).first)
    }

    @Test
    fun emergencyDocuments() {
        // key joins the email and the user id with an underscore. Its md5 names the account file,
        // and the same string is the cipher key checked below.
        val q = "email=a@b.c&user_id=u1"
        val key = "a@b.c_u1"
        // A first read of an unknown account returns only its user_id. Without email the call
        // gives 500.
        assertEquals(200 to "{\"user_id\":\"u1\"}", text("/api/emergency_db?$q"))
        assertEquals(500, http("/api/emergency_db?user_id=u1").first)
        val db = File(root, ".backup/emergency/db_${key.md5()}")
        assertEquals(200, http("/api/emergency_person", json("{\"user_id\":\"u1\",\"id\":\"p1\",\"name\":\"Ann\",\"action\":0}")).first)
        assertEquals(200, http("/api/emergency_person", json("{\"user_id\":\"u1\",\"id\":\"p2\",\"name\":\"Bob\",\"action\":0}")).first)
        // Person rows are accepted only for the user whose database was opened above. u2 gets 401,
        // and a row without an id gets 500.
        assertEquals(401, http("/api/emergency_person", json("{\"user_id\":\"u2\",\"id\":\"p3\",\"name\":\"Cy\",\"action\":0}")).first)
        assertEquals(500, http("/api/emergency_person", json("{\"user_id\":\"u1\",\"name\":\"Cy\",\"action\":0}")).first)

        val photo = png()
        val phone = File(app.filesDir, "a.png").apply { writeBytes(photo) }
        val note = File(app.filesDir, "b.txt").apply { writeText("note text") }
        val doc = "{\"email\":\"a@b.c\",\"user_id\":\"u1\",\"person_id\":\"p1\",\"doc_id\":\"d1\",\"type\":\"passport\",\"action\":0," +
            "\"assets\":[{\"id\":\"a1\",\"tmp_path\":\"${phone.path}\"},{\"id\":\"a2\",\"tmp_path\":\"${note.path}\"}]}"
        assertEquals(200 to "ok", text("/api/emergency_documents", json(doc)))
        assertEquals(500, http("/api/emergency_documents", json("{\"email\":\"a@b.c\",\"user_id\":\"u1\",\"action\":0}")).first)
        // The three success events are the two persons and the one document; the failed calls emit
        // none.
        assertEquals(3, events.count { it.first == "SAVE_EMERGENCY_SUCCESSFULLY" })

        val acc = JSONObject(text("/api/emergency_db?$q").second)
        assertEquals("Ann", acc.getJSONArray("deps").getJSONObject(0).getString("name"))
        val assets = acc.getJSONArray("deps").getJSONObject(0).getJSONArray("docs").getJSONObject(0).getJSONArray("assets")
        val hashes = (0..1).map { assets.getJSONObject(it).getString("hash") }
        // Each asset blob under .backup/emergency is stored encrypted. It decrypts with
        // CryptoHelper under key, and emergency_content returns it in plain form.
        for ((hash, plain) in hashes.zip(listOf(photo, "note text".toByteArray()))) {
            val stored = File(root, ".backup/emergency/$hash").readBytes()
            assertNotEquals(plain.toList(), stored.toList())
            assertArrayEquals(plain, CryptoHelper.getCipherInputStream(stored.inputStream(), key).readBytes())
            assertArrayEquals(plain, http("/api/emergency_content?$q&hash=$hash").second)
        }
        // ISO-8859-1 maps every byte to one char, so this search would find the name if it were
        // written in plain text anywhere in the file.
        assertFalse(String(db.readBytes(), Charsets.ISO_8859_1).contains("Ann"))
        // Prefixing t_ to the photo's hash asks for its thumbnail, which starts with FF D8, the
        // JPEG start-of-image marker.
        val thumb = http("/api/emergency_content?$q&hash=t_${hashes[0]}").second
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), thumb.take(2))
        assertEquals(404, http("/api/emergency_content?$q&hash=nohash").first)

        val check = "/api/emergency_check_export_destination_exist?dest_path="
        // isExist changes from 0 to 1 once the export has written the folder out under Download in
        // external storage.
        assertEquals("{\"isExist\":0}", text("${check}out").second)
        // The export writes each asset under its original file name.
        assertEquals(200 to "ok", text("/api/emergency_export?$q&person_id=p1&doc_id=d1&dest_path=out"))
        val out = File(Environment.getExternalStorageDirectory(), "Download/InfinitiKloud/out")
        assertArrayEquals(photo, File(out, "a.png").readBytes())
        assertEquals("note text", File(out, "b.txt").readText())
        assertEquals("{\"isExist\":1}", text("${check}out").second)
        // An export without doc_id gives 500, and so does the check without dest_path.
        assertEquals(500, http("/api/emergency_export?$q&person_id=p1&dest_path=out").first)
        assertEquals(500, http(check.substringBefore('?')).first)

        // Bob's new doc holds the same note: deleting Ann's doc, then Ann, in this session keeps it for him.
        val bob = "{\"email\":\"a@b.c\",\"user_id\":\"u1\",\"person_id\":\"p2\",\"doc_id\":\"d2\",\"type\":\"id\",\"action\":0," +
            "\"assets\":[{\"id\":\"a3\",\"tmp_path\":\"${note.path}\"}]}"
        assertEquals(200 to "ok", text("/api/emergency_documents", json(bob)))
        assertEquals(200, http("/api/emergency_documents", json("{\"email\":\"a@b.c\",\"user_id\":\"u1\",\"person_id\":\"p1\",\"doc_id\":\"d1\",\"action\":2}")).first)
        // The photo blob is gone and the note blob is kept, since only Bob's doc still holds the
        // note.
        assertEquals(false to true, hashes.map { File(root, ".backup/emergency/$it").exists() }.let { it[0] to it[1] })
        assertEquals(200, http("/api/emergency_person", json("{\"user_id\":\"u1\",\"id\":\"p1\",\"action\":2}")).first)
        assertTrue(File(root, ".backup/emergency/${hashes[1]}").exists())
    }
}
