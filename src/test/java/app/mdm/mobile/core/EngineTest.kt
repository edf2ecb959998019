/*
 * Checks two engine rules: settings parsed from JSON fall back to defaults for every key left out,
 * and a call the engine refuses throws EngineException carrying the engine's own reason, not a
 * generic text.
 */
package app.mdm.mobile.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EngineTest {
    @Test
    fun settingsFallBackToTheirDefaults() {
        val s = Settings.from(JSONObject().put("speed_limit", 2048))
        assertEquals(8, s.connections)
        assertEquals(3, s.maxActive)
        assertEquals(2048L, s.speedLimit)
        assertEquals(false, s.wifiOnly)
        assertTrue(s.autoRetry && s.publicTrackers)
        assertEquals(0L, s.uploadLimit)
    }

    @Test
    fun anEngineRefusalBecomesItsMessage() {
        // An unknown operation name is refused.
        val e = assertThrows(EngineException::class.java) { Engine.callBlocking("no_such_op") }
        assertTrue(e.message!!, e.message!!.isNotBlank() && e.message != "Unknown error")
    }
}
