package app.mdm.mobile.core

import android.content.Context
import app.mdm.mobile.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Pro licence. A key counts only once the licence server (the string resource `licence_server_url`)
 * has granted it; until then, and after any refusal or failure, no licence is active.
 */
object ProLicenseManager {
    private const val PREFS = "mdm_pro_licence"
    private const val KEY_GRANTED = "granted_key"

    fun isLicenseActive(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_GRANTED, null) != null

    /** Asks the licence server to grant [key]. Blocking. Null when granted, otherwise the refusal to show. */
    fun activate(context: Context, key: String): String? {
        val reply = try {
            val connection = URL(context.getString(R.string.licence_server_url)).openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            try {
                connection.outputStream.use { it.write(JSONObject().put("key", key).toString().toByteArray()) }
                val ok = connection.responseCode == 200
                val body = (if (ok) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText()
                JSONObject(body ?: "{}").put("ok", ok)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            return context.getString(R.string.licence_unreachable)
        }
        if (reply.getBoolean("ok") && reply.optBoolean("granted")) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_GRANTED, key).apply()
            return null
        }
        return reply.optString("message").ifBlank { context.getString(R.string.licence_refused) }
    }
}
