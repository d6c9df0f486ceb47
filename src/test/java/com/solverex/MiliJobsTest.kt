package com.solverex

import android.os.Looper
import android.provider.Settings
import com.facebook.react.bridge.ReadableMap
import com.solverex.reactmodule.MiliDiscoveryModule
import hoststubs.MiliDevice
import java.io.File
import java.net.URL
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Mili jobs against the stand-in device on free loopback ports, which the settings point the code at. */
class MiliJobsTest : ModuleTestBase() {
    private val folder: File = Files.createTempDirectory("mili").toFile().apply { File(this, ".backup").mkdir() }
    private val device = MiliDevice(folder, 0, 0).also {
        System.setProperty("mili.address", "http://127.0.0.1:${it.webdavPort}")
        System.setProperty("mili.port", "${it.apiPort}")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    }
    private val mili get() = modules["MiliDiscoveryModule"] as MiliDiscoveryModule

    @After
    fun stopDevice() {
        usb.updateBackupDestination("USBStorage")
        device.close()
        System.clearProperty("mili.address")
        System.clearProperty("mili.port")
    }

    /** Runs the main looper by [virtual] time, then waits in real time until [done] or 10 s pass. */
    private fun runFor(virtual: Duration, done: () -> Boolean) {
        shadowOf(Looper.getMainLooper()).idleFor(virtual)
        val end = System.currentTimeMillis() + 10000
        while (!done() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    @Test
    fun saveBatteryAndRename() {
        usb.updateBackupDestination("MiliStorage")
        assertEquals(0, call { usb.saveJSONFile("a.json", "{\"k\":1}", it) }.resolved())
        assertEquals("{\"k\":1}", File(folder, ".backup/a.json").readText())
        assertEquals(80, (call { mili.getMiliBatteryInfo(it) }.resolved() as ReadableMap).getInt("battery"))
        assertEquals(true, call { mili.renameMili("Desk", "WPA2PSK", "AES", "pw123456", it) }.resolved())
        val wifi = JSONObject(URL("http://127.0.0.1:${device.apiPort}/api/mili/wifi/passwd").readText())
        assertEquals("Desk" to "pw123456", wifi.getString("ssid") to wifi.getString("pp"))
        assertEquals("Desk", call { mili.getSSIDInfo(it) }.resolved())
        // another phone's lock, written with the MAC address apps get on every phone
        File(folder, ".backup/.lock").writeText("{\"lock_owner\":\"02:00:00:00:00:00\",\"lock_expire\":${System.currentTimeMillis() / 1000 + 60}}")
        assertEquals(true, call { usb.lockStatus(it) }.resolved())
        assertEquals(true, call { mili.joinInternet("CafeNet", "OPEN", "11", -71, "", "NONE", "02:00:00:00:01:02", it) }.resolved())
        assertEquals("Error", call { mili.joinInternet("NoSuchNet", "OPEN", "11", -71, "", "NONE", "02:00:00:00:01:09", it) }.rejected())
    }

    /** A copy ends its lock whether it fails (no such phone file) or succeeds with a lock write still on its way. */
    @Test
    fun copyEndsItsLock() {
        usb.updateBackupDestination("MiliStorage")
        assertEquals(-1, call { usb.copyFileFromPhoneToUSB("$folder/none.bin", "none.bin", it) }.resolved())
        val big = File.createTempFile("big", ".bin").apply { deleteOnExit(); writeBytes(ByteArray(30_000_000)) }
        assertEquals(0, call { usb.copyFileFromPhoneToUSB(big.path, "big.bin", it) }.resolved())
        Thread.sleep(1000)
        val lock = File(folder, ".backup/.lock").apply { delete() }
        runFor(Duration.ofSeconds(61)) { lock.exists() } // past the minute after which a lock is rewritten
        assertFalse(lock.exists())
    }

    /** The battery ping: an answer without "charge" counts as a failed ping; a ping answering after disconnect ends the cycle. */
    @Test
    fun batteryPing() {
        usb.updateBackupDestination("MiliStorage")
        val pings = AtomicInteger()
        var battery = MockResponse().setBody("{\"bat\":80}")
        val api = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = if (request.path!!.endsWith("battery")) battery.also { pings.incrementAndGet() }
                    else MockResponse().setBody("{\"ssid\":\"Mili\",\"am\":\"OPEN\",\"pp\":\"\",\"et\":\"NONE\",\"mac\":\"m\",\"swversion\":\"1\"}")
            }
            start()
        }
        System.setProperty("mili.port", "${api.port}")
        fun attach(n: Int) {
            mili.startPingMiliServer()
            runFor(Duration.ZERO) { events.count { it.first == "ATTACHED_USB" } == n }
            Thread.sleep(300) // the interval starts after the event
        }
        attach(1)
        runFor(Duration.ofSeconds(30)) { events.any { it.first == "DETACHED_USB" } }
        assertEquals(3, pings.get())
        assertTrue(events.any { it.first == "DETACHED_USB" })

        battery = MockResponse().setBody("{\"bat\":80,\"charge\":false}").setBodyDelay(1500, TimeUnit.MILLISECONDS)
        attach(2)
        runFor(Duration.ofSeconds(30)) { pings.get() == 4 }
        mili.disconnectMili()
        Thread.sleep(2500)
        runFor(Duration.ofSeconds(31)) { pings.get() > 4 }
        assertEquals(4, pings.get())
        api.shutdown()
    }
}
