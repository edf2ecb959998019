/*
 * Runs the home screen of the download manager. It collects the shared state from Downloads, and
 * render turns each state into filtered, searched and sorted adapter rows, the toolbar or
 * selection bar, banners, empty text and menu visibility. Filter, sort, query and the selected id
 * set live in this activity, and every change to them is followed by a render call. Around that it
 * asks one-time permission, background and voice questions, runs a remote-config sync loop, offers
 * copied links, and shows an announcement bar and banner ads whose height lifts the floating
 * buttons. Row taps come back through DownloadAdapter.Listener, and the add sheet reports through
 * AddSheet.Host.
 */
package app.mdm.mobile.ui

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.SimpleItemAnimator
import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.InterstitialAdManager
import app.mdm.mobile.core.Item
import app.mdm.mobile.core.RemoteConfig
import app.mdm.mobile.core.Status
import app.mdm.mobile.core.Storage
import app.mdm.mobile.databinding.ActivityMainBinding
import app.mdm.mobile.service.DownloadService
import app.mdm.mobile.util.Background
import app.mdm.mobile.util.Files
import app.mdm.mobile.util.Format
import app.mdm.mobile.util.Links
import app.mdm.mobile.voice.Announcer
import app.mdm.mobile.voice.Voice
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The app's home screen: the list of every download, with filters, search and the add sheet. */
class MainActivity : AppCompatActivity(), DownloadAdapter.Listener, AddSheet.Host {

    /**
     * Inflated in onCreate before anything reads it; render, the back callback and the menu
     * handlers all depend on it.
     */
    private lateinit var views: ActivityMainBinding
    /**
     * Built at construction with this activity as its listener, and attached to the list in
     * onCreate.
     */
    private val adapter = DownloadAdapter(this)

    /**
     * Holds the id of the checked filter chip, and R.id.filter_all means no filtering. It survives
     * recreation through the saved bundle but not a new launch, while sort is kept in PREFS under
     * SORT.
     */
    private var filter = R.id.filter_all
    private var sort = Sort.NEWEST

    /** What is typed in the search box, or empty when the search is not in use. */
    var query = ""
        /**
         * The setter is internal, so other code in the module can change the query; collapsing the
         * search box resets it to empty.
         */
        internal set

    /** Ids of the downloads the user has selected. */
    private val selected = mutableSetOf<Long>()

    /** What the list is actually showing, kept so "select all" picks only these. */
    private var shown: List<Item> = emptyList()

    /** True once the "Allow background work?" question has been dealt with for this run. */
    private var backgroundSettled = false

    /** When asked to open a download (notification tap), the one still to be opened. */
    private var toOpen: Long? = null

    /**
     * Ids already seen as DONE, so the completion sheet comes up once per id; it is seeded from
     * the first ready state.
     */
    private val completedIds = mutableSetOf<Long>()
    /**
     * Stays false until the first ready state has seeded completedIds, so downloads finished
     * before this screen opened raise no sheet.
     */
    private var initializedCompletedTracking = false
    /**
     * The main-screen banner, or null when none is loaded; loadBannerAd does nothing while it is
     * set unless a unit is forced.
     */
    private var bannerAdView: AdView? = null

    /**
     * key is what is stored in PREFS, and label is the string resource listed in the sort dialog.
     */
    enum class Sort(val key: String, val label: Int) {
        NEWEST("newest", R.string.sort_newest),
        OLDEST("oldest", R.string.sort_oldest),
        NAME("name", R.string.sort_name),
        SIZE("size", R.string.sort_size);

        /** Gives a list its order. */
        fun order(items: List<Item>): List<Item> = when (this) {
            // NEWEST and OLDEST treat the incoming list as oldest first; asReversed gives a
            // reversed view of it rather than a sorted copy.
            NEWEST -> items.asReversed()
            OLDEST -> items
            // Ties fall back to the newer download first.
            NAME -> items.sortedWith(ThenByIdDescendingComparator(ByNameComparator(String.CASE_INSENSITIVE_ORDER)))
            // An item of unknown total size sorts by its downloaded bytes, so one with no size and
            // 4 MB fetched sits between 5 MB and 3 MB items; equal keys fall back to downloaded
            // bytes, largest first.
            SIZE -> items.sortedWith(compareByDescending<Item> { it.size ?: it.downloaded }.thenByDescending { it.downloaded })
        }

        companion object {
            /**
             * A null key on first run, or any stored key matching no entry, gives NEWEST.
             */
            fun of(key: String?): Sort = entries.firstOrNull { it.key == key } ?: NEWEST
        }
    }

    /** True once the question about voice has been settled for this run. */
    private var voiceSettled = false

    // Back ends a selection first, then closes the search.
    private val back = object : OnBackPressedCallback(false) {
        // Enabled only while a selection or an expanded search exists, so otherwise back goes to
        // the system; with both present, the first press ends the selection and the second
        // collapses the search.
        override fun handleOnBackPressed() {
            val search = views.toolbar.menu.findItem(R.id.search)
            when {
                selected.isNotEmpty() -> endSelection()
                search != null && search.isActionViewExpanded -> search.collapseActionView()
            }
        }
    }

    /** The look chosen in settings, reread on start and whenever it changes. */
    private var look = Art.Look(Art.Design.GLOW, Art.Colours.EACH, Art.Motion.FULL)

    /** The listener is held so it is not collected while the screen is alive. */
    private val lookChanged = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        val fresh = Art.look(this)
        // Fires for any key written to the PREFS file, such as the sort key from chooseSort; the
        // comparison keeps writes that leave the look unchanged from causing a render.
        if (fresh != look) {
            look = fresh
            // Downloads is told whether the PARTS design is in use before the list is drawn with
            // the new look.
            Downloads.showParts(fresh.design == Art.Design.PARTS)
            render(Downloads.state.value)
        }
    }

    /** Switches to the shared folder once writing to it is allowed. */
    private val storagePermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // it is the granted flag; a refusal leaves the download folder as it is.
            if (it) useSharedFolder()
        }

    /**
     * The result is not used; only the system prompt matters here.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // From Android 11 content may always draw into the cutout area, and on Android 9 and 10 it
        // may use the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // The binding has to exist before any listener below touches views.
        views = ActivityMainBinding.inflate(layoutInflater)
        setContentView(views.root)

        views.list.adapter = adapter
        // Rows update in place without a change animation.
        (views.list.itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false

        // A null link opens an empty add sheet; the clipboard hint passes the copied link instead.
        views.add.setOnClickListener { AddSheet.show(supportFragmentManager, null) }
        views.btnHeart.setOnClickListener { ShowLoveBottomSheet.show(this) }
        // The heart animates once per creation of the screen.
        playHeartbeatAnimation()
        views.toolbar.setOnMenuItemClickListener(::onMenu)
        views.selectionBar.setOnMenuItemClickListener(::onSelectionMenu)
        views.selectionBar.setNavigationOnClickListener { endSelection() }

        // The title is set here for the first frame and again on every render.
        views.toolbar.title = "MDM Lite"

        // The stored sort is read before the first render, so the list never shows in the wrong
        // order.
        sort = Sort.of(getSharedPreferences(PREFS, MODE_PRIVATE).getString(SORT, null))

        // After recreation the filter and selection come back. The chip is checked before the
        // change listener is attached, so restoring it triggers no early render.
        if (savedInstanceState != null) {
            filter = savedInstanceState.getInt(STATE_FILTER, R.id.filter_all)
            savedInstanceState.getLongArray(STATE_SELECTED)?.let { selected.addAll(it.toList()) }
            views.filters.check(filter)
        }

        // An empty id list, when every chip is cleared, counts as the all filter.
        views.filters.setOnCheckedStateChangeListener { _, ids ->
            filter = ids.firstOrNull() ?: R.id.filter_all
            render(Downloads.state.value)
        }

        setUpSearch()

        // Shows the announcement bar and the banner ad area
        setupAnnouncementAndAds()
        
        // Registered with this activity as lifecycle owner, so the callback goes away with the
        // screen.
        onBackPressedDispatcher.addCallback(this, back)

        // Collection runs only while the screen is at least STARTED: it is cancelled on stop and
        // started again on the next start.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectDownloadState()
            }
        }

        // Syncs once, then every 30 seconds. UI checks switch to the main thread only when a sync
        // reports a change. The loop runs on lifecycleScope, so it keeps going while the screen is
        // stopped and ends when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            val hasChanged = RemoteConfig.syncWithCloud(applicationContext)
            RemoteConfig.pingDevice(applicationContext)
            if (hasChanged) {
                withContext(Dispatchers.Main) { startupChecks() }
            }
            while (isActive) {
                delay(30_000L)
                val periodHasChanged = RemoteConfig.syncWithCloud(applicationContext)
                RemoteConfig.pingDevice(applicationContext)
                if (periodHasChanged) {
                    withContext(Dispatchers.Main) { startupChecksAgain() }
                }
            }
        }

        // Only on a fresh creation, so a rotation neither handles the launch intent again nor
        // repeats the permission questions.
        if (savedInstanceState == null) {
            handle(intent)

            // At most one permission question is asked; it also stands in for the voice question this run.
            if (askForStorageOnce()) voiceSettled = true
            else if (askForNotificationsOnce()) voiceSettled = true
        }
    }

    /**
     * Each return to the screen reruns the startup checks and the clipboard check, refreshes the
     * list, and gives the ad manager a chance to show a daily ad or a completion ad that was left
     * pending.
     */
    override fun onResume() {
        super.onResume()
        startupChecksOnResume()
        // The clipboard is read here because Android only lets the foreground app read it.
        checkClipboardForDownload()
        
        app.mdm.mobile.core.ProTrialManager.checkAndNotifyExpiry(this)
        
        refreshDownloads()
        InterstitialAdManager.showDailyOpenAdIfNeeded(this)
        InterstitialAdManager.checkPendingCompletionOnResume(this)

        // Syncs remote settings and pings again on every return to this screen
        lifecycleScope.launch(Dispatchers.IO) {
            val changed = RemoteConfig.syncWithCloud(applicationContext)
            RemoteConfig.pingDevice(applicationContext)
            if (changed) {
                withContext(Dispatchers.Main) { startupChecksOnResume() }
            }
        }
    }

    /** The clipboard text last looked at, so the same text is offered only once. */
    private var lastSeenClipboard: String? = null

    /** Checks clipboard for magnet links or URLs and shows a hint to download them. */
    private fun checkClipboardForDownload() {
        // Any exception from the clipboard service is swallowed, so a restricted clipboard just
        // means no hint.
        try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as? android.content.ClipboardManager ?: return
            val clip = clipboard.primaryClip ?: return
            if (clip.itemCount == 0) return
            val item = clip.getItemAt(0) ?: return
            val text = item.coerceToText(this)?.toString()?.trim() ?: return
            // The same text is offered once per activity instance, however many times the user
            // comes back with it still copied.
            if (text.isBlank() || text == lastSeenClipboard) return

            val isMagnet = Links.isMagnet(text)
            val isHttpLink = text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)
            if (!isMagnet && !isHttpLink) return

            val links = Links.find(text)
            // If Links.find finds no link, nothing is offered; otherwise only the first one is
            // used.
            if (links.isEmpty()) return
            val link = links.first()

            val state = Downloads.state.value
            val exists = state.items.any { it.url == link }
            // A link that is already in the download list is remembered as seen, so it is not
            // checked again, and no hint appears.
            if (exists) {
                lastSeenClipboard = text
                return
            }

            // Marked as seen before the snackbar shows, so letting it time out does not bring it
            // back on the next resume.
            lastSeenClipboard = text

            val shortTitle = if (isMagnet) {
                Links.magnetName(link) ?: "Magnet Torrent"
            } else {
                val tail = link.substringAfterLast('/').substringBefore('?')
                if (tail.isBlank()) link else tail
            }
            // Names over 28 characters keep their first 25 plus an ellipsis, so a 40-character
            // name shows as 26 characters.
            val label = if (shortTitle.length > 28) {
                shortTitle.take(25) + "…"
            } else {
                shortTitle
            }

            Snackbar.make(views.root, getString(R.string.clipboard_detected) + ": $label", Snackbar.LENGTH_LONG)
                .setAction(R.string.clipboard_download_action) {
                    // The action opens the add sheet already filled with the link.
                    AddSheet.show(supportFragmentManager, link)
                }
                .show()
        } catch (_: Exception) {
            // Clipboard access restricted in background or private
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see this one rather than the launch intent.
        setIntent(intent)
        handle(intent)
    }

    /**
     * Only the filter and the selected ids go into the bundle; sort is already in PREFS, and the
     * query and a pending open are not kept.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_FILTER, filter)
        outState.putLongArray(STATE_SELECTED, selected.toLongArray())
    }

    private fun setUpSearch() {
        // If the menu has no search item, or its action view is not a SearchView, search is left
        // unset.
        val item = views.toolbar.menu.findItem(R.id.search) ?: return
        val box = item.actionView as? SearchView ?: return

        box.queryHint = getString(R.string.search_hint)
        // Without this, the expanded box would keep the SearchView's default width instead of
        // filling the toolbar.
        box.maxWidth = Int.MAX_VALUE
        box.setOnQueryTextListener(SearchQueryListener(box, this))

        item.setOnActionExpandListener(
            object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    // Enabling back while expanded lets the first press collapse the search.
                    back.isEnabled = true
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    // Collapsing clears the query and shows the unfiltered list again; back stays
                    // enabled only if a selection is still open.
                    query = ""
                    back.isEnabled = selected.isNotEmpty()
                    render(Downloads.state.value)
                    return true
                }
            }
        )
    }

    /**
     * Shows the scrolling announcement bar when it is enabled and not dismissed, and the banner ad area
     * when ads apply, moving the floating buttons above it.
     */
    internal fun setupAnnouncementAndAds() {
        // Called from onCreate and again on every onStart, so each call resets the listeners and
        // margins, and keeps a banner that is already loaded.
        val context = this

        val announcementEnabled = RemoteConfig.isAnnouncementEnabled(context)
        // The dismissed flag is kept through RemoteConfig, so a long-press dismissal holds on
        // later starts.
        val showAnnouncement = announcementEnabled && !RemoteConfig.isAnnouncementDismissed(context)

        views.announcementBar.visibility = if (showAnnouncement) View.VISIBLE else View.GONE
        if (showAnnouncement) {
            views.announcementText.text = RemoteConfig.getAnnouncementText(context)
            // A marquee TextView scrolls only while selected, so this starts the scrolling.
            views.announcementText.isSelected = true

            // Pauses and resumes the scrolling text
            var isPlaying = true
            // isPlaying is captured by this lambda and starts as true on every setup call, so the
            // bar always comes back scrolling.
            views.announcementToggle.setOnClickListener {
                isPlaying = !isPlaying
                views.announcementText.isSelected = isPlaying
                views.announcementToggle.setImageResource(
                    if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
                )
                views.announcementToggle.contentDescription = getString(
                    if (isPlaying) R.string.announcement_pause else R.string.announcement_resume
                )
            }

            // A long press on the toggle hides the announcement for good
            views.announcementToggle.setOnLongClickListener {
                // The dismissal is stored before the bar is hidden; returning true consumes the
                // long press, so no click follows it.
                RemoteConfig.setAnnouncementDismissed(context, true)
                views.announcementBar.visibility = View.GONE
                true
            }

            // Dialog click to show full details when bar is tapped
            views.announcementBar.setOnClickListener {
                showAnnouncementDialog()
            }
        }

        // The banner shows only without Pro and when banners and ads are enabled
        val showBanner = !app.mdm.mobile.core.ProTrialManager.isProActive(context) &&
            RemoteConfig.isBannerEnabled(context) &&
            RemoteConfig.isAdsEnabled(context)
        
        // The banner area needs no Pro access, and both the banner and ads switches must be on.
        views.adContainer.visibility = if (showBanner) View.VISIBLE else View.GONE

        // Dp values become pixels: at density 2.0 the normal margin is 32 px and the ad offset 144
        // px, so with a banner the buttons start 176 px up.
        val density = resources.displayMetrics.density
        val normalMarginPx = (16 * density).toInt()
        val adOffsetPx = (72 * density).toInt()

        // Lifts the buttons above the banner area until its real height is known
        val initialBottomMargin = if (showBanner) adOffsetPx + normalMarginPx else normalMarginPx
        
        (views.btnHeart.layoutParams as? androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams)?.let { lp ->
            lp.bottomMargin = initialBottomMargin
            // The layout params are assigned back so the view requests a layout with the new
            // margin.
            views.btnHeart.layoutParams = lp
        }
        (views.add.layoutParams as? androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams)?.let { lp ->
            lp.bottomMargin = initialBottomMargin
            views.add.layoutParams = lp
        }

        if (showBanner) {
            // On a repeat setup this returns at once, because a banner is already held.
            loadBannerAd()

            // Adjust sticky bottom margins precisely after ad banner measures actual dimensions
            views.adContainer.post {
                // Read in a post, after layout has measured the container. At zero height the
                // estimate stays; with a 120 px container and a 32 px margin the buttons sit 152
                // px up.
                val adHeight = views.adContainer.height
                if (adHeight > 0) {
                    val preciseBottomMargin = normalMarginPx + adHeight
                    (views.btnHeart.layoutParams as? androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams)?.let { lp ->
                        lp.bottomMargin = preciseBottomMargin
                        views.btnHeart.layoutParams = lp
                    }
                    (views.add.layoutParams as? androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams)?.let { lp ->
                        lp.bottomMargin = preciseBottomMargin
                        views.add.layoutParams = lp
                    }
                }
            }

            // The network name from remote config is shown uppercased after the support text.
            val normalizedNetwork = RemoteConfig.getAdNetwork(context).uppercase()
            views.adLabel.text = "${getString(R.string.ad_support_updates)} • $normalizedNetwork"
            
            // Tapping the placeholder explains the ads and offers Pro.
            views.adPlaceholder.setOnClickListener {
                showAdPolicyDialog()
            }
        } else {
            // Ad disabled, cleanup any loaded ad
            bannerAdView?.let { views.adContainer.removeView(it); it.destroy() }
            // Clearing the field lets a later setup load a new banner if ads are enabled again.
            bannerAdView = null
        }
    }

    /**
     * Loads a banner ad into the adContainer FrameLayout.
     * Falls back to Google's test banner unit if loading fails.
     */
    private fun loadBannerAd(forceUnitId: String? = null) {
        // With no forced unit, an existing banner is kept; a forced unit replaces it.
        if (isFinishing || isDestroyed) return
        if (forceUnitId == null && bannerAdView != null) return // Ad already loaded

        val context = this
        val testBannerUnitId = "ca-app-pub-3940256099942544/6300978111"
        
        // The unit is the forced one, else the test unit in test mode, else the remote unit id,
        // with a blank remote id falling back to the test unit.
        val unitId = forceUnitId ?: if (RemoteConfig.isTestMode(context)) testBannerUnitId
            else RemoteConfig.getAdmobBannerUnitId(context).takeIf { it.isNotBlank() } ?: testBannerUnitId

        // Cleanup previous banner ad view if reloading fallback
        bannerAdView?.let {
            // The old view is removed and destroyed before its replacement goes in, so only one
            // banner stays in the container.
            views.adContainer.removeView(it)
            it.destroy()
            bannerAdView = null
        }

        val adView = AdView(context).apply {
            setAdSize(AdSize.BANNER)
            setAdUnitId(unitId)
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )
            // A loaded ad hides the placeholder. A failure retries once with the test unit; a
            // failing test unit is not retried, so this cannot loop.
            adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Banner ad loaded successfully, hide the placeholder
                    views.adPlaceholder.visibility = View.GONE
                    visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    android.util.Log.w("MDM_ADS", "Banner ad failed for $unitId: ${error.message} (code: ${error.code})")
                    if (unitId != testBannerUnitId) {
                        // Falls back to Google's test unit
                        views.adContainer.post {
                            loadBannerAd(testBannerUnitId)
                        }
                    }
                }
            }
        }
        views.adContainer.addView(adView, 0) // Insert behind placeholder text layer
        bannerAdView = adView

        // Loading is asynchronous; the outcome arrives in the listener above.
        adView.loadAd(AdRequest.Builder().build())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Destroying the banner stops its loading and refreshing once the screen is gone.
        bannerAdView?.destroy()
        bannerAdView = null
    }

    /**
     * Kept so repeated checks do not stack copies, and so the dialog can be dismissed once the
     * version is supported again.
     */
    private var updateDialog: androidx.appcompat.app.AlertDialog? = null

    /**
     * Checks if the current APK version is still supported by the remote config, displays a mandatory
     * non-cancelable update dialog if superseded, and shows maintenance mode notifications.
     */
    internal fun checkVersionAndMaintenance() {
        // The version gate comes first, and the maintenance message is shown only when no forced
        // update is due.
        if (isFinishing) return
        val context = this

        // The fixed value 2 is compared with the remote minimum: a minimum of 3 raises the dialog,
        // and 2 or less dismisses one that is showing.
        val currentVersion = 2
        val minSupportedVersion = RemoteConfig.getMinSupportedVersionCode(context)

        // Check force update requirement
        if (currentVersion < minSupportedVersion) {
            // Show non-cancelable dialog
            if (updateDialog?.isShowing == true) return
            
            // It cannot be cancelled, but a button press still closes an alert dialog, so the next
            // check shows it again if the version is still too old.
            updateDialog = MaterialAlertDialogBuilder(context)
                .setTitle(RemoteConfig.getForceUpdateTitle(context))
                .setMessage(RemoteConfig.getForceUpdateMessage(context))
                .setCancelable(false)
                .setPositiveButton(R.string.update_now) { _, _ ->
                    val landingUrl = RemoteConfig.getLandingPageUrl(this)
                    // A missing browser or a bad URL is swallowed rather than crashing the screen.
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(landingUrl)))
                    }
                }
                .show()
            // While an update is forced, the maintenance check is skipped.
            return
        } else {
            // Dismiss prompt if app updated
            updateDialog?.dismiss()
            updateDialog = null
        }

        // Maintenance mode shows its message in the announcement bar
        val maintenanceActive = RemoteConfig.isMaintenanceModeEnabled(context)
        // Maintenance shows the bar even if the announcement was disabled or dismissed, and
        // replaces its text.
        if (maintenanceActive) {
            val maintenanceMessage = RemoteConfig.getMaintenanceMessage(context)
            views.announcementBar.visibility = View.VISIBLE
            views.announcementText.text = "⚠️ $maintenanceMessage"
        }
    }

    /**
     * Displays a dialog with the full text of the announcement.
     */
    private fun showAnnouncementDialog() {
        val context = this
        val message = RemoteConfig.getAnnouncementText(context)
        val targetUrl = RemoteConfig.getAnnouncementUrl(context)

        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(R.string.announcement_title)
            .setMessage(message)

        // Only with a target URL is there an Open button; if no app can view it, the URL is copied
        // and a toast says so.
        if (targetUrl.isNotEmpty()) {
            builder.setPositiveButton(R.string.open) { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)))
                } catch (e: android.content.ActivityNotFoundException) {
                    Files.copy(this, targetUrl, R.string.link_copied)
                }
            }
            builder.setNegativeButton(R.string.close, null)
        } else {
            // Without a URL, a single OK button closes the dialog.
            builder.setPositiveButton(android.R.string.ok, null)
        }
        builder.show()
    }

    /**
     * Displays a dialog explaining the ads, with a way to the Pro upgrade.
     */
    private fun showAdPolicyDialog() {
        // OK just closes the dialog; the neutral button opens the Pro upgrade sheet.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.ad_policy_title)
            .setMessage(R.string.ad_policy_message)
            .setPositiveButton(android.R.string.ok, null)
            .setNeutralButton(R.string.upgrade_to_pro) { _, _ ->
                app.mdm.mobile.ui.ProUpgradeSheet.show(supportFragmentManager)
            }
            .show()
    }

    /** Whether [item] belongs under the filter the user has most recently tapped.  */
    private fun shows(item: Item) = when (filter) {
        // Active means any status other than DONE. Any chip id not listed here shows everything.
        R.id.filter_active -> item.status != Status.DONE
        R.id.filter_done -> item.status == Status.DONE
        R.id.filter_torrents -> item.isTorrent
        // Categories are matched as exact, case-sensitive strings.
        R.id.filter_video -> item.category == "video"
        R.id.filter_music -> item.category == "music"
        R.id.filter_documents -> item.category == "document"
        R.id.filter_programs -> item.category == "program"
        R.id.filter_compressed -> item.category == "compressed"
        R.id.filter_images -> item.category == "image"
        R.id.filter_other -> item.category == "other"
        else -> true
    }

    override fun onStart() {
        // The look and the parts flag are set before super.onStart, so they are in place before
        // the screen counts as started and collection begins.
        look = Art.look(this)
        Downloads.showParts(look.design == Art.Design.PARTS)
        // Registered here and removed in onStop, so look changes are followed only while the
        // screen is visible.
        getSharedPreferences(PREFS, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(lookChanged)
        
        // Ensure ad and announcement visuals are synchronized when returning from other screens.
        setupAnnouncementAndAds()
        
        super.onStart()
        // Paired with screenHidden in onStop.
        Downloads.screenShown()
    }

    override fun onStop() {
        getSharedPreferences(PREFS, MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(lookChanged)
        // Part data is turned off while the screen is hidden and turned back on by the next
        // onStart.
        Downloads.showParts(false)
        Downloads.screenHidden()
        adapter.pause()
        super.onStop()
    }

    /** Notices a download whose Notification was opened, so that the list can open it when it shows. */
    private fun handle(intent: Intent?) {
        // Intents replayed from recents are ignored, so an old notification tap does not open its
        // download again.
        if (intent == null || intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return

        if (intent.action == ACTION_OPEN) {
            // A missing or negative id clears any pending open.
            val id = intent.getLongExtra(EXTRA_ID, -1L)
            toOpen = id.takeIf { it >= 0 }
            // Rendering now opens the download if the state is ready; otherwise a later ready
            // render does it.
            render(Downloads.state.value)
        }
    }

    /**
     * Runs on every state emission and after every local change. It builds the rows, then the
     * bars, banners and menu, then the one-time questions, then a pending open, and last the
     * completion tracking.
     */
    internal fun render(state: Downloads.State) {
        // blocked goes into every row and, together with active downloads, decides the Wi-Fi
        // banner.
        val blocked = state.summary.blocked != null
        // The filter is applied first, then a case-insensitive name search, then the sort; the
        // query "mov" keeps Movie.mkv.
        shown = sort.order(
            state.items.filter { shows(it) && (query.isEmpty() || it.name.contains(query, true)) }
        )
        // The selection is pruned only on a ready state, so an early empty, not-ready state does
        // not wipe a selection restored after rotation.
        if (selected.isNotEmpty() && state.ready) selected.retainAll(state.items.map { it.id }.toSet())

        val select = selected.isNotEmpty()
        // Each row carries its selected flag, whether selection mode is on, the current look, and
        // this id's parts entry, which is null when there is none.
        val rows = shown.map { DownloadAdapter.Row(it, blocked, it.id in selected, select, look, state.parts[it.id]) }
        adapter.show(rows, state.items, state.ready)

        views.toolbar.isVisible = !select
        views.selectionBar.isVisible = select
        if (select) {
            // The count is passed both to pick the plural form and as the number shown.
            views.selectionBar.title =
                resources.getQuantityString(R.plurals.selected_count, selected.size, selected.size)
        }

        views.toolbar.title = "MDM Lite"

        // Transfer speed takes priority while something runs; otherwise the remaining trial time,
        // and failing that the ready text.
        views.toolbar.subtitle = if (state.summary.running > 0) {
            "⚡ " + resources.getQuantityString(
                R.plurals.summary_running,
                state.summary.running,
                state.summary.running,
                Format.speed(state.summary.speed)
            )
        } else {
            val remainingTime = app.mdm.mobile.core.ProTrialManager.getRemainingTrialTimeFormatted(this)
            if (remainingTime != null) {
                "👑 Pro Trial Active ($remainingTime left)"
            } else {
                "🚀 MDM Ready"
            }
        }

        views.add.isVisible = !select
        // Recomputed so back is enabled exactly when a selection or an expanded search exists.
        back.isEnabled = select || views.toolbar.menu.findItem(R.id.search)?.isActionViewExpanded == true

        val failure = state.failure
        // The Wi-Fi banner needs a block and at least one active download; a failure message takes
        // the banner first.
        val waitingForWifi = blocked && state.summary.active > 0
        views.banner.isVisible = failure != null || waitingForWifi
        when {
            failure != null -> {
                views.banner.text = getString(R.string.banner_failure, failure)
                views.banner.setBackgroundColor(MaterialColors.getColor(views.banner, R.attr.colorErrorContainer))
                views.banner.setTextColor(MaterialColors.getColor(views.banner, R.attr.colorOnErrorContainer))
            }
            waitingForWifi -> {
                views.banner.setText(R.string.banner_wifi)
                views.banner.setBackgroundColor(MaterialColors.getColor(views.banner, R.attr.colorSecondaryContainer))
                views.banner.setTextColor(MaterialColors.getColor(views.banner, R.attr.colorOnSecondaryContainer))
            }
        }

        // The empty view waits for a ready or failed state, so no empty message flashes before the
        // first load. untouched tells no downloads at all apart from downloads filtered away.
        val nothing = rows.isEmpty() && (state.ready || failure != null)
        views.empty.isVisible = nothing
        if (nothing) {
            val untouched = state.items.isEmpty()
            views.emptyTitle.setText(if (untouched) R.string.empty_title else R.string.empty_filter_title)
            views.emptyText.text = when {
                untouched -> getString(R.string.empty_text)
                query.isNotEmpty() -> getString(R.string.empty_search_text, query)
                else -> getString(R.string.empty_filter_text)
            }
        }

        // With 0 active, 2 paused and 1 failed, pause all is hidden and resume all shows.
        views.toolbar.menu.findItem(R.id.pause_all)?.isVisible = state.summary.active > 0
        views.toolbar.menu.findItem(R.id.resume_all)?.isVisible =
            state.summary.paused + state.summary.failed > 0
        views.toolbar.menu.findItem(R.id.clear_finished)?.isVisible = state.summary.done > 0

        val proItem = views.toolbar.menu.findItem(R.id.pro_upgrade)
        // When the teaser is on, the menu title shows the trial time left, or the plain upgrade
        // title.
        if (app.mdm.mobile.core.RemoteConfig.isProTeaserEnabled(this)) {
            val remainingTime = app.mdm.mobile.core.ProTrialManager.getRemainingTrialTimeFormatted(this)
            if (remainingTime != null) {
                proItem?.title = getString(R.string.pro_trial_active_badge, remainingTime)
            } else {
                proItem?.title = getString(R.string.setting_pro_upgrade_title)
            }
            proItem?.isVisible = true
        } else {
            proItem?.isVisible = false
        }

        state.notice?.let {
            // Anchored to the add button so the snackbar does not cover it; noticeShown is called
            // right after showing.
            Snackbar.make(views.root, it, Snackbar.LENGTH_LONG).setAnchorView(views.add).show()
            Downloads.noticeShown()
        }

        // Marks that the background question went up in this render, so the voice question is held
        // back.
        var askingAboutTalking = false
        // Questions go up only on ready states while the screen is started, since render also runs
        // from listeners and saved-state paths.
        if (state.ready && lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            if (!backgroundSettled) {
                val running = state.summary.active > 0
                val why = Background.toAsk(this, running)
                // If nothing runs and nothing needs asking, this stays false and a later render
                // checks again; it settles once a download runs or a question is due.
                backgroundSettled = running || why != null
                if (why != null) {
                    askBackground(why)
                    askingAboutTalking = true
                }
            }
            // "Allow background work?" and "turn voice on?" would not stack well on first launch.
            if (!voiceSettled) {
                // Set true even when no voice question is asked, so the question is considered at
                // most once per run and is lost for the run if the background question took its
                // turn.
                voiceSettled = true
                if (!askingAboutTalking && Voice.toAsk(this)) {
                    askVoice()
                }
            }
        }

        // The pending open waits for a ready state and is cleared before opening, so it fires
        // once.
        val waiting = toOpen
        if (waiting != null && state.ready) {
            toOpen = null
            // A download that is no longer in the list is skipped.
            state.items.find { it.id == waiting }?.let { onOpen(it) }
        }

        if (state.ready) {
            // Only ready states feed the tracking, so a partial load cannot look like a batch of
            // completions.
            checkNewlyCompletedDownloads(state.items)
        }
    }

    private fun checkNewlyCompletedDownloads(items: List<Item>) {
        // The first ready call records every DONE id and reports none of them.
        if (!initializedCompletedTracking) {
            items.filter { it.status == Status.DONE }.forEach { completedIds.add(it.id) }
            initializedCompletedTracking = true
            return
        }
        // add returns true only for an unseen id, and find stops at the first match. If two
        // downloads finish between renders, this render handles one and the next render the other.
        val newlyDone = items.find { it.status == Status.DONE && completedIds.add(it.id) }
        if (newlyDone != null) {
            // When resumed, the sheet and the completion ad show; otherwise the name is stored for
            // checkPendingCompletionOnResume on the next resume.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                showDownloadCompleteSheet(newlyDone)
                InterstitialAdManager.showDownloadCompleteAd(this, newlyDone.name)
            } else {
                InterstitialAdManager.markPendingCompletion(applicationContext, newlyDone.name)
            }
        }
    }

    private fun showDownloadCompleteSheet(item: Item) {
        // A sheet is not shown on a finishing or destroyed activity.
        if (isFinishing || isDestroyed) return
        val context = this
        val dialog = com.google.android.material.bottomsheet.BottomSheetDialog(context)
        val view = layoutInflater.inflate(R.layout.sheet_download_complete, null)
        dialog.setContentView(view)

        val fileNameText = view.findViewById<android.widget.TextView>(R.id.file_name)
        val fileSizeText = view.findViewById<android.widget.TextView>(R.id.file_size)
        val playBtn = view.findViewById<View>(R.id.btn_play_mdm)
        val openBtn = view.findViewById<View>(R.id.btn_open_file)
        val shareBtn = view.findViewById<View>(R.id.btn_share_file)
        val closeBtn = view.findViewById<View>(R.id.btn_close)
        val adContainer = view.findViewById<View>(R.id.ad_container_complete)
        val adPlaceholder = view.findViewById<View>(R.id.ad_placeholder_complete)

        fileNameText.text = item.name
        // Falls back to downloaded bytes when the total size is unknown.
        fileSizeText.text = Format.size(item.size ?: item.downloaded) + " • Saved"

        val path = item.path
        // A missing path falls back to the name for the video check.
        val isVideo = Files.isVideo(path ?: item.name)

        // Play is offered only for videos that have a path.
        if (isVideo && path != null) {
            playBtn.visibility = View.VISIBLE
            playBtn.setOnClickListener {
                dialog.dismiss()
                val intent = Intent(this, PlayerActivity::class.java).apply {
                    putExtra(PlayerActivity.EXTRA_PATH, path)
                }
                startActivity(intent)
            }
        } else {
            playBtn.visibility = View.GONE
        }

        openBtn.setOnClickListener {
            dialog.dismiss()
            Files.open(this, path)
        }

        shareBtn.setOnClickListener {
            dialog.dismiss()
            Files.share(this, path)
        }

        closeBtn.setOnClickListener {
            dialog.dismiss()
        }

        // The ad slot needs the complete-ad switch on and no active Pro.
        if (RemoteConfig.isDownloadCompleteAdEnabled(context) && !app.mdm.mobile.core.ProTrialManager.isProActive(context)) {
            adContainer.visibility = View.VISIBLE
            // The banner is added only if the container is a ViewGroup; otherwise the slot shows
            // without one.
            if (adContainer is ViewGroup) {
                val testBannerUnitId = "ca-app-pub-3940256099942544/6300978111"
                // Uses the same unit rule as the main banner: test mode or a blank remote id gives
                // the test unit.
                val unitId = if (RemoteConfig.isTestMode(context)) testBannerUnitId
                             else RemoteConfig.getAdmobBannerUnitId(context).takeIf { it.isNotBlank() } ?: testBannerUnitId

                val completeAd = AdView(context).apply {
                    setAdSize(AdSize.BANNER)
                    setAdUnitId(unitId)
                }
                completeAd.adListener = CompleteSheetAdListener(adPlaceholder, completeAd, unitId, this, adContainer)
                adContainer.addView(completeAd, 0)
                completeAd.loadAd(AdRequest.Builder().build())
                // The banner shown, the first or its test fallback, goes with the sheet.
                dialog.setOnDismissListener { (adContainer.getChildAt(0) as? AdView)?.destroy() }
            }
            // The placeholder may be absent from the layout; when present, tapping it offers Pro.
            adPlaceholder?.setOnClickListener {
                app.mdm.mobile.ui.ProUpgradeSheet.show(supportFragmentManager)
            }
        } else {
            adContainer.visibility = View.GONE
        }

        dialog.show()
    }

    /**
     * Required by AddSheet.Host; the list updates through the download state, so nothing is done
     * here.
     */
    override fun onAddSheetClosed() {
    }

    /** Asks whether downloads may keep running in the background, offering the app page when the system stopped them. */
    private fun askBackground(why: Background.Ask) {
        // A stop by the system gets its own text and an extra button leading to the app's system
        // page.
        val disturbed = why == Background.Ask.WAS_STOPPED
        MaterialAlertDialogBuilder(this).setTitle(R.string.background_title)
            .setMessage(if (disturbed) R.string.background_stopped_text else R.string.background_text)
            .setPositiveButton(R.string.background_allow) { _, _ -> Background.request(this) }
            .setNegativeButton(R.string.background_later, null)
            .apply {
                if (disturbed) setNeutralButton(R.string.background_app_page) { _, _ -> Background.openAppPage(this@MainActivity) }
            }
            .show()
    }

    /**
     * The yes button turns voice on and confirms with a toast; no leaves it off.
     */
    private fun askVoice() {
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.voice_ask_title)
            .setMessage(R.string.voice_ask_text)
            .setPositiveButton(R.string.voice_ask_yes) { _, _ ->
                Voice.setOn(this, true)
                Files.toast(this, R.string.voice_ask_on)
            }
            .setNegativeButton(R.string.voice_ask_no, null)
            .setNeutralButton(R.string.voice_listen, null)
            .show()

        // The neutral listener is replaced after show, which is when getButton returns the button,
        // so Listen plays a sample without closing the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener {
            val said = Announcer.sample(this, Voice.pack(this), Voice.Moment.FINISHED)
            // A text of 0 means the sample carries no string resource, so no toast follows.
            if (said != null && said.text != 0) {
                Files.toast(this, said.text)
            }
        }
    }

    /**
     * Unknown item ids return false, so other handlers may take them.
     */
    private fun onMenu(item: MenuItem): Boolean {
        when (item.itemId) {
            // The callback re-renders so the Pro menu title and subtitle reflect any change.
            R.id.pro_upgrade -> app.mdm.mobile.ui.ProUpgradeSheet.show(supportFragmentManager) {
                render(Downloads.state.value)
            }
            R.id.browser -> {
                val intent = Intent(this, BrowserActivity::class.java)
                // REORDER_TO_FRONT brings an existing browser screen forward instead of stacking a
                // new one.
                intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                startActivity(intent)
            }
            R.id.player -> startActivity(Intent(this, PlayerLibraryActivity::class.java))
            R.id.wifi_share -> startActivity(Intent(this, WifiShareActivity::class.java))
            R.id.pause_all -> Actions.run(this) { Downloads.pauseAll() }
            R.id.resume_all -> Actions.run(this) { Downloads.resumeAll() }
            R.id.clear_finished -> clearFinishedDownloads()
            R.id.sort -> chooseSort()
            R.id.settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.exit_app -> {
                // The downloads are stopped on Downloads' own scope, which finishing does not
                // cancel; the service and every screen of the task go at once.
                Actions.run(this) { Downloads.exitApp() }
                // The service is stopped right after the exit coroutine is launched;
                // finishAffinity then closes every screen of the task.
                stopService(Intent(this, DownloadService::class.java))
                finishAffinity()
            }
            else -> return false
        }
        return true
    }

    private fun playHeartbeatAnimation() {
        // Both axes share the same keyframes, so the heart keeps its shape: it grows to 1.18, dips
        // to 0.96, grows to 1.15, then settles at 1.
        val kx = android.animation.PropertyValuesHolder.ofKeyframe(
            View.SCALE_X,
            android.animation.Keyframe.ofFloat(0f, 1f),
            android.animation.Keyframe.ofFloat(0.2f, 1.18f),
            android.animation.Keyframe.ofFloat(0.4f, 0.96f),
            android.animation.Keyframe.ofFloat(0.6f, 1.15f),
            android.animation.Keyframe.ofFloat(1f, 1f)
        )
        val ky = android.animation.PropertyValuesHolder.ofKeyframe(
            View.SCALE_Y,
            android.animation.Keyframe.ofFloat(0f, 1f),
            android.animation.Keyframe.ofFloat(0.2f, 1.18f),
            android.animation.Keyframe.ofFloat(0.4f, 0.96f),
            android.animation.Keyframe.ofFloat(0.6f, 1.15f),
            android.animation.Keyframe.ofFloat(1f, 1f)
        )
        val anim = android.animation.ObjectAnimator.ofPropertyValuesHolder(views.btnHeart, kx, ky)
        anim.duration = 1200L
        anim.interpolator = android.view.animation.AccelerateDecelerateInterpolator()
        anim.startDelay = 800L
        // repeatCount 1 means two runs, so the beat plays twice, starting 0.8 s after creation,
        // each run lasting 1.2 s.
        anim.repeatCount = 1
        anim.start()
    }

    /**
     * The current sort comes checked. A pick closes the dialog, stores the key in PREFS and
     * re-renders.
     */
    private fun chooseSort() {
        val all = Sort.entries
        MaterialAlertDialogBuilder(this).setTitle(R.string.sort)
            .setSingleChoiceItems(all.map { getString(it.label) }.toTypedArray(), all.indexOf(sort)) { d, i ->
                d.dismiss()
                sort = all[i]
                getSharedPreferences(PREFS, MODE_PRIVATE).edit { putString(SORT, sort.key) }
                render(Downloads.state.value)
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    private fun onSelectionMenu(item: MenuItem): Boolean {
        // A copy is taken because endSelection clears the set before the launched actions run.
        val chosen = selected.toList()
        when (item.itemId) {
            R.id.selection_resume -> { Actions.run(this) { Downloads.resumeSelected(chosen) }; endSelection() }
            R.id.selection_pause -> { Actions.run(this) { Downloads.pauseSelected(chosen) }; endSelection() }
            R.id.selection_remove -> {
                // Only items that still exist are passed, and the selection ends through the
                // callback instead of at once.
                Actions.removeMany(this, Downloads.state.value.items.filter { it.id in selected }) { endSelection() }
            }
            R.id.selection_all -> {
                // Only the rows on screen, not the whole list.
                selected.addAll(shown.map { it.id })
                // Adding to the existing set keeps ids selected earlier under another filter.
                render(Downloads.state.value)
            }
            else -> return false
        }
        return true
    }

    private fun endSelection() {
        // An empty selection returns early, so no render is needed.
        if (selected.isEmpty()) return
        selected.clear()
        render(Downloads.state.value)
    }

    override fun onSelect(item: Item) {
        // remove returns false when the id was absent, and then it is added, so each tap toggles.
        if (!selected.remove(item.id)) selected.add(item.id)
        render(Downloads.state.value)
    }

    /**
     * Also called from render for a download opened from a notification.
     */
    override fun onOpen(item: Item) {
        // A finished file opens, videos in the player; anything else shows its details.
        if (item.status == Status.DONE && !item.isFolder) {
            val path = item.path
            // The extension is compared lowercased, so /x/Clip.MKV counts as mkv; a name without a
            // dot gives an empty extension and goes to Files.open.
            if (path != null && path.substringAfterLast('.', "").lowercase() in setOf("mp4", "m4v", "mkv", "webm", "mov", "3gp", "ts", "m3u8", "mpd")) {
                // A video path that is not a file on disk is handed to Files.open instead of the
                // player.
                if (File(path).isFile) {
                    startActivity(Intent(this, PlayerActivity::class.java).putExtra(PlayerActivity.EXTRA_PATH, path))
                } else {
                    Files.open(this, path)
                }
            } else {
                Files.open(this, path)
            }
        } else {
            DetailSheet.show(supportFragmentManager, item.id)
        }
    }

    override fun onAction(item: Item) {
        // A download still choosing its files goes to its sheet; others pause or resume.
        if (item.isChoosing) DetailSheet.show(supportFragmentManager, item.id)
        else Actions.toggle(this, item)
    }

    override fun onMore(item: Item, anchor: View) {
        // The menu is anchored to the row's more button.
        Actions.menu(this, item, anchor)
    }

    override fun onFinished(icon: View, colour: Int) {
        // The icon's centre is moved from window coordinates to the confetti overlay's: an icon at
        // (300, 900) sized 48 by 48, with the overlay at (0, 200), bursts at (324, 724).
        val window = IntArray(2)
        val overlay = IntArray(2)
        icon.getLocationInWindow(window)
        views.confetti.getLocationInWindow(overlay)
        views.confetti.burst(
            window[0] - overlay[0] + icon.width / 2f,
            window[1] - overlay[1] + icon.height / 2f,
            Art.palette(this)
        )
    }

    /** Asks once, before Android 11, for leave to save into the shared folder. */
    private fun askForStorageOnce(): Boolean {
        // From Android 11 this never asks and returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) return false
        val where = Storage.sharedFolder().path
        // Nothing is asked when the shared folder needs no permission.
        if (!Storage.needsPermission(this, where)) return false
        val settings = getSharedPreferences(PREFS, MODE_PRIVATE)
        if (settings.getBoolean(ASKED_STORAGE, false)) return false
        // The flag is written before the dialog, so the question is not repeated even if the user
        // leaves without answering.
        settings.edit { putBoolean(ASKED_STORAGE, true) }

        MaterialAlertDialogBuilder(this).setTitle(R.string.storage_ask_title).setMessage(R.string.storage_ask_text)
            .setPositiveButton(R.string.storage_ask_yes) { _, _ -> storagePermission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) }
            .setNegativeButton(R.string.storage_ask_no, null).show()
        // True tells onCreate a question went up, which also settles the voice question.
        return true
    }

    private fun askForNotificationsOnce(): Boolean {
        // The notification permission exists only from Android 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return false
        val settings = getSharedPreferences(PREFS, MODE_PRIVATE)
        // Has its own flag, so it is asked once whatever the storage question did.
        if (settings.getBoolean("asked_notifications_main", false)) return false
        settings.edit { putBoolean("asked_notifications_main", true) }

        // The system prompt appears directly, with no explaining dialog first.
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        return true
    }

    /** Makes the shared folder the one for new downloads, while the app's own folder is still in use. */
    private fun useSharedFolder() {
        Actions.run(this) {
            // Refreshed first, so the download folder setting read next is current.
            Downloads.refresh()
            val folder = Storage.sharedFolder()
            val downloadDir = Downloads.state.value.settings?.downloadDir
            // A folder the user chose is left alone; only the app's own folder is replaced.
            if (downloadDir != Storage.ownFolder(this@MainActivity).path) return@run

            // Null when the shared folder can be used.
            val error = withContext(Dispatchers.IO) {
                checkSharedFolder(folder)
            }
            // The shared folder becomes the download_dir setting only when the check found no
            // problem.
            if (error == null) Downloads.change { put("download_dir", folder.path) }
        }
    }

    companion object {
        /**
         * STATE_FILTER and STATE_SELECTED are bundle keys; SORT is a key in the PREFS file.
         */
        private const val STATE_FILTER = "filter"
        private const val STATE_SELECTED = "selected"
        private const val SORT = "sort"

        /** Set once the question about the shared folder has been asked; it is asked only once. */
        private const val ASKED_STORAGE = "asked_storage"

        /** Opens a download on arrival, from the notification; see [handle]. */
        const val ACTION_OPEN = "app.mdm.mobile.OPEN"
        /**
         * Carries a long download id; a missing or negative value opens nothing.
         */
        const val EXTRA_ID = "id"

        /**
         * The preferences file holding the sort, the asked flags and the keys whose changes
         * lookChanged watches.
         */
        const val PREFS = "app"
    }
}
