// Stand-in for Google Mobile Ads' LoadAdError (see MobileAds): why no ad loaded.
package com.google.android.gms.ads;

public class LoadAdError {
    /** The SDK's code for "no ad to show". */
    public static final int NO_FILL = 3;
    private final int code;
    private final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    static LoadAdError none() {
        return new LoadAdError(NO_FILL, "No ad: the ads service is a stand-in here");
    }
}
