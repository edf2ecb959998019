package app.mdm.mobile.core

/**
 * The boundary to the native core: one call, request bytes in, reply bytes out.
 */
object Native {
    /**
     * Runs on first access to Native; a missing library throws UnsatisfiedLinkError.
     */
    init {
        System.loadLibrary("mdm_android")
    }

    @JvmStatic
    external fun call(request: ByteArray): ByteArray
}
