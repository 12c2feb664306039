/*
 * Tests how PlayerActivity loads and draws its lines, their timing against the video's own
 * subtitles, playback errors, fetching a missing shown language, the result handed back to the
 * caller and the moment saved on finish. start sets the now-playing title, signs in with a default
 * address unless email is null, and builds the activity from an intent. loaded and message then
 * run the looper until lines arrive or the status shows a given string. Assertions read the
 * activity's fields and linesView's hit boxes directly, along with AppLog.logLines.
 */
package com.privivex.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.TextView
import app.lines.AppLog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer
import java.io.File

/** The player's lines: loading, drawing, timing, errors, missing translations and the saved moment. */
@RunWith(RobolectricTestRunner::class)
class PlayerLinesTest {
    /**
     * JUnit makes a new instance per test, so this is the current test's application.
     */
    private val app = RuntimeEnvironment.getApplication()

    private fun start(intent: android.content.Intent = StandIns.video(), email: String? = "lines@example.com"): PlayerActivity {
        StandIns.server.nowPlaying("demo", "demo.mkv")
        email?.let { StandIns.signIn(app, it) }
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    private fun loaded(player: PlayerActivity) = player.also { StandIns.waitFor("lines") { it.lines.isNotEmpty() } }

    /**
     * args are spread into getString, so the wait compares against the fully formatted text.
     */
    private fun message(player: PlayerActivity, id: Int, vararg args: Any) =
        StandIns.waitFor("message $id") { player.status.text.toString() == player.getString(id, *args) }

    @Test
    fun playsTheVideoAndHandsTheEndBackToTheCallingApp() {
        // durationMs 3000 and no sign-in: playback needs no account.
        val player = start(StandIns.video(durationMs = 3000), email = null)
        assertTrue(player.player!!.isPlaying)
        assertTrue(AppLog.logLines.any { it.endsWith("opened with title=demo") })
        // 3100 ms passes the end, so the activity finishes by itself and reports end_by
        // "playback_completion" at position 3000.
        StandIns.advance(3100)
        assertTrue(player.isFinishing)
        val result = shadowOf(player).resultIntent
        assertEquals("playback_completion", result.getStringExtra("end_by"))
        assertEquals(3000, result.getIntExtra("position", -1))

        val left = start(email = null)
        StandIns.advance(1000)
        left.finish()
        // Finishing before the end reports "user".
        assertEquals("user", shadowOf(left).resultIntent.getStringExtra("end_by"))
    }

    @Test
    fun linesLoadInTheFirstAccountLanguageThatTheAudioHas() {
        // With es and ja audio, ja is chosen as the first account language the audio has; that
        // gives four lines from the demo-ja track, and the player prefers ja audio.
        val player = loaded(start(StandIns.video(audio = listOf("es", "ja"))))
        assertEquals("ja", player.lineLanguage)
        assertEquals("demo-ja", player.trackUrl)
        assertEquals(4, player.lines.size)
        assertEquals(listOf("ja"), player.player!!.trackSelectionParameters.preferredAudioLanguages)
    }

    @Test
    fun linesLoadingFailsWithAMessageOfItsOwn() {
        // A language without lines (404) moves on to the next.
        assertEquals("ja", loaded(start(StandIns.video(audio = listOf("de")))).lineLanguage)

        StandIns.server.nowPlaying("nosuch", null)
        // Built without start, so the earlier sign-in still applies; the message lists the account
        // languages as "ja or es".
        val none = Robolectric.buildActivity(PlayerActivity::class.java, StandIns.video()).setup().get()
        message(none, R.string.lines_none_found, "ja or es")

        StandIns.server.nowPlaying(null, null)
        val nothing = Robolectric.buildActivity(PlayerActivity::class.java, StandIns.video()).setup().get()
        // At 1600 ms the status shows the optional indexing message, and later the nothing-playing
        // one.
        StandIns.advance(1600)
        assertEquals(nothing.getString(R.string.msg_optional_indexing), nothing.status.text.toString())
        message(nothing, R.string.lines_nothing_playing)

        StandIns.server.nowPlaying("demo", null)
        // With the token "ended" the server rejects the request, and the app shows not-linked and
        // drops the token.
        app.getSharedPreferences("account", 0).edit().putString("token", "ended").commit()
        val unlinked = Robolectric.buildActivity(PlayerActivity::class.java, StandIns.video()).setup().get()
        message(unlinked, R.string.lines_not_linked)
        assertNull(app.getSharedPreferences("account", 0).getString("token", null))
    }

    @Test
    fun theLinesOfThePositionAreDrawnWithTheirWordBoxes() {
        val player = loaded(start())
        // Waits until the first line is on screen, at 2500 ms or later.
        StandIns.waitFor("the first line") { player.player!!.currentPosition >= 2500 }
        player.linesView.draw(Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888)))
        // 降っ+て and い+ます fold into one box each; the full stop is no word.
        val words = player.linesView.hitBoxes.map { player.linesView.getTokenObject(it.second)!!.optString("surface") }
        assertEquals(listOf("今日", "は", "雨", "が", "降っ", "い"), words)
        // By 7000 ms the position falls in a gap, so nothing is drawn and no boxes remain.
        StandIns.waitFor("the gap after it") { player.player!!.currentPosition >= 7000 }
        player.linesView.draw(Canvas(Bitmap.createBitmap(960, 540, Bitmap.Config.ARGB_8888)))
        assertTrue(player.linesView.hitBoxes.isEmpty())
    }

    @Test
    fun wordBoxesReplaceTheLinesOnceTheOverlayHasThem() {
        val player = loaded(start(StandIns.video(audio = listOf("es"))))
        assertEquals("es", player.lineLanguage)
        // Spanish lines first arrive without tokens; word boxes are added to the same line objects
        // later.
        assertFalse(player.lines[0].has("tokens"))
        StandIns.waitFor("word boxes") { player.lines[0].has("tokens") }
        assertTrue(AppLog.logLines.any { it.endsWith("word boxes arrived: 5 lines") })
    }

    @Test
    fun linesMoveToTheVideosOwnSubtitles() {
        // A video whose own Japanese subtitles come 1.5 s after the lines' times.
        val data = File.createTempFile("sync", "").apply { delete(); mkdirs(); deleteOnExit() }
        // Copies only the top-level files of stubs/server-data; the lines directory is written
        // below.
        File("stubs/server-data").listFiles()!!.filter { it.isFile }.forEach { it.copyTo(File(data, it.name)) }
        val lines = JSONArray()
        val cues = JSONArray()
        var start = 2000L
        for (i in 0 until 16) {
            lines.put(JSONObject().put("lang", "ja").put("text", "line $i").put("startMs", start).put("endMs", start + 1200).put("matched", false))
            cues.put(JSONObject().put("startMs", start + 1500).put("endMs", start + 2500).put("text", "cue $i"))
            // (i * 331) % 900 is added to 1600, so the gaps vary: starts run 2000, 3600, 5531,
            // 7793 and so on.
            start += 1600 + i * 331 % 900
        }
        File(data, "lines").mkdirs()
        // "annotated" is true, so these lines come with no later word-box step.
        File(data, "lines/sync.ja.json").writeText(JSONObject().put("annotated", true).put("lines", lines).toString())
        val sync = ApiServer.start(0, data)
        try {
            System.setProperty("lines.api", sync.url())
            sync.nowPlaying("sync", null)
            StandIns.signIn(app, "sync@example.com", sync)
            // The intent carries the cues as the video's own text track.
            val player = loaded(Robolectric.buildActivity(PlayerActivity::class.java, StandIns.video(text = cues)).setup().get())
            assertTrue(player.linesTrack != null)
            // Every cue starts 1500 ms after its line, so the expected shift is exactly 1500 ms.
            StandIns.waitFor("the shift") { player.shiftMs == 1500L }
            assertTrue(AppLog.logLines.any { "timing: lines moved 1500 ms" in it })
        } finally {
            sync.stop()
            // Restores the shared server whether or not the test passed.
            System.setProperty("lines.api", StandIns.server.url())
        }
    }

    @Test
    fun playbackErrorsNameWhatCannotBePlayed() {
        fun error(code: Int, mime: String? = null, codecs: String? = null): String {
            // Type is 1 when a mime is given and 0 otherwise; putOpt skips the null mime and
            // codecs.
            val failure = JSONObject().put("atMs", 0).put("code", code).put("type", if (mime != null) 1 else 0)
                .putOpt("mime", mime).putOpt("codecs", codecs)
            val player = start(StandIns.video(error = failure), email = null)
            StandIns.advance(100)
            // On an error, linesView is hidden.
            assertEquals(View.GONE, player.linesView.visibility)
            return player.requireViewById<TextView>(R.id.error_text).text.toString()
        }
        val app = this.app
        val video = app.getString(R.string.the_video)
        // Code 4003 with hevc shows a named video codec; 4001 names the audio codec; 2001 gives
        // the network message; and 3001 shows the error code's name.
        assertEquals(app.getString(R.string.unsupported_video_codec, video, "HEVC 10-bit (x265 10bit)"),
            error(4003, "video/hevc", "hvc1.2.4.L120"))
        assertEquals(app.getString(R.string.unsupported_audio_codec, video, "OPUS"), error(4001, "audio/opus"))
        assertEquals(app.getString(R.string.network_error), error(2001))
        assertEquals(app.getString(R.string.playback_error, video, "ERROR_CODE_PARSING_CONTAINER_MALFORMED"), error(3001))
    }

    @Test
    fun aShownLanguageThatTheLinesLackIsFetchedAndMergedByTime() {
        // Turns on showing Japanese alongside lines in another language.
        app.getSharedPreferences("display", 0).edit().putBoolean("other_ja", true).commit()
        val player = loaded(start(StandIns.video(audio = listOf("es"))))
        StandIns.waitFor("the Japanese texts") { player.lines[0].optJSONObject("also")?.has("ja") == true }
        assertEquals("今日は雨が降っています。", player.lines[0].getJSONObject("also").getString("ja"))
        assertFalse(player.lines[3].has("also"))
    }

    @Test
    fun theMomentIsSavedWhenThePlayerFinishes() {
        val player = loaded(start())
        StandIns.waitFor("the first line") { player.player!!.currentPosition >= 2500 }
        // Finishing writes the moment to "last" at once, with language, video, track, shown text
        // and position.
        player.finish()
        val moment = JSONObject(app.getSharedPreferences("last", 0).getString("moment", null)!!)
        assertEquals("ja", moment.getString("lang"))
        assertEquals("demo", moment.getString("video"))
        assertEquals("demo-ja", moment.getString("track"))
        assertEquals("今日は雨が降っています。", moment.getJSONArray("shown").getString(0))
        assertTrue(moment.getLong("positionMs") >= 2500)
    }
}
