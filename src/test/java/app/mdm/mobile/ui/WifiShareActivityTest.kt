/*
 * Runs WifiShareActivity's local HTTP server and talks to it over loopback, through
 * HttpURLConnection and a raw socket. One test covers the on-screen PIN and the PIN and cookie
 * logins, ranged streaming, download and upload. It also covers escaping of file names on the
 * portal page, a cut-off upload, and lockout after wrong PINs, all on a file made first by
 * fetched. The default locale is switched to Persian before the screen is built, and it is
 * restored in finally along with the screen's lifecycle.
 */
package app.mdm.mobile.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.mdm.mobile.R
import app.mdm.mobile.core.Downloads
import app.mdm.mobile.fetched
import app.mdm.mobile.until
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WifiShareActivityTest {

    /**
     * One response: the status, the whole body, and the raw Set-Cookie header, which is null when
     * absent.
     */
    private class Reply(val code: Int, val body: ByteArray, val cookie: String?)

    /**
     * Redirects are not followed, so the login link's 302 and its cookie stay visible. Passing
     * upload turns the request into a POST.
     */
    private fun ask(port: String, path: String, range: String? = null, upload: ByteArray? = null, cookie: String? = null): Reply {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.connectTimeout = 5000; c.readTimeout = 5000; c.instanceFollowRedirects = false
        range?.let { c.setRequestProperty("Range", it) }
        cookie?.let { c.setRequestProperty("Cookie", it) }
        upload?.let { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { o -> o.write(it) } }
        val code = c.responseCode
        /**
         * HttpURLConnection throws when inputStream is read for a status of 400 or more, so the
         * error stream is read then.
         */
        return Reply(code, (if (code < 400) c.inputStream else c.errorStream).use { it.readBytes() }, c.getHeaderField("Set-Cookie"))
    }

    @Test
    fun sharesAFinishedDownloadWithAPinAndItsQrLinkAndTakesAnUpload() {
        val data = ByteArray(5000) { (it % 251).toByte() }
        fetched("clip.bin", data, seconds = 10)

        val folder = Downloads.state.value.settings!!.downloadDir
        // A name a download source chose, with markup in its extension.
        File(folder, "page.<b>").writeText("x")
        // A locale whose numbers are not written in ASCII digits.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.forLanguageTag("fa"))
        val screen = Robolectric.buildActivity(WifiShareActivity::class.java).setup()
        val a = screen.get()
        try {
            val pin = a.findViewById<TextView>(R.id.txt_security_pin).text.removePrefix("PIN: ").toString()
            // The PIN must be four ASCII digits even under a locale whose digits are not ASCII.
            assertTrue(pin, pin.matches(Regex("[0-9]{4}")))
            // The port is the first run of digits after a colon in the shown URL; the colon of
            // "http:" is followed by slashes.
            val port = Regex(":(\\d+)").find(a.findViewById<TextView>(R.id.server_url).text)!!.groupValues[1]
            assertEquals(View.VISIBLE, a.findViewById<ImageView>(R.id.qr_code_image).visibility)

            assertEquals(401, ask(port, "/api/files").code)
            assertEquals(401, ask(port, "/api/files?pin=0000").code)
            val files = ask(port, "/api/files?pin=$pin")
            assertTrue(String(files.body), files.code == 200 && String(files.body).contains("\"name\":\"clip.bin\""))

            // Bytes 100 to 199 inclusive are 100 bytes, answered with 206 Partial Content.
            val part = ask(port, "/stream?file=clip.bin&pin=$pin", range = "bytes=100-199")
            assertEquals(206, part.code)
            assertArrayEquals(data.copyOfRange(100, 200), part.body)
            until("the client shown", 10) { a.findViewById<TextView>(R.id.txt_connected_count).text.takeIf { it.contains("127.0.0.1") } }

            // The QR code's link logs the browser in: what it hands back serves the portal's own links.
            assertEquals(null, ask(port, "/?pin=0000").cookie)
            val login = ask(port, "/?pin=$pin")
            // The login link answers with a 302 and sets the cookie, while a wrong PIN sets none.
            assertEquals(302, login.code)
            // Only name=value is kept; the attributes after the first semicolon are not sent back.
            val cookie = login.cookie!!.substringBefore(';')
            assertArrayEquals(data, ask(port, "/download?file=clip.bin", cookie = cookie).body)
            val sent = ask(port, "/api/upload?file=note.txt", upload = "hello".toByteArray(), cookie = cookie)
            assertEquals(200, sent.code)
            assertEquals("hello", File(folder, "note.txt").readText())
            until("the upload shown", 10) { a.findViewById<TextView>(R.id.txt_transfer_status).text.takeIf { it.contains("Received note.txt") } }

            val portal = String(ask(port, "/", cookie = cookie).body)
            // The name page.<b> must appear escaped. The checks use upper-case B, the form in
            // which the portal gives that name.
            assertTrue(portal.contains("&lt;B&gt;") && !portal.contains("<B>"))

            // An upload whose client goes before its stated length is not kept or answered.
            Socket("127.0.0.1", port.toInt()).use { s ->
                s.getOutputStream().write("POST /api/upload?file=cut.bin HTTP/1.1\r\nCookie: $cookie\r\nContent-Length: 1000\r\n\r\n0123456789".toByteArray())
                s.shutdownOutput()
                // No response at all is expected, so the stream reads empty.
                assertEquals("", String(s.getInputStream().readBytes()))
            }
            assertTrue(!File(folder, "cut.bin").exists())

            // Five wrong PINs shut this client out, the right PIN and its cookie too.
            for (wrong in listOf("1111", "2222", "3333", "4444", "5555", "6666").filter { it != pin }.take(5)) ask(port, "/api/files?pin=$wrong")
            // After the fifth miss, both the right PIN and the earlier cookie get 401.
            assertEquals(401, ask(port, "/api/files?pin=$pin").code)
            assertEquals(401, ask(port, "/api/files", cookie = cookie).code)
        } finally {
            // The screen is torn down and the locale restored even when an assertion fails.
            screen.pause().stop().destroy()
            Locale.setDefault(locale)
        }
    }
}
