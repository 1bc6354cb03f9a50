/*
 * Backs up the device's photos and videos to a server reached through the HubClient that hub
 * returns. run lists MediaStore items with scan and skips any whose id|modified|size key is
 * already in known. It hashes each remaining item with sha, sends it in chunks through upload,
 * then stores a JPEG thumbnail. known and last live in backup.json, loaded in init and written by
 * save. The volatile progress fields are read while run works, changed reports their updates, and
 * cancelled stops the loop between items and between chunks.
 */
package app.garmetra.gallery

import android.content.Context
import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMetadataRetriever
import android.os.Build
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.HashMap

class PhotoBackup(private val context: Context, private val hub: () -> HubClient?) {
    private val file = File(context.filesDir, "backup.json")
    /**
     * Maps "id|modified|size" to the file's SHA-256 hex string; an entry marks an item as
     * uploaded, so a new size or modification time sends it again.
     */
    private val known = HashMap<String, String>()
    /**
     * total, done and uploaded count items for the current run; last holds the wall-clock
     * milliseconds of the last run that was not cancelled.
     */
    @Volatile var last = 0L; @Volatile var running = false; @Volatile var total = 0; @Volatile var done = 0; @Volatile var uploaded = 0; @Volatile var cancelled = false
    @Volatile var current = ""
    @Volatile var error = ""
    var changed: () -> Unit = {}

    init {
        // Any read or parse failure, such as no file on first launch, leaves known empty and last
        // at 0.
        runCatching {
            val j = JSONObject(file.readText())
            val k = j.getJSONObject("known"); for (key in k.keys()) known[key] = k.getString(key)
            last = j.optLong("last")
        }
    }

    /**
     * Write failures are ignored, so unsaved items are hashed again next run, and the server's
     * exists reply spares a resend.
     */
    private fun save() { runCatching { file.writeText(JSONObject().put("known", JSONObject(known)).put("last", last).toString()) } }

    fun scan(): List<Media> {
        val out = ArrayList<Media>()
        val cols = arrayOf("_id", MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE)
        // Each collection has a default MIME used when MIME_TYPE is null; a failed query drops
        // only that collection's items.
        listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "image/jpeg", MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "video/mp4").forEach { (uri, def) ->
            runCatching {
                // DATE_TAKEN is in milliseconds; when it is 0 or absent, DATE_ADDED seconds times
                // 1000 is used, so 1700000000 becomes 1700000000000.
                context.contentResolver.query(uri, cols, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")
                    ?.use { c -> while (c.moveToNext()) out.add(Media(uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ContentUris.withAppendedId(uri, c.getLong(0)), c.getString(1) ?: "photo-${c.getLong(0)}", c.getString(2) ?: def, c.getLong(3).takeIf { it > 0 } ?: c.getLong(4) * 1000, c.getLong(6), c.getLong(5), c.getLong(0))) }
            }
        }
        return out.sortedByDescending { it.taken }
    }

    private fun sha(m: Media): String? = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        // Reads 1 MiB blocks; an unopenable stream or any exception yields null.
        context.contentResolver.openInputStream(m.uri)?.use { s -> val b = ByteArray(1 shl 20); while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) } } ?: return null
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    // Resumable chunked upload: the server reports whether the file exists and how much of it it already has.
    private fun upload(m: Media, hash: String, c: HubClient): Boolean {
        // Status request whose JSON body reports either exists or the byte offset the server
        // already holds.
        val (st, b) = c.data("GET", "/v1/photos/$hash/upload")
        if (st != 200) return false
        val j = JSONObject(String(b))
        if (j.optBoolean("exists")) return true
        var off = j.optLong("offset")
        // URLEncoder turns spaces into "+", so these are swapped for %20: "My photo.jpg" becomes
        // My%20photo.jpg.
        val name = URLEncoder.encode(m.name, "UTF-8").replace("+", "%20")
        return context.contentResolver.openInputStream(m.uri)?.use { s ->
            // A skip of 0 reads a byte instead; a stream that ends before off fails the item.
            var skipped = 0L; while (skipped < off) { val n = s.skip(off - skipped).takeIf { it > 0 } ?: if (s.read() < 0) return false else 1L; skipped += n }
            val size = m.size; if (size <= 0) return false
            val buf = ByteArray(4 shl 20)
            while (off < size) {
                if (cancelled) return false
                var got = 0
                // Fills up to 4 MiB without passing size, looping over short reads; with size 10
                // MiB and off 8 MiB at most 2 MiB is read.
                while (got < buf.size && off + got < size) { val n = s.read(buf, got, minOf(buf.size - got.toLong(), size - off - got).toInt()); if (n < 0) break; got += n }
                if (got <= 0) return false
                val (st2, b2) = c.data("PUT", "/v1/photos/$hash", mapOf("X-Total" to "$size", "X-Offset" to "$off", "X-Name" to name, "X-Mime" to m.mime, "X-Taken" to "${m.taken}", "X-Device" to Build.MODEL, "Content-Type" to "application/octet-stream"), buf.copyOf(got))
                // Offset mismatch: start over with a fresh status request
                if (st2 == 409) { off = JSONObject(String(b2)).optLong("offset"); return@use upload(m, hash, c) }
                // A full server sets a message for the user and stops this item.
                if (st2 == 507) { error = "На сервере не хватает места"; return false }
                if (st2 != 200 && st2 != 201) return false
                off += got
            }
            true
        } ?: false
    }

    /**
     * Uses the same key as run, so null means the item has not been uploaded.
     */
    fun digestOf(m: Media): String? = known["${m.id}|${m.modified}|${m.size}"]

    fun thumbnail(m: Media): ByteArray? = runCatching {
        // For video, grabs the frame at one second, given in microseconds.
        val bmp = if (m.mime.startsWith("video")) MediaMetadataRetriever().run { try { setDataSource(context, m.uri); getFrameAtTime(1_000_000) } finally { release() } } ?: return null
        else {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            context.contentResolver.openInputStream(m.uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
            // Largest power-of-two sample keeping both sides at least 480: 4000x3000 stops at 4,
            // decoding 1000x750, because 8 would give 500x375.
            var sample = 1; while (opts.outWidth / (sample * 2) >= 480 && opts.outHeight / (sample * 2) >= 480) sample *= 2
            val img = context.contentResolver.openInputStream(m.uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) } ?: return null
            // Mirrored and unknown EXIF orientations map to 0 degrees.
            val deg = context.contentResolver.openInputStream(m.uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }?.let { when (it) { ExifInterface.ORIENTATION_ROTATE_90 -> 90f; ExifInterface.ORIENTATION_ROTATE_180 -> 180f; ExifInterface.ORIENTATION_ROTATE_270 -> 270f; else -> 0f } } ?: 0f
            if (deg != 0f) Bitmap.createBitmap(img, 0, 0, img.width, img.height, Matrix().apply { postRotate(deg) }, true) else img
        }
        // Shrinks the longest side to 480 and never enlarges: 1000x750 becomes 480x360.
        val scale = 480f / maxOf(bmp.width, bmp.height)
        val small = if (scale < 1f) Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true) else bmp
        ByteArrayOutputStream().also { small.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
    }.getOrNull()

    fun run() {
        // Without a client, returns before touching any state.
        val client = hub() ?: return
        synchronized(this) { if (running) return; running = true }
        cancelled = false; done = 0; uploaded = 0; current = ""; error = ""; changed()
        // The finally block clears running, saves and notifies even if scanning throws.
        try {
            val media = scan(); total = media.size
            var failed = 0
            for (m in media) {
                if (cancelled) break
                val key = "${m.id}|${m.modified}|${m.size}"
                if (known[key] == null) {
                    current = m.name
                    val hash = sha(m)
                    if (hash != null && upload(m, hash, client)) {
                        thumbnail(m)?.let { client.data("PUT", "/v1/photos/$hash/thumb", mapOf("Content-Type" to "image/jpeg"), it) }
                        // The key is recorded only after the upload succeeds, whatever the
                        // thumbnail result; saving every tenth upload bounds what a crash loses.
                        known[key] = hash; uploaded++
                        if (uploaded % 10 == 0) save()
                    } else { failed++; if (error.isEmpty()) error = "Часть снимков не отправилась, попробую ещё" }
                }
                // Notifies on every third item to limit callbacks.
                done++; if (done % 3 == 0) changed()
            }
            // The error is cleared only after a full, uncancelled run with no failures.
            if (failed == 0 && !cancelled) error = ""
            if (!cancelled) last = System.currentTimeMillis()
        } finally { running = false; current = ""; save(); changed() }
    }
}
