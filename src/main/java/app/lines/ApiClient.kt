/*
 * Wraps a JSON HTTP API for known words, subtitle lines, word lookups and device or email sign-in.
 * Each public method URL-encodes its query parameters, optionally builds a JSON body and goes
 * through request, which switches to the IO dispatcher and calls apiRequestCoroutine. None of
 * these methods catches anything, so an error status reaches the caller as an exception.
 */
package app.lines

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * tokenStore is read on each request, and null sends no Authorization header. clearSession runs
 * when a stored token gets a 401.
 */
class ApiClient(
    internal val tokenStore: () -> String?,
    internal val clearSession: () -> Unit,
) {
    /**
     * The method is passed last to apiRequestCoroutine, which expects it in that position. The
     * 20-second default is only the read timeout, because the connect timeout is fixed separately.
     */
    internal suspend fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        timeoutMs: Int = 20_000,
    ): JSONObject = withContext(Dispatchers.IO) { apiRequestCoroutine(path, body, timeoutMs, method) }

    /** Words the account marked as known. */
    suspend fun fetchKnownWords(lang: String): Set<String> {
        // A response without a "words" array gives an empty set instead of an error.
        val arr = request("GET", "/api/known-words?lang=${URLEncoder.encode(lang, "UTF-8")}")
            .optJSONArray("words") ?: return emptySet()
        // Collecting into a set merges repeated words.
        return (0 until arr.length()).map { arr.getString(it) }.toSet()
    }

    suspend fun updateKnownWord(lang: String, word: String, known: Boolean) {
        request(
            "POST",
            "/api/known-words?lang=${URLEncoder.encode(lang, "UTF-8")}",
            JSONObject().put(if (known) "add" else "remove", JSONArray().put(word)),
        )
    }

    suspend fun fetchLines(videoId: String, lang: String, audioFile: String?): JSONObject {
        // The filename parameter is appended only when audioFile is non-null. For example, "ep
        // 1.mp3" becomes "&filename=ep+1.mp3", since URLEncoder encodes a space as a plus sign.
        val file = if (audioFile != null)
            "&filename=" + URLEncoder.encode(audioFile, "UTF-8") else ""
        // A 120-second read timeout gives this call six times the default wait.
        return request(
            "GET",
            "/api/tv/lines?video=${URLEncoder.encode(videoId, "UTF-8")}" +
                "&lang=${URLEncoder.encode(lang, "UTF-8")}$file",
            timeoutMs = 120_000,
        )
    }

    suspend fun fetchLookup(lang: String, text: String, pos: String?, reading: String?): JSONObject {
        val r = if (reading != null)
            "&reading=" + URLEncoder.encode(reading, "UTF-8") else ""
        // Each optional parameter is left out when null, and pos comes before reading in the
        // query.
        val p = if (pos != null) "&pos=" + URLEncoder.encode(pos, "UTF-8") else ""
        return request(
            "GET",
            "/api/lookup?lang=${URLEncoder.encode(lang, "UTF-8")}" +
                "&lemma=${URLEncoder.encode(text, "UTF-8")}$p$r",
        )
    }

    /** Polls the device-login code. Returns the auth payload once approved, else null. */
    suspend fun pollDevice(deviceCode: String, deviceName: String): JSONObject? {
        val r = request(
            "POST",
            "/api/tv/poll",
            JSONObject().put("deviceCode", deviceCode).put("name", deviceName),
        )
        // Only a true "waiting" flag yields null, so a response that lacks the flag is returned as
        // the payload.
        return if (r.optBoolean("waiting")) null else r
    }

    suspend fun startAuth(email: String) {
        request("POST", "/api/auth/start", JSONObject().put("email", email))
    }

    /** Always registers a TV-flagged session. */
    suspend fun verifyAuth(email: String, code: String, deviceName: String): JSONObject =
        request(
            "POST",
            "/api/auth/verify",
            JSONObject()
                .put("email", email)
                .put("code", code)
                .put("device", deviceName)
                .put("player", true),
        )
}
