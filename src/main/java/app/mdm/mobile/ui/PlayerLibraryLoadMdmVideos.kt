package app.mdm.mobile.ui

/** Loads the MDM videos for the library. */
internal suspend fun PlayerLibraryActivity.loadMdmVideos(): List<PlayerLibraryActivity.VideoItem> = loadMdmVideosAsync()
