/*
 * The application's one backup with what it needs: the hub client from the stored sign-in
 * (preferences "hub", "url" and "token", read at each call), the media permission, the foreground
 * notification and the periodic job. of gives the Engine of the running application and makes a
 * new one for a new application.
 */
package app.garmetra.gallery

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.util.concurrent.TimeUnit

class Engine private constructor(private val context: Context) {
    val hub: HubClient?
        get() {
            val p = context.getSharedPreferences("hub", Context.MODE_PRIVATE)
            return HubClient(p.getString("url", null) ?: "", p.getString("token", null) ?: return null)
        }

    /** "granted" when the photos and videos may be read, else "denied". */
    val permission: String
        get() {
            val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) listOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO) else listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            return if (needed.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) "granted" else "denied"
        }

    val backup = PhotoBackup(context) { hub }

    fun notification(): Notification {
        context.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("backup", "Резервное копирование", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(context, "backup")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("Резервное копирование")
            .setContentText("Отправляю снимки и видео на сервер")
            .setOngoing(true)
            .build()
    }

    /** Job 1: the backup, periodically, on an unmetered network. */
    fun schedule() {
        context.getSystemService(JobScheduler::class.java)!!.schedule(
            JobInfo.Builder(1, ComponentName(context, BackupJobService::class.java))
                .setPeriodic(TimeUnit.HOURS.toMillis(6))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .build(),
        )
    }

    companion object {
        private var engine: Engine? = null

        @Synchronized
        fun of(context: Context): Engine {
            val app = context.applicationContext
            return engine?.takeIf { it.context === app } ?: Engine(app).also { engine = it }
        }
    }
}
