/*
 * Runs the backup as a scheduled job on its own thread; onStopJob only sets the backup's cancelled
 * flag and asks for a retry.
 */
package app.garmetra.gallery

import android.app.job.JobParameters
import android.app.job.JobService
import kotlin.concurrent.thread

class BackupJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        val engine = Engine.of(this)
        // Без входа или без выданного доступа — выходим сразу, задача не запускается.
        if (engine.hub == null || engine.permission != "granted") return false
        thread {
            engine.backup.run()
            jobFinished(params, false)
        }
        // True keeps the job alive until the thread calls jobFinished with no reschedule.
        return true
    }
    override fun onStopJob(params: JobParameters): Boolean {
        Engine.of(this).backup.cancelled = true
        return true
    }
}
