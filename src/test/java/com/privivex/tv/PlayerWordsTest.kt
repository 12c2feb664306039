package com.privivex.tv

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import app.lines.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.net.ServerSocket

/** Word look-up, known words and the spoken-word highlight on the player's lines. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerWordsTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Started signed in, playing the demo's Japanese lines, once the first line shows. */
    private fun start(email: String, atMs: Long = 2500): PlayerActivity {
        StandIns.server.nowPlaying("demo", "demo.mkv")
        StandIns.signIn(app, email)
        val player = Robolectric.buildActivity(PlayerActivity::class.java, StandIns.video()).setup().get()
        // The wait ends once lines exist and the position has reached atMs, 2500 by default. The
        // karaoke test passes 2000 so it can sample at 2850 ms and 3500 ms itself.
        StandIns.waitFor("the first line") { player.lines.isNotEmpty() && player.player!!.currentPosition >= atMs }
        return player
    }

    /**
     * box() calls this first and throws the bitmap away, so hitBoxes are read right after a fresh
     * draw of the current line.
     */
    private fun frame(player: PlayerActivity) = Bitmap.createBitmap(player.linesView.width, player.linesView.height,
        Bitmap.Config.ARGB_8888).also { player.linesView.draw(Canvas(it)) }

    private fun box(player: PlayerActivity, surface: String) = frame(player).let {
        // Each hit box pairs a rectangle (first) with a token reference (second), and the first
        // box whose token's surface equals the given text wins. If none matches, first() throws
        // NoSuchElementException.
        player.linesView.hitBoxes.first { player.linesView.getTokenObject(it.second)!!.optString("surface") == surface }.first
    }

    private fun tap(player: PlayerActivity, surface: String) {
        val box = box(player, surface)
        // Hit boxes are in the view's own coordinates, so the view's offset in the window is added
        // before the events go to dispatchTouchEvent.
        val at = IntArray(2).also { player.linesView.getLocationInWindow(it) }
        val t = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Down and up carry the same timestamp and point, so the pair is a tap with no
            // movement.
            player.dispatchTouchEvent(MotionEvent.obtain(t, t, action, box.centerX() + at[0], box.centerY() + at[1], 0))
    }

    private fun serverKnows(word: String): Boolean {
        // Uses the token that signIn stored and asks the server directly, so the check does not
        // depend on the activity's own knownWords.
        val token = app.getSharedPreferences("account", 0).getString("token", null)
        return word in runBlocking { ApiClient({ token }, {}).fetchKnownWords("ja") }
    }

    @Test
    fun aTappedWordIsHeldAndLookedUpUntilBack() {
        val player = start("lookup@example.com")
        tap(player, "降っ")
        assertFalse(player.player!!.isPlaying)
        assertEquals(0, player.loopIndex)
        assertEquals(Pair(0, 4), player.linesView.selectedToken)
        // The inflection suffix goes with the word; the look-up is for its lemma.
        StandIns.waitFor("the look-up") { player.bubble.text.toString() == "降って\nふる\nto fall (of rain or snow); to come down" }
        // A second later the bubble must still be up, so the look-up stays shown until Back.
        StandIns.advance(1000)
        assertEquals(View.VISIBLE, player.bubble.visibility)

        // Back is what ends the hold: it clears the selection, sets the loop back to -1, hides the
        // bubble and resumes playback.
        player.onBackPressed()
        StandIns.advance(500)
        assertEquals(null, player.linesView.selectedToken)
        assertEquals(-1, player.loopIndex)
        assertEquals(View.GONE, player.bubble.visibility)
        assertTrue(player.player!!.isPlaying)
    }

    @Test
    fun onTvTheDpadMovesThroughTheWords() {
        // Declaring the leanback feature is the setup under which D-pad presses are expected to
        // select words.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val player = start("tv@example.com")
        player.requireViewById<View>(R.id.player_view).requestFocus()
        fun press(key: Int) = player.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key))
        // Worked path: with nothing selected, LEFT selects (0, 6). RIGHT there leaves (0, 6), and
        // a second LEFT moves to (0, 4), the token a tap on 降っ selects in the look-up test.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(Pair(0, 6), player.linesView.selectedToken)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(Pair(0, 6), player.linesView.selectedToken)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(Pair(0, 4), player.linesView.selectedToken)
        // CENTER on that token marks it known under its lemma 降る, not under its surface form 降っ.
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue("降る" in player.knownWords)
    }

    @Test
    fun theSelectedWordTappedAgainTogglesKnownAndAFailedSaveIsUndone() {
        val player = start("known@example.com")
        // This first tap only selects 雨, and each further tap on the selected word toggles whether
        // it is known.
        tap(player, "雨")
        // The failed save first: a removal's second request must not still be on its way.
        val closed = ServerSocket(0).use { it.localPort }
        // StandIns.server points the app at its server through this same property, so the next
        // save goes to the closed port.
        System.setProperty("lines.api", "http://127.0.0.1:$closed")
        try {
            tap(player, "雨")
            // The known mark appears at once, before the save finishes, and is removed again when
            // the save fails.
            assertTrue("雨" in player.knownWords)
            StandIns.waitFor("the undo") { "雨" !in player.knownWords }
            // save_word_failed is formatted with an empty argument, so only its fixed part is
            // compared with the start of the status.
            assertTrue(player.status.text.startsWith(player.getString(R.string.save_word_failed, "")))
        } finally {
            // Restored in finally so a failed assertion does not leave later requests pointed at
            // the closed port.
            System.setProperty("lines.api", StandIns.server.url())
        }
        // With the server back, this tap marks 雨 known again and the next one removes it, each
        // time waiting until the server agrees.
        tap(player, "雨")
        assertTrue("雨" in player.knownWords)
        StandIns.waitFor("the server") { serverKnows("雨") }
        tap(player, "雨")
        assertFalse("雨" in player.knownWords)
        StandIns.waitFor("the server") { !serverKnows("雨") }
    }

    @Test
    fun spokenWordsAreHighlightedWhileKaraokeIsOn() {
        // Samples the pixel 2 px inside the left edge of 雨's box at 2850 ms and again at 3500 ms.
        // A highlight counts as shown when the two pixels differ.
        fun highlightShows(player: PlayerActivity): Boolean {
            StandIns.waitFor("雨 spoken") { player.player!!.currentPosition >= 2850 }
            val box = box(player, "雨")
            val spoken = frame(player).getPixel(box.left.toInt() + 2, box.centerY().toInt())
            StandIns.waitFor("雨 said") { player.player!!.currentPosition >= 3500 }
            return spoken != frame(player).getPixel(box.left.toInt() + 2, box.centerY().toInt())
        }
        assertTrue(highlightShows(start("karaoke@example.com", atMs = 2000)))
        // commit() writes the preference before the second player starts, so that player must draw
        // 雨 the same at both times.
        app.getSharedPreferences("display", 0).edit().putBoolean("karaoke", false).commit()
        assertFalse(highlightShows(start("quiet@example.com", atMs = 2000)))
    }
}
