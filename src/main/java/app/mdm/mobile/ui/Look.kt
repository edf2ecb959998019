package app.mdm.mobile.ui

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * The theme, and only the theme: light, dark, or following the device.
 *
 * What a download looks like (its fill, its bar, its animation) lives in
 * [Art] instead.
 */
object Look {

    /** Follow the device, so the app changes as it does. */
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val DARK = "dark"

    private const val KEY = "theme"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("app", Context.MODE_PRIVATE)

    /**
     * Any stored value but light or dark, including a missing one, reads as system.
     */
    fun chosen(ctx: Context): String =
        prefs(ctx).getString(KEY, SYSTEM).let { if (it == LIGHT || it == DARK) it!! else SYSTEM }

    /**
     * Applies it. Call before the first activity draws, or there is a frame of
     * the wrong theme first.
     */
    fun apply(ctx: Context) {
        // A change here applies to AppCompat activities already running, which may be recreated.
        AppCompatDelegate.setDefaultNightMode(
            when (chosen(ctx)) {
                LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                DARK -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            },
        )
    }

    fun choose(ctx: Context, theme: String) {
        // SharedPreferences apply updates memory at once, so chosen inside apply(ctx) already sees
        // the new theme. Unknown themes are stored but read back as system.
        prefs(ctx).edit().putString(KEY, theme).apply()
        apply(ctx)
    }
}
