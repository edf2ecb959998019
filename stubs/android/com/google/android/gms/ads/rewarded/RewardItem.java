// Stand-in for Google Mobile Ads' RewardItem (see MobileAds): never handed out, since no ad loads.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {}
