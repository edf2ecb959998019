/*
 * Runs a browser on a WebView whose Client inspects every request. Ad and tracker URLs get an
 * empty response and raise the shield counter. Requests whose path ends in a media extension are
 * gathered into found, and the found-videos button is enabled. Each page start clears found and
 * injects a script; each page finish injects hiding CSS, records the page in recents and refreshes
 * the bookmark star. The found-videos button passes a snapshot of found, with Referer and
 * User-Agent headers, to BrowserActivityPickCaptured. While the activity is started, it marks the
 * screen as shown and feeds Downloads.state to BrowserActivityDownloadObserver.
 */
package app.mdm.mobile.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.mdm.mobile.R
import app.mdm.mobile.core.AdBlockEngine
import app.mdm.mobile.core.BrowserStorage
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.VideoChoice
import app.mdm.mobile.databinding.ActivityBrowserBinding
import app.mdm.mobile.util.Format
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.ByteArrayInputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * In-app browser: blocks ad and tracker requests, collects the media URLs a page requests and offers
 * them as downloads. Reads the String extra "url" as the page to open.
 */
class BrowserActivity : AppCompatActivity() {

    internal lateinit var views: ActivityBrowserBinding

    /** Media URLs requested by the current page; filled on WebView threads. */
    internal val found = CopyOnWriteArrayList<String>()
    /**
     * Set from both the chrome client's title and onPageFinished, and used as the title for
     * bookmarks and recents.
     */
    internal var pageTitle = ""
    private var desktop = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        views = ActivityBrowserBinding.inflate(layoutInflater)
        setContentView(views.root)
        val web = views.webview
        // JavaScript is needed for the scripts and CSS injected at page start and page finish.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = Client()
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                views.webProgress.progress = newProgress
                // The bar is hidden once loading reaches 100.
                views.webProgress.isVisible = newProgress < 100
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                pageTitle = title.orEmpty()
            }
        }
        // Starts from the stored total; the Client updates it on each block after that.
        views.txtShieldCounter.text = AdBlockEngine.getTotalBlockedCount(this).toString()

        views.address.setOnEditorActionListener { _, action, _ ->
            (action == EditorInfo.IME_ACTION_GO).also { if (it) go() }
        }
        views.address.doAfterTextChanged { views.btnClear.isVisible = !it.isNullOrEmpty() }
        views.btnGo.setOnClickListener { go() }
        views.btnClear.setOnClickListener { views.address.text.clear() }
        views.btnBack.setOnClickListener { finish() }
        views.btnNavBack.setOnClickListener { if (web.canGoBack()) web.goBack() }
        views.btnNavForward.setOnClickListener { if (web.canGoForward()) web.goForward() }
        views.btnNavRefresh.setOnClickListener { web.reload() }
        views.btnNavSearch.setOnClickListener {
            views.address.requestFocus()
            views.address.selectAll()
            getSystemService(InputMethodManager::class.java)?.showSoftInput(views.address, 0)
        }
        views.btnNavBookmark.setOnClickListener {
            // Before any page has loaded the URL is null and the tap does nothing.
            val url = web.url ?: return@setOnClickListener
            if (BrowserStorage.isBookmarked(this, url)) {
                BrowserStorage.removeBookmark(this, url)
            } else {
                BrowserStorage.addBookmark(this, pageTitle, url)
            }
            showBookmark(url)
        }
        views.btnNavTabs.setOnClickListener { BrowserTabsSheet.show(supportFragmentManager) }
        views.btnNavDesktop.setOnClickListener {
            desktop = !desktop
            // A null user agent restores the WebView's default; the wide viewport and overview
            // mode let desktop pages lay out zoomed out, and the reload applies it all to the
            // current page.
            web.settings.userAgentString = if (desktop) DESKTOP_AGENT else null
            web.settings.useWideViewPort = desktop
            web.settings.loadWithOverviewMode = desktop
            web.reload()
        }
        views.btnNavShare.setOnClickListener {
            val url = web.url ?: return@setOnClickListener
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
            startActivity(Intent.createChooser(send, null))
        }
        views.btnFoundVideos.setOnClickListener {
            // Falls back to the typed address when no page has loaded yet.
            val page = web.url ?: views.address.text.toString()
            // The agent in use right now is sent, so in desktop mode the download asks with the
            // desktop agent.
            val headers = mapOf("Referer" to page, "User-Agent" to web.settings.userAgentString)
            // toList takes a copy, so requests from the page that arrive later do not change the
            // list being offered.
            lifecycleScope.launch { BrowserActivityPickCaptured(found.toList(), headers, this@BrowserActivity, page).pickCaptured() }
        }
        views.btnViewDownloads.setOnClickListener { finish() }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back steps through the page history first, and leaves the browser only when
                // there is no history.
                if (web.canGoBack()) web.goBack() else finish()
            }
        })
        lifecycleScope.launch {
            // Collecting stops when the activity stops and restarts on the next start, in step
            // with screenShown and screenHidden.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                Downloads.state.collect(BrowserActivityDownloadObserver(this@BrowserActivity))
            }
        }

        val url = intent.getStringExtra("url")
        if (url.isNullOrBlank()) views.address.requestFocus() else loadUrlDirectly(url)
    }

    // The download strip shows live progress, so the list is read while the browser is visible.
    override fun onStart() {
        super.onStart()
        Downloads.screenShown()
    }

    override fun onStop() {
        // screenHidden is called before super.onStop, mirroring onStart, where screenShown comes
        // after super.
        Downloads.screenHidden()
        super.onStop()
    }

    override fun onDestroy() {
        views.webview.destroy()
        super.onDestroy()
    }

    fun loadUrlDirectly(url: String) {
        views.address.setText(url)
        views.webview.loadUrl(url)
    }

    /** Opens the typed text: an address as it is (https added when no scheme), anything else as a search. */
    private fun go() {
        val typed = views.address.text.toString().trim()
        if (typed.isEmpty()) return
        loadUrlDirectly(
            when {
                "://" in typed -> typed
                '.' in typed && ' ' !in typed -> "https://$typed"
                else -> SEARCH + Uri.encode(typed)
            }
        )
        views.address.clearFocus()
        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(views.address.windowToken, 0)
    }

    private fun showBookmark(url: String) {
        val on = BrowserStorage.isBookmarked(this, url)
        views.btnNavBookmark.setImageResource(if (on) android.R.drawable.star_big_on else android.R.drawable.star_big_off)
    }

    internal fun showNone() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.video_discovery_title)
            .setMessage(R.string.video_discovery_none)
            .setPositiveButton(R.string.close, null)
            .show()
    }

    /** Lists the choices; the one picked is named and added by BrowserActivityShowChoices. */
    internal fun showChoices(page: String, headers: Map<String, String>, choices: List<VideoChoice>) {
        val labels = choices.map { choice ->
            val size = choice.estimatedBytes?.let { Format.size(it) } ?: getString(R.string.add_size_unknown)
            // A refused choice says why right in the list, as the add sheet's does.
            getString(R.string.video_quality_size, choice.quality.ifBlank { "original" }, size) +
                (choice.refusal?.let { " — $it" } ?: "")
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.video_discovery_title)
            .setItems(labels.toTypedArray()) { _, index ->
                lifecycleScope.launch { BrowserActivityShowChoices(this@BrowserActivity, choices[index], page, headers).showChoices() }
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private inner class Client : WebViewClient() {
        /**
         * Runs on WebView threads, not the UI thread, which is why every view change below goes
         * through runOnUiThread.
         */
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            if (AdBlockEngine.isAdOrTracker(url)) {
                val total = AdBlockEngine.incrementBlockedCount(this@BrowserActivity)
                runOnUiThread { views.txtShieldCounter.text = total.toString() }
                // An empty text body answers the request in place of the real resource.
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
            // The query is dropped and the case lowered, so "Clip.MP4?t=1" becomes "clip.mp4" and
            // matches ".mp4".
            val path = url.substringBefore('?').lowercase()
            // addIfAbsent keeps each URL once, so the button is enabled only when a new URL is
            // added.
            if (MEDIA.any { path.endsWith(it) } && found.addIfAbsent(url)) {
                runOnUiThread { views.btnFoundVideos.isEnabled = true }
            }
            // Null lets the WebView load the request normally.
            return null
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            found.clear()
            views.btnFoundVideos.isEnabled = false
            // The address field is left alone while it has focus, so text the user is typing is
            // not overwritten.
            if (!views.address.hasFocus()) views.address.setText(url)
            view.evaluateJavascript(AdBlockEngine.ANTI_ADBLOCK_DEFUSER_JS, null)
        }

        override fun onPageFinished(view: WebView, url: String) {
            pageTitle = view.title.orEmpty()
            // quote turns the CSS into a JavaScript string literal, escaping quotes and newlines
            // so the rules cannot break out of the script.
            val css = JSONObject.quote(AdBlockEngine.COSMETIC_CSS_HIDE_RULES)
            view.evaluateJavascript(
                "(function(){var s=document.createElement('style');s.textContent=$css;document.documentElement.appendChild(s);})()",
                null
            )
            BrowserStorage.addRecent(this@BrowserActivity, pageTitle, url)
            showBookmark(url)
        }
    }

    private companion object {
        /**
         * The streaming playlist types .m3u8 and .mpd are caught along with plain video files.
         */
        val MEDIA = listOf(".mp4", ".webm", ".mkv", ".mov", ".m4v", ".3gp", ".m3u8", ".mpd")
        /**
         * The typed text is URI-encoded and appended to this search address.
         */
        const val SEARCH = "https://www.google.com/search?q="
        const val DESKTOP_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Safari/537.36"
    }
}
