package app.mdm.mobile.ui

import android.view.View
import android.view.ViewGroup

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

/**
 * The 'Downloads complete' sheet's own inline AdMob banner: hide the placeholder
 * once it loads; on failure fall back to Google's test banner.
 */
class CompleteSheetAdListener(
    private val adPlaceholder: View?,
    private val completeAdView: AdView,
    private val completeUnitId: String,
    private val activity: MainActivity,
    private val adContainer: View,
) : AdListener() {
    override fun onAdLoaded() {
        adPlaceholder?.visibility = View.GONE
        completeAdView.visibility = View.VISIBLE
    }

    override fun onAdFailedToLoad(err: LoadAdError) {
        // Fall back to Google's test banner unless that one already failed.
        if (completeUnitId != "ca-app-pub-3940256099942544/6300978111") {
            // This test banner's listener only handles success, so a second failure leaves the
            // placeholder showing.
            val test = AdView(activity).apply {
                setAdSize(AdSize.BANNER)
                adUnitId = "ca-app-pub-3940256099942544/6300978111"
                adListener = object : AdListener() {
                    override fun onAdLoaded() {
                        adPlaceholder?.visibility = View.GONE
                        visibility = View.VISIBLE
                    }
                }
            }
            (adContainer as ViewGroup).removeView(completeAdView)
            // Index 0 puts the test banner in the failed banner's leading slot.
            adContainer.addView(test, 0)
            test.loadAd(AdRequest.Builder().build())
        }
    }
}
