// Stand-in for the Mili Wi-Fi storage device (a device: not rebuilt). On this machine's loopback it
// serves what MiliFileSystem and PingInterval call: WebDAV under /webdav/ over a folder (GET, PUT,
// DELETE, MKCOL, PROPFIND with Depth 0, answered by status) and the JSON API under /api/mili/.
// Disk figures come from the folder's file store; the SSID, encryption and password, the internet
// switch and the joined network (GET wifi/con_router) stay as the PUTs leave them; the battery
// (mili.battery, mili.charging) and the nearby networks (mili.networks, a JSON array) come from its
// settings. It prints each request.
// README: example/stand-in hoststubs.MiliDevice <folder> [WebDAV port] [API port]
package hoststubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files

class MiliDevice(private val root: File, webdavPort: Int = 80, apiPort: Int = 81) : AutoCloseable {
    private val gson = Gson()
    private val webdav = HttpServer.create(InetSocketAddress("127.0.0.1", webdavPort), 0)
    private val api = HttpServer.create(InetSocketAddress("127.0.0.1", apiPort), 0)
    val webdavPort get() = webdav.address.port
    val apiPort get() = api.address.port

    private val wifi = mutableMapOf("ssid" to "Mili", "am" to "WPA2PSK", "pp" to "mili1234", "et" to "AES",
        "mac" to "02:4d:49:4c:49:01", "swversion" to "1.0.0")
    private val internet = mutableMapOf("on" to "0", "ssid" to "") // the switch and the joined network
    private val battery = Integer.getInteger("mili.battery", 80)
    private val charging = System.getProperty("mili.charging") == "true"
    private val networks = System.getProperty("mili.networks") ?: """[
        {"ssid":"HomeWifi","bssid":"02:00:00:00:01:01","ch":"6","signal":"-48","am":"WPA2PSK","et":"AES"},
        {"ssid":"CafeNet","bssid":"02:00:00:00:01:02","ch":"11","signal":"-71","am":"OPEN","et":"NONE"}]"""

    init {
        root.mkdirs()
        webdav.createContext("/webdav/") { ex -> handle(ex, null) { dav(ex, File(root, ex.requestURI.path.removePrefix("/webdav/"))) } }
        api.createContext("/api/mili/") { ex ->
            val sent = ex.requestBody.readBytes().decodeToString()
            handle(ex, sent) { api(ex.requestMethod + " " + ex.requestURI.path.removePrefix("/api/mili/"), sent) }
        }
        webdav.start()
        api.start()
    }

    private fun dav(ex: HttpExchange, file: File): Pair<Int, ByteArray> = when (ex.requestMethod) {
        "GET" -> if (file.isFile) 200 to file.readBytes() else 404 to ByteArray(0)
        "PUT" -> if (!file.parentFile.isDirectory || file.isDirectory) 409 to ByteArray(0)
            else { file.outputStream().use { ex.requestBody.copyTo(it) }; 201 to ByteArray(0) }
        "DELETE" -> (if (file.exists() && file.deleteRecursively()) 204 else 404) to ByteArray(0)
        "MKCOL" -> when {
            file.exists() -> 405
            !file.parentFile.isDirectory -> 409
            else -> { file.mkdir(); 201 }
        } to ByteArray(0)
        "PROPFIND" -> (if (file.exists()) 207 else 404) to ByteArray(0) // the status alone: the code reads no body
        else -> 405 to ByteArray(0)
    }

    /** Answers JSON; a PUT that the code checks by status alone gets the status alone. */
    private fun api(call: String, body: String): Pair<Int, ByteArray> {
        val sent = body.takeIf { it.isNotBlank() }?.let { gson.fromJson(it, Map::class.java) }
        val answer: Any? = when (call) {
            "GET status/disk" -> mapOf("mount" to root.isDirectory, "ts" to "${root.totalSpace}", "fs" to "${root.usableSpace}",
                "file_system" to if (Files.getFileStore(root.toPath()).type() == "exfat") 2 else 1)
            "GET status/battery" -> mapOf("bat" to battery, "charge" to charging)
            "GET wifi/con_router" -> internet
            "PUT wifi/con_router" -> sent?.let { internet["on"] = "${it["on"]}"; "" }
            "GET wifi/router" -> gson.fromJson(networks, List::class.java)
            "PUT wifi/router" -> sent?.takeIf { s -> gson.fromJson(networks, List::class.java).any { (it as Map<*, *>)["ssid"] == s["ssid"] } }
                ?.also { internet["ssid"] = "${it["ssid"]}" }
            "GET wifi/passwd" -> wifi
            "PUT wifi/passwd" -> sent?.let {
                listOf("ssid", "am", "et").forEach { k -> wifi[k] = "${it[k]}" }
                wifi["pp"] = it["pp"]?.toString() ?: ""
                ""
            }
            else -> null
        }
        return when (answer) {
            null -> 404 to ByteArray(0)
            "" -> 200 to ByteArray(0)
            else -> 200 to gson.toJson(answer).toByteArray()
        }
    }

    /** Sends the answer and prints the request: for the API, with what was sent and answered. */
    private fun handle(ex: HttpExchange, sent: String?, answer: () -> Pair<Int, ByteArray>) {
        val (code, body) = try { answer() } catch (e: Exception) { 500 to "$e".toByteArray() }
        println("${ex.requestMethod} ${ex.requestURI.path} ${sent ?: ""} -> $code ${if (sent != null) body.decodeToString() else ""}".trim())
        if (body.isEmpty()) ex.sendResponseHeaders(code, -1) else {
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        ex.close()
    }

    override fun close() {
        webdav.stop(0)
        api.stop(0)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val device = MiliDevice(File(args[0]), args.getOrNull(1)?.toInt() ?: 80, args.getOrNull(2)?.toInt() ?: 81)
            println("Mili device on 127.0.0.1: WebDAV :${device.webdavPort}/webdav/ over ${File(args[0]).absolutePath}, API :${device.apiPort}/api/mili/")
        }
    }
}
