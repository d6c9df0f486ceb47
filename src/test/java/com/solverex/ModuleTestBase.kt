/*
 * Shared scaffolding for running the React Native modules under Robolectric. RecordingPromise
 * keeps the first resolve or reject of a bridge promise. Its await pumps the main looper so
 * results posted there arrive. Tests get a promise from call and read it with resolved or
 * rejected. Each test gets a ReactApplicationContext whose listener appends every emitted event to
 * events. The package's modules are built only on first access to modules, web or usb, so shadows
 * set up earlier are in place when their constructors run.
 */
package com.solverex

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.NativeModule
import com.solverex.reactmodule.LocalWebServerModule
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

/** A Promise that records how it settled; the first settlement wins, as in React Native. */
class RecordingPromise : Promise {
    /**
     * Only the first settle counts this down; await and the two accessors read it to tell whether
     * the promise has settled.
     */
    private val latch = CountDownLatch(1)
    @Volatile var value: Any? = null
    @Volatile var code: String? = null
    @Volatile var message: String? = null
    /**
     * Bumped on every resolve or reject, later ones included, so a second settlement shows up here
     * even though it changes nothing else.
     */
    @Volatile var settlements = 0

    /**
     * The lock keeps two threads from both passing the count check; calls after the first only
     * increment settlements.
     */
    private fun settle(block: () -> Unit) = synchronized(this) { settlements++; if (latch.count > 0) { block(); latch.countDown() } }
    override fun resolve(value: Any?) = settle { this.value = value }
    override fun reject(code: String, message: String?) = settle { this.code = code; this.message = message }
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
    override fun reject(throwable: Throwable) = reject("ERROR", throwable.message)
    override fun reject(message: String) = reject("ERROR", message)

    /** Runs the main looper until the promise settles. */
    fun await(ms: Long = 20000): RecordingPromise {
        val end = System.currentTimeMillis() + ms
        // Each round idles 10 ms of fake looper time and sleeps 5 ms of real time so background
        // threads can post their results; the deadline is wall clock, 20 s by default.
        while (latch.count > 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
        assertTrue("promise not settled", latch.count == 0L)
        return this
    }

    /**
     * A resolve with null passes and returns null; only a set code fails it.
     */
    fun resolved(): Any? { await(); assertNull("rejected: $code $message", code); return value }
    fun rejected(): String { await(); assertNotNull("resolved: $value", code); return code!! }
}

@RunWith(RobolectricTestRunner::class)
abstract class ModuleTestBase {
    val app = RuntimeEnvironment.getApplication()
    val events = CopyOnWriteArrayList<Pair<String, Any?>>()
    val context = ReactApplicationContext(app).apply { eventListener = { name, data -> events += name to data } }
    /**
     * isInitialized lets stopServer skip building the modules in a test that never touched them.
     */
    private val lazyModules = lazy { USBDiscoveryPackage().createNativeModules(context).associateBy { it.getName() } }
    val modules: Map<String, NativeModule> by lazyModules
    val web get() = modules["LocalWebServerModule"] as LocalWebServerModule

    /** The server listens on the fixed port 9999 from the module's constructor: free it for the next test. */
    @After
    fun stopServer() {
        if (lazyModules.isInitialized()) web.stop(RecordingPromise())
    }
    val usb get() = modules["USBDiscoveryModule"] as USBDiscoveryModule

    fun call(block: (Promise) -> Unit) = RecordingPromise().also(block)

    /**
     * The defaults are the SSID and loopback address that the Wi-Fi, server path and discovery
     * checks expect.
     */
    fun setWifi(ssid: String = "HomeWifi", ip: String = "127.0.0.1") {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setInetAddress(InetAddress.getByName(ip))
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }
}
