package app.mdm.mobile.voice

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import androidx.annotation.StringRes
import app.mdm.mobile.R
import java.util.Calendar

/**
 * The app's pre-recorded voice: the packs, which moments are spoken,
 * and when it has to stay quiet.
 */
object Voice {

    enum class Moment { STARTED, FINISHED, ALL_FINISHED, RETRYING, FAILED }

    class Pack(val key: String, @StringRes val label: Int, private val lines: Map<Moment, IntArray>) {
        /**
         * A pack without lines for a moment yields an empty array, leaving nothing to play.
         */
        fun lines(moment: Moment): IntArray = lines[moment] ?: IntArray(0)
    }

    /** Every pack has lines for every moment; the first one is the default. */
    val PACKS = listOf(
        Pack("fun", R.string.voice_pack_fun, mapOf(
            Moment.STARTED to intArrayOf(R.raw.voice_fun_start_1, R.raw.voice_fun_start_2),
            Moment.FINISHED to intArrayOf(R.raw.voice_fun_done_1, R.raw.voice_fun_done_2),
            Moment.ALL_FINISHED to intArrayOf(R.raw.voice_fun_all_1),
            Moment.RETRYING to intArrayOf(R.raw.voice_fun_retry_1),
            Moment.FAILED to intArrayOf(R.raw.voice_fun_failed_1),
        )),
        Pack("cricket", R.string.voice_pack_cricket, mapOf(
            Moment.STARTED to intArrayOf(R.raw.voice_cricket_start_1),
            Moment.FINISHED to intArrayOf(R.raw.voice_cricket_done_1, R.raw.voice_cricket_done_2),
            Moment.ALL_FINISHED to intArrayOf(R.raw.voice_cricket_all_1),
            Moment.RETRYING to intArrayOf(R.raw.voice_cricket_retry_1),
            Moment.FAILED to intArrayOf(R.raw.voice_cricket_failed_1),
        )),
        Pack("machan", R.string.voice_pack_machan, mapOf(
            Moment.STARTED to intArrayOf(R.raw.voice_machan_start_1, R.raw.voice_machan_start_2),
            Moment.FINISHED to intArrayOf(R.raw.voice_machan_done_1, R.raw.voice_machan_done_2),
            Moment.ALL_FINISHED to intArrayOf(R.raw.voice_machan_all_1),
            Moment.RETRYING to intArrayOf(R.raw.voice_machan_retry_1),
            Moment.FAILED to intArrayOf(R.raw.voice_machan_failed_1),
        )),
    )

    /**
     * Why nothing would be heard right now, most important first.
     *
     * MUSIC and NIGHT have no text to show.
     */
    enum class Quiet(@StringRes val text: Int) {
        SILENT(R.string.voice_quiet_silent),
        DND(R.string.voice_quiet_dnd),
        MUTED(R.string.voice_quiet_muted),
        CALL(R.string.voice_quiet_call),
        MUSIC(0),
        NIGHT(0),
    }

    /** Night hours: from NIGHT_FROM o'clock until NIGHT_TO o'clock. */
    const val NIGHT_FROM = 22
    /**
     * NIGHT_TO is below NIGHT_FROM, so the night range wraps past midnight. Hours 22–23 and 0–6
     * are night, and 7 is not.
     */
    const val NIGHT_TO = 7

    /** Each kind of line can be switched on or off on its own. */
    enum class Says(val key: String, @StringRes val label: Int) {
        STARTS("voice_started", R.string.voice_says_starts),
        FINISHES("voice_finished", R.string.voice_says_finishes),
        FAILS("voice_failed", R.string.voice_says_fails);

        companion object {
            /**
             * Switching FAILS off also silences RETRYING, and switching FINISHES off also silences
             * ALL_FINISHED.
             */
            fun of(moment: Moment) = when (moment) {
                Moment.STARTED -> STARTS
                Moment.FINISHED, Moment.ALL_FINISHED -> FINISHES
                Moment.RETRYING, Moment.FAILED -> FAILS
            }
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * The voice is off until set, while each kind of line and quiet-at-night default to on.
     */
    fun isOn(context: Context): Boolean = prefs(context).getBoolean(ON, false)
    fun setOn(context: Context, on: Boolean) = prefs(context).edit().putBoolean(ON, on).apply()

    fun says(context: Context, says: Says): Boolean = prefs(context).getBoolean(says.key, true)
    fun setSays(context: Context, says: Says, on: Boolean) = prefs(context).edit().putBoolean(says.key, on).apply()

    fun pack(context: Context): Pack {
        val key = prefs(context).getString(PACK, null)
        // A missing or unknown stored key falls back to the first pack, so a removed pack never
        // leaves the voice without one.
        return PACKS.firstOrNull { it.key == key } ?: PACKS[0]
    }

    fun choose(context: Context, pack: Pack) = prefs(context).edit().putString(PACK, pack.key).apply()

    fun quietAtNight(context: Context): Boolean = prefs(context).getBoolean(NIGHT, true)
    fun setQuietAtNight(context: Context, on: Boolean) = prefs(context).edit().putBoolean(NIGHT, on).apply()

    /**
     * True only the first time it is called, and only while the voice is off.
     */
    fun toAsk(context: Context): Boolean {
        val prefs = prefs(context)
        if (prefs.getBoolean(ASKED, false)) return false
        // The flag is stored before the on check, so the single chance is used up even while the
        // voice is on.
        prefs.edit().putBoolean(ASKED, true).apply()
        return !isOn(context)
    }

    /**
     * Why nothing would be heard right now — or null when everything is fine.
     *
     * The checks run most important first. When [asked] is true, music
     * playing and night hours do not count.
     */
    fun quiet(context: Context, asked: Boolean = false, hour: Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)): Quiet? {
        // Without an AudioManager nothing can be checked, so it is reported as SILENT.
        val audio = context.getSystemService(AudioManager::class.java) ?: return Quiet.SILENT
        if (audio.ringerMode != AudioManager.RINGER_MODE_NORMAL) return Quiet.SILENT
        // Anything but "all" (or unknown) counts as Do Not Disturb.
        context.getSystemService(NotificationManager::class.java)?.currentInterruptionFilter?.let {
            // UNKNOWN is not counted as Do Not Disturb.
            if (it != NotificationManager.INTERRUPTION_FILTER_ALL &&
                it != NotificationManager.INTERRUPTION_FILTER_UNKNOWN) return Quiet.DND
        }
        // Only the notification stream volume is checked here.
        if (audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) return Quiet.MUTED
        // Any mode other than normal: ringing, in a call or in communication.
        if (audio.mode != AudioManager.MODE_NORMAL) return Quiet.CALL
        // With asked set, only MUSIC and NIGHT are skipped. SILENT, DND, MUTED and CALL still
        // apply.
        if (!asked && audio.isMusicActive) return Quiet.MUSIC
        // The hour defaults to the device's local hour, e.g. 23 or 6 is night and 7 is not.
        if (!asked && quietAtNight(context) && (hour >= NIGHT_FROM || hour < NIGHT_TO)) return Quiet.NIGHT
        return null
    }

    private const val ON = "voice_on"
    private const val PACK = "voice_pack"
    private const val NIGHT = "voice_night"
    private const val ASKED = "asked_voice"
}
