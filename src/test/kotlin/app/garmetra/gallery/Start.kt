/*
 * The start (see README): hosts the app under Robolectric as a device would, with -Dphotos=DIR as
 * its MediaStore and the stub hub as its server, runs the backup as the planned job or, with
 * -Drun=service, as the foreground service, and prints what the hub then holds.
 */
package app.garmetra.gallery

import android.Manifest
import android.app.Notification
import android.app.job.JobInfo
import android.app.job.JobScheduler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // -Dhub names the folder the hub keeps its files in; without it, a new temporary folder is
        // used.
        val hubDir = System.getProperty("hub")?.let(::File) ?: Files.createTempDirectory("hub").toFile()
        // -Dspace caps the hub's bytes, and -Dsignin=false skips the sign-in.
        val hub = host(app, File(System.getProperty("photos")), hubDir, System.getProperty("space")?.toLong() ?: Long.MAX_VALUE, System.getProperty("signin") != "false")
        // -Dgrant=false withholds the media permissions.
        if (System.getProperty("grant") != "false") shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val job = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs.single()
        // intervalMillis / 60_000 gives minutes, for example 360 for the six-hour period that
        // Engine.schedule sets.
        println("planned: job ${job.id} ${job.service.shortClassName}, periodic ${job.isPeriodic} every ${job.intervalMillis / 60_000} min, unmetered network ${job.networkType == JobInfo.NETWORK_TYPE_UNMETERED}")
        if (System.getProperty("run") == "service") {
            val service = shadowOf(Robolectric.buildService(BackupService::class.java).create().startCommand(0, 1).get())
            val extras = service.lastForegroundNotification.extras
            println("foreground: notification ${service.lastForegroundNotificationId} \"${extras.getString(Notification.EXTRA_TITLE)}\": ${extras.getString(Notification.EXTRA_TEXT)}")
            waitFor { service.isStoppedBySelf }
            println("service stopped itself, notification removed ${service.notificationShouldRemoved}")
        } else {
            val service = Robolectric.buildService(BackupJobService::class.java).create().get()
            // This is false when nobody is signed in or the permission is missing. Nothing then
            // runs, so there is nothing to wait for.
            val started = service.onStartJob(jobParameters())
            println("onStartJob: $started")
            if (started) waitFor { shadowOf(service).isJobFinished }
        }
        // The hub is stopped before its folder is read, so no request changes it during the
        // listing.
        hub.stop()
        // Only finished uploads carry a bare 64-hex name, so .part, .properties and .jpg files are
        // skipped.
        hubDir.listFiles { f -> f.name.matches(Regex("[0-9a-f]{64}")) }!!.forEach { f ->
            val p = Properties().apply { File(hubDir, "${f.name}.properties").inputStream().use { load(it) } }
            println("held: ${URLDecoder.decode(p.getProperty("name"), "UTF-8")} ${p.getProperty("mime")} ${f.length()} bytes sha-256 ${f.name} thumbnail ${File(hubDir, "${f.name}.jpg").length()} bytes")
        }
        // Counts data PUTs and leaves out thumbnails; rejected requests are counted too.
        println("hub received ${hub.log.count { it.startsWith("PUT") && !it.endsWith("/thumb") }} chunks")
        with(Engine.of(app).backup) { println("backup: total $total, done $done, uploaded $uploaded, error \"$error\", last $last") }
    }
}
