/*
 * Handles the start broadcast for a scheduled download. It ignores other actions, and intents
 * without a non-negative id. For a valid one it starts Downloads, then resumes that single id on a
 * background coroutine, clears its schedule and posts a notice. goAsync keeps the broadcast open
 * until the finally block calls finish, whether the resume succeeded or threw.
 */
package app.mdm.mobile.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.mdm.mobile.core.DownloadScheduler
import app.mdm.mobile.core.Downloads
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Starts a download when the time DownloadScheduler set for it comes. */
class DownloadSchedulerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DownloadScheduler.ACTION_START_SCHEDULED) return
        val id = intent.getLongExtra(DownloadScheduler.EXTRA_DOWNLOAD_ID, -1L)
        if (id < 0) return
        Downloads.start(context)
        val app = context.applicationContext
        val pending = goAsync()
        CoroutineScope(Dispatchers.Default).launch {
            try {
                Downloads.resume(listOf(id))
                // The schedule is cleared only after the resume returned; if the resume throws,
                // the schedule stays and only a warning is logged.
                DownloadScheduler.cancelSchedule(app, id)
                Notifier.showScheduleStartedNotification(app)
            } catch (e: Exception) {
                Log.w("MDM", "scheduled start of $id: ${e.message}")
            } finally {
                pending?.finish()
            }
        }
    }
}
