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
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class WifiShareActivityTest {

    private class Reply(val code: Int, val body: ByteArray, val cookie: String?)

    private fun ask(port: String, path: String, range: String? = null, upload: ByteArray? = null, cookie: String? = null): Reply {
        val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        c.connectTimeout = 5000; c.readTimeout = 5000; c.instanceFollowRedirects = false
        range?.let { c.setRequestProperty("Range", it) }
        cookie?.let { c.setRequestProperty("Cookie", it) }
        upload?.let { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.use { o -> o.write(it) } }
        val code = c.responseCode
        return Reply(code, (if (code < 400) c.inputStream else c.errorStream).use { it.readBytes() }, c.getHeaderField("Set-Cookie"))
    }

    @Test
    fun sharesAFinishedDownloadWithAPinAndItsQrLinkAndTakesAnUpload() {
        val data = ByteArray(5000) { (it % 251).toByte() }
        fetched("clip.bin", data, seconds = 10)

        val screen = Robolectric.buildActivity(WifiShareActivity::class.java).setup()
        val a = screen.get()
        try {
            val pin = a.findViewById<TextView>(R.id.txt_security_pin).text.removePrefix("PIN: ").toString()
            val port = Regex(":(\\d+)").find(a.findViewById<TextView>(R.id.server_url).text)!!.groupValues[1]
            assertEquals(View.VISIBLE, a.findViewById<ImageView>(R.id.qr_code_image).visibility)

            assertEquals(401, ask(port, "/api/files").code)
            assertEquals(401, ask(port, "/api/files?pin=0000").code)
            val files = ask(port, "/api/files?pin=$pin")
            assertTrue(String(files.body), files.code == 200 && String(files.body).contains("\"name\":\"clip.bin\""))

            val part = ask(port, "/stream?file=clip.bin&pin=$pin", range = "bytes=100-199")
            assertEquals(206, part.code)
            assertArrayEquals(data.copyOfRange(100, 200), part.body)
            until("the client shown", 10) { a.findViewById<TextView>(R.id.txt_connected_count).text.takeIf { it.contains("127.0.0.1") } }

            // The QR code's link logs the browser in: what it hands back serves the portal's own links.
            assertEquals(null, ask(port, "/?pin=0000").cookie)
            val login = ask(port, "/?pin=$pin")
            assertEquals(302, login.code)
            val cookie = login.cookie!!.substringBefore(';')
            assertArrayEquals(data, ask(port, "/download?file=clip.bin", cookie = cookie).body)
            val sent = ask(port, "/api/upload?file=note.txt", upload = "hello".toByteArray(), cookie = cookie)
            assertEquals(200, sent.code)
            assertEquals("hello", File(Downloads.state.value.settings!!.downloadDir, "note.txt").readText())
            until("the upload shown", 10) { a.findViewById<TextView>(R.id.txt_transfer_status).text.takeIf { it.contains("Received note.txt") } }
        } finally {
            screen.pause().stop().destroy()
        }
    }
}
