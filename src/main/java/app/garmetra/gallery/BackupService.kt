/*
 * Runs the backup from a started foreground service: onStartCommand promotes the service with
 * notification id 1, then a worker thread runs the backup, removes the notification and stops the
 * service.
 */
package app.garmetra.gallery

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import kotlin.concurrent.thread

/** Foreground-сервис: запускает бэкап в фоне с видимым уведомлением. */
class BackupService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val engine = Engine.of(this)
        // startForeground обязан вызваться быстро — строим его до любой работы.
        runCatching {
            // API 29 and later need an explicit data-sync foreground type; runCatching swallows
            // any failure here so the backup thread still starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    1, engine.notification(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
                )
            } else {
                startForeground(1, engine.notification())
            }
        }
        thread {
            engine.backup.run()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }
}
