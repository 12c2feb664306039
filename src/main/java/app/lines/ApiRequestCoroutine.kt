/*
 * Sends one HTTP request to the base URL from the "lines.api" system property plus the path, and
 * returns the reply parsed as JSON. It adds a bearer token when tokenStore gives one, clears the
 * session on a 401 and throws for any status of 400 or higher.
 */
package app.lines

import org.json.JSONObject
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

internal suspend fun ApiClient.apiRequestCoroutine(path: String, body: JSONObject?, timeoutMs: Int, method: String): JSONObject {
        val url = URL(System.getProperty("lines.api", "https://app.service.example") + path)
        val c = url.openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 15000
            c.readTimeout = timeoutMs
            c.setRequestProperty("Accept", "application/json")
            val token = tokenStore()
            if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
            body?.let {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                c.outputStream.use { os -> os.write(it.toString().toByteArray()) }
            }
            val status = c.responseCode
            // Error replies are read from errorStream, because inputStream throws for those
            // statuses.
            val stream = if (status < 400) c.inputStream else c.errorStream
            val text = stream?.bufferedReader()?.use(BufferedReader::readText) ?: "{}"
            // Text that is missing or not valid JSON becomes an empty object, so the error message
            // then falls back to "the server answered" with the status.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            // A rejected token ends the stored session.
            if (status == 401 && tokenStore() != null) clearSession()
            if (status >= 400)
                // The "error" field of the reply, when present, becomes the exception message.
                throw ErrorCodeException(status, json.optString("error", "the server answered $status"))
            return json
        } finally {
            // The connection is closed on every exit path, including when an exception is thrown.
            c.disconnect()
        }
    }
