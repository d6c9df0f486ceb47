/*
 * Tests the phone's own /api/v3 HTTP endpoints through WebTestBase's http and text helpers, along
 * with the module's remote-device storage mode. A MockWebServer named peer plays the other phone.
 * Endpoints that report results post them to the peer's /api/v3/on or /api/v3/emit, and peerGot
 * reads those posts back in arrival order. Files are seeded under root with stored or encrypted.
 * Outcomes are checked through status codes, bodies, files on disk, emitted events and promise
 * settlement. In remoteDeviceJobs the roles reverse: the module sends write_content and emit to
 * the peer, and the peer's dispatcher posts each result back to this phone's /api/v3/on.
 */
package com.solverex

import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import com.solverex.community.network.remote.EmitPromiseResolver
import com.solverex.helper.CryptoHelper
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import java.io.File
import java.util.concurrent.TimeUnit

class WebRemoteDeviceTest : WebTestBase() {
    private val peer = MockWebServer()
    /**
     * The trailing slash is dropped so that appending /api/v3/on gives a single slash.
     */
    private val peerUrl get() = peer.url("/").toString().trimEnd('/')

    @After
    fun stopPeer() = peer.shutdown()

    /**
     * Waits up to 10 s for the next peer request; on timeout, !! fails the test. It checks the
     * path and returns the body parsed as JSON.
     */
    private fun peerGot(path: String) = peer.takeRequest(10, TimeUnit.SECONDS)!!.let {
        assertEquals(path, it.path)
        JSONObject(it.body.readUtf8())
    }

    /**
     * Writes the text under root encrypted with key, creating parent folders first, in the form
     * that get_encrypted_content decrypts.
     */
    private fun encrypted(path: String, text: String, key: String) =
        File(root, path).apply { parentFile!!.mkdirs(); CryptoHelper.encrypt(text.byteInputStream(), outputStream(), key) }

    @Test
    fun getContent() {
        // get_content takes hash_path relative to .backup.
        stored(".backup/h/one", byteArrayOf(1, 2))
        stored(".backup/two", "two".toByteArray())
        assertArrayEquals(byteArrayOf(1, 2), http("/api/v3/get_content?hash_path=h/one").second)
        assertEquals(200 to "two", text("/api/v3/get_content?hash_path=two"))
        assertEquals(404, http("/api/v3/get_content?hash_path=three").first)
        // A path that climbs out with .. is refused with 404, even though it leads back to the
        // stored file.
        assertEquals(404, http("/api/v3/get_content?hash_path=../.backup/two").first)
    }

    @Test
    fun getEncryptedContent() {
        // The key is email, an underscore, then user_id; get_encrypted_content rebuilds it from
        // the query parameters.
        encrypted(".backup/e1", "secret one", "a@b.c_u1")
        encrypted(".backup/d/e2", "secret two", "a@b.c_u1")
        // Unlike get_content, this hash_path includes .backup.
        assertEquals(200 to "secret one", text("/api/v3/get_encrypted_content?email=a@b.c&user_id=u1&hash_path=.backup/e1"))
        assertEquals("secret two", text("/api/v3/get_encrypted_content?email=a@b.c&user_id=u1&hash_path=.backup/d/e2").second)
        // A missing email gives 500, while a missing file gives 404.
        assertEquals(500, http("/api/v3/get_encrypted_content?user_id=u1&hash_path=.backup/e1").first)
        assertEquals(404, http("/api/v3/get_encrypted_content?email=a@b.c&user_id=u1&hash_path=.backup/e3").first)
    }

    @Test
    fun deviceInfoAndStorages() {
        val info = JSONObject(text("/api/v3/device_info").second)
        assertEquals("internal_storage", info.getString("ikDeviceType"))
        // Capacity must equal free space plus occupied space exactly.
        assertEquals(info.getLong("capacity"), info.getLong("freeSpace") + info.getLong("occupiedSpace"))
        assertEquals(2, JSONObject(text("/api/v3/device_info?type=1").second).getInt("file_system"))
        // With no accessory attached yet, type=0 answers 404.
        assertEquals(404 to "device not connected", text("/api/v3/device_info?type=0"))

        assertEquals("[\"InternalStorage\"]", text("/api/v3/get_list_available_storages").second)
        // Attaching an accessory through the UsbManager shadow is enough to add USBStorage after
        // InternalStorage.
        shadowOf(app.getSystemService(UsbManager::class.java)).setAttachedUsbAccessory(Shadow.newInstanceOf(UsbAccessory::class.java))
        assertEquals("[\"InternalStorage\",\"USBStorage\"]", text("/api/v3/get_list_available_storages").second)
    }

    @Test
    fun emitActions() {
        stored(".backup/x1", "1".toByteArray())
        stored(".backup/x2", "2".toByteArray())
        // Posts {action_name, params} as JSON and returns the status and body text.
        fun emit(action: Int, params: JSONObject) =
            text("/api/v3/emit", json(JSONObject().put("action_name", action).put("params", params).toString()))
        // put changes files in place, so each later emit carries every key added so far,
        // response_url included.
        val files = JSONObject().put("response_url", peerUrl)

        // Action 4 deletes the listed paths. The OK reply carries no outcome: it goes to the
        // peer's /on, with x1 and x2 under succeed and the missing x3 under fail.
        assertEquals(200 to "OK", emit(4, files.put("hash_path", JSONArray(listOf(".backup/x1", ".backup/x2", ".backup/x3")))))
        val deleted = peerGot("/api/v3/on")
        assertEquals(4, deleted.getInt("action_name"))
        // Android's org.json escapes each / as \/ when it serializes, which explains the expected
        // strings.
        assertEquals("[\".backup\\/x1\",\".backup\\/x2\"]", deleted.getJSONObject("params").getJSONArray("succeed").toString())
        assertEquals("[\".backup\\/x3\"]", deleted.getJSONObject("params").getJSONArray("fail").toString())
        assertFalse(File(root, ".backup/x1").exists() || File(root, ".backup/x2").exists())

        val plain = stored(".backup/y", "plain text".toByteArray())
        files.put("hash_path", JSONArray(listOf(".backup/y"))).put("email", "a@b.c").put("user_id", "u1")
        // Action 2 encrypts y in place, using the key built from email and user_id.
        emit(2, files)
        assertEquals(2, peerGot("/api/v3/on").getInt("action_name"))
        val key = "a@b.c_u1" // the key get_encrypted_content uses too
        assertEquals("plain text", CryptoHelper.getCipherInputStream(plain.inputStream(), key).readBytes().decodeToString())
        // Action 3 decrypts the same file back in place and reports it under succeed.
        emit(3, files)
        assertEquals("[\".backup\\/y\"]", peerGot("/api/v3/on").getJSONObject("params").getJSONArray("succeed").toString())
        assertEquals("plain text", plain.readText())

        // Action 6 re-emits event_name as a module event. Its data becomes a ReadableMap, or null
        // when there is none.
        emit(6, JSONObject().put("event_name", "BARE_EVENT"))
        emit(6, JSONObject().put("event_name", "PEER_EVENT").put("data", JSONObject().put("n", "v")))
        assertEquals("v", (events.single { it.first == "PEER_EVENT" }.second as ReadableMap).getString("n"))
        assertEquals(null, events.single { it.first == "BARE_EVENT" }.second)
        // An unknown action number answers 500.
        assertEquals(500, emit(9, files).first)
    }

    @Test
    fun onSettlesEmitPromise() {
        // Promises registered under an action number wait for /api/v3/on results of that action.
        // Each of the two action-4 results settles one promise.
        val ok = RecordingPromise().also { EmitPromiseResolver.add(4, it) }
        val ok2 = RecordingPromise().also { EmitPromiseResolver.add(4, it) } // a second delete before the first's result
        val failed = RecordingPromise().also { EmitPromiseResolver.add(2, it) }
        assertEquals(200, http("/api/v3/on", json("{\"action_name\":4,\"params\":{\"succeed\":[\"a\"],\"fail\":[]}}")).first)
        assertEquals(200, http("/api/v3/on", json("{\"action_name\":4,\"params\":{\"succeed\":[\"a2\"],\"fail\":[]}}")).first)
        assertEquals(200, http("/api/v3/on", json("{\"action_name\":2,\"params\":{\"succeed\":[],\"fail\":[\"b\"]}}")).first)
        assertEquals(true, ok.resolved())
        assertEquals(true, ok2.resolved())
        // A result with a failure and no success rejects with "Error"; one with a success resolves
        // true.
        assertEquals("Error", failed.rejected())
        // A body without params answers 500.
        assertEquals(500, http("/api/v3/on", json("{\"action_name\":4}")).first)
    }

    @Test
    fun writeContent() {
        // Stores the file part at .backup/<hash_path>, creating folders, and replies ok.
        assertEquals(200 to "ok", text("/api/v3/write_content", multipart("hash_path" to "w/one", "file" to byteArrayOf(4, 5))))
        assertEquals(200, http("/api/v3/write_content", multipart("hash_path" to "two", "file" to "two".toByteArray())).first)
        assertArrayEquals(byteArrayOf(4, 5), File(root, ".backup/w/one").readBytes())
        assertEquals("two", File(root, ".backup/two").readText())
        // Escaping .backup with .. is refused here with 500, and nothing is written under root.
        assertEquals(500, http("/api/v3/write_content", multipart("hash_path" to "../out", "file" to "x".toByteArray())).first)
        assertFalse(File(root, "out").exists())
    }

    @Test
    fun selectStorageThenStopReceiver() {
        val body = "{\"storageType\":\"InternalStorage\",\"response_url\":\"$peerUrl\"}"
        // storageType is forwarded as a REMOTE_STORAGE_SELECTED event; without storageType the
        // call answers 400.
        assertEquals(200 to "OK", text("/api/v3/select_remote_storage", json(body)))
        assertEquals("InternalStorage", (events.single { it.first == "REMOTE_STORAGE_SELECTED" }.second as ReadableMap).getString("storageType"))
        assertEquals(400, http("/api/v3/select_remote_storage", json("{\"response_url\":\"$peerUrl\"}")).first)

        // The peer saved from response_url is told about the stop through an emit with action 6
        // and event REMOTE_SERVER_STOPPED.
        call { web.stopReceiverRemoteDevice(it) }.resolved()
        val stopped = peerGot("/api/v3/emit")
        assertEquals(6, stopped.getInt("action_name"))
        assertEquals("REMOTE_SERVER_STOPPED", stopped.getJSONObject("params").getString("event_name"))
        assertEquals("RemoteDeviceStorage", stopped.getJSONObject("params").getJSONObject("data").getString("storage_type"))
    }

    /** Phone1's side: the peer (phone2) takes the file, and answers emit by posting its result to response_url, as EmitApiCallback does (here even before its reply to emit). */
    @Test
    fun remoteDeviceJobs() {
        // setWifi runs first. The encrypt emit later carries this phone's own server address as
        // response_url.
        setWifi()
        peer.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path == "/api/v3/emit") {
                    // Reading a clone keeps the recorded body intact for peerGot.
                    val emit = JSONObject(request.body.clone().readUtf8())
                    val params = emit.getJSONObject("params")
                    // Every hash_path entry is reported as succeeded and none as failed.
                    val result = JSONObject().put("action_name", emit.getInt("action_name"))
                        .put("params", JSONObject().put("succeed", params.getJSONArray("hash_path")).put("fail", JSONArray()))
                    // The result is posted back before the emit gets its reply, which the test's
                    // doc comment relies on.
                    client.newCall(Request.Builder().url(params.getString("response_url") + "/api/v3/on").post(json(result.toString())).build()).execute().close()
                }
                // Every request, emit or not, gets OK.
                return MockResponse().setBody("OK")
            }
        }
        usb.updateBackupDestination("RemoteDeviceStorage")
        // From here on, file operations go over HTTP to the peer.
        call { usb.updateRemoteUrlEndPoint(peerUrl, it) }.resolved()

        // saveJSONFile resolves 0 once the content has been sent to the peer's write_content.
        assertEquals(0, call { usb.saveJSONFile("a.json", "{\"k\":1}", it) }.resolved())
        val written = peer.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals("/api/v3/write_content", written.path)
        assertTrue(written.body.readUtf8().contains("{\"k\":1}"))

        assertEquals(true, call { usb.writeEncryptData(".backup/a.json", "a@b.c", "u1", it) }.resolved())
        val encrypt = peerGot("/api/v3/emit")
        // Action 2 is the same encrypt action handled in emitActions.
        assertEquals(2, encrypt.getInt("action_name"))
        assertEquals("http://127.0.0.1:9999", encrypt.getJSONObject("params").getString("response_url"))

        // deleteUSBFile takes a path relative to .backup and sends it with .backup prefixed, as
        // action 4.
        assertEquals(true, call { usb.deleteUSBFile("a.json", false, it) }.resolved())
        val delete = peerGot("/api/v3/emit")
        assertEquals(4, delete.getInt("action_name"))
        assertEquals("[\".backup\\/a.json\"]", delete.getJSONObject("params").getJSONArray("hash_path").toString())
    }

    /** Phone1 finds on the peer another phone's lock, written with the MAC address apps get on every phone. */
    @Test
    fun anotherPhonesLock() {
        setWifi()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        // lock_expire is in epoch seconds, a minute ahead, so the lock is still live.
        peer.enqueue(MockResponse().setBody("{\"lock_owner\":\"02:00:00:00:00:00\",\"lock_expire\":${System.currentTimeMillis() / 1000 + 60}}"))
        peer.enqueue(MockResponse().setBody("ok")) // takes this phone's lock, if it were the owner
        usb.updateBackupDestination("RemoteDeviceStorage")
        call { usb.updateRemoteUrlEndPoint(peerUrl, it) }.resolved()
        assertEquals(true, call { usb.lockStatus(it) }.resolved())
        // The first request the peer sees is the lock read through get_content.
        assertEquals("/api/v3/get_content?hash_path=.lock", peer.takeRequest().path)
    }
}
