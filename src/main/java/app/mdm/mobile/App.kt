/*
 * Sets up process-wide services once when the process starts: theme and dynamic colours,
 * notification channels, loading of the ad-block host list, the ads SDK, background work and
 * downloads, in that order. The memory callbacks then ask the runtime for a garbage collection
 * under pressure.
 */
package app.mdm.mobile

import android.app.Application
import android.content.ComponentCallbacks2
import app.mdm.mobile.core.AdBlockEngine
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.service.Notifier
import app.mdm.mobile.ui.Look
import app.mdm.mobile.util.Background
import com.google.android.gms.ads.MobileAds
import com.google.android.material.color.DynamicColors

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Look.apply(this)
        DynamicColors.applyToActivitiesIfAvailable(this)
        Notifier.createChannels(this)
        AdBlockEngine.init(this)
        // Any throwable from ads SDK setup is swallowed, so startup always goes on to background
        // work and downloads.
        try {
            MobileAds.initialize(this) {}
            MobileAds.setAppMuted(true)
        } catch (_: Throwable) {
        }
        Background.processStarted(this)
        Downloads.start(this)
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only TRIM_MEMORY_BACKGROUND and higher levels trigger the collection hint; the lower
        // levels sent while the app is running do not.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) System.gc()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        System.gc()
    }
}
