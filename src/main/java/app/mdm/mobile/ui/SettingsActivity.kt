/*
 * Builds and drives the app's settings screen, where each row is bound once in onCreate to an
 * icon, a title and a tap handler. Settings that live in the download service are redrawn by
 * show() each time Downloads.settings emits, and every change goes back through change() as a
 * small JSON patch, so rows update when the new settings return rather than when they are tapped.
 * Options kept on the phone (look, theme, voice, battery pause, remote config) are written
 * straight away, then redrawn by showPhone() or showLook(). onResume re-reads phone state and
 * refreshes the remote config in the background.
 */
package app.mdm.mobile.ui

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager.LayoutParams
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.mdm.mobile.BuildConfig
import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.core.Item
import app.mdm.mobile.core.Parts
import app.mdm.mobile.core.ProTrialManager
import app.mdm.mobile.core.RemoteConfig
import app.mdm.mobile.core.Settings
import app.mdm.mobile.core.Status
import app.mdm.mobile.core.Storage
import app.mdm.mobile.databinding.ActivitySettingsBinding
import app.mdm.mobile.databinding.DialogNoteBinding
import app.mdm.mobile.databinding.DialogTextBinding
import app.mdm.mobile.databinding.RowSettingBinding
import app.mdm.mobile.databinding.RowSliderBinding
import app.mdm.mobile.util.Background
import app.mdm.mobile.util.Files
import app.mdm.mobile.util.Format
import app.mdm.mobile.util.Links
import app.mdm.mobile.voice.Announcer
import app.mdm.mobile.voice.Voice
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.slider.Slider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The app's settings screen, built from `row_setting` and `row_slider` rows.
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Bound once in onCreate; every other method reads rows through it, so none may run before
     * setContentView.
     */
    private lateinit var views: ActivitySettingsBinding
    /**
     * Latest snapshot from the service; null until the first emission, and while null the toggle
     * rows, which read it, ignore taps.
     */
    private var settings: Settings? = null

    /** The agent the service reports, shown in the agent dialog's help text. */
    private var automaticAgent = ""

    /**
     * Rows are wired here in display order; the service flow and the agent lookup are started
     * last, after every row they redraw exists.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw into the display cutout area.
        if (Build.VERSION.SDK_INT >= 30) {
            // From API 30, ALWAYS lets content reach into the cutout on any edge; 28 and 29 only
            // offer SHORT_EDGES.
            window.attributes.layoutInDisplayCutoutMode =
                LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
        } else if (Build.VERSION.SDK_INT >= 28) {
            window.attributes.layoutInDisplayCutoutMode =
                LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Inflated before any row is touched, because each row(), slider() and show() call reaches
        // its views through this binding.
        views = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(views.root)

        views.toolbar.setNavigationOnClickListener { finish() }

        // The upgrade card is shown unconditionally; only its text changes, depending on whether a
        // trial time string is returned.
        views.cardProUpgrade.visibility = View.VISIBLE
        val trialText = ProTrialManager.getRemainingTrialTimeFormatted(this)
        // A non-null string means a trial is running and its remaining time is put into the title;
        // null falls back to the resource strings.
        if (trialText != null) {
            views.cardProTitle.text = "👑 Pro Trial Active ($trialText left)"
            views.cardProSummary.text = "Enjoying 128 Extreme Multi-Threads & Zero Ads. Tap to upgrade to permanent Lifetime Pro."
        } else {
            views.cardProTitle.text = getString(R.string.setting_pro_upgrade_title)
            views.cardProSummary.text = getString(R.string.setting_pro_upgrade_summary)
        }

        // When the upgrade sheet reports back, the remaining time is read again so a trial started
        // from the sheet shows at once; when there is still no trial the title is left as it was.
        views.cardProUpgrade.setOnClickListener {
            ProUpgradeSheet.show(supportFragmentManager) {
                val newTrial = ProTrialManager.getRemainingTrialTimeFormatted(this)
                if (newTrial != null) {
                    views.cardProTitle.text = "👑 Pro Trial Active ($newTrial left)"
                }
            }
        }

        // The connections slider's upper bound comes from the trial state; show() reads it again
        // each time settings arrive.
        val maxConn = ProTrialManager.getMaxConnections(this)
        slider(views.connections, R.string.setting_connections, 1, maxConn, "connections")
        slider(views.maxActive, R.string.setting_max_active, 1, 10, "max_active")

        row(views.speed, R.drawable.ic_speed, R.string.setting_speed) { chooseSpeed() }
        row(views.wifiOnly, R.drawable.ic_wifi, R.string.setting_wifi_only) {
            // The new value is the inverse of the last reported one; the toggle itself is redrawn
            // by show() when the service sends settings back.
            settings?.let { change { j -> j.put("wifi_only", !it.wifiOnly) } }
        }
        views.wifiOnly.summary.setText(R.string.setting_wifi_only_text)
        views.wifiOnly.toggle.visibility = View.VISIBLE

        row(views.autoRetry, R.drawable.ic_refresh, R.string.setting_auto_retry) {
            settings?.let { change { j -> j.put("auto_retry", !it.autoRetry) } }
        }
        views.autoRetry.summary.setText(R.string.setting_auto_retry_text)
        views.autoRetry.toggle.visibility = View.VISIBLE

        row(views.upload, R.drawable.ic_upload, R.string.setting_upload) { chooseUpload() }

        row(views.publicTrackers, R.drawable.ic_cat_torrent, R.string.setting_public_trackers) {
            settings?.let { change { j -> j.put("public_trackers", !it.publicTrackers) } }
        }
        views.publicTrackers.summary.setText(R.string.setting_public_trackers_text)
        views.publicTrackers.toggle.visibility = View.VISIBLE

        row(views.customTrackers, R.drawable.ic_view_list, R.string.setting_custom_trackers) {
            showCustomTrackersDialog()
        }
        updateTrackersSummary()

        row(views.folder, R.drawable.ic_folder, R.string.setting_folder) { chooseFolder() }
        row(views.battery, R.drawable.ic_battery, R.string.setting_battery) { askBattery() }

        row(views.batteryPause, R.drawable.ic_battery, R.string.setting_battery_pause) {
            // Battery pause is kept in remote config on the phone, not in the service, so the
            // toggle is flipped here directly instead of waiting for show().
            val nextVal = !RemoteConfig.isBatteryPauseEnabled(this)
            RemoteConfig.setBatteryPauseEnabled(this, nextVal)
            views.batteryPause.toggle.isChecked = nextVal
        }
        views.batteryPause.summary.setText(R.string.setting_battery_pause_summary)
        views.batteryPause.toggle.visibility = View.VISIBLE
        views.batteryPause.toggle.isChecked = RemoteConfig.isBatteryPauseEnabled(this)

        row(views.notifications, R.drawable.ic_info, R.string.setting_notifications) { openNotifications() }

        row(views.theme, R.drawable.ic_theme, R.string.setting_theme) { chooseTheme() }
        row(views.design, R.drawable.ic_design, R.string.setting_design) {
            choose(R.string.setting_design, R.string.design_note,
                Art.Design.entries.map { it.label }, Art.design(this).ordinal
            ) { Art.choose(this, Art.Design.entries[it]) }
        }
        row(views.colours, R.drawable.ic_palette, R.string.setting_colours) {
            choose(R.string.setting_colours, R.string.colours_note,
                Art.Colours.entries.map { it.label }, Art.colours(this).ordinal
            ) { Art.choose(this, Art.Colours.entries[it]) }
        }
        row(views.motion, R.drawable.ic_motion, R.string.setting_motion) {
            choose(R.string.setting_motion, R.string.motion_note,
                Art.Motion.entries.map { it.label }, Art.motion(this).ordinal
            ) { Art.choose(this, Art.Motion.entries[it]) }
        }
        // The sample card is display-only, so its action button neither takes touches or focus nor
        // is announced by accessibility services.
        views.sample.action.isClickable = false
        views.sample.action.isFocusable = false
        views.sample.action.importantForAccessibility =
            View.IMPORTANT_FOR_ACCESSIBILITY_NO

        row(views.voice, R.drawable.ic_voice, R.string.setting_voice) { switchVoice() }
        views.voice.summary.setText(R.string.setting_voice_text)
        views.voice.toggle.visibility = View.VISIBLE
        row(views.voicePack, R.drawable.ic_voice_pack, R.string.setting_voice_pack) { chooseVoice() }
        row(views.voiceSays, R.drawable.ic_checklist, R.string.setting_voice_says) { chooseSays() }
        row(views.voiceNight, R.drawable.ic_night, R.string.setting_voice_night) {
            // Flips the stored flag and redraws via showLook, which sets the toggle from the new
            // value.
            Voice.setQuietAtNight(this, !Voice.quietAtNight(this))
            showLook()
        }
        views.voiceNight.summary.setText(R.string.setting_voice_night_text)
        views.voiceNight.toggle.visibility = View.VISIBLE

        row(views.dns, R.drawable.ic_dns, R.string.setting_dns) { chooseDns() }
        row(views.agent, R.drawable.ic_tune, R.string.setting_agent) { editAgent() }

        row(views.adPlaceholderSetting, R.drawable.ic_info, R.string.setting_ad_placeholder) {
            // The next state is read from the banner flag, and both the ads and banner flags are
            // set to it, so the two stay equal after every tap.
            val next = !RemoteConfig.isBannerEnabled(this)
            RemoteConfig.setAdsEnabled(this, next)
            RemoteConfig.setBannerEnabled(this, next)
            showMockControls()
        }
        views.adPlaceholderSetting.summary.setText(R.string.setting_ad_placeholder_text)
        views.adPlaceholderSetting.toggle.visibility = View.VISIBLE

        row(views.supportMdm, R.drawable.ic_heart, R.string.setting_support_mdm) { showSupportDialog() }
        views.supportMdm.summary.setText(R.string.setting_support_mdm_text)
        views.supportMdm.arrow.visibility = View.VISIBLE

        // Social Media Links
        row(views.youtube, R.drawable.ic_youtube, R.string.setting_youtube) {
            openLink(RemoteConfig.getYoutubeUrl(this))
        }
        views.youtube.arrow.visibility = View.VISIBLE

        row(views.instagram, R.drawable.ic_instagram, R.string.setting_instagram) {
            openLink(RemoteConfig.getInstagramUrl(this))
        }
        views.instagram.arrow.visibility = View.VISIBLE

        row(views.telegram, R.drawable.ic_telegram, R.string.setting_telegram) {
            openLink(RemoteConfig.getTelegramUrl(this))
        }
        views.telegram.arrow.visibility = View.VISIBLE

        // Hides the support row and two of the social rows when remote config turns them off; the
        // same check runs again after a cloud sync.
        updateSupportAndSocialVisibility()

        row(views.about, R.drawable.ic_stat_mdm, R.string.setting_about_app) { showAboutDialog() }
        // The summary shows the version name from the build configuration.
        views.about.summary.text = getString(R.string.setting_about_app_summary, BuildConfig.VERSION_NAME)
        views.about.arrow.visibility = View.VISIBLE

        row(views.landingPage, R.drawable.ic_globe, R.string.setting_landing_page) {
            openLink(RemoteConfig.getLandingPageUrl(this))
        }
        views.landingPage.summary.setText(R.string.setting_landing_page_text)
        views.landingPage.arrow.visibility = View.VISIBLE

        row(views.privacyPolicy, R.drawable.ic_shield, R.string.setting_privacy_policy) {
            openLink(RemoteConfig.getPrivacyPolicyUrl(this))
        }
        views.privacyPolicy.summary.setText(R.string.setting_privacy_policy_text)
        views.privacyPolicy.arrow.visibility = View.VISIBLE

        row(views.licence, R.drawable.ic_gavel, R.string.setting_licence) {
            TextActivity.open(this, TextActivity.LICENCE)
        }
        views.licence.summary.setText(R.string.setting_licence_text)
        row(views.libraries, R.drawable.ic_code, R.string.setting_libraries) {
            TextActivity.open(this, TextActivity.LIBRARIES)
        }
        views.libraries.summary.setText(R.string.setting_libraries_text)
        row(views.diagnostics, R.drawable.ic_bug_report, R.string.setting_diagnostics) {
            TextActivity.open(this, TextActivity.DIAGNOSTICS)
        }
        views.diagnostics.summary.setText(R.string.setting_diagnostics_text)

        // repeatOnLifecycle collects only while the screen is at least STARTED and restarts
        // collection on return, so show() never touches views of a stopped activity.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) { Downloads.settings.collect { show(it) } }
        }

        lifecycleScope.launch {
            // The automatic agent is only help text in the agent dialog; if the version call
            // throws, it is left blank instead of failing the screen.
            automaticAgent = try {
                Downloads.version().optString("user_agent")
            } catch (e: Exception) {
                ""
            }
        }
    }

    /**
     * Battery exemption, notification permission and theme can all change in system screens the
     * user leaves to, so they are read again on every resume.
     */
    override fun onResume() {
        super.onResume()
        showPhone()
        resumeSupportAndSocialVisibility()

        // Refresh the remote config in the background and redraw the rows it controls if it changed.
        lifecycleScope.launch(Dispatchers.IO) {
            // The sync runs on the IO dispatcher; view updates must be posted back to the main
            // thread, and happen only when the sync reports a change.
            val didSync = RemoteConfig.syncWithCloud(applicationContext)
            if (didSync) {
                withContext(Dispatchers.Main) {
                    updateSupportAndSocialVisibility()
                }
            }
        }
    }

    /** A settings row: its icon, an optional title, and what a tap does. */
    private fun row(view: RowSettingBinding, icon: Int, title: Int, touched: () -> Unit) {
        // A title of 0 leaves the title text from the layout untouched.
        view.icon.setImageResource(icon)
        if (title != 0) view.title.setText(title)
        // The whole row is the click target, not just its toggle or arrow.
        view.root.setOnClickListener { touched() }
    }

    /** Set up a slider row: the value text follows the drag, and [key] is saved once the finger
     *  lets go. */
    private fun slider(view: RowSliderBinding, title: Int, from: Int, to: Int, key: String) {
        // Sets the range and step before touching the value, because the slider checks the value
        // against them.
        view.title.setText(title)
        view.slider.valueFrom = from.toFloat()
        view.slider.valueTo = to.toFloat()
        view.slider.stepSize = 1f
        // Clamps whatever value the slider already holds into the new range; the Material slider
        // rejects a value outside valueFrom..valueTo.
        view.slider.value = view.slider.value.coerceIn(from.toFloat(), to.toFloat())
        // Only the number label follows the drag; nothing is sent to the service until the touch
        // ends.
        view.slider.addOnChangeListener { _, value, _ -> view.value.text = value.toInt().toString() }
        view.slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {}
            override fun onStopTrackingTouch(slider: Slider) {
                // Saves once per drag on release, so moving from 1 to 16 sends a single change
                // instead of one per step.
                change { it.put(key, slider.value.toInt()) }
            }
        })
    }

    // ========================================================== SERVICE ============

    /** Send one settings change to the service. */
    private fun change(patch: (JSONObject) -> Unit) {
        // Each caller writes only the keys it changes into the patch, so unrelated settings are
        // left out of the change.
        Actions.run(this) { changeSettings(patch) }
    }

    /**
     * Called for each settings emission; it stores the snapshot read by the toggle handlers and
     * the rate, folder and agent dialogs, then redraws every row the service owns.
     */
    internal fun show(s: Settings) {
        settings = s
        // Read fresh on each emission so the connections range follows the current trial state.
        val maxConn = ProTrialManager.getMaxConnections(this)
        set(views.connections, s.connections, 1, maxConn)
        set(views.maxActive, s.maxActive, 1, 10)
        // A limit of 0 or less shows the no-limit text; a positive one is formatted as a speed.
        views.speed.summary.text =
            if (s.speedLimit > 0) Format.speed(s.speedLimit) else getString(R.string.speed_none)
        views.wifiOnly.toggle.isChecked = s.wifiOnly
        views.autoRetry.toggle.isChecked = s.autoRetry
        views.publicTrackers.toggle.isChecked = s.publicTrackers
        views.upload.summary.text = getString(
            R.string.setting_upload_text,
            if (s.uploadLimit > 0) Format.speed(s.uploadLimit) else getString(R.string.speed_none),
        )
        // The folder row shows a readable label for the stored path, not the raw path.
        views.folder.summary.text = Storage.label(s.downloadDir)
        // An empty stored agent means the automatic one, so its label is shown instead.
        views.agent.summary.text = s.userAgent.ifEmpty { getString(R.string.agent_automatic) }
        // Looks up the stored key among the built-in choices; a key not in the list gives null and
        // falls to the system text.
        val chosen = DNS.firstOrNull { it.first == s.dns }
        // The built-in system entry has an empty key, so it also shows the system text even though
        // it is found.
        views.dns.summary.text = if (chosen != null && chosen.first.isNotEmpty()) {
            getString(R.string.dns_secure_text, getString(chosen.second))
        } else {
            getString(R.string.dns_system_text)
        }
    }

    /** Move a slider to [value], but leave it alone while the user has their finger on it. */
    private fun set(view: RowSliderBinding, value: Int, from: Int, to: Int) {
        // A settings emission can arrive mid-drag; skipping it keeps the thumb under the finger,
        // and the release then sends the final value.
        if (view.slider.isPressed) return
        // The range follows the current bounds, and the stored value is clamped to them. For
        // example, a stored 128 on a 1..16 slider sits at 16 and shows 16.
        view.slider.valueTo = to.toFloat()
        // valueTo is set first so the clamped value always lies inside the range the slider checks
        // it against.
        view.slider.value = value.coerceIn(from, to).toFloat()
        view.value.text = value.coerceIn(from, to).toString()
    }

    /** Rows that read the phone's own state: the theme, battery, notifications and the look. */
    private fun showPhone() {
        // A stored look other than light or dark, the system choice included, shows the
        // follow-the-system label.
        views.theme.summary.setText(
            when (Look.chosen(this)) {
                Look.LIGHT -> R.string.theme_light
                Look.DARK -> R.string.theme_dark
                else -> R.string.theme_system
            },
        )
        // Reflects whether the app is exempt from battery optimisation, which can change in system
        // settings while the screen is away.
        val free = Background.isFree(this)
        views.battery.summary.setText(
            if (free) R.string.setting_battery_on else R.string.setting_battery_off,
        )
        // areNotificationsEnabled gives the app-wide notification switch, read again on each call.
        val canNotify = androidx.core.app.NotificationManagerCompat.from(this)
            .areNotificationsEnabled()
        views.notifications.summary.setText(
            if (canNotify) R.string.setting_notifications_on else R.string.setting_notifications_off,
        )

        // The look, voice and ad toggle rows are redrawn with the phone rows, so a resume covers
        // them too.
        showLook()
        showMockControls()
    }

    private fun showMockControls() {
        // The toggle mirrors the banner flag, the same flag the row's tap handler inverts.
        views.adPlaceholderSetting.toggle.isChecked = RemoteConfig.isBannerEnabled(this)
    }

    /**
     * Fire a UPI direct deeplink to open other UPI-capable payment applications.
     * Falls back to copying the UPI ID to clipboard if no applications handle the request.
     */
    private fun donateViaUpi() {
        val upiId = RemoteConfig.getUpiId(this)
        val payeeName = RemoteConfig.getPayeeName(this)
        val uriString = "upi://pay?pa=$upiId&pn=${Uri.encode(payeeName)}&cu=INR"
        val uri = Uri.parse(uriString)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // Fallback: Copy UPI ID to clipboard
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("Developer Support Address", upiId)
            clipboard.setPrimaryClip(clip)
            Files.toast(this, getString(R.string.support_no_upi_app, upiId))
        }
    }

    private fun showSupportDialog() {
        // Opens the support sheet from this activity.
        ShowLoveBottomSheet.show(this)
    }

    /**
     * Redraws the look, motion and voice rows, and rebuilds the sample card in the chosen look;
     * every dialog that changes one of these calls it afterwards.
     */
    private fun showLook() {
        // The card is drawn with this combined look while the summaries name each part on its own.
        val look = Art.look(this)
        views.design.summary.setText(look.design.label)
        views.colours.summary.setText(look.colours.label)

        // The motion row names the chosen motion, and when Art reports that the phone or battery
        // saver is lowering it, wraps the name in the reason's text.
        val full = getString(Art.motion(this).label)
        views.motion.summary.text = when (Art.lowered(this)) {
            Art.Lowered.BY_PHONE -> getString(R.string.motion_lowered_phone, full)
            Art.Lowered.BY_BATTERY_SAVER -> getString(R.string.motion_lowered_saver, full)
            null -> full
        }

        // A sample card shows the chosen look.
        DownloadAdapter.bind(views.sample, DownloadAdapter.Row(
            sample(), blocked = false, look = look, parts = SAMPLE_PARTS,
        ))
        // It is an example, not a working card: there is nothing here to expand or close.
        views.sample.more.visibility = View.GONE

        // Speaking state decides both the toggle and whether the three dependent rows can be used.
        val speaking = Voice.isOn(this)
        views.voice.toggle.isChecked = speaking
        views.voicePack.summary.setText(Voice.pack(this).label)
        // Lists each moment that is switched on in enum order; when none is, the row says the
        // voice never speaks.
        val says = Voice.Says.entries.filter { Voice.says(this, it) }
        views.voiceSays.summary.text = if (says.isEmpty()) getString(R.string.voice_says_never)
            else says.joinToString(", ") { getString(it.label) }
        views.voiceNight.toggle.isChecked = Voice.quietAtNight(this)
        // These do nothing while speaking is off, and should look it.
        for (item in listOf(views.voicePack, views.voiceSays, views.voiceNight)) {
            // Disabled rows also drop to half opacity, so they look unavailable, and their taps
            // are ignored.
            item.root.isEnabled = speaking
            item.root.alpha = if (speaking) 1f else 0.5f
        }
    }

    /** The job shown on the sample card. */
    private fun sample() = Item(
        id = SAMPLE_ID, url = "", name = getString(R.string.sample_name),
        path = null, dir = "",
        size = 289_406_976L, downloaded = 289_406_976L * 64 / 100,
        status = Status.RUNNING, phase = "downloading",
        addedAt = 1_887_436L, speed = 53L, eta = null, connections = 8, resumable = true,
        waitReason = null, retryIn = null, finishedAt = null,
        error = null, category = "video",
    )

    /** A single-choice dialog with a note shown above the list. */
    private fun choose(title: Int, note: Int, choices: List<Int>, current: Int, picked: (Int) -> Unit) {
        // The note view sits above the list through setView, giving each choice dialog an
        // explanation.
        val named = DialogNoteBinding.inflate(LayoutInflater.from(this))
        named.text.setText(note)
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setSingleChoiceItems(choices.map { getString(it) }.toTypedArray(), current) { dialog, which ->
                dialog.dismiss()
                // `which` indexes the same entries list the labels were built from, so the
                // position maps straight back to the entry; showLook then redraws the summaries
                // and sample card.
                picked(which)
                showLook()
            }
            .setView(named.root)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** Switch speaking on or off from its row; when it is switched on but would stay quiet,
     *  say why. */
    private fun switchVoice() {
        // The new state is the inverse of the stored one and is saved before redrawing, so
        // showLook disables or enables the dependent rows at once.
        val next = !Voice.isOn(this)
        Voice.setOn(this, next)
        showLook()
        // Only when switching on: if the voice would still stay quiet, Voice.quiet gives a message
        // and it is shown as a toast.
        if (next) Voice.quiet(this, true)?.let { Files.toast(this, it.text) }
    }

    private fun chooseVoice() {
        // The current pack's position preselects the list; a pack not found in PACKS gives -1 and
        // leaves nothing checked.
        val packs = Voice.PACKS
        val note = DialogNoteBinding.inflate(LayoutInflater.from(this))
        note.text.setText(R.string.voice_pack_note)
        // Picking a pack does not close this dialog, so several packs can be tried in turn; the
        // done button closes it.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.setting_voice_pack)
            .setSingleChoiceItems(
                packs.map { getString(it.label) }.toTypedArray(),
                packs.indexOf(Voice.pack(this)),
            ) { _, which ->
                Voice.choose(this, packs[which])
                // Each pick saves the pack, redraws the summary, then plays the finished-download
                // sample; if the sample returns a message it is toasted.
                showLook()
                // Play a sample of the chosen pack.
                Announcer.sample(this, packs[which], Voice.Moment.FINISHED)?.let { Files.toast(this, it.text) }
            }
            .setView(note.root)
            .setPositiveButton(R.string.voice_done, null)
            .show()
    }

    private fun chooseSays() {
        val says = Voice.Says.entries
        // Starts from the stored flags; ticks only change this local array until OK is pressed.
        val chosen = BooleanArray(says.size) { Voice.says(this, says[it]) }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.setting_voice_says)
            .setMultiChoiceItems(says.map { getString(it.label) }.toTypedArray(), chosen) { _, which, on ->
                chosen[which] = on
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                says.forEachIndexed { i, said -> Voice.setSays(this, said, chosen[i]) }
                // OK writes every flag, ticked or not, then redraws the summary; cancel discards
                // all ticks.
                showLook()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // ========================================================== DIALOGS ============

    private fun chooseSpeed() {
        // Presets in kilobytes a second; 0 is the no-limit choice, and chooseRate turns each into
        // bytes, so 512 becomes 524288.
        val kb = longArrayOf(0, 128, 256, 512, 1024, 2048, 5 * 1024, 10 * 1024)
        chooseRate(R.string.setting_speed, "speed_limit", kb, settings?.speedLimit ?: 0)
    }

    private fun chooseUpload() {
        val kb = longArrayOf(0, 16, 32, 64, 128, 256, 512, 1024)
        // Upload presets, with 16 as the least positive rate a typed value can reach.
        chooseRate(R.string.setting_upload, "upload_limit", kb, settings?.uploadLimit ?: 0, least = 16L)
    }

    /** Show a list of rates for [title], with a typed value for anything not in it, and save
     *  [key] in bytes a second. */
    private fun chooseRate(title: Int, key: String, kb: LongArray, current: Long, least: Long = 1L) {
        // Stored values are in bytes a second, so presets are multiplied by 1024 to compare with
        // the current limit and to save.
        val speeds = kb.map { it * 1024 }
        // The list is the presets plus one custom entry at the end, so it is one longer than
        // speeds.
        val shown = speeds.map { if (it == 0L) getString(R.string.speed_none) else Format.speed(it) } +
            getString(R.string.speed_custom)
        // A current limit matching no preset, for example 300 KB/s, gives -1, and the custom entry
        // is checked instead.
        val index = speeds.indexOf(current)
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setSingleChoiceItems(shown.toTypedArray(), if (index >= 0) index else shown.lastIndex) { dialog, which ->
                dialog.dismiss()
                // A position inside speeds saves that preset; only the trailing custom entry opens
                // the typed-value dialog.
                if (which < speeds.size) change { it.put(key, speeds[which]) }
                else customRate(title, key, current, least)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Takes a typed rate in kilobytes a second and saves it in bytes a second under [key].
     */
    private fun customRate(title: Int, key: String, current: Long, least: Long) {
        val named = DialogTextBinding.inflate(LayoutInflater.from(this))
        named.layout.hint = getString(R.string.speed_custom_hint)
        // A number-only field without the signed flag, so a minus sign cannot be typed.
        named.field.inputType = InputType.TYPE_CLASS_NUMBER
        // Shown in whole kilobytes by integer division, so 3000 bytes a second appears as 2; the
        // field stays empty when there is no limit.
        if (current > 0) named.field.setText((current / 1024).toString())
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setView(named.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val kb = named.field.text?.toString()?.trim()?.toLongOrNull() ?: 0L
                // Typed in kilobytes a second; zero or less means no limit.
                val limit = if (kb > 0) kb.coerceIn(least, 4_000_000L) else 0L
                // Examples: typing 5 for upload with least 16 saves 16384; typing 9999999 is
                // capped at 4,000,000 kB; a blank or non-numeric field gives 0, which means no
                // limit.
                change { it.put(key, limit * 1024) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun chooseTheme() {
        // The labels below are listed in this same order, so `which` indexes both lists.
        val values = listOf(Look.SYSTEM, Look.LIGHT, Look.DARK)
        val labels = arrayOf(
            getString(R.string.theme_system),
            getString(R.string.theme_light),
            getString(R.string.theme_dark),
        )
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.setting_theme)
            .setSingleChoiceItems(labels, values.indexOf(Look.chosen(this))) { dialog, which ->
                dialog.dismiss()
                // The theme is saved on the phone, and showPhone redraws its summary and the rows
                // that follow it.
                Look.choose(this, values[which])
                showPhone()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Builds one list of built-in choices followed by the saved custom entries, and preselects the
     * current key.
     */
    private fun chooseDns() {
        // Custom entries live in this preferences file as one string under dns_entries, with each
        // entry written as name|url and entries joined by semicolons.
        val prefs = getSharedPreferences("mdm_custom_dns", Context.MODE_PRIVATE)
        // A missing or blank value gives no custom entries; blank pieces between semicolons are
        // dropped.
        val customEntriesRaw = prefs.getString("dns_entries", "") ?: ""
        val customList = if (customEntriesRaw.isNotBlank()) {
            customEntriesRaw.split(";").filter { it.isNotBlank() }
        } else emptyList()

        val choices = mutableListOf<Pair<String, String>>()
        // Each choice is a key and a label; built-in keys are the values stored in settings.
        DNS.forEach { choices.add(it.first to getString(it.second)) }
        customList.forEach { entry ->
            val parts = entry.split("|")
            // The name is the text before the first bar; the label shows it, while the key keeps
            // the whole entry.
            val name = parts.getOrNull(0) ?: "Custom DNS"
            choices.add("custom:$entry" to "🌐 $name")  // Prefix custom entries to identify them
        }

        // Labels and choices share positions, so the picked index reads back its key.
        val labels = choices.map { it.second }
        val currentKey = settings?.dns ?: ""
        // A stored key that matches no choice preselects the first entry, the system choice.
        val idx = choices.indexOfFirst { it.first == currentKey }.coerceAtLeast(0)

        val named = DialogNoteBinding.inflate(LayoutInflater.from(this))
        named.text.setText(R.string.dns_note)

        // The builder is kept in a variable so the manage button can be added only when custom
        // entries exist.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.setting_dns)
            .setSingleChoiceItems(labels.toTypedArray(), idx) { d, which ->
                d.dismiss()
                // Custom keys carry the custom: prefix, so they cannot collide with a built-in
                // key.
                val key = choices[which].first
                if (key.startsWith("custom:")) {
                    // A custom entry is saved as the cloudflare choice.
                    change { it.put("dns", "cloudflare") }
                } else {
                    change { it.put("dns", key) }
                }
            }
            .setView(named.root)
            .setPositiveButton(R.string.dns_add_custom) { _, _ -> showAddCustomDnsDialog() }

        // With no saved custom entries there is nothing to manage, so the neutral button is left
        // out.
        if (customList.isNotEmpty()) {
            dialog.setNeutralButton(R.string.dns_manage_custom) { _, _ ->
                showManageCustomDnsDialog(customList)
            }
        }

        // The cancel button is added last and show() is called only after the optional button is
        // settled.
        dialog.setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Adds one named custom entry and reopens the DNS list so the new entry appears.
     */
    private fun showAddCustomDnsDialog() {
        // Inflated without a parent, because the dialog becomes its parent through setView.
        val view = layoutInflater.inflate(R.layout.dialog_add_custom_dns, null)
        val nameField = view.findViewById<android.widget.EditText>(R.id.dns_name)
        val urlField = view.findViewById<android.widget.EditText>(R.id.dns_url)

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dns_custom_title)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val rawName = nameField.text?.toString()?.trim() ?: ""
                val rawUrl = urlField.text?.toString()?.trim() ?: ""
                // Both fields must be filled; otherwise the dialog closes and nothing is saved.
                if (rawName.isNotEmpty() && rawUrl.isNotEmpty()) {
                    val prefs = getSharedPreferences("mdm_custom_dns", Context.MODE_PRIVATE)
                    val existing = prefs.getString("dns_entries", "") ?: ""
                    // With nothing saved yet, the entry is written alone, avoiding a leading
                    // semicolon.
                    val updated = if (existing.isBlank()) {
                        "$rawName|$rawUrl"
                    } else {
                        "$existing;$rawName|$rawUrl"
                    }
                    // apply() writes in the background, while the in-memory value updates at once,
                    // so the chooseDns call right after already reads the new entry.
                    prefs.edit().putString("dns_entries", updated).apply()
                    chooseDns() // Refresh the selector list
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Lists custom entries by name for deletion; the ticks line up by position with [customList].
     */
    private fun showManageCustomDnsDialog(customList: List<String>) {
        val labels = customList.map { it.split("|").getOrNull(0) ?: it }.toMutableList()
        // Every entry starts unticked, so confirming with none ticked keeps them all.
        val checked = BooleanArray(labels.size)

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dns_manage_custom)
            .setMultiChoiceItems(labels.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton(R.string.delete) { _, _ ->
                val remaining = customList.filterIndexed { index, _ -> !checked[index] }
                val prefs = getSharedPreferences("mdm_custom_dns", Context.MODE_PRIVATE)
                // Deleting all of them stores a blank string, which chooseDns reads as no custom
                // entries.
                prefs.edit().putString("dns_entries", remaining.joinToString(";")).apply()
                Toast.makeText(this, getString(R.string.dns_custom_deleted), Toast.LENGTH_SHORT).show()
                // Reopens the list so the deleted entries disappear and the manage button goes
                // away when none remain.
                chooseDns() // Redraw
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Pick where downloads land, asking for the storage permission first where the folder
     * needs it.
     */
    private fun chooseFolder() {
        // Matched by path against the current download folder; no match gives -1 and nothing is
        // checked.
        val places = Storage.places(this)
        val index = places.indexOfFirst { it.path == settings?.downloadDir }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.setting_folder)
            .setSingleChoiceItems(places.map { place ->
                if (place.note == null) place.title else "${place.title} (${place.note})"
            }.toTypedArray(), index) { dialog, which ->
                dialog.dismiss()
                val place = places[which]
                // The chosen place is parked in [wanted] before the request, because the
                // permission callback receives only the granted flag.
                if (Storage.needsPermission(this, place.path)) {
                    wanted = place
                    storagePermission.launch("android.permission.WRITE_EXTERNAL_STORAGE")
                } else useFolder(place)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Checks the folder, then either saves it or explains why it cannot be used.
     */
    private fun useFolder(place: Storage.Place) {
        lifecycleScope.launch {
            // Check the folder off the main thread; save it only if no problem is found.
            val problem = withContext(Dispatchers.IO) { Storage.problem(place.path) }
            // Only a folder with no problem reaches the service, so a bad path is never saved.
            if (problem == null) change { it.put("download_dir", place.path) }
            else MaterialAlertDialogBuilder(this@SettingsActivity)
                .setTitle(R.string.folder_problem_title)
                .setMessage(getString(R.string.folder_problem_text, Storage.label(place.path), problem))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }
    }

    /** The folder waiting on the storage permission's answer. */
    private var wanted: Storage.Place? = null

    /**
     * Registered while the activity is being constructed, which the activity result API requires
     * to happen before the activity is started.
     */
    private val storagePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val place = wanted
        // Cleared before use so a later answer cannot reuse an old place.
        wanted = null
        // A grant with no place waiting does nothing; a refusal shows the no-permission toast.
        if (granted && place != null) useFolder(place)
        else if (!granted) Files.toast(this, R.string.folder_no_permission)
    }

    private fun askBattery() {
        // Hands the battery request to the shared background helper; the row's summary is
        // refreshed by showPhone on resume.
        Background.request(this)
    }

    /**
     * Open this app's notification settings; below Android 8 there is no such page, so fall
     * back to the app info page.
     */
    private fun openNotifications() {
        // The per-app notification page needs the package name as an extra; the fallback app info
        // page takes it in a package: URI instead.
        val intent = if (Build.VERSION.SDK_INT >= 26) {
            Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            Intent(
                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:$packageName"),
            )
        }
        // Some builds have no activity for these pages, so the failure becomes a toast instead of
        // a crash.
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Files.toast(this, R.string.setting_unavailable)
        }
    }

    /** Edit the user agent; an empty one means the automatic agent. */
    private fun editAgent() {
        // Fills the field with the saved agent; the helper text names the automatic agent fetched
        // in onCreate, which can be blank.
        val named = DialogTextBinding.inflate(LayoutInflater.from(this))
        named.layout.hint = getString(R.string.setting_agent)
        named.layout.helperText = getString(R.string.agent_help, automaticAgent)
        named.field.setText(settings?.userAgent.orEmpty())

        // OK saves the trimmed text, so spaces alone save an empty agent, which means automatic;
        // the neutral button clears it directly.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.setting_agent)
            .setView(named.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                change { it.put("user_agent", named.field.text?.toString()?.trim().orEmpty()) }
            }
            .setNeutralButton(R.string.agent_automatic) { _, _ ->
                change { it.put("user_agent", "") }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * The count is the number of trackers Links returns now, read again after each save or reset.
     */
    private fun updateTrackersSummary() {
        val count = Links.getTrackers(this).size
        views.customTrackers.summary.text =
            getString(R.string.setting_custom_trackers_text) + " (" + count + " active)"
    }

    /**
     * Edits the tracker list as one tracker per line in a multi-line field.
     */
    private fun showCustomTrackersDialog() {
        val trackers = Links.getTrackers(this)
        val named = DialogTextBinding.inflate(LayoutInflater.from(this))
        named.layout.hint = getString(R.string.trackers_dialog_title)
        named.layout.helperText = getString(R.string.trackers_dialog_desc)
        named.field.inputType =
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        named.field.minLines = 6
        named.field.maxLines = 15
        named.field.setText(trackers.joinToString("\n"))

        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.trackers_dialog_title)
            .setView(named.root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val raw = named.field.text?.toString() ?: ""
                val cleaned = raw.lines()
                    .map { it.trim() }
                    .filter {
                        it.startsWith("udp://", true) ||
                        it.startsWith("http://", true) ||
                        it.startsWith("https://", true)
                    }
                // The filtered list replaces the saved one even when it is empty, and the toast
                // reports how many lines were kept.
                Links.saveTrackers(this, cleaned)
                updateTrackersSummary()
                Files.toast(this, getString(R.string.trackers_saved_toast, cleaned.size))
            }
            .setNeutralButton(R.string.trackers_btn_reset) { _, _ ->
                Links.resetTrackers(this)
                updateTrackersSummary()
                // After a reset, the toast reports the size of the built-in public list.
                Files.toast(this, getString(R.string.trackers_saved_toast, Links.TIER1_PUBLIC_TRACKERS.size))
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun showAboutDialog() {
        // A non-blank remote title or description replaces the built-in one; a blank one falls
        // back to the resource string with version numbers filled in.
        val remoteTitle = RemoteConfig.getAboutAppTitle(this)
        val title = if (remoteTitle.isBlank()) {
            getString(R.string.about_dialog_title, BuildConfig.VERSION_NAME)
        } else {
            remoteTitle
        }
        val remoteDesc = RemoteConfig.getAboutAppDescription(this)
        val description = if (remoteDesc.isBlank()) {
            getString(R.string.about_legal_disclaimer, BuildConfig.VERSION_NAME, BuildConfig.ENGINE_VERSION)
        } else {
            remoteDesc
        }

        // The website button opens the same landing page link as the landing page row.
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(description)
            .setPositiveButton(R.string.about_btn_website) { _, _ -> openLink(RemoteConfig.getLandingPageUrl(this)) }
            .setNegativeButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Uri.parse does not check the link, so a link no installed app handles ends in the catch
     * branch.
     */
    private fun openLink(link: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // No program for it - copy the link and say so, so the row is never a dead click
            Files.copy(this, link, R.string.link_copied)
        }
    }

    /**
     * Only three rows are switched here; the other link rows stay visible, and each switched row
     * is hidden with GONE so it takes no space.
     */
    internal fun updateSupportAndSocialVisibility() {
        // Called from onCreate and again after a cloud sync reports a change.
        val supportEnabled = RemoteConfig.isSupportEnabled(this)
        val telegramEnabled = RemoteConfig.isTelegramEnabled(this)
        val instagramEnabled = RemoteConfig.isInstagramEnabled(this)

        views.supportMdm.root.visibility = if (supportEnabled) View.VISIBLE else View.GONE
        views.telegram.root.visibility = if (telegramEnabled) View.VISIBLE else View.GONE
        views.instagram.root.visibility = if (instagramEnabled) View.VISIBLE else View.GONE
    }

    /**
     * Fixed data for the sample card and the built-in DNS list.
     */
    companion object {
        /** Part progress drawn on the sample card. */
        private val SAMPLE_PARTS = Parts(
            floatArrayOf(1.0f, 0.9f, 0.55f, 0.8f, 0.3f, 0.75f, 0.5f, 0.32f), 0L,
        )

        private const val SAMPLE_ID = 4L

        /** The built-in DNS choices: the stored key and its label. */
        val DNS = listOf(
            "" to R.string.dns_system,
            "cloudflare" to R.string.dns_cloudflare,
            "google" to R.string.dns_google,
            "quad9" to R.string.dns_quad9,
            "adguard" to R.string.dns_adguard,
        )
    }
}
