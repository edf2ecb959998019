/*
 * Checks that Pro stays off when the licence server refuses a key, and that the upgrade sheet
 * reports a missing ad and grants no trial. A plain Application keeps the app's own startup out of
 * these tests, and the licence test points the licence server address at a local server process
 * from startStandIn.
 */
package app.mdm.mobile.core

import android.app.Application
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.mdm.mobile.R
import app.mdm.mobile.idle
import app.mdm.mobile.ui.ProUpgradeSheet
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProTest {
    @Test
    fun theLicenceServersRefusalLeavesProOff() {
        val (server, port) = startStandIn("LicenceServer")
        try {
            val context = pointing(R.string.licence_server_url, "http://127.0.0.1:$port/activate")
            // activate returns the message to show, here the refusal text.
            assertEquals("This licence key was not accepted.", ProLicenseManager.activate(context, "ABCD-1234"))
            assertFalse(ProLicenseManager.isLicenseActive(context))
            assertFalse(ProTrialManager.isProActive(context))
        } finally {
            server.destroy()
        }
    }

    @Test
    fun anAdThatNeverLoadsGrantsNoTrialAndTheSheetSaysSo() {
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        // The theme is set before setup so the activity's views, and then the sheet's, are created
        // with the app's theme.
        controller.get().setTheme(R.style.Theme_Mdm)
        val activity = controller.setup().get()
        var closed = false
        ProUpgradeSheet.show(activity.supportFragmentManager) { closed = true }
        idle()
        val sheet = activity.supportFragmentManager.findFragmentByTag(ProUpgradeSheet.TAG) as ProUpgradeSheet

        sheet.requireView().findViewById<View>(R.id.btn_trial_ad).performClick()
        idle()
        // No ad ever loads here, so the trial button ends in this toast and leaves the trial off.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No video ad available"))
        assertFalse(ProTrialManager.isProActive(activity))
        assertNull(ProTrialManager.getRemainingTrialTimeFormatted(activity))

        sheet.requireView().findViewById<View>(R.id.btn_maybe_later).performClick()
        idle()
        // Maybe later dismisses the sheet and calls the callback given to show.
        assertTrue(closed)
    }
}
