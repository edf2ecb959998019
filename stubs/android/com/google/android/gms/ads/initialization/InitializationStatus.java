// Stand-in for Google Mobile Ads' InitializationStatus (see MobileAds): carries nothing.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {}
