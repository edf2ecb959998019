package app.mdm.mobile.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.RemoteConfig
import app.mdm.mobile.util.Background
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The download keep-alive.
 *
 * It runs in the foreground while downloads are active and folds them into one
 * progress line. It keeps the CPU awake and the wifi on while downloads are busy,
 * and stops itself shortly after nothing is active any more.
 */
class DownloadService : Service() {

  private val scope = MainScope()
  private var ending: Job? = null
  private var shown: Notifier.Shown? = null

  private var wakeLock: PowerManager.WakeLock? = null
  private var wifiLock: WifiManager.WifiLock? = null

  override fun onCreate() {
    super.onCreate()
    running = true
    // A service started with startForegroundService must call startForeground soon, so this runs
    // before anything else in onCreate.
    goForeground()

    wakeLock = getSystemService(PowerManager::class.java)
      ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "mdm:downloads")
      ?.apply { setReferenceCounted(false) }
    @Suppress("DEPRECATION")
    wifiLock = (applicationContext.getSystemService(WIFI_SERVICE) as? WifiManager)
      ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mdm:downloads")
      ?.apply { setReferenceCounted(false) }
    Downloads.serviceStarted()

    Background.noteDownloading(this, true)
    // The battery broadcast is sticky, so registering delivers the current level right away and
    // the check runs at start.
    try { registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) } catch (_: Exception) {}

    scope.launch { Downloads.state.collect { show(it) } }
  }

  // Battery Protection: pause downloads when battery is critically low
  // and not charging
  private val batteryReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action != Intent.ACTION_BATTERY_CHANGED) return
      val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
      val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
      val charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1).let {
        it == BatteryManager.BATTERY_STATUS_CHARGING || it == BatteryManager.BATTERY_STATUS_FULL
      }
      // A level or scale of -1 means the extra was absent; this also avoids dividing by zero.
      if (level <= 0 || scale <= 0) return
      // For example, level 45 with scale 500 gives 9, which counts as low.
      val pct = level * 100 / scale
      if (pct <= 10 && !charging && RemoteConfig.isBatteryPauseEnabled(context)) {
        scope.launch {
          // If the pause fails, no battery notification is shown.
          try { Downloads.pause(null) } catch (_: Exception) { return@launch }
          try { Notifier.showBatteryProtectionNotification(context) } catch (_: Exception) {}
        }
      }
    }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Sticky: the OS restarts the service if it kills it.
    goForeground()
    if (intent?.action == ACTION_PAUSE_ALL) {
      scope.launch {
        try { Downloads.pause(null) } catch (e: Exception) { Log.w(TAG, "pause all: ${e.message}") }
      }
    }
    return START_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun goForeground() {
    val snapshot = Downloads.state.value
    shown = Notifier.describe(this, snapshot)
    // The OS may refuse the foreground; the service then goes on without it.
    try {
      val type =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC else 0
      // Id 1 matches the notify in show, so updates replace this line.
      ServiceCompat.startForeground(this, Notifier.ID_PROGRESS, Notifier.progress(this, shown!!), type)
    } catch (e: RuntimeException) {
      Log.w(TAG, "not in the foreground: $e")
    }
  }

  private fun show(state: Downloads.State) {
    if (state.failure != null) {
      end()
      return
    }
    // An unready state leaves the notification, locks and timer as they are.
    if (!state.ready) return

    if (state.summary.active == 0) {
      hold(false)
      // Nothing is active: end on its own after a short pause.
      if (ending == null) ending = scope.launch { delay(1500); end() }
      return
    }

    ending?.cancel()
    ending = null
    hold(state.busy)

    val next = Notifier.describe(this, state)
    // An unchanged description skips the notify call.
    if (next == shown) return
    shown = next
    try {
      NotificationManagerCompat.from(this).notify(Notifier.ID_PROGRESS, Notifier.progress(this, next))
    } catch (_: SecurityException) {
      // Lost the grant under us: run without the line rather than die.
    }
  }

  // The CPU and wifi only stay up while downloads are busy.
  private fun hold(on: Boolean) {
    try {
      if (on) {
        // Ten minutes caps a hang.
        wakeLock?.acquire(10 * 60 * 1000L)
        // The wifi lock has no timeout, so it is only acquired while not already held.
        if (wifiLock?.isHeld == false) wifiLock?.acquire()
      } else {
        if (wakeLock?.isHeld == true) wakeLock?.release()
        if (wifiLock?.isHeld == true) wifiLock?.release()
      }
    } catch (e: RuntimeException) {
      Log.w(TAG, "locks: $e")
    }
  }

  private fun end() {
    hold(false)
    Background.noteDownloading(this, false)
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  override fun onDestroy() {
    running = false
    try { unregisterReceiver(batteryReceiver) } catch (_: Exception) {}
    Downloads.serviceStopped()
    hold(false)
    scope.cancel()
    super.onDestroy()
  }

  companion object {
    private const val TAG = "MDM"

    const val ACTION_PAUSE_ALL = "app.mdm.mobile.PAUSE_ALL"

    /**
     * Set only in onCreate and onDestroy; start reads it from any thread.
     */
    @Volatile var running = false
      private set

    /**
     * Starts the service in the foreground unless it is already running.
     */
    fun start(context: Context) {
      if (running) return
      try {
        ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
      } catch (e: RuntimeException) {
        Log.w(TAG, "the service did not start: $e")
      }
    }
  }
}
