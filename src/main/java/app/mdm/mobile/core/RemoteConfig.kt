/*
 * Keeps one private SharedPreferences file. It stores each remote value as a string under its own
 * JSON key, and the local switches as booleans under keys that start with "local_", which the
 * REMOTE list never names. syncWithCloud replaces the stored remote values key by key from the
 * reply. pingDevice posts a device report to "ping", resolved against the same config URL. The
 * getters only read preferences and parse the stored strings into Boolean, Int or Long on each
 * call. Until the first successful sync, every getter returns its default.
 */
package app.mdm.mobile.core

import android.content.Context
import android.os.Build
import app.mdm.mobile.BuildConfig
import app.mdm.mobile.R
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The app's remote switches, texts and links. [syncWithCloud] fetches them as one JSON object from the
 * address in the string resource `remote_config_url` and stores them, so every getter is a cheap read
 * with a plain default. The local flags (announcement dismissed, ads/banner, battery pause) are never
 * written by a sync.
 */
object RemoteConfig {
    private const val PREFS = "mdm_remote_config"

    /** The JSON keys a sync takes over; any other key of the reply is ignored. */
    private val REMOTE = listOf(
        "announcement_enabled", "announcement_text", "announcement_url", "maintenance_mode", "maintenance_message",
        "min_supported_version_code", "force_update_title", "force_update_message", "landing_page_url",
        "ad_network", "test_mode", "admob_banner_unit_id", "admob_rewarded_unit_id", "admob_interstitial_unit_id",
        "download_complete_ad_enabled",
        "wifi_share_ad_enabled", "pro_teaser_enabled", "pro_price_display", "pro_upgrade_url",
        "free_trial_duration_hours", "youtube_url", "instagram_url", "instagram_enabled", "telegram_url",
        "telegram_enabled", "whatsapp_url", "whatsapp_enabled", "support_enabled", "upi_id", "payee_name",
        "buy_coffee_url", "privacy_policy_url", "about_app_title", "about_app_description",
    )

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun text(c: Context, key: String, default: String = "") = prefs(c).getString(key, null) ?: default
    /**
     * toBooleanStrictOrNull accepts only the exact strings "true" and "false", so a stored "True",
     * "1" or "yes" falls back to the default; a JSON boolean is stored as "true" or "false" and
     * parses.
     */
    private fun flag(c: Context, key: String, default: Boolean = false) =
        prefs(c).getString(key, null)?.toBooleanStrictOrNull() ?: default
    /**
     * Local switches are real booleans that only the setters write; a sync never removes or
     * overwrites them.
     */
    private fun local(c: Context, key: String, default: Boolean) = prefs(c).getBoolean(key, default)
    private fun setLocal(c: Context, key: String, value: Boolean) = prefs(c).edit().putBoolean(key, value).apply()

    /** Fetches the remote values and stores them; true when any stored value changed. Blocking. */
    fun syncWithCloud(context: Context): Boolean {
        val json = try {
            val connection = URL(context.getString(R.string.remote_config_url)).openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            try {
                // On a non-200 reply nothing stored is touched; the return still runs the finally
                // block and disconnects.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
                // A body that is not a JSON object throws, and the catch below turns that into
                // false as well.
                JSONObject(connection.inputStream.bufferedReader().readText())
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            return false
        }
        val stored = prefs(context)
        val edit = stored.edit()
        var changed = false
        for (key in REMOTE) {
            // A key the server leaves out falls back to its default again.
            val value = if (json.isNull(key)) null else json.get(key).toString()
            // Comparing the string forms means a reply equal to the stored copy leaves changed
            // false and writes nothing.
            if (value == stored.getString(key, null)) continue
            changed = true
            if (value == null) edit.remove(key) else edit.putString(key, value)
        }
        // One apply commits all the key changes together.
        edit.apply()
        return changed
    }

    /** Reports this device (model, Android and app version) to the config server. Blocking; failures are dropped. */
    fun pingDevice(context: Context) {
        runCatching {
            val url = URL(URL(context.getString(R.string.remote_config_url)), "ping")
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val report = JSONObject().put("model", Build.MODEL).put("sdk", Build.VERSION.SDK_INT)
                .put("version", BuildConfig.VERSION_NAME).put("version_code", BuildConfig.VERSION_CODE)
            try {
                connection.outputStream.use { it.write(report.toString().toByteArray()) }
                // Reading the response code sends the request and waits for the reply; the code
                // itself is not used.
                connection.responseCode
            } finally {
                connection.disconnect()
            }
        }
    }

    fun isAnnouncementEnabled(c: Context) = flag(c, "announcement_enabled")
    fun getAnnouncementText(c: Context) = text(c, "announcement_text")
    fun getAnnouncementUrl(c: Context) = text(c, "announcement_url")
    fun isAnnouncementDismissed(c: Context) = local(c, "local_announcement_dismissed", false)
    fun setAnnouncementDismissed(c: Context, dismissed: Boolean) = setLocal(c, "local_announcement_dismissed", dismissed)

    fun isMaintenanceModeEnabled(c: Context) = flag(c, "maintenance_mode")
    fun getMaintenanceMessage(c: Context) = text(c, "maintenance_message")
    /**
     * Any stored text that is not an integer gives 0.
     */
    fun getMinSupportedVersionCode(c: Context) = text(c, "min_supported_version_code").toIntOrNull() ?: 0
    /**
     * The default title and message come from string resources, so they follow the app's language
     * until the server sends its own.
     */
    fun getForceUpdateTitle(c: Context) = text(c, "force_update_title", c.getString(R.string.remote_update_title))
    fun getForceUpdateMessage(c: Context) = text(c, "force_update_message", c.getString(R.string.remote_update_message))
    fun getLandingPageUrl(c: Context) = text(c, "landing_page_url")

    /**
     * Ads and the banner default to on until the user turns them off.
     */
    fun isAdsEnabled(c: Context) = local(c, "local_ads_enabled", true)
    fun setAdsEnabled(c: Context, enabled: Boolean) = setLocal(c, "local_ads_enabled", enabled)
    fun isBannerEnabled(c: Context) = local(c, "local_banner_enabled", true)
    fun setBannerEnabled(c: Context, enabled: Boolean) = setLocal(c, "local_banner_enabled", enabled)
    fun getAdNetwork(c: Context) = text(c, "ad_network", "AdMob")
    fun isTestMode(c: Context) = flag(c, "test_mode")
    fun getAdmobBannerUnitId(c: Context) = text(c, "admob_banner_unit_id")
    fun getAdmobRewardedUnitId(c: Context) = text(c, "admob_rewarded_unit_id")
    fun getAdmobInterstitialUnitId(c: Context) = text(c, "admob_interstitial_unit_id")
    fun isDownloadCompleteAdEnabled(c: Context) = flag(c, "download_complete_ad_enabled")
    fun isWifiShareAdEnabled(c: Context) = flag(c, "wifi_share_ad_enabled")

    fun isProTeaserEnabled(c: Context) = flag(c, "pro_teaser_enabled")
    fun getProPriceDisplay(c: Context) = text(c, "pro_price_display")
    fun getProUpgradeUrl(c: Context) = text(c, "pro_upgrade_url")
    /**
     * A value that is not a whole number, such as "24.5", falls back to the trial manager's
     * default.
     */
    fun getFreeTrialDurationHours(c: Context) =
        text(c, "free_trial_duration_hours").toLongOrNull() ?: ProTrialManager.DEFAULT_TRIAL_HOURS

    fun isBatteryPauseEnabled(c: Context) = local(c, "local_battery_pause", false)
    fun setBatteryPauseEnabled(c: Context, enabled: Boolean) = setLocal(c, "local_battery_pause", enabled)

    fun getYoutubeUrl(c: Context) = text(c, "youtube_url")
    fun getInstagramUrl(c: Context) = text(c, "instagram_url")
    fun isInstagramEnabled(c: Context) = flag(c, "instagram_enabled")
    fun getTelegramUrl(c: Context) = text(c, "telegram_url")
    fun isTelegramEnabled(c: Context) = flag(c, "telegram_enabled")
    fun getWhatsappUrl(c: Context) = text(c, "whatsapp_url")
    fun isWhatsappEnabled(c: Context) = flag(c, "whatsapp_enabled")
    fun isSupportEnabled(c: Context) = flag(c, "support_enabled")
    fun getUpiId(c: Context) = text(c, "upi_id")
    fun getPayeeName(c: Context) = text(c, "payee_name")
    fun getBuyCoffeeUrl(c: Context) = text(c, "buy_coffee_url")
    fun getPrivacyPolicyUrl(c: Context) = text(c, "privacy_policy_url")
    fun getAboutAppTitle(c: Context) = text(c, "about_app_title")
    fun getAboutAppDescription(c: Context) = text(c, "about_app_description")
}
