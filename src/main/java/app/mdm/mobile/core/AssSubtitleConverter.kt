/*
 * Converts ASS/SSA subtitle text into WebVTT-style cue blocks. toWebVtt scans the input line by
 * line, tracking whether it is inside the [Events] section and remembering the most recent Format:
 * column list. Each Dialogue: line is matched to those columns by name, its start and end go
 * through parseTime, and its text goes through plainText. A cue is kept only when it ends after it
 * starts. Input over the size limit, or input that yields no cues, makes require throw
 * IllegalArgumentException.
 */
package app.mdm.mobile.core

import java.util.Locale

object AssSubtitleConverter {
    /**
     * The limit counts UTF-16 chars (4 * 1024 * 1024 = 4,194,304) and is checked against
     * String.length before any parsing.
     */
    private const val MAX_INPUT_CHARS = 4 * 1024 * 1024

    fun toWebVtt(ass: String): String {
        require(ass.length <= MAX_INPUT_CHARS) { "Subtitle file is larger than the 4 MiB safety limit." }
        // inEvents and format carry over from line to line, so a Format line applies to every
        // later Dialogue line until another Format line replaces it.
        var inEvents = false
        var format = emptyList<String>()
        val cues = mutableListOf<String>()
        ass.lineSequence().forEach { raw ->
            val line = raw.trimEnd(*charArrayOf()).trim()
            when {
                // Any bracketed header resets inEvents, and only [Events] (in any case) sets it,
                // so Dialogue lines in other sections are ignored.
                line.startsWith("[") && line.endsWith("]") -> {
                    inEvents = line.equals("[Events]", ignoreCase = true)
                    return@forEach
                }
                !inEvents -> return@forEach
                // A Format line must come before its Dialogue lines; a Dialogue line seen before
                // any Format is dropped by the emptiness check below.
                line.startsWith("Format:", ignoreCase = true) -> {
                    format = line.substringAfter(':').split(',').map { it.trim() }
                    return@forEach
                }
                !line.startsWith("Dialogue:", ignoreCase = true) -> return@forEach
            }
            if (format.isEmpty()) return@forEach
            // The split limit keeps commas inside the last column, normally Text, so with ten
            // columns a text of "Hi, there" stays in one field; lines with fewer values than
            // columns are skipped.
            val values = line.substringAfter(':').split(',', limit = format.size)
            if (values.size != format.size) return@forEach
            // Column names are lowercased so "Start", "START" and "start" all match the lookups
            // below.
            val fields = format.mapIndexedNotNull { index, name ->
                values.getOrNull(index)?.let { name.trim().lowercase() to it.trim() }
            }.toMap()
            // A missing column or an unparseable time drops only this line, not the whole
            // conversion.
            val start = parseTime(fields["start"] ?: return@forEach) ?: return@forEach
            val end = parseTime(fields["end"] ?: return@forEach) ?: return@forEach
            val text = plainText(fields["text"] ?: return@forEach).takeIf { it.isNotBlank() } ?: return@forEach
            // Zero-length or reversed cues are dropped silently, for example start and end both at
            // 1 second.
            if (end.millis > start.millis) cues += "${start.formatted} --> ${end.formatted}\n$text"
        }

        require(cues.isNotEmpty()) { "No readable dialogue cues were found in this ASS/SSA subtitle." }
        return "" + cues.joinToString("\n\n") + "\n"
    }

    /**
     * Returns null on any failure; minutes and seconds must be 0..59, while hours are only bounded
     * by Long.
     */
    private fun parseTime(value: String): Timestamp? {
        val match = Regex("").matchEntire(value.trim()) ?: return null
        val (hourText, minuteText, secondText, fractionText) = match.destructured
        val hours = hourText.toLongOrNull() ?: return null
        val minutes = minuteText.toIntOrNull() ?: return null
        val seconds = secondText.toIntOrNull() ?: return null
        if (minutes !in 0..59 || seconds !in 0..59) return null
        // The fraction is normalised to milliseconds: "5" becomes 500, "25" becomes 250, and
        // "1234" is cut to 123.
        val fractionMillis = fractionText.padEnd(3, '0').take(3).toIntOrNull() ?: return null
        // Overflowing times are rejected instead of wrapping around.
        val millis = runCatching {
            // Example: 1 h 2 min 3 s with 450 ms gives ((1*60+2)*60+3)*1000+450 = 3,723,450 ms.
            Math.addExact(
                Math.multiplyExact(
                    Math.addExact(
                        Math.multiplyExact(Math.addExact(Math.multiplyExact(hours, 60), minutes.toLong()), 60),
                        seconds.toLong()
                    ),
                    1000
                ),
                fractionMillis.toLong()
            )
        }.getOrNull() ?: return null
        val formatted = "".format(Locale.ROOT, hours, minutes, seconds, fractionMillis)
        return Timestamp(millis, formatted)
    }

    private fun plainText(value: String): String = value
        .replace(Regex(""), "")
        .replace("", "\n")
        .replace("", "\n")
        .replace("", "")
        .replace("&", "")
        .replace("<", "")
        .replace(">", "")

    /**
     * millis is used to compare start and end, and formatted is the text written into the cue
     * line.
     */
    private data class Timestamp(val millis: Long, val formatted: String)
}
