package app.mdm.mobile.util

import android.app.Activity
import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import app.mdm.mobile.R
import java.text.DateFormat
import java.util.Date

/** What the app does so that Android does not stop it in the background. */
object Background {

    /** How many times the app was found stopped while it was downloading. */
    private const val STOPPED_TIMES = "stopped_times"

    /** How many times we have asked, so we do not ask again and again. */
    private const val STOPPED_ASKED = "stopped_asked"

    /** We asked already, at the first download or after the app was found stopped. */
    private const val ASKED = "asked_background"

    /** The boot count while a download runs. Left over means the app was stopped there. */
    private const val DOWNLOADING_BOOT = "downloading_boot"

    /** The app's last install time while a download runs. */
    private const val DOWNLOADING_INSTALL = "downloading_install"

    /** We stop asking after that many times. */
    private const val STOPPED_ASKS = 3

    private const val TAG = "MDM"

    /** True when the app was found stopped while it was downloading. Cleared by [toAsk]. */
    @Volatile
    private var stopped = false

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

    /** Is the app allowed to run in the background without a limit. */
    fun isFree(ctx: Context): Boolean = try {
        // A missing PowerManager gives null, and only a plain true counts as allowed.
        ctx.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(ctx.packageName) == true
    } catch (e: RuntimeException) {
        false
    }

    /**
     * How many times the phone has booted. If it is different, the phone was restarted. Not every phone
     * has the setting, so when it is missing we just do not know (-1) instead of saying it was a reboot.
     */
    private fun boots(ctx: Context): Int = try {
        // getInt without a default throws when the setting is absent, and the catch turns that
        // into -1.
        Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT)
    } catch (e: Exception) {
        -1
    }

    /** When the app was last installed or updated. */
    private fun installed(ctx: Context): Long =
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime } catch (e: Exception) { 0 }

    /** True when Android's last record says the app ended by itself, crashed, did not answer, could not start or was updated. */
    private fun endedByItself(ctx: Context): Boolean {
        // The exit records exist from API 30. Below that, every unexplained death while
        // downloading counts as a stop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return false
        return try {
            val am = ctx.getSystemService(ActivityManager::class.java)
            // Pid 0 with a limit of 1 gives only the newest record, which is the end of the
            // previous process.
            am?.getHistoricalProcessExitReasons(ctx.packageName, 0, 1)?.firstOrNull()?.reason in setOf(
                ApplicationExitInfo.REASON_EXIT_SELF,
                ApplicationExitInfo.REASON_CRASH,
                ApplicationExitInfo.REASON_CRASH_NATIVE,
                ApplicationExitInfo.REASON_ANR,
                ApplicationExitInfo.REASON_INITIALIZATION_FAILURE,
                ApplicationExitInfo.REASON_PACKAGE_UPDATED,
            )
        } catch (e: RuntimeException) {
            false
        }
    }

    /**
     * A new process start.
     *
     * If the last process was downloading, the phone was not restarted, the app was not updated and
     * Android does not say the app ended by itself, the app was stopped from outside while downloading.
     */
    fun processStarted(ctx: Context) {
        val p = prefs(ctx)
        val last = p.getInt(DOWNLOADING_BOOT, Int.MIN_VALUE)
        // Int.MIN_VALUE means no download was noted. It is kept apart from -1, which
        // noteDownloading stores when the boot count is unknown.
        if (last == Int.MIN_VALUE) return   // we were not downloading, nothing to tell

        val installedWhenWriting = p.getLong(DOWNLOADING_INSTALL, 0)
        // The marker is removed before any check, so every return below still clears it and one
        // download is counted at most once.
        p.edit().remove(DOWNLOADING_BOOT).remove(DOWNLOADING_INSTALL).apply()

        val nowBoots = boots(ctx)
        // With -1 the comparison would mean nothing, so an unknown boot count never counts as a
        // stop.
        if (nowBoots < 0) return           // unknown phone, we cannot tell

        val phoneRestarted = nowBoots != last
        // installed gives 0 when the package cannot be read. If both reads failed, they match and
        // no update is seen.
        val appUpdated = installed(ctx) != installedWhenWriting
        if (phoneRestarted || appUpdated) return

        // A crash, an exit of its own or an update is not the phone stopping the app.
        if (endedByItself(ctx)) return

        // The flag lives only in this process's memory and is read by toAsk. The count below stays
        // in the preferences.
        stopped = true
        p.edit().putInt(STOPPED_TIMES, p.getInt(STOPPED_TIMES, 0) + 1).apply()
        Log.w(TAG, "the app was stopped while it was downloading")
    }

    /**
     * Note whether a download runs, with the boot count and the install time. If the process dies while
     * downloading, [processStarted] finds it at the next start.
     */
    fun noteDownloading(ctx: Context, on: Boolean) {
        val e = prefs(ctx).edit()
        if (on) {
            e.putInt(DOWNLOADING_BOOT, boots(ctx)).putLong(DOWNLOADING_INSTALL, installed(ctx))
        } else {
            e.remove(DOWNLOADING_BOOT).remove(DOWNLOADING_INSTALL)
        }
        // commit writes before it returns, unlike apply, so the marker is on disk even if the
        // process is killed right after.
        e.commit()
    }

    /** How many times we know Android stopped the app while it was downloading. For the diagnostics. */
    fun stoppedTimes(ctx: Context): Int = prefs(ctx).getInt(STOPPED_TIMES, 0)

    enum class Ask {
        /** The first download, while battery optimisation is still on for the app. */
        FIRST_DOWNLOAD,

        /** The app was stopped while it was downloading. */
        WAS_STOPPED,
    }

    /**
     * What to ask now, if anything.
     *
     * Nothing when the app is already allowed to run in the background. After a stop it is asked at most
     * [STOPPED_ASKS] times, at the first download only once.
     */
    fun toAsk(ctx: Context, active: Boolean): Ask? {
        // Clearing the flag here means a stop seen while the app was allowed does not lead to
        // asking later.
        if (isFree(ctx)) {
            stopped = false
            return null
        }
        val p = prefs(ctx)

        // The flag is used once. After STOPPED_ASKS asks it is dropped, and the first-download
        // check below decides.
        if (stopped) {
            stopped = false
            val asked = p.getInt(STOPPED_ASKED, 0)
            if (asked < STOPPED_ASKS) {
                // We asked, so the first download must not ask it again.
                p.edit().putInt(STOPPED_ASKED, asked + 1).putBoolean(ASKED, true).apply()
                return Ask.WAS_STOPPED
            }
        }

        // ASKED is only ever set, never cleared, so this question comes at most once.
        if (active && !p.getBoolean(ASKED, false)) {
            p.edit().putBoolean(ASKED, true).apply()
            return Ask.FIRST_DOWNLOAD
        }
        return null
    }

    /**
     * Send the user to "Allow background usage", already asked for this app. Falls back to the list of
     * apps, and to a message when the phone has neither screen.
     */
    fun request(activity: Activity) {
        val pkg = activity.packageName
        val direct = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$pkg"))
        val list = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)

        // Already allowed, there is nothing to ask. Open the list so it can be seen and changed.
        val intent = if (isFree(activity)) list else direct
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // This runs when the direct request screen is missing. If list was already the first
            // try, it is tried a second time.
            try {
                activity.startActivity(list)
            } catch (e: ActivityNotFoundException) {
                Files.toast(activity, R.string.setting_unavailable)
            }
        }
    }

    /** This app's page in the phone's settings, for the things there is no shortcut to. */
    fun openAppPage(activity: Activity) {
        try {
            activity.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")),
            )
        } catch (e: ActivityNotFoundException) {
            Files.toast(activity, R.string.setting_unavailable)
        }
    }

    /**
     * What Android says about why the app was stopped before. So the user can see if it was because
     * they ran low on memory, or because Android froze the process.
     */
    fun exits(ctx: Context, most: Int = 5): List<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        return try {
            val am = ctx.getSystemService(ActivityManager::class.java) ?: return emptyList()
            val fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
            // Pid 0 means records for any process, and most caps how many come back.
            am.getHistoricalProcessExitReasons(ctx.packageName, 0, most).map {
                // A null or blank description adds nothing, rather than empty parentheses.
                val note = it.description?.ifBlank { null }?.let { d -> " ($d)" } ?: ""
                "${fmt.format(Date(it.timestamp))}: ${reason(it.reason)}$note"
            }
        } catch (e: RuntimeException) {
            emptyList()
        }
    }

    /**
     * Codes not listed here show as their number.
     */
    private fun reason(code: Int): String = when (code) {
        ApplicationExitInfo.REASON_ANR -> "it did not answer"
        ApplicationExitInfo.REASON_CRASH -> "it crashed"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "it crashed (in the engine)"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "something it needs stopped"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "stopped by Android: it used too much"
        ApplicationExitInfo.REASON_EXIT_SELF -> "it ended by itself"
        ApplicationExitInfo.REASON_FREEZER -> "stopped by Android: frozen too long"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "it could not start"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "stopped by Android: the phone was short of memory"
        ApplicationExitInfo.REASON_OTHER -> "stopped by Android"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "the app was updated"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "the app was changed or stopped in the phone's settings"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "a permission was changed"
        ApplicationExitInfo.REASON_SIGNALED -> "stopped by a signal"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "stopped by the user (or swiped away)"
        ApplicationExitInfo.REASON_USER_STOPPED -> "the user was stopped"
        else -> "reason $code"
    }
}
