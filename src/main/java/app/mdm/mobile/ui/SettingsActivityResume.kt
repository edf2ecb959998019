/*
 * An extension on SettingsActivity that only calls updateSupportAndSocialVisibility.
 */
package app.mdm.mobile.ui

internal fun SettingsActivity.resumeSupportAndSocialVisibility() {
    updateSupportAndSocialVisibility()
}
