package com.solverex

import android.os.Looper
import com.solverex.example.ShadowUsbHostManager
import com.solverex.example.UsbHost
import com.solverex.helper.USBDiscoveryHelper
import hoststubs.ShadowUsbStickConnection
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The USB stick and the accessory storage device, plugged in and out by the host as Android does. */
@Config(shadows = [ShadowUsbStickConnection::class, ShadowUsbHostManager::class])
class UsbDevicesTest : ModuleTestBase() {
    private fun names() = events.map { it.first }.filter { it != "REQUEST_LOG_CLOUD" }
    private fun idleUntil(ms: Long = 20000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); Thread.sleep(5) }
    }

    /** An MBR disk image with one FAT32 partition, made with Debian's fdisk and dosfstools. */
    private fun stickImage() = File.createTempFile("stick", ".img").apply {
        deleteOnExit()
        assertEquals(0, ProcessBuilder("example/stick-image", path).inheritIO().start().waitFor())
    }

    /** Plugs in a new stick and allows it, then waits until it is found and opened. */
    private fun plugInAllowedStick() {
        Thread.sleep(2500) // the package notes the phone's storages 2 s after it loads, before the stick is in
        UsbHost.plugStick(stickImage())
        idleUntil { "ANALYZING_USB" in names() }
        UsbHost.answer(true)
        idleUntil { names().count { it == "ATTACHED_USB" } == 2 }
    }

    /** Each test has a new application: the program's receiver, registered once per process, goes on it again. */
    @Before
    fun loadPackage() {
        USBDiscoveryHelper::class.java.getDeclaredField("receiverRegistered").apply { isAccessible = true }.setBoolean(null, false)
        usb
    }

    @Test
    fun stickPluggedInUsedAndPulledOut() {
        plugInAllowedStick()
        assertEquals(listOf("ANALYZING_USB", "ATTACHED_USB", "ATTACHED_USB"), names())
        assertEquals(true, call { usb.isFoundUsb(it) }.resolved())
        assertEquals(0, call { usb.saveJSONFile("a.json", "{\"k\":1}", it) }.resolved())
        val phone = File(app.filesDir, "b.txt").apply { writeText("from the phone") }
        assertEquals(0, call { usb.copyFileFromPhoneToUSB(phone.path, "docs/b.txt", it) }.resolved())
        assertEquals("{\"k\":1}\n", USBDiscoveryHelper.readFileByPath(".backup/a.json").asString())
        assertEquals("from the phone\n", USBDiscoveryHelper.readFileByPath(".backup/DOCS/b.txt").asString())
        UsbHost.unplugStick()
        idleUntil { "DETACHED_USB" in names() }
        assertEquals("DETACHED_USB", names().last())
        assertEquals(false, call { usb.isFoundUsb(it) }.resolved())
        assertEquals(false, File("/mnt/media_rw/1234-ABCD").exists())
    }

    /** A copy over a file that is stopped or fails part way keeps that file; the failed one reports -1. */
    @Test
    fun stoppedStickCopiesKeepTheOldFile() {
        plugInAllowedStick()
        val phone = File(app.filesDir, "b.txt").apply { writeText("from the phone") }
        assertEquals(0, call { usb.copyFileFromPhoneToUSB(phone.path, "docs/b.txt", it) }.resolved())
        val cancelled = call { usb.copyFileFromPhoneToUSB("/dev/zero", "docs/b.txt", it) }
        idleUntil(1000) { false }
        call { usb.cancelCopyFileFromPhoneToUSB(it) }.resolved()
        assertEquals(0, cancelled.resolved())
        assertEquals("from the phone\n", USBDiscoveryHelper.readFileByPath(".backup/docs/b.txt").asString())
        assertEquals(-1, call { usb.copyFileFromPhoneToUSB("/proc/self/mem", "docs/b.txt", it) }.resolved()) // its read fails
        assertEquals("from the phone\n", USBDiscoveryHelper.readFileByPath(".backup/docs/b.txt").asString())
        UsbHost.unplugStick()
        idleUntil { "DETACHED_USB" in names() }
    }

    /** A Wi-Fi backup upload lands at .backup/<path> on the stick, in a folder or not; a new one replaces it. */
    @Test
    fun wifiBackupUploadsLandOnTheStick() {
        plugInAllowedStick()
        setWifi()
        call { web.startWifiTransfer(it) }.resolved()
        fun upload(path: String, text: String): String {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("path", path)
                .addFormDataPart("size", "${text.length}").addFormDataPart("file", "file", text.toRequestBody()).build()
            val request = Request.Builder().url("http://127.0.0.1:9999/upload_file").post(body).build()
            val reply = WebTestBase.pool.submit<String> { WebTestBase.client.newCall(request).execute().use { it.body!!.string() } }
            idleUntil { reply.isDone }
            return reply.get()
        }
        assertEquals(listOf("OK", "OK", "OK"), listOf(upload("2024/a.jpg", "first"), upload("2024/a.jpg", "second"), upload("b.txt", "bee")))
        assertEquals("second\n", USBDiscoveryHelper.readFileByPath(".backup/2024/a.jpg").asString())
        assertEquals("bee\n", USBDiscoveryHelper.readFileByPath(".backup/b.txt").asString())
        USBDiscoveryHelper.deleteFile(".backup/b.txt")
        assertFalse(USBDiscoveryHelper.checkExistByPath(".backup/b.txt"))
        UsbHost.unplugStick()
        idleUntil { "DETACHED_USB" in names() }
    }

    @Test
    fun refusedStickPermissionEndsTheAnalysis() {
        UsbHost.plugStick(stickImage())
        idleUntil { "ANALYZING_USB" in names() }
        UsbHost.answer(false)
        idleUntil(500) { false }
        assertEquals(listOf("ANALYZING_USB"), names())
        call { usb.autoConnect(it) }.resolved()
        assertEquals(listOf("ANALYZING_USB", "ANALYZING_USB", "ANALYZING_USB"), names()) // analysed anew: the dialog again
        UsbHost.answer(false)
        UsbHost.unplugStick()
    }

    /** Plugs in the accessory device working on [root] and allows it; the setting goes after [block]. */
    private fun withAccessory(root: File, block: () -> Unit) {
        System.setProperty("ustorage.root", root.path)
        try {
            UsbHost.plugAccessory()
            idleUntil { "ANALYZING_USB" in names() }
            UsbHost.answer(true)
            block()
        } finally {
            System.clearProperty("ustorage.root")
        }
    }

    @Test
    fun accessoryPluggedInUsedAndPulledOut() {
        val folder = File(app.cacheDir, "device").apply { mkdirs() }
        withAccessory(folder) {
            idleUntil { "ATTACHED_USB" in names() }
            assertEquals(listOf("ANALYZING_USB", "ANALYZING_USB", "ATTACHED_USB"), names())
            assertEquals(true, call { usb.isFoundUsb(it) }.resolved())
            assertEquals(0, call { usb.saveJSONFile("a.json", "{\"k\":1}", it) }.resolved())
            assertEquals("{\"k\":1}", File(folder, ".backup/a.json").readText())
            UsbHost.unplugAccessory()
            idleUntil { "DETACHED_USB" in names() }
            assertEquals(false, call { usb.isFoundUsb(it) }.resolved())
        }
    }

    /** The device's streams: slices at an offset, a percent-encoded emoji name, a read after the device is gone. */
    @Test
    fun accessoryStreamsAndNames() {
        val folder = File(app.cacheDir, "device").apply { mkdirs() }
        withAccessory(folder) {
            idleUntil { "ATTACHED_USB" in names() }
            assertEquals(0, call { usb.saveJSONFile("%F0%9F%98%80.json", "{}", it) }.resolved())
            assertEquals("{}", File(folder, ".backup/\uD83D\uDE00.json").readText())
            USBDiscoveryHelper.createFileAt("o.txt")!!.use { it.write("xxabcxx".toByteArray(), 2, 3) }
            assertEquals("abc", File(folder, "o.txt").readText())
            val input = USBDiscoveryHelper.readFileByPath("o.txt")!!
            val buffer = "zzzzz".toByteArray()
            assertEquals(2, input.read(buffer, 3, 2))
            assertEquals("zzzab", String(buffer))
            UsbHost.unplugAccessory()
            idleUntil { "DETACHED_USB" in names() }
            assertEquals(-1, input.read(buffer, 0, 1))
        }
    }

    /** A device that reports no disk (its folder cannot be made) ends the analysis at once. */
    @Test
    fun accessoryWithoutDiskEndsTheAnalysis() {
        val plainFile = File(app.cacheDir, "not-a-folder").apply { writeText("") }
        withAccessory(File(plainFile, "device")) {
            idleUntil(4000) { !USBDiscoveryHelper.isAnalysing } // within the device's 10 s answer time
            assertEquals(false, USBDiscoveryHelper.isAnalysing)
            UsbHost.unplugAccessory()
            idleUntil { "DETACHED_USB" in names() }
        }
    }
}
