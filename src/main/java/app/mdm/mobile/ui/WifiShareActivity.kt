/*
 * Runs a local Wi-Fi sharing server from an activity and shows its state: the URL, a QR code of
 * that URL with the session PIN, the connected client, live transfer progress and speed, and an
 * ongoing notification while the server runs. WifiShareServer reports through callbacks set in
 * onCreate. Each callback posts to mainHandler so that views change on the main thread. updateUi
 * is the one place that switches between the running and stopped screens, and it also shows or
 * cancels the notification. A banner ad is built by setupAdContainer from onCreate and onResume,
 * gated by remote config and pro status, and onDestroy tears down the server, ad, notification and
 * sound.
 */
package app.mdm.mobile.ui

import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import app.mdm.mobile.R
import app.mdm.mobile.core.ProTrialManager
import app.mdm.mobile.core.QrCodeUtil
import app.mdm.mobile.core.RemoteConfig
import app.mdm.mobile.core.WifiShareServer

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch

import java.security.SecureRandom
import java.util.Locale

class WifiShareActivity : AppCompatActivity() {

    /**
     * All views are bound in onCreate before the server is created, so the callbacks that touch
     * them can rely on them being set.
     */
    private lateinit var statusText: TextView
    private lateinit var statusDot: View
    private lateinit var serverUrlText: TextView
    private lateinit var qrImage: ImageView
    private lateinit var btnToggle: MaterialButton
    private lateinit var switchVoice: MaterialSwitch
    private lateinit var btnCopy: MaterialButton
    private lateinit var btnOpen: MaterialButton
    private lateinit var txtConnectedCount: TextView
    private lateinit var txtTransferStatus: TextView
    private lateinit var progressTransfer: ProgressBar
    private lateinit var txtSecurityPin: TextView
    /**
     * Created once in onCreate; handlers use `?.` or return early when it is null.
     */
    private var server: WifiShareServer? = null
    /**
     * Gates every sound through playFeedbackSound; the voice switch sets it and starts enabled.
     */
    private var voiceEnabled = true
    /**
     * Holds at most one player at a time; each new sound releases the previous one first.
     */
    private var soundPlayer: MediaPlayer? = null
    private var tts: TextToSpeech? = null
    private var isTtsReady: Boolean = false
    /**
     * Speed-sampling window shared by the progress callback and reset on completion. With
     * lastProgressTime at 0, the first sample spans the whole clock value, so the speed works out
     * near zero and stays hidden.
     */
    private var lastProgressTime = 0L
    private var lastProgressBytes = 0L
    /**
     * Keeps the last computed speed between samples, so the text keeps showing it during the 500
     * ms gaps.
     */
    private var currentSpeedMb = 0.0

    // Generate a random 4-digit security PIN, in the ASCII digits a browser sends whatever the locale
    private val currentPin: String = String.format(Locale.US, "%04d", 1000 + SecureRandom().nextInt(9000))
    /**
     * Server callbacks post through this handler so that all view and state updates run on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_share)
        // The screen is kept on while this activity is shown; onDestroy clears the flag.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        statusText = findViewById(R.id.status_text)
        statusDot = findViewById(R.id.status_dot)
        serverUrlText = findViewById(R.id.server_url)
        qrImage = findViewById(R.id.qr_code_image)
        btnToggle = findViewById(R.id.btn_toggle_server)
        switchVoice = findViewById(R.id.switch_voice)
        btnCopy = findViewById(R.id.btn_copy_url)
        btnOpen = findViewById(R.id.btn_open_browser)
        txtConnectedCount = findViewById(R.id.txt_connected_count)
        txtTransferStatus = findViewById(R.id.txt_transfer_status)
        progressTransfer = findViewById(R.id.progress_transfer)
        txtSecurityPin = findViewById(R.id.txt_security_pin)

        // Shown before the server starts; updateUi later rewrites it, or replaces it with dashes
        // when stopped.
        txtSecurityPin.text = "PIN: $currentPin"

        // Callbacks and the PIN are assigned before the auto-start below, so they are in place
        // once serving begins.
        server = WifiShareServer(this).apply {
            securityPin = currentPin
            // A local captured by the connect callback; it is only read and written inside the
            // posted block, on the main thread.
            var lastConnectedIp: String? = null
            onClientConnected = { ip ->
                mainHandler.post {
                    txtConnectedCount.text = "Connected: $ip"
                    txtConnectedCount.setTextColor(0xFF34D399.toInt())
                    txtTransferStatus.text = "🟢 Active Connection from $ip"
                    
                    // A repeat callback from the same IP refreshes the text but plays no sound; a
                    // different IP plays it again.
                    if (ip != lastConnectedIp) {
                        lastConnectedIp = ip
                        // Play the connection sound only for a newly seen client
                        playFeedbackSound(R.raw.sfx_wifi_connected)
                    }
                }
            }

            onTransferProgress = { type, filename, bytes, total ->
                mainHandler.post {
                    progressTransfer.visibility = View.VISIBLE
                    // Only the exact string "UPLOAD" counts as receiving; any other type is shown
                    // as sending.
                    val actionText = if (type == "UPLOAD") "Receiving" else "Sending"
                    val arrow = if (type == "UPLOAD") "⬇️" else "⬆️"
                    
                    val now = System.currentTimeMillis()
                    // Speed is recomputed at most every 500 ms. For example, 2,621,440 new bytes
                    // over 500 ms is 2.5 MiB / 0.5 s = 5.0 MB/s.
                    if (now - lastProgressTime >= 500) {
                        val bytesDelta = bytes - lastProgressBytes
                        val timeDelta = (now - lastProgressTime) / 1000.0
                        // A negative delta, such as a new file whose count is below the last
                        // sample, skips the update and keeps the old speed.
                        if (timeDelta > 0 && bytesDelta >= 0) {
                            currentSpeedMb = (bytesDelta.toDouble() / (1024.0 * 1024.0)) / timeDelta
                        }
                        lastProgressTime = now
                        lastProgressBytes = bytes
                    }
                    val speedText = if (currentSpeedMb > 0.05) " • ⚡ %.1f MB/s".format(Locale.US, currentSpeedMb) else ""
                    
                    // A total of zero or less means the size is unknown, so no percent or size
                    // figures are shown.
                    if (total > 0) {
                        // For example, 3 MiB of 4 MiB gives 75. coerceIn clamps the result if
                        // bytes ever exceeds total.
                        val percent = ((bytes.toDouble() / total) * 100).toInt().coerceIn(0, 100)
                        progressTransfer.progress = percent
                        val currentMb = formatFileSize(bytes)
                        val totalMb = formatFileSize(total)
                        txtTransferStatus.text = "$arrow $actionText $filename: $currentMb / $totalMb ($percent%)$speedText"
                    } else {
                        txtTransferStatus.text = "$arrow $actionText $filename$speedText..."
                    }
                }
            }
            onTransferCompleted = { type, filename ->
                mainHandler.post {
                    // Clears the sampling window so the next transfer starts measuring speed from
                    // scratch.
                    lastProgressTime = 0L
                    lastProgressBytes = 0L
                    currentSpeedMb = 0.0
                    progressTransfer.visibility = View.GONE
                    val actionText = if (type == "UPLOAD") "Received" else "Sent"
                    txtTransferStatus.text = "✓ $actionText $filename successfully!"
                    playFeedbackSound(R.raw.sfx_wifi_ready)
                    Toast.makeText(this@WifiShareActivity, "✓ $actionText $filename", Toast.LENGTH_SHORT).show()
                }
            }
        }

        btnCopy.setOnClickListener {
            // Falls back to the displayed text when no server exists.
            val url = server?.getWebUrl() ?: serverUrlText.text.toString()
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("MDM Wi-Fi Portal", url))
            Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show()
        }

        btnOpen.setOnClickListener {
            val url = server?.getWebUrl()
            // A blank or null URL does nothing. A failed launch, such as no app handling the URL,
            // is swallowed.
            if (!url.isNullOrBlank()) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (ignored: Exception) {}
            }
        }

        btnToggle.setOnClickListener {
            val instance = server ?: return@setOnClickListener
            if (instance.isRunning) {
                instance.stop()
                updateUi(false, null)
            } else {
                // start returns the URL. The UI counts as running only if isRunning is true and
                // the URL is non-blank.
                val url = instance.start()
                updateUi(instance.isRunning, url)
                if (instance.isRunning) playFeedbackSound(R.raw.sfx_wifi_ready)
            }
        }

        switchVoice.isChecked = voiceEnabled
        // Turning voice off stops and releases the current sound and stops speech; turning it on
        // plays a confirmation sound.
        switchVoice.setOnCheckedChangeListener { _, isChecked ->
            voiceEnabled = isChecked
            if (isChecked) {
                playFeedbackSound(R.raw.sfx_wifi_ready)
            } else {
                try {
                    soundPlayer?.stop()
                    soundPlayer?.release()
                    soundPlayer = null
                    tts?.stop()
                } catch (ignored: Throwable) {}
            }
        }

        // Auto-start on launch
        val url = server?.start()
        updateUi(server?.isRunning == true, url)
        if (server?.isRunning == true) {
            playFeedbackSound(R.raw.sfx_wifi_ready)
        }

        // onResume calls this again, so the ad state follows config or pro changes while the
        // activity lives.
        setupAdContainer()
    }

    override fun onResume() {
        super.onResume()
        setupAdContainer()
    }

    private var wifiAdView: AdView? = null

    /**
     * A null requestedUnitId is the normal path, which keeps any existing ad; a non-null id forces
     * a rebuild with that unit.
     */
    private fun setupAdContainer(requestedUnitId: String? = null) {
        val container = findViewById<ViewGroup>(R.id.ad_container_wifi) ?: return
        val ctx: Context = this
        if (RemoteConfig.isWifiShareAdEnabled(ctx) &&
            RemoteConfig.isAdsEnabled(ctx) &&
            !ProTrialManager.isProActive(ctx)
        ) {
            container.visibility = View.VISIBLE
            // An ad already exists and no unit was requested, so nothing is reloaded. This is what
            // makes repeated onResume calls cheap.
            if (requestedUnitId == null && wifiAdView != null) return

            // Uses the requested id first. Otherwise it takes the fixed id in test mode, then the
            // configured banner id, and falls back to the fixed id when that is blank.
            val targetUnitId = requestedUnitId ?: run {
                if (RemoteConfig.isTestMode(ctx)) {
                    "ca-app-pub-3940256099942544/6300978111"
                } else {
                    val realBannerUnitId = RemoteConfig.getAdmobBannerUnitId(ctx)
                    if (!realBannerUnitId.isNullOrBlank()) {
                        realBannerUnitId
                    } else {
                        "ca-app-pub-3940256099942544/6300978111"
                    }
                }
            }

            // Removes and destroys the previous ad before adding a new one, so the container never
            // holds two.
            wifiAdView?.let {
                container.removeView(it)
                it.destroy()
                wifiAdView = null
            }

            val adView = AdView(ctx)
            adView.setAdSize(AdSize.BANNER)
            adView.adUnitId = targetUnitId
            adView.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER
            )

            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // The placeholder is hidden only after a successful load; until then it stays
                    // visible and clickable.
                    findViewById<View>(R.id.ad_placeholder_wifi)?.visibility = View.GONE
                    adView.visibility = View.VISIBLE
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    val TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
                    // Retries once with TEST_BANNER_ID. When that id itself fails, the condition
                    // is false, so retries stop after one fallback. The post defers the rebuild
                    // until after this listener returns.
                    if (targetUnitId != TEST_BANNER_ID) {
                        container.post { setupAdContainer(TEST_BANNER_ID) }
                    }
                }
            }

            // Index 0 places the ad before the container's other children.
            container.addView(adView, 0)
            wifiAdView = adView
            adView.loadAd(AdRequest.Builder().build())

            findViewById<View>(R.id.ad_placeholder_wifi)?.setOnClickListener {
                MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.ad_policy_title)
                    .setMessage(R.string.ad_policy_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
            }
        } else {
            // Ads are off or pro is active, so the container is hidden and any existing ad is
            // destroyed.
            container.visibility = View.GONE
            wifiAdView?.let {
                container.removeView(it)
                it.destroy()
                wifiAdView = null
            }
        }
    }

    private fun playFeedbackSound(soundResId: Int) {
        // Does nothing when voice is off or the activity is finishing.
        if (!voiceEnabled || isFinishing) return
        try {
            // Releasing the earlier player first keeps only one sound playing at a time.
            soundPlayer?.release()
            val player = MediaPlayer.create(this, soundResId)
            if (player != null) {
                player.setOnCompletionListener {
                    it.release()
                    // The identity check stops a finished older player from clearing a newer one.
                    if (soundPlayer == it) soundPlayer = null
                }
                player.start()
            }
            // MediaPlayer.create returns null on failure; soundPlayer then becomes null.
            soundPlayer = player
        } catch (ignored: Exception) {}
    }

    private fun updateUi(running: Boolean, url: String?) {
        // A running server with a blank URL is shown as stopped.
        if (running && !url.isNullOrBlank()) {
            statusText.text = getString(R.string.wifi_share_server_active)
            statusText.setTextColor(0xFF10B981.toInt())
            statusDot.setBackgroundColor(0xFF10B981.toInt())
            serverUrlText.text = url
            txtSecurityPin.text = "PIN: $currentPin"

            btnToggle.text = getString(R.string.wifi_share_btn_stop)
            btnCopy.isEnabled = true
            btnOpen.isEnabled = true

            // Reconstruct full auth QR url to display
            val pinUrl = "$url?pin=$currentPin"
            // The QR code carries the URL with the PIN as a query, so a URL U with PIN 4821
            // encodes U?pin=4821.
            val qrBitmap = QrCodeUtil.generateQr(pinUrl, 480)
            if (qrBitmap != null) {
                qrImage.setImageBitmap(qrBitmap)
                qrImage.visibility = View.VISIBLE
            }
            
            showServerNotification(url)
        } else {
            cancelServerNotification()
            statusText.text = getString(R.string.wifi_share_server_stopped)
            statusText.setTextColor(0xFFEF4444.toInt())
            statusDot.setBackgroundColor(0xFFEF4444.toInt())
            txtSecurityPin.text = "PIN: ----"

            // When stopped, the screen still shows the IP and the port the server would use, or a
            // no-Wi-Fi message when getLocalIp returns null.
            val ip = server?.getLocalIp()
            if (ip == null) {
                serverUrlText.text = getString(R.string.wifi_share_no_wifi)
            } else {
                serverUrlText.text = "http://$ip:${server?.activePort} (Stopped)"
            }

            btnToggle.text = getString(R.string.wifi_share_btn_start)
            btnCopy.isEnabled = false
            btnOpen.isEnabled = false
            qrImage.visibility = View.GONE
        }
    }

    private fun showServerNotification(url: String) {
        try {
            // SINGLE_TOP lets a notification tap reuse this activity when it is already on top,
            // instead of stacking another instance.
            val intent = Intent(this, WifiShareActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            // FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with request code 0.
            val pending = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Posted on the "progress" channel. Ongoing means the user cannot swipe it away while
            // sharing runs.
            val notification = NotificationCompat.Builder(this, "progress")
                .setSmallIcon(R.drawable.ic_stat_download)
                .setContentTitle("MDM Wi-Fi Share Active")
                .setContentText("Local Sharing & Streaming at $url")
                .setOngoing(true)
                .setContentIntent(pending)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build()
            // The id 1005 must match the one used in cancelServerNotification.
            NotificationManagerCompat.from(this).notify(1005, notification)
        } catch (ignored: Throwable) {}
    }

    private fun cancelServerNotification() {
        try {
            // Cancelling an id that was never posted is harmless, so this runs on every
            // stopped-state update.
            NotificationManagerCompat.from(this).cancel(1005)
        } catch (ignored: Throwable) {}
    }

    /**
     * Picks the unit from the base-1024 logarithm. For example, 1,572,864 bytes gives log1024 ≈
     * 2.06, so index 2 and "1.5 MB". Index 4 is the cap, so larger sizes stay in TB.
     */
    private fun formatFileSize(bytes: Long): String {
        // Zero or negative counts return "0 B", since log10 of them is undefined.
        if (bytes <= 0L) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val size = bytes.toDouble()
        val unitIndex = (Math.log10(size) / Math.log10(1024.0)).toInt().coerceIn(0, 4)
        return String.format(Locale.US, "%.1f %s", size / Math.pow(1024.0, unitIndex.toDouble()), units[unitIndex])
    }

    /**
     * Tears down everything the activity owns: the ad, the keep-screen-on flag, the notification,
     * the server, and the sound and speech resources.
     */
    override fun onDestroy() {
        super.onDestroy()
        wifiAdView?.destroy()
        wifiAdView = null
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        cancelServerNotification()
        server?.stop()
        try {
            soundPlayer?.stop()
            soundPlayer?.release()
            soundPlayer = null
            tts?.stop()
            tts?.shutdown()
        } catch (ignored: Throwable) {}
    }
}
