/*
 * Sets a one-shot exact wake-up alarm that sends a broadcast with the download id to
 * DownloadSchedulerReceiver. It saves the trigger time in private preferences and can cancel both.
 * scheduleDownload and cancelSchedule must build the same action and request code, or the cancel
 * lookup will not find the alarm.
 */
package app.mdm.mobile.core

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import java.util.Calendar

/**
 * Programa descargas para iniciar automáticamente a una hora específica (una sola vez).
 */
object DownloadScheduler {
    const val ACTION_START_SCHEDULED = "app.mdm.mobile.START_SCHEDULED_DOWNLOAD"
    const val EXTRA_DOWNLOAD_ID = "scheduled_download_id"
    private const val PREFS = "mdm_download_scheduler"

    /** Programa la descarga para arrancar a las [hour]:[minute] de hoy (o mañana si ya pasó). */
    fun scheduleDownload(context: Context, downloadId: Long, hour: Int, minute: Int): Long {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Si la hora ya pasó hoy, programarla para mañana
        if (cal.timeInMillis <= System.currentTimeMillis()) {
            // A time equal to now also moves to tomorrow, so scheduling 09:00 at 14:30 fires at
            // 09:00 the next day.
            cal.add(Calendar.DAY_OF_YEAR, 1)
        }

        // Returns 0 without scheduling or storing anything, which is the same value
        // getScheduledTime returns for no schedule.
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return 0L
        val intent = Intent(context, app.mdm.mobile.service.DownloadSchedulerReceiver::class.java)
        intent.action = ACTION_START_SCHEDULED
        intent.putExtra(EXTRA_DOWNLOAD_ID, downloadId)

        // The request code is id % 10000 + 100, so id 12345 gives 2445. FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching PendingIntent.
        val pi = android.app.PendingIntent.getBroadcast(
            context, (downloadId % 10000).toInt() + 100,
            intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.timeInMillis, pi)

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("sched_$downloadId", cal.timeInMillis).apply()
        return cal.timeInMillis
    }

    /** Devuelve la hora programada (ms) o 0. */
    fun getScheduledTime(context: Context, downloadId: Long): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("sched_$downloadId", 0L)

    fun cancelSchedule(context: Context, downloadId: Long) {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, app.mdm.mobile.service.DownloadSchedulerReceiver::class.java)
        intent.action = ACTION_START_SCHEDULED
        intent.putExtra(EXTRA_DOWNLOAD_ID, downloadId)
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists. The stored time is
        // removed either way.
        val pi = android.app.PendingIntent.getBroadcast(
            context, (downloadId % 10000).toInt() + 100,
            intent, android.app.PendingIntent.FLAG_NO_CREATE or android.app.PendingIntent.FLAG_IMMUTABLE
        )
        if (pi != null) { alarm.cancel(pi); pi.cancel() }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("sched_$downloadId").apply()
    }
}
