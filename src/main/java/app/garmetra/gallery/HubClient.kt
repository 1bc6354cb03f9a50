/*
 * Talks to the photo hub: data sends one request to the hub's address plus path with the session
 * token and answers the status with the response body, the error body for 4xx and 5xx. A hub that
 * can't be reached answers status 0 and an empty body.
 */
package app.garmetra.gallery

import java.net.HttpURLConnection
import java.net.URL

class HubClient(private val url: String, private val token: String) {
    fun data(method: String, path: String, headers: Map<String, String> = emptyMap(), body: ByteArray? = null): Pair<Int, ByteArray> = runCatching {
        val c = URL(url + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.setRequestProperty("Authorization", "Bearer $token")
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) { c.doOutput = true; c.setFixedLengthStreamingMode(body.size); c.outputStream.use { it.write(body) } }
            val st = c.responseCode
            st to ((if (st >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } ?: ByteArray(0))
        } finally { c.disconnect() }
    }.getOrElse { 0 to ByteArray(0) }
}
