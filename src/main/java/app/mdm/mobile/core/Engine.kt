package app.mdm.mobile.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/** Calls into the native download engine with JSON requests and replies. */
object Engine {
    /** Runs [callBlocking] on `Dispatchers.IO`. */
    suspend fun call(op: String, fill: JSONObject.() -> Unit = {}): JSONObject =
        withContext(Dispatchers.IO) {
            callBlocking(op, fill)
        }

    /**
     * Sends one operation to the engine and returns its reply; any failure,
     * including a reply without `ok`, is thrown as an [EngineException].
     */
    fun callBlocking(op: String, fill: JSONObject.() -> Unit = {}): JSONObject {
        val obj = JSONObject().put("op", op)
        // Runs after op is set, so fill can overwrite it.
        obj.fill()
        val bytes = try {
            // A LinkageError means the native library could not be loaded; a null result means no
            // reply.
            Native.call(obj.toString().toByteArray())
        } catch (e: LinkageError) {
            throw EngineException("The download engine could not be loaded (${e.message})")
        } ?: throw EngineException("The download engine gave no answer")
        val reply = try {
            JSONObject(String(bytes))
        } catch (e: JSONException) {
            throw EngineException("The download engine's answer could not be read")
        }
        // A reply without ok, or with ok false, is a failure; its error text becomes the message.
        if (!reply.optBoolean("ok")) {
            throw EngineException(reply.optString("error", "Unknown error"))
        }
        return reply
    }
}
