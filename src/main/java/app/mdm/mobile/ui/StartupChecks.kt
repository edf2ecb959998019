package app.mdm.mobile.ui

/**
 * Sets up announcement and ads first, then checks version and maintenance.
 */
internal fun MainActivity.startupChecks() {
    setupAnnouncementAndAds()
    checkVersionAndMaintenance()
}
