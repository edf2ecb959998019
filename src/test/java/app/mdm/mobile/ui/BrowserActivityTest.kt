/*
 * Drives BrowserActivity under Robolectric through its own views and the WebView's shadow. Each
 * test builds the activity from an intent carrying a "url" extra, then presses toolbar buttons or
 * asks the web view client about requests. The results are checked in BrowserStorage,
 * AdBlockEngine, Downloads or the fragment manager. Requests are built by hand as bare
 * WebResourceRequest objects, and settle() runs after every test.
 */
package app.mdm.mobile.ui

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.mdm.mobile.core.AdBlockEngine
import app.mdm.mobile.core.BrowserStorage
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Status
import app.mdm.mobile.idle
import app.mdm.mobile.online
import app.mdm.mobile.serve
import app.mdm.mobile.settle
import app.mdm.mobile.until
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class BrowserActivityTest {
    @After fun end() = settle()

    /**
     * setup() takes the activity through create, start and resume before get() hands back the
     * instance, so the intent's page is already loading when a test starts.
     */
    private fun open(url: String): BrowserActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), BrowserActivity::class.java).putExtra("url", url)
        return Robolectric.buildActivity(BrowserActivity::class.java, intent).setup().get()
    }

    /**
     * A minimal request for the WebViewClient in which only the URL varies. It is never the main
     * frame, so each call here looks like a page's subresource and not a navigation.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun opensTheGivenAndTypedUrlsAndRecordsHistory() {
        val browser = open("http://127.0.0.1/start")
        val web = shadowOf(browser.views.webview)
        assertEquals("http://127.0.0.1/start", web.lastLoadedUrl)
        // Running the successful-load callbacks lets the client finish the first page before a new
        // address is typed.
        web.performSuccessfulPageLoadClientCallbacks()
        browser.views.address.setText("127.0.0.1/next")
        browser.views.btnGo.performClick()
        idle()
        assertEquals("https://127.0.0.1/next", web.lastLoadedUrl)
        // History is read newest first, so first() must be the page that Go just opened.
        assertEquals("https://127.0.0.1/next", BrowserStorage.getRecent(browser).first().url)
    }

    @Test
    fun aRequestToAListedHostIsBlockedAndCounted() {
        val browser = open("http://127.0.0.1/start")
        // Not in the inline list: only the asset ad_hosts.txt names it.
        until("host list", 15) { AdBlockEngine.isLoaded }
        val web = browser.views.webview
        val client = shadowOf(web).webViewClient
        // The count taken here is the baseline, and later checks compare against it, so blocks
        // from earlier tests do not matter.
        val before = AdBlockEngine.getTotalBlockedCount(browser)
        val blocked = client.shouldInterceptRequest(web, request("https://b.scorecardresearch.com/beacon.js"))
        assertNotNull(blocked)
        // A blocked request gets a response whose stream is empty, reading -1 at once. Null would
        // instead tell the WebView to fetch the resource itself.
        assertEquals(-1, blocked!!.data.read())
        assertNull(client.shouldInterceptRequest(web, request("http://127.0.0.1/app.js")))
        assertEquals(before + 1, AdBlockEngine.getTotalBlockedCount(browser))
        // The counter text is read only after idle(), once posted UI work has run.
        idle()
        assertEquals("${before + 1}", browser.views.txtShieldCounter.text.toString())
    }

    @Test
    fun aCapturedMediaUrlBecomesADownload() {
        // Robolectric's default network lacks the internet capability: report it online the way
        // NetworkMonitor.watch does, or the engine holds the download "offline".
        online()
        // The server answers with 64 KiB whose bytes run 0 to 255 and repeat, typed video/mp4.
        val server = serve(ByteArray(64 * 1024) { it.toByte() }, "video/mp4")
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val browser = open("$base/page")
            val web = browser.views.webview
            // Asking the client about the .mp4 URL is enough for it to be captured; the returned
            // response is not checked.
            shadowOf(web).webViewClient.shouldInterceptRequest(web, request("$base/clip.mp4"))
            idle()
            // The found-videos button turning enabled shows that the capture reached the screen.
            assertTrue(browser.views.btnFoundVideos.isEnabled)
            browser.views.btnFoundVideos.performClick()
            idle()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // Clicking row 0 of the found-videos list starts a download of the one captured clip.
            list.performItemClick(list, 0, 0)
            // The test passes once the engine's state lists that exact URL as DONE, allowing up to
            // 15 seconds.
            until("download done", 15) {
                Downloads.state.value.items.any { it.url == "$base/clip.mp4" && it.status == Status.DONE }
            }
        } finally {
            // stop(0) closes the server without a grace period and runs even when an assertion
            // above failed.
            server.stop(0)
        }
    }

    @Test
    fun aBookmarkAddedShowsInTheTabsSheet() {
        val browser = open("http://127.0.0.1/saved")
        // Bookmarks the open page, then opens the tabs sheet, which lists saved pages.
        browser.views.btnNavBookmark.performClick()
        browser.views.btnNavTabs.performClick()
        idle()
        val sheet = browser.supportFragmentManager.findFragmentByTag(BrowserTabsSheet.TAG) as BrowserTabsSheet
        val rows = sheet.requireView().findViewById<RecyclerView>(app.mdm.mobile.R.id.recycler_items)
        // Nothing lays out the sheet's RecyclerView in this test, so it is measured and laid out
        // by hand into a 1000 by 5000 box. Without that, childCount would stay 0.
        rows.measure(0, 0)
        rows.layout(0, 0, 1000, 5000)
        val urls = (0 until rows.childCount).map {
            rows.getChildAt(it).findViewById<TextView>(app.mdm.mobile.R.id.txt_url).text.toString()
        }
        // The new bookmark is expected as the first row.
        assertEquals("http://127.0.0.1/saved", urls.first())
    }
}
