package app.mdm.mobile.util

import java.util.Locale

/**
 * Formateo de tamaños, velocidades, duraciones y porcentajes, con
 * Locale.US para que el separador decimal sea siempre el punto.
 */
object Format {

    private val UNITS = arrayOf("KB", "MB", "GB", "TB")

    // Unas 3 cifras significativas.
    fun size(bytes: Long): String {
        if (bytes < 1024) return "${bytes.coerceAtLeast(0)} B"
        var value = bytes / 1024.0
        var index = 0
        // The 1023.5 cutoff moves up a unit before rounding could print "1024", so 1023.6 KB
        // becomes "1.00 MB". TB is the largest unit.
        while (value >= 1023.5 && index < UNITS.lastIndex) {
            value /= 1024.0
            index += 1
        }
        val pattern = when {
            // The thresholds sit at the rounding edges, so 99.96 prints "100", not "100.0".
            index == 0 || value >= 99.95 -> "%.0f %s"
            value >= 9.995 -> "%.1f %s"
            else -> "%.2f %s"
        }
        return String.format(Locale.US, pattern, value, UNITS[index])
    }

    fun speed(bytesPerSecond: Long): String = "${size(bytesPerSecond)}/s"

    fun duration(seconds: Long): String {
        val s = seconds.coerceAtLeast(0)
        return when {
            s < 60 -> "$s s"
            s < 3600 -> "${s / 60} min"
            s < 86_400 -> "${s / 3600} h${if (s % 3600 / 60 == 0L) "" else " ${s % 3600 / 60} min"}"
            else -> "${s / 86_400} d${if (s % 86_400 / 3600 == 0L) "" else " ${s % 86_400 / 3600} h"}"
        }
    }

    // Redondeo a la baja: no se muestra «100%» antes de llegar a 1.
    fun percent(fraction: Float): String {
        val p = (fraction * 100).toInt().coerceIn(0, 100)
        // Float multiplication can round a fraction just below 1 up to 100.
        return if (p == 100 && fraction < 1f) "99%" else "$p%"
    }
}
