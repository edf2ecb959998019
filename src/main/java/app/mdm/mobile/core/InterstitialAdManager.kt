package app.mdm.mobile.core

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Full-screen ads: one on the first open of a day and one when a download completes. None while Pro
 * is active or ads are off; the completion ad also needs its remote flag. A completion seen while the
 * screen was away is stored and shown on the next resume.
 */
object InterstitialAdManager {
    private const val PREFS = "mdm_interstitial"
    private const val KEY_OPEN_DAY = "open_ad_day"
    private const val KEY_PENDING = "pending_completion"
    private const val TEST_UNIT = "ca-app-pub-3940256099942544/1033173712" // Google's interstitial test unit

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun applies(c: Context) = RemoteConfig.isAdsEnabled(c) && !ProTrialManager.isProActive(c)

    fun showDailyOpenAdIfNeeded(activity: Activity) {
        if (!applies(activity)) return
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // The day is stored before loading, so a failed load is not retried until tomorrow.
        if (prefs(activity).getString(KEY_OPEN_DAY, null) == today) return
        prefs(activity).edit().putString(KEY_OPEN_DAY, today).apply()
        loadAndShow(activity, "open")
    }

    fun checkPendingCompletionOnResume(activity: Activity) {
        val name = prefs(activity).getString(KEY_PENDING, null) ?: return
        prefs(activity).edit().remove(KEY_PENDING).apply()
        showDownloadCompleteAd(activity, name)
    }

    fun showDownloadCompleteAd(activity: Activity, name: String) {
        if (!applies(activity) || !RemoteConfig.isDownloadCompleteAdEnabled(activity)) return
        loadAndShow(activity, "complete: $name")
    }

    fun markPendingCompletion(context: Context, name: String) {
        prefs(context).edit().putString(KEY_PENDING, name).apply()
    }

    private fun loadAndShow(activity: Activity, why: String) {
        val unitId = if (RemoteConfig.isTestMode(activity)) TEST_UNIT
            else RemoteConfig.getAdmobInterstitialUnitId(activity).ifBlank { TEST_UNIT }
        InterstitialAd.load(activity, unitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                if (!activity.isFinishing && !activity.isDestroyed) ad.show(activity)
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                Log.w("MDM_ADS", "Interstitial ($why) failed: ${error.message} (code: ${error.code})")
            }
        })
    }
}
