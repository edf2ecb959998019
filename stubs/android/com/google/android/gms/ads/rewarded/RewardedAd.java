// Stand-in for Google Mobile Ads' RewardedAd (see MobileAds): a rewarded ad never loads, so no reward (and no
// Pro trial) is ever granted through it; the failure reaches the callback on the main thread.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public abstract class RewardedAd {
    public static void load(Context context, String unitId, AdRequest request, RewardedAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(
                new LoadAdError(LoadAdError.NO_FILL, "No ad: the ads service is a stand-in here")));
    }

    public abstract void show(Activity activity, OnUserEarnedRewardListener listener);
}
