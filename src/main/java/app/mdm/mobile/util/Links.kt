package app.mdm.mobile.util

import android.content.Context
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale

/**
 * Detección de enlaces en texto libre y gestión de trackers para magnets.
 */
object Links {
    // http/https/ftp/ftps y magnet; la puntuación final la recorta [tidy].
    private val LINK = Regex(
        """(?i)\b(?:(?:https?|ftps?)://|magnet:\?)[^\s<>"']+""",
    )
    private val SPACE = Regex("\\s")

    /** Todos los enlaces de [text], en orden de aparición y sin duplicados. */
    fun find(text: String?): List<String> {
        if (text.isNullOrBlank()) return emptyList()
        return LINK.findAll(text)
            .map { tidy(it.value) }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
    }

    /**
     * Enlaces de un texto tecleado a mano. Dos niveles, por ese orden:
     *
     *  1. `find` (protocolos http/https/ftp/ftps/magnet:?).
     *  2. Si no hay ninguno con protocolo, el texto entero cuenta como
     *     enlace si tiene al menos 4 caracteres, contiene un punto y no
     *     tiene espacios.
     */
    fun typed(text: String?): List<String> {
        val trimmed = text?.trim().orEmpty()
        if (trimmed.isEmpty()) return emptyList()
        val links = find(trimmed)
        if (links.isNotEmpty()) return links
        // For example, "example.org" passes, "a.b" is too short and "foo bar.com" has a space.
        if (trimmed.length < 4 || !trimmed.contains('.') || SPACE.containsMatchIn(trimmed)) {
            return emptyList()
        }
        return listOf(trimmed)
    }

    fun isMagnet(link: String) = link.trimStart().startsWith("magnet:?", ignoreCase = true)

    /**
     * Trackers personalizados guardados en SharedPreferences.
     */
    private const val PREFS_NAME = "mdm_trackers"
    private const val KEY_CUSTOM_TRACKERS = "custom_trackers"

    /**
     * Lista de trackers públicos por defecto.
     */
    val TIER1_PUBLIC_TRACKERS = listOf(
        "udp://tracker.opentrackr.org:1337/announce",
        "udp://open.stealth.si:80/announce",
        "udp://tracker.torrent.eu.org:451/announce",
        "udp://explodie.org:6969/announce",
        "udp://tracker.openbittorrent.com:6969/announce",
        "udp://tracker.moeking.me:6969/announce",
        "udp://opentracker.i2p.rocks:6969/announce",
        "udp://tracker.dler.org:6969/announce",
        "udp://tracker.bitsearch.to:1337/announce",
        "udp://p4p.arenabg.com:1337/announce",
        "udp://movies.zsw.ca:6969/announce",
        "udp://tracker.altrosky.nl:6969/announce",
        "udp://tracker.theoks.net:6969/announce",
        "udp://retracker.lanta-net.ru:2710/announce",
        "udp://tracker1.myporn.club:9337/announce",
        "udp://tracker.srv00.com:6969/announce",
        "udp://tracker.0x.tf:6969/announce",
        "http://tracker.openbittorrent.com:80/announce",
        "https://tracker.tamersunion.org:443/announce",
        "http://tracker.ipv6tracker.ru:80/announce",
        "udp://open.demonii.com:1337/announce",
        "udp://tracker.filemail.com:6969/announce",
        "udp://tracker.skydts.net:6969/announce",
        "udp://tracker.coppersurfer.tk:6969/announce",
        "udp://tracker.leechers-paradise.org:6969/announce"
    )

    /**
     * Trackers personalizados válidos o, si no hay ninguno, los de por defecto.
     */
    fun getTrackers(context: Context): List<String> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val customRaw = prefs.getString(KEY_CUSTOM_TRACKERS, null)
        if (!customRaw.isNullOrBlank()) {
            // Lines are filtered again on read, and duplicates are kept here. If no line survives,
            // the defaults are used.
            val customList = customRaw.lines()
                .map { it.trim() }
                .filter {
                    it.startsWith("udp://", ignoreCase = true) ||
                        it.startsWith("http://", ignoreCase = true) ||
                        it.startsWith("https://", ignoreCase = true)
                }
            if (customList.isNotEmpty()) {
                return customList
            }
        }
        return TIER1_PUBLIC_TRACKERS
    }

    /**
     * Guarda los trackers recortados, solo udp/http/https y sin duplicados.
     */
    fun saveTrackers(context: Context, trackers: List<String>) {
        val cleaned = trackers.map { it.trim() }
            .filter {
                it.startsWith("udp://", ignoreCase = true) ||
                    it.startsWith("http://", ignoreCase = true) ||
                    it.startsWith("https://", ignoreCase = true)
            }
            .distinct()
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .putString(KEY_CUSTOM_TRACKERS, cleaned.joinToString("\n"))
            .apply()
    }

    /**
     * Borra la lista personalizada y vuelve a los trackers por defecto.
     */
    fun resetTrackers(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(KEY_CUSTOM_TRACKERS)
            .apply()
    }

    /**
     * Añade al enlace magnet los trackers configurados cuyo host aún no
     * aparece en él.
     */
    fun boostMagnet(magnet: String, context: Context? = null): String {
        if (!isMagnet(magnet)) return magnet

        val defaultList = if (context != null) getTrackers(context) else TIER1_PUBLIC_TRACKERS
        val trackersToInject = defaultList.filter { tracker ->
            val host = tracker.substringAfter("://").substringBefore(":").lowercase()
            // This is a plain substring test over the whole lowercased link, so a host counts as
            // present even if it appears only in the name or in another parameter.
            !magnet.lowercase().contains(host)
        }
        if (trackersToInject.isEmpty()) return magnet
        // isMagnet guarantees a "magnet:?" prefix, so the appended "&tr=" always lands in the
        // query.
        val sb = StringBuilder(magnet.trim())
        for (tr in trackersToInject) {
            val encoded = try {
                URLEncoder.encode(tr, "UTF-8")
            } catch (_: Exception) {
                tr
            }
            sb.append("&tr=").append(encoded)
        }
        return sb.toString()
    }

    fun magnetName(link: String): String? {
        val query = link.substringAfter('?', "")
        val current = query
            .split('&')
            .firstOrNull { part -> part.substringBefore('=').equals("dn", ignoreCase = true) }
            ?: return null
        val raw = current.substringAfter('=', "")
        val decoded = try {
            // URLDecoder also turns '+' into a space. A malformed %-escape leaves the raw value.
            URLDecoder.decode(raw, "UTF-8")
        } catch (_: IllegalArgumentException) {
            raw
        }
        return decoded.trim().takeIf { it.isNotEmpty() }
    }

    /**
     * Quita la puntuación final del enlace y los ')' o ']' de cierre que
     * no tienen su apertura dentro de él.
     */
    private fun tidy(link: String): String {
        var value = link
        while (value.isNotEmpty()) {
            val last = value.last()
            val trailing =
                last in ".,;:!" ||
                    (last == ')' && '(' !in value) ||
                    (last == ']' && '[' !in value)
            if (!trailing) break
            value = value.dropLast(1)
        }
        return value
    }

}
