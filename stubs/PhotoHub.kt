/*
 * Stand-in for the photo hub server, which can't be had here: a small working hub on the JDK's
 * HttpServer at 127.0.0.1 that serves only what PhotoBackup calls. It stores each photo in dir as
 * <sha>.part while bytes arrive and as <sha> once all X-Total bytes are held and their SHA-256 is
 * <sha>, its X- fields in <sha>.properties (name, mime, taken, ...) and its thumbnail in <sha>.jpg.
 * Requests without "Bearer <token>" get 401; a chunk that would take dir past space bytes gets
 * 507. log lists each request as "METHOD path X-Offset".
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList

class PhotoHub(private val dir: File, private val token: String, private val space: Long = Long.MAX_VALUE) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"
    val log = CopyOnWriteArrayList<String>()

    init {
        dir.mkdirs()
        server.createContext("/v1/photos/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val h = ex.requestHeaders
        log += "${ex.requestMethod} ${ex.requestURI.path} ${h.getFirst("X-Offset") ?: ""}".trim()
        if (h.getFirst("Authorization") != "Bearer $token") return reply(ex, 401)
        val (sha, action) = ex.requestURI.path.removePrefix("/v1/photos/").split("/").let { it[0] to it.getOrNull(1) }
        if (!sha.matches(Regex("[0-9a-f]{64}"))) return reply(ex, 404)
        val whole = File(dir, sha)
        val part = File(dir, "$sha.part")
        when ("${ex.requestMethod} ${action ?: ""}") {
            "GET upload" -> reply(ex, 200, if (whole.exists()) "{\"exists\":true}" else "{\"offset\":${part.length()}}")
            "PUT thumb" -> { File(dir, "$sha.jpg").writeBytes(ex.requestBody.readBytes()); reply(ex, 200) }
            "PUT " -> {
                val held = if (whole.exists()) whole.length() else part.length()
                if (h.getFirst("X-Offset")?.toLongOrNull() != held) return reply(ex, 409, "{\"offset\":$held}")
                val chunk = ex.requestBody.readBytes()
                if (dir.listFiles()!!.sumOf { it.length() } + chunk.size > space) return reply(ex, 507)
                part.appendBytes(chunk)
                Properties().apply { h.filterKeys { it.startsWith("X-") }.forEach { (k, v) -> setProperty(k.removePrefix("X-").lowercase(), v[0]) } }
                    .also { p -> File(dir, "$sha.properties").outputStream().use { p.store(it, null) } }
                if (part.length() < (h.getFirst("X-Total")?.toLongOrNull() ?: 0)) return reply(ex, 200)
                val md = MessageDigest.getInstance("SHA-256").also { md -> part.forEachBlock { b, n -> md.update(b, 0, n) } }
                val digest = md.digest().joinToString("") { "%02x".format(it) }
                if (digest != sha) { part.delete(); File(dir, "$sha.properties").delete(); return reply(ex, 400) }
                part.renameTo(whole)
                reply(ex, 201)
            }
            else -> reply(ex, 404)
        }
    }

    private fun reply(ex: HttpExchange, status: Int, body: String = "") {
        val bytes = body.toByteArray()
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}
