// The start: plays React Native's part under Robolectric. It creates the real USBDiscoveryPackage and
// its modules, reads calls from standard input and prints promises, callbacks and events.
// Lines: `<Module>.<method> <JSON args…>`, `reply <eventName> <JSON>`, `wait <ms>`, `open SDKTestActivity`,
// and the user's USB lines (UsbHost): `plug stick <image>`, `unplug stick`, `plug accessory`, `unplug accessory`, `yes`, `no`,
// `sdcard insert|remove …` and `pick <folder>|cancel` (SdCardHost).
// The phone's settings are system properties `phone.*` (README); after each line it prints the activities started.
package com.solverex.example

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.Settings
import android.widget.TextView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.solverex.R
import com.solverex.USBDiscoveryPackage
import com.solverex.sdktest.SDKTestActivity
import me.tom.react.event.ReactEventEmitter
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.system.exitProcess

/**
 * Runs HostRun through JUnitCore so that Robolectric's runner sets up the Android environment
 * before run reads any input. Each failure's stack trace goes to standard error, and the exit code
 * is 1 if any test failed, else 0.
 */
object HostMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(HostRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * Each listed shadow replaces its Android class for the whole run; ShadowUsbHostManager is the one
 * that turns UsbManager.requestPermission into a dialog that `yes` or `no` lines answer.
 */
@RunWith(RobolectricTestRunner::class) // not a *Test name: surefire skips it
@Config(shadows = [hoststubs.ShadowUsbStickConnection::class, ShadowUsbHostManager::class, hoststubs.ShadowDocumentsProvider::class,
    hoststubs.NsdManagerStandIn::class, hoststubs.ConnectivityManagerStandIn::class])
class HostRun {
    /**
     * A getter, so each use fetches the shadow of the main looper afresh.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Test
    fun run() {
        // Sets up the phone once, prints every module with its constants, then handles standard
        // input until it ends. The settings, volumes and providers set here last for the whole
        // session.
        val app = RuntimeEnvironment.getApplication()
        // Queries that modules send to the contacts authority reach this provider.
        Robolectric.setupContentProvider(hoststubs.ContactsProviderStandIn::class.java, android.provider.ContactsContract.AUTHORITY)
        val context = ReactApplicationContext(app)
        val sdCard = SdCardHost(context)
        // The current activity must exist before any line is read: SdCardHost.pick answers results
        // through it, and modules start their activities from it.
        context.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Every event that a module emits prints as one line: `event <name> <json>`.
        context.eventListener = { name, data -> println("event $name ${json(data)}") }
        // With no phone.ssid or phone.ip set, the wifi is "HomeWifi" at 127.0.0.1.
        setWifi(app, setting("ssid") ?: "HomeWifi", setting("ip") ?: "127.0.0.1")
        setting("name")?.let { Settings.Global.putString(app.contentResolver, Settings.Global.DEVICE_NAME, it) }
        // Without phone.id, the id comes from the IP string's hashCode in hex, zero-padded to 16
        // digits, so the same IP gives the same id on every run; a negative hash prints as its
        // unsigned 32-bit value.
        val androidId = setting("id") ?: "%016x".format((setting("ip") ?: "127.0.0.1").hashCode()) // every phone has one
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        setting("battery")?.let {
            shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, it.toInt())
        }
        // StatFs gets the host disk's real figures for the external storage directory.
        registerStatFs(Environment.getExternalStorageDirectory())
        addVolume(StorageVolumeBuilder("primary", app.getExternalFilesDir(null)!!, "Internal shared storage",
            Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build())
        // Input lines refer to modules by getName, the part before the dot; if two modules share a
        // name, associateBy keeps the later one.
        val modules = USBDiscoveryPackage().createNativeModules(context).associateBy { it.getName() }
        // React Native reads each module's name and constants when it loads the module.
        modules.values.forEach { println("module ${it.getName()} ${json((it as? ReactContextBaseJavaModule)?.getConstants()?.let { c -> JSONObject(c) })}") }
        // Order matters: comments, `wait`, `reply` and `open` are checked before the USB words and
        // the card lines, and anything left is treated as a module call.
        System.`in`.bufferedReader().lineSequence().forEach { raw ->
            val line = raw.trim()
            try {
                when {
                    line.isEmpty() || line.startsWith("#") -> {}
                    // `wait 500` runs the main looper for about 500 ms of real time; a value that
                    // is not a number throws and prints as an error.
                    line.startsWith("wait ") -> runFor(line.substringAfter(' ').trim().toLong())
                    line.startsWith("reply ") -> {
                        // The limit of 2 keeps spaces inside the JSON; a `reply <name>` line with
                        // no JSON fails the destructuring and prints an error.
                        val (name, data) = line.substringAfter(' ').trim().split(Regex("\\s+"), 2)
                        // JSON that is not an object sends null as the reply data.
                        val ok = ReactEventEmitter.reply(name, toJs(JSONTokener(data).nextValue()) as? ReadableMap)
                        if (!ok) println("no event $name waits for a reply")
                    }
                    line == "open SDKTestActivity" -> openSdkTest()
                    // Only the first word is checked, so both `yes` and `plug stick img` go to
                    // UsbHost.
                    line.substringBefore(' ') in listOf("plug", "unplug", "yes", "no") -> UsbHost.input(line)
                    line.startsWith("sdcard ") || line.startsWith("pick ") -> sdCard.run(line)
                    else -> call(modules, line)
                }
            } catch (e: Throwable) {
                // method.invoke wraps a module's exception in InvocationTargetException, so the
                // cause is printed when there is one.
                println("error ${e.cause ?: e}")
            }
            // After every line, errors included, work due on the looper runs before the started
            // activities are printed.
            runFor(0)
            printStartedActivities(app)
        }
    }

    /** A phone setting from example/run's command line: `-Dphone.<name>=<value>`. */
    private fun setting(name: String): String? = System.getProperty("phone.$name")

    /** What Android would show: each activity started since the last line, with the files it carries. */
    private fun printStartedActivities(app: Application) {
        // Each nextStartedActivity call takes one activity off the queue, so the loop prints them
        // in order and returns at the first null.
        while (true) println("activity " + describe(shadowOf(app).nextStartedActivity ?: return))
    }

    /**
     * Prints the action and the data string (either may print as null), then each extra that is an
     * Intent (described recursively in parentheses), a Uri, or a list holding at least one Uri;
     * all other extras are left out.
     */
    private fun describe(intent: Intent): String = (listOf(intent.action, intent.dataString) +
        intent.extras?.keySet().orEmpty().mapNotNull { key ->
            when (val value = intent.extras?.get(key)) {
                is Intent -> "$key=(${describe(value)})"
                is Uri -> "$key=$value"
                is List<*> -> if (value.any { it is Uri }) "$key=$value" else null
                else -> null
            }
        }).joinToString(" ")

    /**
     * The SSID and address set here are what WifiManager.getConnectionInfo returns to the modules.
     */
    private fun setWifi(context: Context, ssid: String, ip: String) {
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setInetAddress(InetAddress.getByName(ip))
        shadowOf(context.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
    }

    /** Runs the main looper for ms of real time, so posted work and background jobs can finish. */
    private fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        var last = System.currentTimeMillis() - 10
        do {
            val now = System.currentTimeMillis()
            // The looper's clock advances by the wall time since the last step. Because `last`
            // starts 10 ms back, even runFor(0), whose do-while body runs once, moves the clock
            // about 10 ms and runs the tasks due by then.
            looper.idleFor(Duration.ofMillis(now - last)) // the looper's clock keeps up with real time
            last = now
            // runFor(0) skips the sleep and returns after a single pass.
            if (ms > 0) Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }

    private fun openSdkTest() {
        // The activity gets 4000 ms of real time to finish its work before its tvLog text is
        // printed; use closes the controller afterwards.
        Robolectric.buildActivity(SDKTestActivity::class.java).setup().use { controller ->
            runFor(4000)
            println("screen " + controller.get().findViewById<TextView>(R.id.tvLog).text)
        }
    }

    private fun call(modules: Map<String, NativeModule>, line: String) {
        val head = line.substringBefore(' ')
        val module = modules[head.substringBefore('.')] ?: return println("no module ${head.substringBefore('.')}")
        // Takes the first public method with that name that carries @ReactMethod; for overloads,
        // that is whichever reflection lists first.
        val method = module.javaClass.methods.firstOrNull {
            it.name == head.substringAfter('.') && it.isAnnotationPresent(ReactMethod::class.java)
        } ?: return println("no method $head")
        // Arguments are the JSON values after the first space, read one at a time; with no space
        // the tokener is empty.
        val tokener = JSONTokener(line.substringAfter(' ', ""))
        // Each parameter consumes one value in order, except Promise and Callback parameters,
        // which take a printing object. For example, `Mod.m 3 "x"` on (Int, String, Promise) gets
        // 3, "x" and a PrintingPromise, and a parameter with no value left gets null.
        val params = method.parameterTypes.map { type ->
            when (type) {
                Promise::class.java -> PrintingPromise()
                Callback::class.java -> Callback { args -> println("callback ${json(args.toList())}") }
                else -> {
                    val value = if (tokener.more()) toJs(tokener.nextValue()) else null
                    // A JSON number is converted to the parameter's type: 3 becomes 3.0 for a
                    // double, and any type other than Int or Long also receives a Double.
                    if (value is Number) when (type) {
                        Int::class.javaPrimitiveType, Int::class.javaObjectType -> value.toInt()
                        Long::class.javaPrimitiveType, Long::class.javaObjectType -> value.toLong()
                        else -> value.toDouble()
                    } else value
                }
            }
        }
        method.invoke(module, *params.toTypedArray())
    }

    /**
     * Only the top-level object or array becomes a ReadableMap or ReadableArray; nested values
     * stay plain maps and lists, the form Arguments.makeNativeMap and makeNativeArray take.
     */
    private fun toJs(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> Arguments.makeNativeMap(value.keys().asSequence().associateWith { plain(value.get(it)) })
        is JSONArray -> Arguments.makeNativeArray((0 until value.length()).map { plain(value.get(it)) })
        else -> value
    }

    private fun plain(value: Any?): Any? = when (value) {
        JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        else -> value
    }

    /** Prints how it settles; the first settlement wins, as in React Native. */
    private class PrintingPromise : Promise {
        /**
         * compareAndSet lets only the first resolve or reject print, even when modules settle from
         * different threads.
         */
        private val settled = AtomicBoolean()
        override fun resolve(value: Any?) { if (settled.compareAndSet(false, true)) println("resolve ${json(value)}") }
        override fun reject(code: String, message: String?) { if (settled.compareAndSet(false, true)) println("reject $code $message") }
        /**
         * The other overloads all go through the two-argument reject, so they share the same flag.
         */
        override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
        override fun reject(throwable: Throwable) = reject("ERROR", throwable.message)
        override fun reject(message: String) = reject("ERROR", message)
    }
}

/** Android's StatFs reports the real total, free and available bytes of the disk behind the folder. */
fun registerStatFs(dir: File) {
    // Each byte figure is divided by the shadow's block size and rounded down, so StatFs reports
    // whole blocks and any remainder under one block is dropped.
    val block = ShadowStatFs.BLOCK_SIZE.toLong()
    ShadowStatFs.registerStats(dir, (dir.totalSpace / block).toInt(), (dir.freeSpace / block).toInt(), (dir.usableSpace / block).toInt())
}

/** A mounted volume in StorageManager, with its folder's figures in StatFs. */
fun addVolume(volume: StorageVolume) {
    // The volume must have a directory, or the !! throws.
    registerStatFs(volume.directory!!)
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java)).addStorageVolume(volume)
}

/** Takes the volumes that match out of StorageManager, as when a card or stick comes out. */
fun removeVolumes(gone: (StorageVolume) -> Boolean) {
    val storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java)
    // Rebuilds the list from the volumes that do not match; with no match, the same volumes are
    // added back.
    val kept = storage.storageVolumes.filterNot(gone)
    shadowOf(storage).run { resetStorageVolumeList(); kept.forEach { addStorageVolume(it) } }
}

/**
 * Maps and arrays print as JSON text, and strings are quoted with escaped slashes turned back into
 * "/" so paths print as written. A list's ReadableMap or ReadableArray items are parsed back so
 * they nest as JSON, and anything else, null included, prints through toString.
 */
private fun json(value: Any?): String = when (value) {
    is ReadableMap -> JSONObject(value.toHashMap() as Map<*, *>).toString()
    is ReadableArray -> JSONArray(value.toArrayList()).toString()
    is String -> JSONObject.quote(value).replace("\\/", "/")
    is List<*> -> JSONArray(value.map { if (it is ReadableMap || it is ReadableArray) JSONTokener(json(it)).nextValue() else it }).toString()
    else -> value.toString()
}
