package app.mdm.mobile.ui

/** Loads the device's videos for the library. */
internal suspend fun PlayerLibraryActivity.loadDeviceVideos(): List<PlayerLibraryActivity.VideoItem> = loadDeviceVideosAsync()
