package com.privivex.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.lines.ApiClient
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer
import java.io.File
import java.time.Duration

/** The stand-ins of stubs/ for the activity tests: the API server on a free port and videos. */
object StandIns {
    private val started by lazy { ApiServer.start(0, File(System.getProperty("user.dir"), "stubs/server-data")) }

    /** Each Robolectric sandbox has a server of its own: the app is pointed at this one. */
    val server: ApiServer get() = started.also { System.setProperty("lines.api", it.url()) }

    /** Signs in through the server as the app does and stores the token in the "account" file. */
    fun signIn(context: Context, email: String, on: ApiServer = server) {
        val client = ApiClient({ null }, {})
        val auth = runBlocking {
            client.startAuth(email)
            client.verifyAuth(email, on.lastCode(email), "test")
        }
        context.getSharedPreferences("account", 0).edit()
            .putString("token", auth.getString("token")).putString("email", email).commit()
    }

    /** A video description for the media3 stand-in, as another app would open it. */
    fun video(audio: List<String> = listOf("ja"), text: JSONArray? = null, error: JSONObject? = null,
              durationMs: Long = 60_000): Intent {
        val tracks = JSONArray().put(JSONObject().put("type", "video").put("mime", "video/avc").put("codecs", "avc1.64001f"))
        audio.forEach { tracks.put(JSONObject().put("type", "audio").put("language", it).put("mime", "audio/mp4a-latm")) }
        if (text != null) tracks.put(JSONObject().put("type", "text").put("language", "ja").put("mime", "text/vtt").put("cues", text))
        val description = JSONObject().put("durationMs", durationMs).put("width", 1280).put("height", 720)
            .put("tracks", tracks).putOpt("error", error)
        val file = File.createTempFile("video", ".json").apply { writeText(description.toString()); deleteOnExit() }
        return Intent(Intent.ACTION_VIEW, Uri.fromFile(file)).putExtra("title", "demo")
    }

    /** Runs the main looper, moving its clock ms on, while the server answers on other threads. */
    fun advance(ms: Long) {
        var left = ms
        do {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(left, 50)))
            left -= 50
        } while (left > 0)
    }

    /** Runs the main looper in 20 ms steps until the condition holds (30 s of real time at most). */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            advance(20)
        }
    }
}
