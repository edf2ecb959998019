package app.mdm.mobile.ui

private fun MainActivity.startupChecksOnResume() {
    // Same two steps in the same order as startupChecks.
    setupAnnouncementAndAds()
    checkVersionAndMaintenance()
}
