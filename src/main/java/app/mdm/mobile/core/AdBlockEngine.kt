/*
 * Decides whether a host or URL belongs to an ad or tracking network, and keeps a persisted count
 * of blocked items. init reads a host list from an asset on an IO coroutine into a temporary set,
 * then swaps it into adDomains under that set's lock. isAdDomain matches a host and each of its
 * parent domains against adDomains and the built-in INLINE_POPUP_DOMAINS, so matching already
 * works before loading ends or if it fails. isAdOrTracker adds substring checks on the whole URL.
 * A script and a stylesheet are held here as strings for injection into pages.
 */
package app.mdm.mobile.core

import android.content.Context
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object AdBlockEngine {

    private const val PREFS_NAME = "mdm_adblock"
    private const val KEY_TOTAL_BLOCKED = "total_blocked_ads"

    /**
     * Returns the new total, so the first call on empty preferences returns 1; apply() writes to
     * disk asynchronously.
     */
    fun incrementBlockedCount(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val currentCount = prefs.getLong(KEY_TOTAL_BLOCKED, 0L) + 1L
        prefs.edit().putLong(KEY_TOTAL_BLOCKED, currentCount).apply()
        return currentCount
    }

    fun getTotalBlockedCount(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getLong(KEY_TOTAL_BLOCKED, 0L)
    }

    /**
     * Guarded by synchronizing on the set itself, both in init and in isAdDomain.
     */
    internal val adDomains = HashSet<String>(200000)
    /**
     * Set only after a complete read, so a failed load leaves it false and a later init call tries
     * again.
     */
    @Volatile internal var isLoaded = false
    /**
     * SupervisorJob keeps one failing load from cancelling the scope for later launches.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Sets the usual adblock-detection flags to "not blocked" values and stubs ga only if it is
     * absent; the try keeps any error inside the script.
     */
    const val ANTI_ADBLOCK_DEFUSER_JS = """
        (function() {
            try {
                window.canRunAds = true;
                window.isAdBlockActive = false;
                window.adBlockDetected = false;
                window.isAdBlocked = false;
                window.hasAdblock = false;
                window.adblock = false;
                window.google_ad_status = 1;
                if (!window.ga) {
                    window.ga = function() {};
                }
            } catch(e) {}
        })();
    """

    /**
     * Hides elements whose id or class contains ad-like fragments, elements with ad data
     * attributes, and iframes whose src points at ad hosts; !important overrides the page's own
     * styles.
     */
    const val COSMETIC_CSS_HIDE_RULES = """
        [id*="google_ads"], [class*="google_ads"], [id*="ad-banner"], [class*="ad-banner"],
        [class*="sponsored"], [id*="sponsored"], [class*="ad_wrapper"], [id*="ad_wrapper"],
        [class*="native-ad"], [id*="native-ad"], [class*="banner_ad"], [id*="banner_ad"],
        [class*="popunder"], [id*="popunder"], [class*="ad-slot"], [id*="ad-slot"],
        [data-ad-slot], [data-ad-client], .ad-placement, #ad-placement,
        iframe[src*="ad."], iframe[src*="ads."], iframe[src*="doubleclick"],
        iframe[src*="googlesyndication"], div[data-ad], div[data-dfp] {
            display: none !important;
            height: 0 !important;
            max-height: 0 !important;
            min-height: 0 !important;
            visibility: hidden !important;
            pointer-events: none !important;
        }
    """

    fun init(context: Context) {
        if (isLoaded) return
        // Returns at once, because the file is read off the calling thread.
        scope.launch {
            try {
                // Each line is trimmed and lowercased, so "  Ads.Example.com " is stored as
                // "ads.example.com"; blank lines and lines starting with "#" are skipped.
                BufferedReader(InputStreamReader(context.assets.open("ad_hosts.txt")), 65536).use { reader ->
                    val tempSet = HashSet<String>(180000)
                    // Seeding with the built-in domains keeps them in adDomains after the swap
                    // below clears it.
                    tempSet.addAll(INLINE_POPUP_DOMAINS)
                    var line: String?
                    while (reader.readLine().also { line = it } != null) {
                        val domain = line!!.trim().lowercase()
                        if (domain.isNotEmpty() && !domain.startsWith("#")) {
                            tempSet.add(domain)
                        }
                    }
                    // Clearing and refilling under the lock means a concurrent lookup never sees a
                    // half-filled set.
                    synchronized(adDomains) {
                        adDomains.clear()
                        adDomains.addAll(tempSet)
                    }
                }
                isLoaded = true
            } catch (e: Exception) {
                // On failure the built-in domains are added without clearing, and isLoaded stays
                // false.
                synchronized(adDomains) {
                    adDomains.addAll(INLINE_POPUP_DOMAINS)
                }
            }
        }
    }

    fun isAdDomain(host: String): Boolean {
        if (host.isEmpty()) return false
        // For example, "Ads.Example.COM." becomes "ads.example.com".
        var d = host.lowercase().trim().trimEnd('.')
        // Check the host and each parent domain against the loaded list
        synchronized(adDomains) {
            if (adDomains.isNotEmpty()) {
                var search = d
                // For "a.b.example.com" this checks "a.b.example.com", "b.example.com",
                // "example.com" and "com", stopping when no dot is left or the dot is the last
                // character.
                while (true) {
                    if (adDomains.contains(search)) return true
                    val firstDot = search.indexOf('.')
                    if (firstDot < 0 || firstDot >= search.length - 1) break
                    search = search.substring(firstDot + 1)
                }
            }
        }
        // The same parent walk against the built-in set; it is the only check while adDomains is
        // still empty.
        while (true) {
            if (INLINE_POPUP_DOMAINS.contains(d)) return true
            val firstDot = d.indexOf('.')
            if (firstDot < 0 || firstDot >= d.length - 1) return false
            d = d.substring(firstDot + 1)
        }
    }

    fun isAdOrTracker(url: String): Boolean {
        // A null host becomes "", which isAdDomain rejects, so the URL still goes through the
        // substring checks below.
        val uri = try { Uri.parse(url) } catch (_: Throwable) { null } ?: return false
        if (isAdDomain(uri.host ?: "")) return true
        val u = url.lowercase()
        return u.contains("/popunder") || u.contains("/adbanner") ||
               u.contains("/adserver") || u.contains("/ad-script") ||
               u.contains("monetag") || u.contains("onclickads") ||
               u.contains("alwingulla") || u.contains("highrevenuenetwork") ||
               u.contains("zoneid=") || u.contains("ad_id=") || u.contains("clickid=") ||
               u.contains("pushsdk") || u.contains("runative") || u.contains("/api/v1/red?") ||
               u.contains("rtb.") || u.contains("-syndicate.") || u.contains(".syndicate.") ||
               u.contains("adnetwork") || u.contains("clickserve") ||
               u.contains("trafficjunky") || u.contains("popcash") || u.contains("popads")
    }

    /**
     * All entries are lowercase and are matched exactly, or as a parent of a subdomain, by
     * isAdDomain.
     */
    internal val INLINE_POPUP_DOMAINS = hashSetOf(
        "doubleclick.net", "googlesyndication.com", "googleadservices.com",
        "popads.net", "popcash.net", "propellerads.com", "adsterra.com",
        "exoclick.com", "adcash.com", "adnxs.com", "trafficjunky.com",
        "juicyads.com", "monetag.com", "hilltopads.net", "clickadu.com",
        "yllix.com", "infolinks.com", "outbrain.com", "taboola.com",
        "ad-delivery.net", "onclickmega.com", "bidvertiser.com",
        "admaven.com", "popmyads.com", "revenuehits.com", "zeroredirect1.com",
        "adkernel.com", "adblade.com", "trafficstars.com", "ero-advertising.com",
        "adxcore.com", "adsupply.com", "cpmstar.com", "adreactor.com",
        "popunder.net", "popunder.click", "bet365.com", "1xbet.com", "melbet.com", "adclick.g.doubleclick.net",
        "pagead2.googlesyndication.com", "onclickads.net", "alwingulla.com", "highrevenuenetwork.com",
        "whomeeno.net", "thewhair.com", "coomeeve.net", "gloaphoo.net", "chouraut.com", "parimatch.com",
        "dafabet.com", "mostbet.com", "onclickalgo.com", "trafficbass.com", "ad-maven.com", "richads.com",
        "evadav.com", "tsyndicate.com", "exdynsrv.com", "exosrv.com", "wpadm.com", "directrev.com",
        "xmlpush.com", "pushengage.com", "feedify.net", "notix.co", "adnetworkperformance.com",
        "vnative.com", "runative.com", "runative-syndicate.com", "rtb.runative-syndicate.com",
        "pxl-eu.rtb.runative-syndicate.com", "syndication.exoclick.com", "syndication.realsrv.com", "syndicate.trafficjunky.net"
    )
}
