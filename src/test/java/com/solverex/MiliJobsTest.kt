package com.solverex

import com.facebook.react.bridge.ReadableMap
import com.solverex.reactmodule.MiliDiscoveryModule
import hoststubs.MiliDevice
import java.io.File
import java.net.URL
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The Mili jobs against the stand-in device on free loopback ports, which the settings point the code at. */
class MiliJobsTest : ModuleTestBase() {
    private val folder: File = Files.createTempDirectory("mili").toFile().apply { File(this, ".backup").mkdir() }
    private val device = MiliDevice(folder, 0, 0).also {
        System.setProperty("mili.address", "http://127.0.0.1:${it.webdavPort}")
        System.setProperty("mili.port", "${it.apiPort}")
    }
    private val mili get() = modules["MiliDiscoveryModule"] as MiliDiscoveryModule

    @After
    fun stopDevice() {
        usb.updateBackupDestination("USBStorage")
        device.close()
        System.clearProperty("mili.address")
        System.clearProperty("mili.port")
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
    }
}
