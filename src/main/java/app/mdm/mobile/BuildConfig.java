package app.mdm.mobile;

public final class BuildConfig {
    public static final String  APPLICATION_ID  = "app.mdm.mobile.lite";
    public static final String  BUILD_TYPE      = "release";
    public static final String  VERSION_NAME    = "1.0.1-Lite";

    public static final String  FLAVOR          = "free";
    public static final boolean IS_PRO          = false;
    public static final int     VERSION_CODE    = 2;

    public static final boolean DEBUG           = false;

    public static final String  ENGINE_VERSION  = "0.5.2";
    public static final String  UPSTREAM_URL    = "https://github.com/example-user/misterdownloadmanager";
    public static final String  EDITION_NAME    = "Lite";
}
