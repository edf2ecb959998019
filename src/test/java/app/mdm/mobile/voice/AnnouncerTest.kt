package app.mdm.mobile.voice

import android.content.Context
import android.media.AudioManager
import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Event
import app.mdm.mobile.core.Item
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.flow.update

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AnnouncerTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val played = mutableListOf<ShadowMediaPlayer>()
    private val audio = ctx.getSystemService(AudioManager::class.java)
    private val zone = TimeZone.getDefault()

    /** The clips given to MediaPlayer, oldest first. */
    private fun heard() = played.map { it.sourceResId }

    private fun item(status: String) = Item.from(JSONObject().put("id", 1).put("status", status))

    /** One refresh round in which download 1 finished. */
    private fun finish(left: Int) = Announcer.changed(ctx, listOf(item("running")), listOf(item("done")),
        listOf(Event("done", 1, "a.zip", null, null)), left)

    @Before
    fun setUp() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> played += shadow }
        // Robolectric starts with the notification volume at 0, which Voice counts as muted.
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0)
        Voice.choose(ctx, Voice.PACKS.first { it.key == "cricket" })
        // 14:00 local time, so the night rule stays out unless a test moves the clock.
        atHour(14)
    }

    @After
    fun tearDown() = TimeZone.setDefault(zone)

    private fun atHour(hour: Int) {
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
        val offset = ((hour - utc) % 24 + 24) % 24
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%+d".format(if (offset > 12) offset - 24 else offset)))
    }

    @Test
    fun aFinishedDownloadPlaysAFinishLineOfTheChosenPack() {
        Voice.setOn(ctx, true)
        finish(left = 1)
        assertEquals(ShadowMediaPlayer.State.STARTED, played.single().state)
        assertTrue(heard()[0] in intArrayOf(R.raw.voice_cricket_done_1, R.raw.voice_cricket_done_2))
        // The second finish of a run that empties the queue is told as all done.
        finish(left = 0)
        assertEquals(R.raw.voice_cricket_all_1, heard().last())
        // Switching finishes off silences them.
        Voice.setSays(ctx, Voice.Says.FINISHES, false)
        finish(left = 1)
        assertEquals(2, heard().size)
    }

    @Test
    fun anAddedDownloadThatFailedAtOncePlaysTheFailedLineOnly() {
        Voice.setOn(ctx, true)
        // Downloads.add's own refresh round comes first, then the announcement of the added download.
        Downloads._state.update { it.copy(items = listOf(item("failed"))) }
        try {
            Announcer.changed(ctx, emptyList(), listOf(item("failed")), listOf(Event("failed", 1, "a.zip", null, "HTTP 404")), 0)
            Announcer.added(ctx, 1)
        } finally { Downloads._state.update { it.copy(items = emptyList()) } }
        assertEquals(listOf(R.raw.voice_cricket_failed_1), heard())
        assertEquals(ShadowMediaPlayer.State.STARTED, played.single().state)
    }

    @Test
    fun offOrQuietStaysSilentAndSampleSaysWhy() {
        finish(left = 1)
        assertEquals(emptyList<Int>(), heard())
        Voice.setOn(ctx, true)
        atHour(23)
        finish(left = 1)
        assertEquals(emptyList<Int>(), heard())
        // The listen button is not held back by the night.
        val funPack = Voice.PACKS[0]
        assertEquals(null, Announcer.sample(ctx, funPack, Voice.Moment.FINISHED))
        assertTrue(heard().single() in funPack.lines(Voice.Moment.FINISHED))
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        assertEquals(Voice.Quiet.SILENT, Announcer.sample(ctx, funPack, Voice.Moment.FINISHED))
        assertEquals(1, heard().size)
    }
}
