/*
 * The host's part, shared by Start and the tests: FolderMedia serves the files of a folder as the
 * device's MediaStore, host starts the stub hub and signs in to it as a user would, jobParameters
 * stands for what the system hands a job, and waitFor waits for the backup's worker thread.
 */
package app.garmetra.gallery

import android.app.job.JobParameters
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import org.robolectric.Robolectric
import stubs.PhotoHub
import java.io.File
import java.net.URLConnection

const val TOKEN = "session-token"

/** Images and videos told by extension; _id is the file's place in the folder's sorted list, from 1. */
class FolderMedia : ContentProvider() {
    lateinit var dir: File
    private val images = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "heif")
    private val videos = setOf("mp4", "3gp", "webm", "mkv", "mov")
    private fun files() = dir.listFiles()!!.filter { it.isFile }.sortedBy { it.name }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            val kinds = if ("video" in uri.pathSegments) videos else images
            files().forEachIndexed { i, f ->
                if (f.extension.lowercase() !in kinds) return@forEachIndexed
                newRow().add("_id", i + 1L).add(MediaColumns.DISPLAY_NAME, f.name).add(MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(f.name))
                    .add(MediaColumns.DATE_TAKEN, 0L).add(MediaColumns.DATE_ADDED, f.lastModified() / 1000).add(MediaColumns.DATE_MODIFIED, f.lastModified() / 1000)
                    .add(MediaColumns.SIZE, f.length())
            }
        }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files()[ContentUris.parseId(uri).toInt() - 1], ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

fun host(app: Context, photos: File, hubDir: File, space: Long = Long.MAX_VALUE, signIn: Boolean = true): PhotoHub {
    Robolectric.buildContentProvider(FolderMedia::class.java).create("media").get().dir = photos
    return PhotoHub(hubDir, TOKEN, space).also { if (signIn) signIn(app, it) }
}

fun signIn(app: Context, hub: PhotoHub) = app.getSharedPreferences("hub", Context.MODE_PRIVATE).edit().putString("url", hub.url).putString("token", TOKEN).commit()

fun jobParameters(): JobParameters = JobParameters.CREATOR.createFromParcel(Parcel.obtain())

fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 60_000
    while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
}
