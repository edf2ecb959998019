package app.mdm.mobile.ui

private fun MainActivity.startupChecks() {
    // Announcement and ads setup always runs before the version and maintenance check.
    setupAnnouncementAndAds()
    checkVersionAndMaintenance()
}
