/*
 * WebTestBase prepares a loopback server on port 9999 with the internal storage back end and gives
 * the tests blocking HTTP helpers. Requests run on a thread pool while the caller pumps
 * Robolectric's main looper, so the server's main-thread work can proceed. LocalWebServerTest
 * covers start, stop and mDNS for Wi-Fi and remote-device modes. It also covers serving backup and
 * phone files, JPEG thumbnails, battery info and multipart copy into the backup folder.
 */
package com.solverex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import com.solverex.airtransfer.utils.ATHttpSharedInstance
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/** Starts the modules (and so the server on 9999) with the internal storage back end. */
abstract class WebTestBase : ModuleTestBase() {
    /**
     * The storage root whose .backup folder the server serves.
     */
    val root get() = File(app.getExternalFilesDir(null), "IKBackup")

    /** Internal storage; waits while another process holds port 9999, so the answers come from this server. */
    @Before
    fun internalStorageServer() {
        usb.updateBackupDestination("InternalStorage")
        // A fresh name per run, so an answer that echoes it can only come from this process's
        // server.
        val mark = "server-${System.nanoTime()}"
        ATHttpSharedInstance.currentDnsServiceName = mark
        // Up to 180 one-second rounds: each failed or foreign answer restarts the server and tries
        // again.
        repeat(180) {
            if (runCatching { text("/api/dns_service_name").second }.getOrNull() == mark) return
            web.stop(RecordingPromise())
            Thread.sleep(1000)
            web.start(RecordingPromise())
        }
        fail("port 9999 is held by another process")
    }

    /**
     * Writes data under the root and creates any missing parent folders first.
     */
    fun stored(path: String, data: ByteArray) = File(root, path).apply { parentFile!!.mkdirs(); writeBytes(data) }

    /**
     * A 400×300 solid red PNG, wider than the 200 px thumbnails asserted below.
     */
    fun png(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    /** Makes the request on a background thread; result() runs the main looper until it answers. */
    fun send(path: String, body: RequestBody? = null, vararg headers: Pair<String, String>): Future<Pair<Int, ByteArray>> {
        // GET when there is no body, POST otherwise.
        val request = Request.Builder().url("http://127.0.0.1:9999$path").method(if (body == null) "GET" else "POST", body)
        headers.forEach { request.header(it.first, it.second) }
        // Returns the status code with the whole body, and closes the response.
        return pool.submit<Pair<Int, ByteArray>> { client.newCall(request.build()).execute().use { it.code to it.body!!.bytes() } }
    }

    fun <T> Future<T>.result(): T {
        // Each pass advances the looper 10 ms of virtual time and sleeps 5 ms of real time so the
        // network threads can progress.
        while (!isDone) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)).also { Thread.sleep(5) }
        return get()
    }

    fun http(path: String, body: RequestBody? = null, vararg headers: Pair<String, String>) = send(path, body, *headers).result()

    fun text(path: String, body: RequestBody? = null, vararg headers: Pair<String, String>) =
        http(path, body, *headers).let { it.first to String(it.second) }

    fun json(s: String) = s.toRequestBody("application/json".toMediaType())

    /**
     * ByteArray values become file parts whose filename is the field name; other values are sent
     * as text fields.
     */
    fun multipart(vararg fields: Pair<String, Any>) = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
        fields.forEach { (k, v) -> if (v is ByteArray) addFormDataPart(k, k, v.toRequestBody()) else addFormDataPart(k, v.toString()) }
    }.build()

    companion object {
        // A cached pool, so requests from several tests or concurrent sends each get a thread.
        val pool: ExecutorService = Executors.newCachedThreadPool()
        // With no idle connections kept, every request opens a new socket and never reuses one
        // from a server that has since restarted. Slow answers get up to 20 s.
        val client = OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS)).build()
    }
}

class LocalWebServerTest : WebTestBase() {
    @Test
    fun startStopAndMdns() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, "Pixel")
        // The service name joins a fixed prefix with the device name "Pixel" set just above.
        val service = NsdServiceInfo().apply { serviceName = "thinktechsales_Pixel"; serviceType = "_thinktechsales._tcp." }
        // Reads one TXT attribute of the service registered for this name. It fails if nothing is
        // registered.
        fun txt(key: String) = String(nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(service))!!.attributes[key]!!)
        // The server counts as stopped when a request to it fails outright.
        fun stopped() = runCatching { http("/api/dns_service_name") }.isFailure

        assertEquals(true, call { web.isRunning(it) }.resolved())
        // Before Wi-Fi is up the server reports localhost, and the Wi-Fi transfer is refused.
        assertEquals("http://localhost:9999", call { web.start(it) }.resolved())
        assertEquals("Error", call { web.startWifiTransfer(it) }.rejected())
        setWifi()
        // After setWifi the reported address becomes 127.0.0.1.
        assertEquals("http://127.0.0.1:9999", call { web.start(it) }.resolved())
        assertEquals("http://127.0.0.1:9999", call { web.startWifiTransfer(it) }.resolved())
        // The mDNS registration happens only when the network callback fires, so the test fires it
        // by hand.
        shadowOf(cm).networkCallbacks.single().onAvailable(cm.activeNetwork!!)
        assertEquals("http://127.0.0.1:9999", txt("IPAddress"))
        // Stopping Wi-Fi transfer stops the server, removes the network callback and unregisters
        // the service.
        call { web.stopWifiTransfer(it) }.resolved()
        assertTrue(stopped())
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
        assertNull(nsd.getRegistrationListener(service))
        assertEquals(false, call { web.isRunning(it) }.resolved())

        assertEquals("http://127.0.0.1:9999", call { web.startRemoteDevice("a@b.c", it) }.resolved())
        shadowOf(cm).networkCallbacks.single().onAvailable(cm.activeNetwork!!)
        // In remote-device mode the TXT record carries the email and Service attributes, and the
        // server reports RemoteDevice as its name.
        assertEquals("a@b.c" to "RemoteDevice", txt("email") to txt("Service"))
        assertEquals(200 to "RemoteDevice", text("/api/dns_service_name"))
        call { web.stopRemoteDevice(it) }.resolved()
        assertNull(nsd.getRegistrationListener(service))
        assertTrue(stopped())
        call { web.startRemoteDevice("a@b.c", it) }.resolved()
        // stopReceiverRemoteDevice also stops the server.
        call { web.stopReceiverRemoteDevice(it) }.resolved()
        assertTrue(stopped())

        call { web.stop(it) }.resolved()
        assertEquals(false, call { web.isRunning(it) }.resolved())
        assertTrue(runCatching { http("/api/dns_service_name") }.isFailure)
        call { web.start(it) }.resolved()
        assertEquals(true, call { web.isRunning(it) }.resolved())
        // After a plain stop and start, the server still reports RemoteDevice as its service name.
        assertEquals(200 to "RemoteDevice", text("/api/dns_service_name"))
    }

    @Test
    fun backupContent() {
        stored(".backup/a.bin", byteArrayOf(1, 2, 3))
        stored(".backup/dir/b.txt", "hello".toByteArray())
        stored(".backup/.data.json", "{\"k\":1}".toByteArray())
        stored(".backup/vids/c.txt", "in v".toByteArray())
        // /v/ serves files from .backup by relative path, including subfolders and a folder named
        // vids.
        assertArrayEquals(byteArrayOf(1, 2, 3), http("/v/a.bin").second)
        assertEquals(200 to "hello", text("/v/dir/b.txt"))
        assertEquals(200 to "in v", text("/v/vids/c.txt"))
        assertEquals(404, http("/v/missing.bin").first)
        // An encoded ".." segment gets 404 rather than a file outside .backup.
        assertEquals(404, http("/v/%2E%2E/IKBackup/.backup/a.bin").first)
        // backup_db reads a file relative to .backup. A missing file, or a path with "..", answers
        // "{}".
        assertEquals(200 to "{\"k\":1}", text("/api/backup_db?file_name=.data.json"))
        assertEquals("hello", text("/api/backup_db?file_name=dir/b.txt").second)
        assertEquals("{}", text("/api/backup_db?file_name=none.json").second)
        assertEquals("{}", text("/api/backup_db?file_name=../.backup/.data.json").second)
    }

    @Test
    fun thumbnails() {
        stored(".backup/p/a.png", png())
        stored(".backup/b.png", png())
        stored(".backup/tp/c.png", png())
        val phone = File(app.filesDir, "photo.png").apply { writeBytes(png()) }
        // /t/ paths resolve under .backup; the last entry takes an absolute phone path instead.
        for (path in listOf("/t/p/a.png", "/t/b.png", "/t/tp/c.png", "/api/air_transfer_local_thumbnail?local_file=${phone.path}")) {
            val (code, jpeg) = http(path)
            assertEquals(200, code)
            // Every answer is a JPEG (it starts with the FF D8 marker), scaled to 200 px wide.
            assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
            assertEquals(200, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width)
        }
        // c.png exists only under tp, so /t/c.png finds nothing.
        assertEquals(404, http("/t/c.png").first)
        stored(".backup/d.png", png().copyOf(40))  // not yet whole: fails, then the whole file gets its thumbnail
        // The truncated PNG gets a 500, and the next request succeeds once the file is whole.
        assertEquals(500, http("/t/d.png").first)
        stored(".backup/d.png", png())
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), http("/t/d.png").second.take(2))
        val clip = File(app.filesDir, "trip #2.mp4").apply { writeBytes(byteArrayOf(0)) }  // the retriever cannot open it
        // Uri.encode is needed because the space and "#" in the name would otherwise break the
        // query. An unreadable video still answers 200.
        assertEquals(200, http("/api/air_transfer_local_thumbnail?local_file=${Uri.encode(clip.path)}").first)
        assertEquals(404, http("/t/%2E%2E/b.png").first)
        // A path that does not exist gets 404.
        assertEquals(404, http("/api/air_transfer_local_thumbnail?local_file=${phone.path}x").first)
        val doc = File(app.filesDir, "notes.txt").apply { writeText("no picture") }
        val icon = http("/api/air_transfer_local_thumbnail?local_file=${doc.path}").second // the default file icon
        // A non-media file gets a 48 px wide icon instead of a thumbnail.
        assertEquals(48, BitmapFactory.decodeByteArray(icon, 0, icon.size).width)
    }

    @Test
    fun phoneFiles() {
        val a = File(app.filesDir, "a.txt").apply { writeText("phone a") }
        val b = File(app.filesDir, "sub/b.bin").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(9, 8)) }
        // /vl/ followed by an absolute path serves that file from the phone.
        assertEquals(200 to "phone a", text("/vl/${a.path}"))
        assertArrayEquals(byteArrayOf(9, 8), http("/vl/${b.path}").second)
        assertEquals(404, http("/vl/${a.path}.gone").first)
    }

    @Test
    fun batteryInfo() {
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87)
        // The answer reports the shadowed capacity as JSON.
        assertEquals(200 to "{\"battery\":87}", text("/api/v3/battery_info"))
    }

    @Test
    fun copyFile() {
        // toPath is relative to .backup, and missing parent folders such as c/ are created.
        assertEquals(200 to "ok", text("/api/v3/copy_file", multipart("toPath" to "c/one.bin", "file" to byteArrayOf(5, 6, 7))))
        assertEquals(200, http("/api/v3/copy_file", multipart("toPath" to "two.txt", "file" to "two".toByteArray())).first)
        assertArrayEquals(byteArrayOf(5, 6, 7), File(root, ".backup/c/one.bin").readBytes())
        assertEquals("two", File(root, ".backup/two.txt").readText())
        // A part without toPath is refused with 500.
        assertEquals(500, http("/api/v3/copy_file", multipart("file" to "x".toByteArray())).first)
    }
}
