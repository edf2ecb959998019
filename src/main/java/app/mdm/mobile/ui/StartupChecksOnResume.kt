package app.mdm.mobile.ui

/**
 * Makes the same two calls, in the same order, as startupChecks.
 */
internal fun MainActivity.startupChecksOnResume() {
    setupAnnouncementAndAds()
    checkVersionAndMaintenance()
}
