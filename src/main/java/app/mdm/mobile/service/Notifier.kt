/*
 * Turns download state into Android notifications. describe() reduces a Downloads.State snapshot
 * to a Shown value, and progress() renders that value as the ongoing, silent notification on the
 * low-importance channel. event() and the two fixed-message helpers post separate auto-cancelling
 * notifications on the default channel, so they never replace the progress one. createChannels
 * must run before anything is posted, because every builder names one of its two channel ids.
 * openApp supplies the tap action for all of them.
 */
package app.mdm.mobile.service

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Event
import app.mdm.mobile.core.Status
import app.mdm.mobile.ui.MainActivity
import app.mdm.mobile.util.Format
import app.mdm.mobile.util.StatusText

/**
 * Builds and posts the ongoing progress notification and the one-shot
 * terminal notifications.
 */
object Notifier {

  /**
   * Channel ids shared by createChannels and every builder here; renaming one here leaves the old
   * channel registered under its former id.
   */
  private const val CHANNEL_PROGRESS = "progress"
  private const val CHANNEL_ENDED = "ended"

  /**
   * Terminal ids begin at ID_ENDED, so for non-negative download ids they stay clear of this id
   * and of the fixed ids below it (Wi-Fi share 1005, battery 7771, schedule 7772).
   */
  const val ID_PROGRESS = 1
  private const val ID_ENDED = 10_000

  /** What the main notification currently shows; describe() and progress() must agree. */
  data class Shown(
    val title: String,
    val text: String,
    val icon: Int,
    /** 0..1000 for a determinate bar, null for indeterminate, -1 for no bar at all. */
    val permille: Int?,
    val canPause: Boolean,
    /** Right-aligned; the aggregate speed, so motion is visible without expanding. */
    val subText: String? = null,
  )

  fun createChannels(context: Context) {
    val mgr = NotificationManagerCompat.from(context)
    // LOW importance: no sound and no heads-up for the persistent progress notification.
    mgr.createNotificationChannel(
      NotificationChannelCompat.Builder(CHANNEL_PROGRESS, NotificationManagerCompat.IMPORTANCE_LOW)
        .setName(context.getString(R.string.channel_progress))
        .setShowBadge(false)
        .build()
    )
    mgr.createNotificationChannel(
      NotificationChannelCompat.Builder(CHANNEL_ENDED, NotificationManagerCompat.IMPORTANCE_DEFAULT)
        .setName(context.getString(R.string.channel_ended))
        .build()
    )
  }

  /**
   * Decide what the single shared notification says from a fresh snapshot.
   *
   * With one running transfer it shows that transfer; with several it shows
   * the running count and an overall percent instead.
   */
  fun describe(context: Context, state: Downloads.State): Shown {
    val s = state.summary
    // Only RUNNING items decide between the single-transfer and multi-transfer layouts; queued and
    // waiting work is read from the summary.
    val running = state.items.filter { it.status == Status.RUNNING }

    return when {
      running.size == 1 -> {
        val item = running[0]
        // Aggregate speed at top-right, not per-file.
        val speed = Format.speed(s.speed)
        Shown(
          title = item.name,
          text = StatusText.line(context, item, false),
          icon = R.drawable.ic_stat_download,
          permille = item.measured?.let { m -> (m * 1000).toInt() },
          canPause = true,
          subText = speed,
        )
      }

      running.size > 1 -> {
        // Aggregate percent is only shown when every transfer has a known total.
        val sized = running.all { (it.size ?: 0L) > 0 }
        val total = running.sumOf { it.size ?: 0L }
        val done = running.sumOf { it.downloaded }
        // Queued and waiting counts are merged into one "more" figure, which is added to the text
        // only when it is positive.
        val waiting = s.queued + s.waiting
        val speed = Format.speed(s.speed)

        Shown(
          title = context.resources.getQuantityString(
            R.plurals.notify_running, running.size, running.size
          ),
          text = listOfNotNull(
            speed,
            if (waiting > 0) {
              context.resources.getQuantityString(R.plurals.notify_more, waiting, waiting)
            } else null,
          ).joinToString(" • "),
          icon = R.drawable.ic_stat_download,
          permille = if (sized && total > 0)
            ((done * 1000) / total).toInt().coerceIn(0, 1000) else null,
          canPause = true,
          subText = speed,
        )
      }

      // Branch order matters: any running transfer outranks the Wi-Fi block, and the Wi-Fi block
      // outranks ordinary waiting.
      s.blocked == "wifi" -> Shown(
        title = context.getString(R.string.status_wifi),
        text = context.getString(R.string.notify_waiting, s.active),
        icon = R.drawable.ic_stat_wait,
        permille = -1,
        canPause = true,
      )

      // The offline title wins if even one waiting item reports "offline"; otherwise the generic
      // retrying title is used.
      s.waiting > 0 -> Shown(
        title = context.getString(
          if (state.items.any { it.status == Status.WAITING && it.waitReason == "offline" })
            R.string.status_offline else R.string.status_retrying
        ),
        text = context.getString(R.string.notify_waiting, s.active),
        icon = R.drawable.ic_stat_wait,
        permille = -1,
        canPause = true,
      )

      else -> Shown(
        title = context.getString(R.string.app_name),
        text = context.getString(R.string.notify_starting),
        icon = R.drawable.ic_stat_download,
        permille = null,
        canPause = s.active > 0,
      )
    }
  }

  fun progress(context: Context, shown: Shown): Notification {
    // Ongoing, alert-once and silent let this notification be rebuilt on every refresh without
    // sound or repeated heads-up. Immediate foreground behaviour shows it at once instead of
    // letting the system delay it.
    val b = NotificationCompat.Builder(context, CHANNEL_PROGRESS)
      .setSmallIcon(shown.icon)
      .setContentTitle(shown.title)
      .setContentText(shown.text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(false)
      .setSilent(true)
      .setColor(0xFF2563EB.toInt()) // cool blue accent
      .setCategory(NotificationCompat.CATEGORY_PROGRESS)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
      .setContentIntent(openApp(context, openId = null))

    // Aggregate speed sits at the top-right so it survives the collapsed shade.
    shown.subText?.let { b.setSubText(it) }

    // Decodes the three permille cases: null gives an indeterminate bar, -1 gives no bar, and any
    // other value is drawn out of 1000.
    when (val p = shown.permille) {
      null -> b.setProgress(0, 0, true)
      -1 -> { /* no bar */ }
      else -> b.setProgress(1000, p, false)
    }

    val wearable = NotificationCompat.WearableExtender()
    if (shown.canPause) {
      // Request code 1 keeps this PendingIntent apart from openApp's code 0. FLAG_IMMUTABLE is
      // required for PendingIntents when targeting Android 12 or later.
      val pausePi = PendingIntent.getService(
        context,
        1,
        Intent(context, DownloadService::class.java).setAction(DownloadService.ACTION_PAUSE_ALL),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
      )
      val action = NotificationCompat.Action.Builder(
        R.drawable.ic_stat_pause,
        context.getString(R.string.pause_all),
        pausePi
      ).build()
      b.addAction(action)
      // Same action is also offered on wearables.
      wearable.addAction(action)
    }
    // The extender is attached even when it holds no action.
    b.extend(wearable)

    return b.build()
  }

  /** Terminal result — its own notification so it never disturbs the progress one. */
  fun event(context: Context, event: Event) {
    val mgr = NotificationManagerCompat.from(context)
    // When the user has disabled notifications, the notification is not built at all.
    if (!mgr.areNotificationsEnabled()) return

    // Only "done" and "choose" count as non-failures; every other kind is treated as a failure.
    val terminal = event.kind == "done"
    val choose = event.kind == "choose"
    // Failures join the name and the error, skipping nulls: name "a.zip" with error "timeout"
    // gives "a.zip: timeout".
    val text = if (terminal || choose) event.name
    else listOfNotNull(event.name, event.error).joinToString(": ")

    // The same three-way choice picks the small icon, the title and the wearable icon, so they
    // always agree.
    val notification = NotificationCompat.Builder(context, CHANNEL_ENDED)
      .setSmallIcon(
        when {
          terminal -> R.drawable.ic_stat_done
          choose -> R.drawable.ic_stat_pause
          else -> R.drawable.ic_stat_error
        },
      )
      .setContentTitle(
        context.getString(
          when {
            terminal -> R.string.notify_done
            choose -> R.string.notify_choose
            else -> R.string.notify_failed
          },
        ),
      )
      .setContentText(text)
      .setStyle(NotificationCompat.BigTextStyle().bigText(text))
      .setAutoCancel(true)
      .extend(
        NotificationCompat.WearableExtender().setContentIcon(
          when {
            terminal -> R.drawable.ic_stat_done
            choose -> R.drawable.ic_stat_pause
            else -> R.drawable.ic_stat_error
          },
        ),
      )
      // Done and choose events open their download; failures just open the app.
      .setContentIntent(openApp(context, event.id.takeIf { terminal || choose }))
      .build()

    // Posting can still be rejected without POST_NOTIFICATIONS; never let that
    // take the service down.
    try {
      // idOf keys the notification by download, so a second event for the same download replaces
      // the first instead of adding another.
      mgr.notify(idOf(event.id), notification)
    } catch (_: SecurityException) {
    }
  }

  fun forget(context: Context, id: Long) {
    // Uses the same idOf mapping as event(), so it removes exactly that download's terminal
    // notification.
    NotificationManagerCompat.from(context).cancel(idOf(id))
  }

  /**
   * Notification: battery below 10%, downloads paused.
   */
  fun showBatteryProtectionNotification(context: Context) {
    // Same enabled check and SecurityException guard as event(), with fixed text instead of event
    // data.
    val mgr = NotificationManagerCompat.from(context)
    if (!mgr.areNotificationsEnabled()) return

    val notification = NotificationCompat.Builder(context, CHANNEL_ENDED)
      .setSmallIcon(R.drawable.ic_stat_mdm)
      .setContentTitle("🔋 Battery Below 10%")
      .setContentText("Downloads automatically paused to preserve phone battery.")
      .setContentIntent(openApp(context, openId = null))
      .setAutoCancel(true)
      .build()

    try {
      // A fixed id, so a repeated warning replaces the earlier one.
      mgr.notify(7771, notification)
    } catch (_: SecurityException) {
    }
  }

  /**
   * Notification: scheduled download started.
   */
  fun showScheduleStartedNotification(context: Context) {
    // Mirrors the battery notification, with its own fixed id so the two can be shown together.
    val mgr = NotificationManagerCompat.from(context)
    if (!mgr.areNotificationsEnabled()) return

    val notification = NotificationCompat.Builder(context, CHANNEL_ENDED)
      .setSmallIcon(R.drawable.ic_stat_mdm)
      .setContentTitle("⏰ Scheduled Download Started")
      .setContentText("Your scheduled download has automatically resumed.")
      .setContentIntent(openApp(context, openId = null))
      .setAutoCancel(true)
      .build()

    try {
      mgr.notify(7772, notification)
    } catch (_: SecurityException) {
    }
  }

  /** Stable per-download id so a later terminal event updates rather than stacks. */
  private fun idOf(download: Long): Int = ID_ENDED + (download % 1_000_000).toInt()

  /**
   * Content intent: bring the app forward. When there is a download to open,
   * carry its id in both the extra and the URI.
   */
  private fun openApp(context: Context, openId: Long?): PendingIntent {
    // NEW_TASK is required when starting an activity from a notification. SINGLE_TOP with
    // CLEAR_TOP reuses an existing MainActivity at the top of the task instead of stacking a new
    // one.
    val launch = Intent(context, MainActivity::class.java)
      .addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
      )
    if (openId != null) {
      launch.action = MainActivity.ACTION_OPEN
      launch.putExtra(MainActivity.EXTRA_ID, openId)
      // The per-id URI makes each intent distinct under Intent equality, so each download gets its
      // own PendingIntent despite the shared request code. Without it, FLAG_UPDATE_CURRENT would
      // overwrite the id carried by earlier notifications.
      launch.data = Uri.parse("mdm://download/$openId")
    }
    // Intents without an id are all equal, so every plain "open app" action shares a single
    // PendingIntent.
    return PendingIntent.getActivity(
      context,
      0,
      launch,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )
  }
}
