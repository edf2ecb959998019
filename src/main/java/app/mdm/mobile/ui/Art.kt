package app.mdm.mobile.ui

import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import androidx.annotation.StringRes
import androidx.core.content.edit
import androidx.core.graphics.ColorUtils
import app.mdm.mobile.R
import app.mdm.mobile.core.Item
import app.mdm.mobile.core.Status
import com.google.android.material.color.MaterialColors

/**
 * How the progress is drawn, in what colours and with how much motion,
 * kept as saved choices in the preferences.
 */
object Art {

    /**
     * These keys, and each enum's key, are what is saved, so renaming one makes old choices fall
     * back to the default.
     */
    private const val DESIGN = "progress_design"
    private const val COLOURS = "progress_colours"
    private const val MOTION = "animations"

    /**
     * How the progress is shown. An unknown or missing key gives GLOW.
     */
    enum class Design(val key: String, @StringRes val label: Int) {
        GLOW("glow", R.string.design_glow),
        RING("ring", R.string.design_ring),
        LIQUID("liquid", R.string.design_liquid),
        FILL("fill", R.string.design_fill),
        PARTS("parts", R.string.design_parts);

        /** Drawn in the icon. */
        val inIcon get() = this == RING || this == LIQUID

        /** Has a bar. */
        val hasBar get() = this == GLOW || this == PARTS

        val hasPercent get() = this == FILL || this == PARTS

        companion object {
            /**
             * A missing (null) key matches no entry and so also gives GLOW.
             */
            fun of(key: String?) = entries.find { it.key == key } ?: GLOW
        }
    }

    /**
     * What the progress is coloured by.
     *
     *  - EACH gives every item a colour of the palette by its id
     *  - KIND gives every item the colour of its category
     *  - ONE puts every item in the theme's primary colour
     *
     * Failed items take the error colour in every one of them.
     */
    enum class Colours(val key: String, @StringRes val label: Int) {
        EACH("each", R.string.colours_each),
        KIND("kind", R.string.colours_kind),
        ONE("one", R.string.colours_one);

        companion object {
            fun of(key: String?) = entries.find { it.key == key } ?: EACH
        }
    }

    /**
     * How much motion is asked for. The phone's own settings can lower it;
     * see [lowered].
     */
    enum class Motion(val key: String, @StringRes val label: Int) {
        FULL("full", R.string.motion_full),
        SIMPLE("simple", R.string.motion_simple),
        OFF("off", R.string.motion_off);

        companion object {
            fun of(key: String?) = entries.find { it.key == key } ?: FULL
        }
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun design(context: Context) = Design.of(prefs(context).getString(DESIGN, null))
    fun colours(context: Context) = Colours.of(prefs(context).getString(COLOURS, null))
    fun motion(context: Context) = Motion.of(prefs(context).getString(MOTION, null))

    fun choose(context: Context, design: Design) {
        prefs(context).edit { putString(DESIGN, design.key) }
    }

    fun choose(context: Context, colours: Colours) {
        prefs(context).edit { putString(COLOURS, colours.key) }
    }

    fun choose(context: Context, motion: Motion) {
        prefs(context).edit { putString(MOTION, motion.key) }
    }

    /** What turned motion down. */
    enum class Lowered { BY_PHONE, BY_BATTERY_SAVER }

    /**
     * Why motion is being turned down right now, or null if it is not.
     *
     * Animations switched off on the phone give BY_PHONE; battery saver, when
     * FULL is chosen, gives BY_BATTERY_SAVER. The saved choice is left as it is.
     */
    fun lowered(context: Context): Lowered? {
        val chosen = motion(context)
        // Nothing lower than OFF, so there is nothing to turn down.
        if (chosen == Motion.OFF) return null
        // The phone's setting is checked before battery saver, so it wins and lowers SIMPLE too.
        if (!animationsOn(context)) return Lowered.BY_PHONE
        // Battery saver only lowers FULL; a chosen SIMPLE stays SIMPLE.
        if (chosen == Motion.FULL &&
            context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        ) return Lowered.BY_BATTERY_SAVER
        return null
    }

    /** The motion to use, once the phone has been listened to. */
    fun moves(context: Context): Motion = when (lowered(context)) {
        Lowered.BY_PHONE -> Motion.OFF
        Lowered.BY_BATTERY_SAVER -> Motion.SIMPLE
        null -> motion(context)
    }

    @Suppress("DEPRECATION")
    private fun animationsOn(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            /**
             * This call exists from API 26 (O); older phones read the duration scale instead.
             */
            ValueAnimator.areAnimatorsEnabled()
        else
            Settings.Global.getFloat(
                context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f
            ) != 0f

    /** All three choices at once. */
    fun look(context: Context) = Look(
        design = design(context),
        colours = colours(context),
        motion = moves(context),
    )

    data class Look(val design: Design, val colours: Colours, val motion: Motion)

    fun isDark(context: Context): Boolean {
        // Infix and binds tighter than ==, so the mode is masked before it is compared.
        return context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    /**
     * The palette for the current theme: DARK in night mode, LIGHT otherwise.
     */
    fun palette(context: Context): IntArray = if (isDark(context)) DARK else LIGHT

    /**
     * The kind of an item's category, as an index into the palette.
     */
    fun kindIndex(category: String): Int = when (category) {
        "video" -> 2
        "music" -> 1
        "image" -> 6
        "program" -> 5
        "document" -> 0
        "folder", "torrent" -> 4
        "compressed" -> 3
        else -> 7
    }

    /**
     * What an item is painted in.
     *
     * Failed is handled first and takes the error colour whatever the choice.
     * Paused items are faded.
     */
    fun colour(context: Context, colours: Colours, item: Item): Int {
        if (item.status == Status.FAILED) {
            // Pure red is used if the theme has no colorError.
            return MaterialColors.getColor(context, R.attr.colorError, 0xFFFF0000.toInt())
        }
        val colour = when (colours) {
            Colours.ONE -> MaterialColors.getColor(
                context, R.attr.colorPrimary, LIGHT[0]
            )
            // Unknown categories fall to index 7; folder and torrent share 4.
            Colours.KIND -> palette(context)[kindIndex(item.category)]
            // mod keeps the index in 0..7 even for a negative id: -3 gives 5, where % would give
            // -3 and fail.
            Colours.EACH -> palette(context)[(item.id.mod(8L)).toInt()]
        }
        // Fading comes after the choice, so it applies to ONE, KIND and EACH alike.
        return if (item.status == Status.PAUSED) faded(colour) else colour
    }

    /**
     * The same colour, with most of its saturation taken off and nothing else.
     */
    fun faded(colour: Int): Int {
        val hsl = FloatArray(3)
        ColorUtils.colorToHSL(colour, hsl)
        // Hue and lightness are kept; a saturation of 0.8 becomes 0.144.
        hsl[1] *= 0.18f
        return ColorUtils.HSLToColor(hsl)
    }

    /** The same colour with the given alpha. */
    fun tint(colour: Int, alpha: Float) =
        ColorUtils.setAlphaComponent(colour, (alpha.coerceIn(0f, 1f) * 255).toInt())

    /**
     * Dark or white, so the number can be read on whatever the fill is.
     */
    fun on(colour: Int) =
        if (ColorUtils.calculateLuminance(colour) > 0.30) 0xFF0B1220.toInt() else 0xFFFFFFFF.toInt()

    /**
     * A percentage that only reads 100 when it is 100.
     *
     * Taken down rather than to nearest, and less than 1.0 never prints as 100.
     */
    fun whole(fraction: Float): Int {
        // toInt truncates, so 0.996 gives 99; values above 1 or below 0 clamp to 100 or 0.
        val percent = (fraction * 100).toInt().coerceIn(0, 100)
        // Float rounding can turn a fraction just under 1 into exactly 100, so it is held at 99.
        return if (percent == 100 && fraction < 1f) 99 else percent
    }

    /**
     * The percentage with the sign smaller than the figure.
     */
    fun percent(fraction: Float): CharSequence =
        SpannableString("${whole(fraction)}%").apply {
            // Only the last character, the % sign, is drawn at 0.6 size.
            setSpan(RelativeSizeSpan(0.6f), length - 1, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    /* Eight colours each, for the light and the dark theme, indexed as
       kindIndex and the item id choose them. */
    private val LIGHT = intArrayOf(
        /* 0 */ 0xFF2563EB.toInt(), /* 1 */ 0xFF7C3AED.toInt(),
        /* 2 */ 0xFFDB2777.toInt(), /* 3 */ 0xFFEA580C.toInt(),
        /* 4 */ 0xFF0D9488.toInt(), /* 5 */ 0xFF16A34A.toInt(),
        /* 6 */ 0xFF0284C7.toInt(), /* 7 */ 0xFFC026D3.toInt(),
    )
    /**
     * Same index meaning as LIGHT, in lighter tones for the dark theme.
     */
    private val DARK = intArrayOf(
        /* 0 */ 0xFF7AAAFF.toInt(), /* 1 */ 0xFFB298FF.toInt(),
        /* 2 */ 0xFFF472B6.toInt(), /* 3 */ 0xFFFB923C.toInt(),
        /* 4 */ 0xFF2DD4BF.toInt(), /* 5 */ 0xFF4ADE80.toInt(),
        /* 6 */ 0xFF38BDF8.toInt(), /* 7 */ 0xFFE879F9.toInt(),
    )
}
