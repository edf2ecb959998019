/*
 * Checks that SettingsActivity writes its changes through to the engine. Each test opens the
 * screen and acts on its rows, list dialogs or slider. It then reads the engine's settings object
 * back through a blocking "settings" call and compares the screen text too. Views are reached by
 * binding ActivitySettingsBinding to the content view's first child, and dialogs through
 * ShadowDialog.
 */
package app.mdm.mobile.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Engine
import app.mdm.mobile.core.ProTrialManager
import app.mdm.mobile.core.Storage
import app.mdm.mobile.databinding.ActivitySettingsBinding
import app.mdm.mobile.settle
import app.mdm.mobile.until
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    @After fun end() = settle()

    /**
     * Asks the engine directly, so checks see what was stored and not just what the screen shows.
     */
    private fun engine(): JSONObject = Engine.callBlocking("settings").getJSONObject("settings")

    private fun open(): ActivitySettingsBinding {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The screen is used only after Downloads holds its settings.
        until("settings shown", 10) { Downloads.state.value.settings }
        return ActivitySettingsBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    }

    /** Picks row [which] of the list dialog on screen. */
    private fun pick(which: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Passes the row's own view as performItemClick expects, with which as both position and
        // id.
        list.performItemClick(list.adapter.getView(which, null, list), which, which.toLong())
    }

    @Test
    fun transferSettingsReachTheEngine() {
        val views = open()
        views.speed.root.performClick()
        pick(1)
        // Row 1 of the speed dialog is 128 KB/s, stored as 128 × 1024 = 131 072 bytes per second.
        until("a 128 KB/s limit", 10) { engine().takeIf { it.optLong("speed_limit") == 128 * 1024L } }
        until("the limit shown", 10) { views.speed.summary.text.takeIf { it.contains("128") } }

        // A tap at the slider's far end lets go at its top value, which is saved on release.
        val slider = views.connections.slider
        // One pixel inside the right edge and half way down, so the touch maps to the top value.
        val at = slider.width - 1f
        // A down and an up at the same point make a tap, and the value is saved when the touch is
        // released.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at, slider.height / 2f, 0))
        }
        // Without a trial, the top of the slider is 32 connections.
        until("connections at the top", 10) { engine().takeIf { it.optInt("connections") == 32 } }
        until("the value shown", 10) { views.connections.value.text.takeIf { it == "32" } }

        // A trial begun while the screen is open lets an update past the old top through; the slider draws it.
        ProTrialManager.activateTrial(slider.context)
        // The change comes from outside the slider, so the slider must accept a value above its
        // former maximum.
        Actions.run(views.root.context as SettingsActivity) { changeSettings { it.put("connections", 64) } }
        until("64 connections shown", 10) { views.connections.value.text.takeIf { it == "64" } }
        // Drawing makes the Material slider check its value against its range, and it throws if 64
        // lies outside. The assert then needs 64 to have been kept.
        slider.draw(Canvas(Bitmap.createBitmap(slider.width, slider.height, Bitmap.Config.ARGB_8888)))
        assertEquals(64f, slider.value)
    }

    @Test
    fun anUnwritableFolderIsRefusedWithStoragesVerdict() {
        val views = open()
        val before = engine().optString("download_dir")
        // A plain file stands where the Download/MDM folder would be made.
        Storage.sharedFolder().apply { deleteRecursively(); parentFile!!.mkdirs(); writeText("") }
        views.folder.root.performClick()
        // Row 0 is the choice that leads to that shared folder.
        pick(0)
        val shown = until("the problem dialog", 10) {
            ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message)?.text
        }
        // The message carries the storage check's wording, and the engine keeps the download
        // folder it had before.
        assertTrue(shown.toString(), shown.contains("the folder can't be made"))
        assertEquals(before, engine().optString("download_dir"))
    }
}
