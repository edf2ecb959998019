package app.mdm.mobile.ui

import android.content.Context
import android.os.Bundle
import android.widget.MediaController
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import app.mdm.mobile.R
import app.mdm.mobile.util.Files
import java.io.File

/**
 * Plays the file at [EXTRA_PATH] with the platform's VideoView, the other videos of its folder as
 * the playlist (previous/next, and the next one on completion). Where the user stopped is kept
 * per path, with the time, for the library's progress and "last watched" order; playing starts
 * there again.
 */
class PlayerActivity : AppCompatActivity() {

    internal lateinit var video: VideoView
    private var playlist = emptyList<File>()
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        video = findViewById(R.id.video)
        val file = File(intent.getStringExtra(EXTRA_PATH) ?: return finish())
        val folder = file.parentFile?.listFiles { f -> f.isFile && Files.isVideo(f.path) }.orEmpty()
            .sortedWith(PlayerActivityInitPlaylistComparator())
        // A file the folder listing misses (unreadable folder, unknown extension) plays alone.
        playlist = if (file in folder) folder else listOf(file)
        index = playlist.indexOf(file)
        video.setMediaController(MediaController(this).apply {
            setPrevNextListeners({ next(index + 1) }, { next(index - 1) })
        })
        // A finished video starts from the beginning next time.
        video.setOnCompletionListener { record(0); next(index + 1, recorded = true) }
    }

    override fun onResume() {
        super.onResume()
        play()
    }

    override fun onPause() {
        // At the end means finished, which starts from the beginning next time.
        record(video.currentPosition.takeIf { it < video.duration } ?: 0)
        video.pause()
        super.onPause()
    }

    private fun next(to: Int, recorded: Boolean = false) {
        if (to !in playlist.indices) return
        if (!recorded) record(video.currentPosition)
        index = to
        play()
    }

    private fun play() {
        val path = playlist[index].path
        video.setVideoPath(path)
        video.seekTo(position(this, path).toInt())
        video.start()
    }

    private fun record(position: Int) {
        // Before the file is prepared the player knows no position (duration -1): keep the last.
        if (video.duration <= 0) return
        val path = playlist[index].path
        prefs(this).edit()
            .putLong(POSITION + path, position.toLong())
            .putLong(WATCHED + path, System.currentTimeMillis())
            .apply()
    }

    companion object {
        const val EXTRA_PATH = "app.mdm.mobile.extra.PLAYER_PATH"
        private const val POSITION = "position:"
        private const val WATCHED = "watched:"

        private fun prefs(context: Context) = context.getSharedPreferences("player", Context.MODE_PRIVATE)

        /** Where playback of [path] stopped, in ms; 0 when never played. */
        fun position(context: Context, path: String) = prefs(context).getLong(POSITION + path, 0L)

        /** When [path] was last watched (epoch ms); 0 when never. */
        fun lastWatched(context: Context, path: String) = prefs(context).getLong(WATCHED + path, 0L)
    }
}
