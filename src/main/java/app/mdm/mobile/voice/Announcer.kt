package app.mdm.mobile.voice

import android.content.Context
import android.media.MediaPlayer
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Event
import app.mdm.mobile.core.Item
import app.mdm.mobile.core.Status

/**
 * Turns what happened to the downloads into the moments [Voice] names, lets [Chooser] pick one,
 * and plays a line of the chosen pack unless the voice is off or has to stay quiet.
 */
object Announcer {

    private val chooser = Chooser()

    /** The line playing now; held so it is not collected mid-sentence. */
    private var player: MediaPlayer? = null

    /** A download was started. One that already failed or is retrying is not said as started: its own line plays on. */
    fun added(context: Context, id: Long) {
        val item = Downloads.state.value.items.firstOrNull { it.id == id }
        if (item != null && (item.status == Status.FAILED || item.retrying())) return
        synchronized(this) { chooser.started() }
        speak(context)
    }

    /** Resumed downloads (null = all) may be announced as retrying again. */
    fun resumed(ids: List<Long>?) = synchronized(this) { chooser.forget(ids) }

    /** One refresh round: [events] are the engine's terminal reports, [active] what is still to do. */
    fun changed(context: Context, before: List<Item>, after: List<Item>, events: List<Event>, active: Int) {
        synchronized(this) {
            val done = events.count { it.kind == "done" }
            chooser.finished(done, active)
            events.filter { it.kind != "done" && it.kind != "choose" }.forEach { chooser.failed() }
            val now = System.currentTimeMillis()
            val waited = before.filter { it.retrying() }.map { it.id }.toSet()
            after.filter { it.retrying() && it.id !in waited }.forEach { chooser.retrying(it.id, now) }
        }
        speak(context)
    }

    /** Plays one line of [pack] for the listen buttons, or says why nothing would be heard. */
    fun sample(context: Context, pack: Voice.Pack, moment: Voice.Moment): Voice.Quiet? {
        Voice.quiet(context, asked = true)?.let { return it }
        play(context, pack, moment)
        return null
    }

    private fun Item.retrying() = status == Status.WAITING && waitReason == "retry"

    private fun speak(context: Context) {
        // The round is taken even while off or quiet, so nothing saved up is said later.
        val moment = synchronized(this) {
            chooser.take { Voice.says(context, Voice.Says.of(it)) }
        } ?: return
        if (!Voice.isOn(context) || Voice.quiet(context) != null) return
        play(context, Voice.pack(context), moment)
    }

    @Synchronized
    private fun play(context: Context, pack: Voice.Pack, moment: Voice.Moment) {
        val line = pack.lines(moment).randomOrNull() ?: return
        try {
            // One line at a time: the previous one is cut off.
            player?.release()
            val next = MediaPlayer.create(context, line)
            next?.setOnCompletionListener {
                it.release()
                synchronized(this) { if (player == it) player = null }
            }
            next?.start()
            player = next
        } catch (ignored: Exception) {}
    }
}
