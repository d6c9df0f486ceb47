// Replacement for Facebook's Graph API (an outside server) on this machine's loopback: the three
// calls FacebookBackup makes, served from a folder of image files. `me/photos?type=uploaded` pages
// the folder's files (a photo's id is its file name without the extension; graph.pageSize photos
// a page, default 25; `paging.next` while more follow); `/{id}?fields=…` answers the photo's node
// with its images, the file itself and a half-width PNG rendition; `/images/<file>` serves them.
// A wrong access_token (the right one is graph.token) gets Graph's OAuth error. A version prefix
// such as /v13.0 is accepted. graph.delay (ms, default 0) slows each answer as a slow network
// would. It prints each request.
// README: example/stand-in hoststubs.GraphServer <folder> [port]
package hoststubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.time.Instant
import javax.imageio.ImageIO

class GraphServer(private val folder: File, port: Int = 8090,
                  private val token: String = System.getProperty("graph.token") ?: "graph-token") : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port get() = server.address.port
    private val pageSize = Integer.getInteger("graph.pageSize", 25)
    private val delay = java.lang.Long.getLong("graph.delay", 0)
    private val gson = Gson()

    init {
        server.createContext("/") { ex ->
            val path = ex.requestURI.path.replace(Regex("^/v[0-9.]+"), "")
            val query = ex.requestURI.query.orEmpty().split("&").associate { it.substringBefore("=") to it.substringAfter("=", "") }
            val base = "http://${ex.requestHeaders.getFirst("Host")}${ex.requestURI.path.removeSuffix(path)}"
            val (code, type, body) = try { answer(path, query, base) } catch (e: Exception) { json(500, error("$e")) }
            Thread.sleep(delay)
            println("GET ${ex.requestURI.path} -> $code ${if (type == JSON) body.decodeToString() else "$type, ${body.size} bytes"}")
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    private fun answer(path: String, query: Map<String, String>, base: String): Triple<Int, String, ByteArray> {
        val photos = folder.listFiles { f: File -> f.isFile }.orEmpty().sortedBy { it.name }
        if (path.startsWith("/images/")) {
            val file = File(folder, path.removePrefix("/images/")).takeIf { it.isFile } ?: return json(404, error("No such image"))
            val width = query["width"]?.toInt()
                ?: return Triple(200, URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream", file.readBytes())
            val image = ImageIO.read(file)
            val half = BufferedImage(width, image.height * width / image.width, BufferedImage.TYPE_INT_RGB)
            half.createGraphics().apply { drawImage(image, 0, 0, half.width, half.height, null); dispose() }
            return Triple(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(half, "png", it) }.toByteArray())
        }
        if (query["access_token"] != token) return json(400, error("Invalid OAuth access token.", 190))
        if (path == "/me/photos") {
            val from = query["after"]?.let { after -> photos.indexOfFirst { id(it) == after } + 1 } ?: 0
            val page = photos.drop(from).take(pageSize)
            val paging = if (page.isEmpty()) null else mutableMapOf<String, Any>("cursors" to mapOf("before" to id(page.first()), "after" to id(page.last())))
            if (from + page.size < photos.size) paging?.put("next", "$base/me/photos?type=uploaded&access_token=$token&after=${id(page.last())}")
            return json(200, mapOf("data" to page.map { mapOf("id" to id(it), "created_time" to time(it)) }, "paging" to paging))
        }
        val file = photos.firstOrNull { "/" + id(it) == path } ?: return json(404, error("Unsupported get request.", 100))
        val image = ImageIO.read(file)
        val images = listOfNotNull(
            image?.let { mapOf("width" to it.width / 2, "height" to it.height / 2, "source" to "$base/images/${file.name}?width=${it.width / 2}") },
            mapOf("width" to (image?.width ?: 0), "height" to (image?.height ?: 0), "source" to "$base/images/${file.name}"))
        val node = mapOf("id" to id(file), "name" to file.name, "created_time" to time(file), "updated_time" to time(file), "images" to images)
        val fields = query["fields"]?.split(",") ?: node.keys
        return json(200, node.filterKeys { it == "id" || it in fields })
    }

    private fun id(file: File) = file.nameWithoutExtension
    private fun time(file: File) = Instant.ofEpochMilli(file.lastModified()).toString()
    private fun error(message: String, code: Int = 1) = mapOf("error" to mapOf("message" to message, "type" to "OAuthException", "code" to code))
    private fun json(code: Int, value: Any) = Triple(code, JSON, gson.toJson(value).toByteArray())

    override fun close() = server.stop(0)

    companion object {
        private const val JSON = "application/json"

        @JvmStatic
        fun main(args: Array<String>) {
            val server = GraphServer(File(args[0]), args.getOrNull(1)?.toInt() ?: 8090)
            println("Graph API on http://127.0.0.1:${server.port}/v13.0 over ${File(args[0]).absolutePath}, access token ${server.token}")
        }
    }
}
