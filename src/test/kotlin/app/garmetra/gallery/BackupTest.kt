/*
 * Runs the photo backup under Robolectric against the stub hub, with a temporary folder served as
 * the MediaStore by host. Each test builds its own folders and hub and drives the same PhotoBackup
 * the services use, through Engine.of. Results are read back from the hub's files and request log,
 * and from digestOf, the backup's record of what it sent.
 */
package app.garmetra.gallery

import android.Manifest.permission.READ_MEDIA_IMAGES
import android.Manifest.permission.READ_MEDIA_VIDEO
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class BackupTest {
    @get:Rule val tmp = TemporaryFolder()
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val photos by lazy { tmp.newFolder() }
    private val hubDir by lazy { tmp.newFolder() }
    /**
     * Robolectric gives each test a new application, so Engine.of makes a new Engine and a new
     * PhotoBackup for each test.
     */
    private val backup by lazy { Engine.of(app).backup }

    private fun jpeg(name: String, width: Int = 640, height: Int = 480) = File(photos, name).also { f ->
        f.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
    /**
     * The stub hub renames an upload to the hex SHA-256 of its bytes only after the last chunk
     * arrives and the digest matches, so this file exists only for a complete upload.
     */
    private fun held(f: File) = File(hubDir, hex(MessageDigest.getInstance("SHA-256").digest(f.readBytes())))

    @Test
    fun `app start plans the periodic backup job on an unmetered network`() {
        // The test schedules nothing itself, so the single pending job must come from the
        // application's start.
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        assertEquals(listOf(1, BackupJobService::class.java.name), listOf(job.id, job.service.className))
        assertTrue(job.isPeriodic && job.networkType == JobInfo.NETWORK_TYPE_UNMETERED)
    }

    @Test
    fun `scheduled job runs only signed in with media permission`() {
        val photo = jpeg("a.jpg")
        // Without signIn the preferences hold no token, so Engine.hub is null.
        val hub = host(app, photos, hubDir, signIn = false)
        val service = Robolectric.buildService(BackupJobService::class.java).create().get()
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
        // In the first case permission is granted but nobody is signed in. In the second the user
        // is signed in but permission is denied. Both must refuse and send nothing to the hub.
        assertFalse(service.onStartJob(jobParameters()))
        shadowOf(app).denyPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
        signIn(app, hub)
        assertFalse(service.onStartJob(jobParameters()))
        assertTrue(hub.log.isEmpty())

        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)
        assertTrue(service.onStartJob(jobParameters()))
        // onStartJob returns true before the work ends, so the test polls until the job reports
        // itself finished.
        waitFor { shadowOf(service).isJobFinished }
        assertTrue(held(photo).exists() && !shadowOf(service).isRescheduleNeeded)
        // Returning true from onStopJob asks the system to reschedule, and the backup must be
        // marked cancelled.
        assertTrue(service.onStopJob(jobParameters()) && backup.cancelled)
    }

    @Test
    fun `foreground service backs up under notification 1, then removes it and stops`() {
        val photo = jpeg("a.jpg")
        host(app, photos, hubDir)
        val service = Robolectric.buildService(BackupService::class.java).create().startCommand(0, 1).get()
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        waitFor { shadowOf(service).isStoppedBySelf }
        assertTrue(held(photo).exists() && shadowOf(service).notificationShouldRemoved)
    }

    @Test
    fun `run sends each new item once, with its thumbnail, and remembers it`() {
        val photo = jpeg("a.jpg")
        val hub = host(app, photos, hubDir)
        val item = backup.scan().single()
        assertNull(backup.digestOf(item))
        backup.run()
        val stored = held(photo)
        assertEquals(stored.name, backup.digestOf(item))
        assertArrayEquals(photo.readBytes(), stored.readBytes())
        assertTrue(File(hubDir, "${stored.name}.jpg").length() > 0 && backup.last > 0)

        hub.log.clear()
        backup.run()
        // A fresh PhotoBackup also sends nothing, so the record of sent items outlives a single
        // instance.
        PhotoBackup(app) { Engine.of(app).hub }.run()
        assertEquals(emptyList<String>(), hub.log)
    }

    @Test
    fun `run resumes an item the hub holds in part from the hub's offset`() {
        val files = listOf(jpeg("a.jpg"), jpeg("b.jpg", 320, 240))
        val hub = host(app, photos, hubDir)
        // b.jpg's stream skips nothing, so it is read up to the offset instead.
        shadowOf(app.contentResolver).registerInputStreamSupplier(backup.scan().single { it.name == "b.jpg" }.uri) { object : ByteArrayInputStream(files[1].readBytes()) { override fun skip(n: Long) = 0L } }
        // Sends the first 1000 bytes of each file at offset 0, with X-Total set to the full
        // length. The hub then keeps a 1000-byte .part and reports offset 1000.
        val paths = files.map { f -> "/v1/photos/${held(f).name}".also { Engine.of(app).hub!!.data("PUT", it, mapOf("X-Offset" to "0", "X-Total" to "${f.length()}"), f.readBytes().copyOf(1000)) } }
        hub.log.clear()
        backup.run()
        files.zip(paths).forEach { (f, path) ->
            assertEquals(listOf("PUT $path 1000"), hub.log.filter { it.startsWith("PUT $path ") })
            assertArrayEquals(f.readBytes(), held(f).readBytes())
        }
    }

    @Test
    fun `a full or unreachable hub leaves its message and records nothing`() {
        jpeg("a.jpg")
        // A video of 2 GiB or more is read in chunks like any other item.
        val video = File(photos, "big.mp4").also { f -> RandomAccessFile(f, "rw").use { it.setLength(1L shl 31) } }
        // With space 100, any chunk that would take the hub's folder past 100 bytes gets 507.
        host(app, photos, hubDir, space = 100)
        backup.run()
        assertEquals("На сервере не хватает места", backup.error)
        assertTrue(backup.scan().all { backup.digestOf(it) == null })

        video.delete()
        // A new signed-in hub is stopped at once. The stored URL then points at a closed port, and
        // HubClient answers status 0.
        host(app, photos, hubDir).stop()
        backup.run()
        assertEquals("Часть снимков не отправилась, попробую ещё", backup.error)
        assertNull(backup.digestOf(backup.scan().single()))
    }

    @Test
    fun `run without a sign-in changes nothing`() {
        jpeg("a.jpg")
        val hub = host(app, photos, hubDir, signIn = false)
        var changes = 0
        backup.changed = { changes++ }
        backup.run()
        assertEquals(listOf(0, 0), listOf(changes, backup.total))
        assertTrue(backup.last == 0L && hub.log.isEmpty())
    }

    @Test
    fun `scan lists images and videos newest first with default dates and types`() {
        host(app, photos, hubDir)
        // Times are in milliseconds. FolderMedia reports DATE_TAKEN 0 and the other dates in
        // seconds, so the expected taken values equal the modified time; these are whole seconds,
        // so nothing is lost.
        mapOf("old.heic" to 1_600_000_000_000, "clip.3gp" to 1_700_000_000_000, "new.jpg" to 1_750_000_000_000)
            .forEach { (name, time) -> File(photos, name).apply { writeText("x"); setLastModified(time) } }
        val media = backup.scan()
        assertEquals(listOf("new.jpg", "clip.3gp", "old.heic"), media.map { it.name })
        assertEquals(listOf(false, true, false), media.map { it.video })
        assertEquals(listOf(1_750_000_000_000, 1_700_000_000_000, 1_600_000_000_000), media.map { it.taken })
        // For clip.3gp and old.heic the expected types are scan's defaults for a video and an
        // image.
        assertEquals(listOf("image/jpeg", "video/mp4", "image/jpeg"), media.map { it.mime })
    }

    @Test
    fun `thumbnail shrinks to 480 on the long side and turns by EXIF orientation`() {
        jpeg("a.jpg", 1000, 750)
        // EXIF orientation 6 is a quarter turn, so the sides swap once it is applied.
        ExifInterface(jpeg("b.jpg", 1000, 750)).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        host(app, photos, hubDir)
        val sizes = backup.scan().sortedBy { it.name }.map { m ->
            val thumb = backup.thumbnail(m)!!
            BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(thumb, 0, thumb.size, it) }.let { "${it.outWidth}x${it.outHeight}" }
        }
        // Scaling 1000x750 so the long side is 480 uses a factor of 0.48 and gives 480x360. b.jpg,
        // turned by its orientation, gives 360x480.
        assertEquals(listOf("480x360", "360x480"), sizes)
    }
}
