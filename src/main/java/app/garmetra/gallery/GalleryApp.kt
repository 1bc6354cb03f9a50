/*
 * Calls Engine's schedule from onCreate, after super.onCreate completes base application setup.
 */
package app.garmetra.gallery

import android.app.Application

class GalleryApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Фоновая синхронизация планируется при каждом старте процесса.
        Engine.of(this).schedule()
    }
}
