/*
 * Gates Pro features on either an active license or an unexpired trial whose expiry timestamp is
 * kept in private SharedPreferences. The rewarded ad flow loads an ad, falling back once to a
 * fixed unit ID if loading fails. On reward, it writes a new expiry and clears the expiry-notified
 * flag. checkAndNotifyExpiry later reads that expiry and flag to show a one-time dialog after the
 * trial lapses, then sets the flag.
 */
package app.mdm.mobile.core

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.fragment.app.FragmentActivity
import app.mdm.mobile.ui.ProUpgradeSheet
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * ProTrialManager handles temporary Pro trial passes unlocked by:
 * 1. Watching a rewarded video ad (unlocks a trial of the remotely configured length)
 * 2. Checking if the trial window is still active
 *
 * The trial expiry is stored in SharedPreferences. After it passes, the free tier
 * resumes unless a Pro license is active.
 */
object ProTrialManager {
    /**
     * Applies only when activateTrial is called without an hours argument; the ad reward path
     * passes the remotely configured length instead.
     */
    const val DEFAULT_TRIAL_HOURS = 2L
    
    private const val PREFS = "mdm_pro_trial"
    private const val KEY_PRO_TRIAL_EXPIRY = "pro_trial_expiry_ms"
    /**
     * Reset to false by each activation and set to true once the expiry dialog is shown, so each
     * trial yields at most one dialog.
     */
    private const val KEY_EXPIRY_NOTIFIED = "pro_trial_expiry_notified"

    /**
     * A license short-circuits the check; otherwise a missing expiry reads as 0, which any current
     * time exceeds, so no trial means false.
     */
    fun isProActive(context: Context): Boolean {
        if (ProLicenseManager.isLicenseActive(context)) return true
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val expiry = prefs.getLong(KEY_PRO_TRIAL_EXPIRY, 0L)
        return System.currentTimeMillis() < expiry
    }

    fun isFreeAndLocked(context: Context): Boolean {
        return !isProActive(context)
    }

    /**
     * Expiry is now plus hours in milliseconds, for example 2 hours adds 7,200,000 ms; a new call
     * overwrites any running trial rather than extending it.
     */
    fun activateTrial(context: Context, hours: Long = DEFAULT_TRIAL_HOURS) {
        val now = System.currentTimeMillis()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_PRO_TRIAL_EXPIRY, now + hours * 3600 * 1000L)
            .putBoolean(KEY_EXPIRY_NOTIFIED, false)
            .apply()
    }

    fun checkAndNotifyExpiry(activity: FragmentActivity) {
        // A finishing or destroyed activity cannot host a dialog, so nothing is done and the flag
        // stays unset for a later call.
        if (activity.isFinishing || activity.isDestroyed) return
        
        val prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val expiry = prefs.getLong(KEY_PRO_TRIAL_EXPIRY, 0L)
        // Zero means no trial was ever activated, so there is nothing to announce.
        if (expiry == 0L) return
        
        val now = System.currentTimeMillis()
        val notified = prefs.getBoolean(KEY_EXPIRY_NOTIFIED, false)
        
        if (now >= expiry && !notified) {
            // Mark as notified so the message shows exactly once per expiry event!
            prefs.edit().putBoolean(KEY_EXPIRY_NOTIFIED, true).apply()
            
            // Pass has expired: show the expiry message dialog
            val priceStr = RemoteConfig.getProPriceDisplay(activity)
            // The hours shown come from the current remote config, not from the length actually
            // granted.
            val hours = RemoteConfig.getFreeTrialDurationHours(activity)
            
            MaterialAlertDialogBuilder(activity)
                .setTitle("👑 $hours-Hour Pro Pass Expired")
                .setMessage("Your temporary $hours-Hour VIP Pro Pass has ended.\n\nYou can watch a quick 30s video to re-activate another $hours hours of Beast Mode, or upgrade to Lifetime MDM Pro for $priceStr.")
                .setPositiveButton("Watch Video") { _: DialogInterface, _: Int ->
                    ProUpgradeSheet.show(activity.supportFragmentManager)
                }
                .setNeutralButton("Get Lifetime Pro ($priceStr)") { _: DialogInterface, _: Int ->
                    val proUrl = RemoteConfig.getProUpgradeUrl(activity)
                    // Failures to launch the browser, such as no app handling the URL, are
                    // swallowed.
                    runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(proUrl))) }
                }
                .setNegativeButton("Continue Free", null)
                .show()
        }
    }

    fun showRewardedAdForTrial(
        activity: Activity,
        onRewarded: () -> Unit,
        onError: (String) -> Unit,
    ) {
        if (isProActive(activity)) {
            val remaining = getRemainingTrialTimeFormatted(activity)
            onError("You already have an active Pro Pass (${remaining ?: ""} remaining)!")
            return
        }

        // Test mode forces the fallback unit; otherwise a blank configured ID also falls back to
        // it.
        val adUnitId = if (RemoteConfig.isTestMode(activity)) {
            "ca-app-pub-3940256099942544/5224354917" // Google's official rewarded test ad unit ID
        } else {
            RemoteConfig.getAdmobRewardedUnitId(activity).ifBlank { "ca-app-pub-3940256099942544/5224354917" }
        }

        loadAndShowRewarded(activity, adUnitId, onRewarded, onError)
    }

    private fun loadAndShowRewarded(
        activity: Activity,
        adUnitId: String,
        onRewarded: () -> Unit,
        onError: (String) -> Unit,
    ) {
        try {
            val adRequest = AdRequest.Builder().build()
            RewardedAd.load(activity, adUnitId, adRequest, object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    // The reward callback persists the trial before onRewarded, so callers
                    // checking isProActive inside it see Pro active.
                    ad.show(activity) { _: RewardItem ->
                        activateTrial(activity, RemoteConfig.getFreeTrialDurationHours(activity))
                        onRewarded()
                    }
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.w("MDM_ADS", "Rewarded ad failed: ${error.message} (code: ${error.code})")
                    // Retries once with the fallback unit; because the retry passes that same ID,
                    // a second failure ends in onError instead of recursing again.
                    if (adUnitId != "ca-app-pub-3940256099942544/5224354917") {
                        loadAndShowRewarded(
                            activity,
                            "ca-app-pub-3940256099942544/5224354917",
                            onRewarded,
                            onError
                        )
                    } else {
                        onError("No video ad available right now (${error.code}). Please try again later or upgrade to MDM Pro.")
                    }
                }
            })
        } catch (e: Exception) {
            // Catches only exceptions thrown synchronously while building or starting the load,
            // not ones raised later in the callbacks.
            onError("Could not initialize video ad. Please check internet connection or upgrade to MDM Pro.")
        }
    }

    fun getRemainingTrialTimeFormatted(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val expiry = prefs.getLong(KEY_PRO_TRIAL_EXPIRY, 0L)
        val now = System.currentTimeMillis()
        // Returns null once expired or when no trial exists; a license is not considered here.
        if (now >= expiry) return null

        val remainingMs = expiry - now
        val hours = remainingMs / (1000L * 60 * 60)
        // Values truncate: 5,400,000 ms left gives 1 h and 30 m, shown as "1h 30m"; 1,799,999 ms
        // gives 0 h and 29 m, shown as "29m".
        val minutes = (remainingMs % (1000L * 60 * 60)) / (1000L * 60)

        return if (hours > 0L) {
            "${hours}h ${minutes}m"
        } else {
            "${minutes}m"
        }
    }

    /**
     * Pro, by license or trial, raises the cap from 32 to 128.
     */
    fun getMaxConnections(context: Context): Int {
        return if (isProActive(context)) 128 else 32
    }
}
