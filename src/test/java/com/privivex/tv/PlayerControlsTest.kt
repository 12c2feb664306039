/*
 * Works PlayerActivity's own controls the way a user does: settings, help, report, lock,
 * picture-in-picture and double-tap seeks. Each test checks the player's state, the dialogs, the
 * bubble text and what reaches the server. start sets the now-playing title, optionally signs in,
 * builds the activity from StandIns.video() and advances 100 ms, and for a signed-in user it also
 * waits for lines. Tests move the clock with StandIns.advance, so they decide when delayed
 * messages run, such as bubble and controller hiding or the report's frame time-out. Two
 * Robolectric shadows replace device behaviour: PipShadow records picture-in-picture parameters
 * and SilentCopy makes PixelCopy never call back.
 */
package com.privivex.tv

import android.app.Activity
import android.app.Dialog
import android.app.PictureInPictureParams
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.SystemClock
import android.util.Rational
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import app.lines.AppLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The player's own controls, worked through the activity as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerControlsTest.PipShadow::class])
class PlayerControlsTest {
    /** The device's side of picture-in-picture, keeping the parameters handed to it. */
    @Implements(Activity::class)
    class PipShadow : ShadowActivity() {
        /**
         * Holds the latest parameters from either method below; stays null until one of them runs.
         */
        var params: PictureInPictureParams? = null

        /**
         * Delegates first, so the activity still enters the mode as Robolectric models it, then
         * records the parameters.
         */
        @Implementation
        override fun enterPictureInPictureMode(params: PictureInPictureParams) =
            super.enterPictureInPictureMode(params).also { this.params = params }

        /**
         * Records updates made after entering, such as the one that turns auto-enter off on pause.
         */
        @Implementation
        fun setPictureInPictureParams(params: PictureInPictureParams) { this.params = params }
    }

    /** A device whose frame copy never answers. */
    @Implements(PixelCopy::class)
    class SilentCopy {
        companion object {
            /**
             * Empty body: the listener is never called, so a report can go on only through its
             * time-out.
             */
            @JvmStatic @Implementation
            fun request(source: SurfaceView, dest: Bitmap, listener: PixelCopy.OnPixelCopyFinishedListener, handler: Handler) {}
        }
    }

    private fun start(email: String? = null): PlayerActivity {
        StandIns.server.nowPlaying("demo", "demo.mkv")
        if (email != null) StandIns.signIn(getApplication(), email)
        // The intent comes from StandIns.video(), with its defaults.
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, StandIns.video()).setup().get()
        // Runs the messages posted during setup before any test code looks.
        StandIns.advance(100)
        // Only a signed-in start has lines to wait for.
        if (email != null) StandIns.waitFor("lines") { activity.lines.isNotEmpty() }
        return activity
    }

    private fun click(activity: Activity, id: Int) = activity.requireViewById<View>(id).performClick()

    /**
     * FIND_VIEWS_WITH_TEXT matches any view containing the text, ignoring case, so the exact match
     * is picked here; first throws if there is none.
     */
    private fun View.withText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        .first { (it as TextView).text.toString() == text } as TextView

    private fun Dialog.withText(text: String) = window!!.decorView.withText(text)

    /** Presses a button whose dialog closes through a message, and lets that message run. */
    private fun press(button: View) = button.performClick().also { StandIns.advance(10) }

    /**
     * draw fills linesView.hitBoxes, so the bitmap only needs to match the view's size.
     */
    private fun PlayerActivity.drawLines() =
        linesView.draw(Canvas(Bitmap.createBitmap(linesView.width, linesView.height, Bitmap.Config.ARGB_8888)))

    /** The words of the lines handed to the view, one tick after the last change. */
    private fun PlayerActivity.shownWords(): List<String> {
        // The one tick after the last change that the doc comment refers to.
        StandIns.advance(100)
        drawLines()
        // Each hit box pairs a rectangle with a token index, resolved here to the token's surface
        // text.
        return linesView.hitBoxes.map { linesView.getTokenObject(it.second)!!.optString("surface") }
    }

    /**
     * Down at t and up 50 ms later at the same point; y defaults to 200.
     */
    private fun tap(activity: Activity, x: Float, y: Float = 200f, t: Long = SystemClock.uptimeMillis()) {
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun doubleTap(activity: Activity, x: Float) =
        SystemClock.uptimeMillis().let { tap(activity, x, t = it); tap(activity, x, t = it + 150) }

    /**
     * Taps at 5 and at width − 5 hit the left and right edges, and width / 2 hits the middle.
     */
    private val width get() = getApplication().resources.displayMetrics.widthPixels.toFloat()

    private val reportTitle get() = getApplication().getString(R.string.report_title)

    @Test
    fun p6SettingsShowTheLinesOptionsAndApplyThemAtOnce() {
        val activity = start("p6@example.com")
        val player = activity.player!!
        click(activity, R.id.btn_settings)
        // Opening settings pauses playback.
        assertFalse(player.isPlaying)
        val dialog = ShadowDialog.getLatestDialog()
        val own = dialog.withText("Japanese (subtitles)") as CheckBox
        // The lines' own language is checked and cannot be unticked, and 1× is the selected speed.
        assertTrue(own.isChecked && !own.isEnabled && dialog.withText("1×").isSelected)
        assertTrue(dialog.withText("Highlight spoken words").isEnabled && dialog.withText("English").isEnabled)
        activity.drawLines()
        // After a draw the view is clean, so isDirty below shows that ticking Spanish invalidated
        // it at once.
        val drawn = !activity.linesView.isDirty
        dialog.withText("Spanish").performClick()
        assertTrue(drawn && activity.linesView.isDirty)
        dialog.withText("2×").performClick()
        press(dialog.withText("Close"))
        val at = player.currentPosition
        StandIns.advance(1000)
        // At 2× speed, 1000 ms of clock move the position by 2000 ms.
        assertEquals(at + 2000, player.currentPosition)
        click(activity, R.id.btn_settings)
        press(ShadowDialog.getLatestDialog().withText("Report a problem"))
        // Choosing Report closes settings, so the report dialog is the only one showing.
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        assertEquals(reportTitle, shadowOf(getLatestAlertDialog()).title)
    }

    @Test
    fun p7HelpShowsTheTouchTextAndResumes() {
        val activity = start()
        click(activity, R.id.btn_help)
        assertFalse(activity.player!!.isPlaying)
        val dialog = shadowOf(getLatestAlertDialog())
        assertEquals("Help", dialog.title)
        // The message joins the touch help and the shared help with a blank line.
        assertEquals(activity.getString(R.string.help_touch) + "\n\n" + activity.getString(R.string.help_shared), dialog.message)
        press(getLatestAlertDialog().getButton(BUTTON_POSITIVE))
        assertTrue(activity.player!!.isPlaying)
    }

    @Test
    fun p8ReportSendsTheNoteAndTheMoment() {
        val activity = start("p8@example.com")
        StandIns.advance(2500)
        click(activity, R.id.btn_report)
        // The position is read right after the click, and the report must carry that same value.
        val at = activity.player!!.currentPosition
        assertFalse(activity.player!!.isPlaying)
        // Robolectric's PixelCopy answers at once, so the copied path runs; the time-out must not add a second dialog.
        StandIns.advance(2100)
        // 2100 ms passes the frame time-out, yet there is still just one dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        val dialog = getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("lines late")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        StandIns.waitFor("the toast") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.report_sent) }
        val report = StandIns.server.reports().last { it.optString("note") == "lines late" }
        assertEquals(at, report.getLong("positionMs"))
        assertTrue(report.getString("lang") == "ja" && report.has("screenshot"))
        // Sending resumes playback.
        assertTrue(activity.player!!.isPlaying)
    }

    @Test
    fun p9LockBlocksEdgeSeeksAndUnlockRestores() {
        val activity = start()
        click(activity, R.id.btn_lock)
        // Locking hides the controller and the toolbar and turns the controller off.
        assertFalse(activity.view.isControllerFullyVisible || activity.view.useController || activity.toolbar.isShown)
        assertTrue(activity.bubble.text == "Locked" && activity.unlockButton.isShown)
        StandIns.advance(1700)
        // The bubble is gone 1700 ms after locking, and the unlock button 900 ms after that.
        assertEquals(View.GONE, activity.bubble.visibility)
        StandIns.advance(900)
        assertEquals(View.GONE, activity.unlockButton.visibility)
        // A tap in the middle brings the unlock button back 400 ms later.
        tap(activity, width / 2)
        StandIns.advance(400)
        assertEquals(View.VISIBLE, activity.unlockButton.visibility)
        val at = activity.player!!.currentPosition
        doubleTap(activity, width - 5)
        // An unlocked right-edge double tap would add 10 s, as p11 shows, so staying under +5000
        // ms means the seek was blocked.
        assertTrue(activity.player!!.currentPosition < at + 5000)
        click(activity, R.id.unlock)
        assertTrue(activity.view.useController && !activity.unlockButton.isShown && activity.bubble.text == "Unlocked")
    }

    @Test
    fun p10PictureInPictureFollowsPlayAndPause() {
        // Without this feature flag the pip button has nothing to enter.
        shadowOf(getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val activity = start()
        click(activity, R.id.btn_pip)
        val shadow = shadowOf(activity) as PipShadow
        assertTrue(activity.isInPictureInPictureMode && shadow.params!!.isAutoEnterEnabled)
        assertEquals(Rational(16, 9), shadow.params!!.aspectRatio)
        // Pausing from the controller updates the parameters through setPictureInPictureParams
        // with auto-enter off.
        activity.view.withText("Pause").performClick()
        assertFalse(shadow.params!!.isAutoEnterEnabled)
    }

    @Test
    fun p11DoubleTapsSeekAtTheEdgesAndToggleInTheMiddle() {
        val activity = start("p11@example.com")
        val player = activity.player!!
        StandIns.advance(3000)
        // A middle double tap after 3 s of play pauses with the bubble "Paused".
        doubleTap(activity, width / 2)
        assertTrue(!player.isPlaying && activity.bubble.text == "Paused")
        doubleTap(activity, 5f)
        // A left-edge seek from about 3000 ms ends at 0, and no words are shown there.
        assertEquals(0L, player.currentPosition)
        assertEquals(listOf<String>(), activity.shownWords())
        doubleTap(activity, width - 5)
        // A right-edge seek from 0 lands on exactly 10 000 ms, with the bubble "+10 s".
        assertEquals(10_000L, player.currentPosition)
        assertEquals("+10 s", activity.bubble.text.toString())
        assertEquals("傘", activity.shownWords().first())
        StandIns.advance(900)
        // The bubble hides within 900 ms of the seek.
        assertEquals(View.GONE, activity.bubble.visibility)
        StandIns.advance(5000)
        tap(activity, width / 2)
        StandIns.advance(400)
        // After 5000 ms more, a single middle tap shows the controller and toolbar 400 ms later.
        assertTrue(activity.view.isControllerFullyVisible && activity.toolbar.isShown)
    }

    @Test
    fun settingsAndHelpResumeOnlyIfPlayingAndNoWordIsHeld() {
        val activity = start("hold@example.com")
        val player = activity.player!!
        doubleTap(activity, width / 2)
        click(activity, R.id.btn_settings)
        press(ShadowDialog.getLatestDialog().withText("Close"))
        // Playback was paused when settings opened, so Close leaves it paused.
        assertFalse(player.isPlaying)
        doubleTap(activity, width / 2)
        StandIns.advance(2500)
        activity.drawLines()
        val box = activity.linesView.hitBoxes.first().first
        val at = IntArray(2).also { activity.linesView.getLocationInWindow(it) }
        // Hit boxes are in view coordinates, so the view's window offset is added to tap the first
        // word's centre.
        tap(activity, box.centerX() + at[0], box.centerY() + at[1])
        // Tapping a word holds it, which pauses playback.
        assertFalse(player.isPlaying)
        activity.view.withText("Play").performClick()
        assertTrue(player.isPlaying)
        click(activity, R.id.btn_help)
        press(getLatestAlertDialog().getButton(BUTTON_POSITIVE))
        // Play resumed, but the word is still held, so closing help does not resume.
        assertFalse(player.isPlaying)
    }

    @Test
    fun karaokeIsOffWithItsHintWhenTheLinesHaveNoWordTiming() {
        val app = getApplication()
        StandIns.server.nowPlaying("demo", "demo.mkv")
        StandIns.signIn(app, "untimed@example.com")
        // Built without start because it needs Spanish audio, whose lines come without word
        // timing.
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, StandIns.video(audio = listOf("es"))).setup().get()
        StandIns.waitFor("lines") { activity.lines.isNotEmpty() }
        click(activity, R.id.btn_settings)
        val hint = app.getString(R.string.karaoke_unavailable, app.getString(R.string.karaoke_no_timing))
        // The karaoke checkbox's label is the unavailable text with the no-timing reason.
        val karaoke = ShadowDialog.getLatestDialog().withText(hint) as CheckBox
        assertFalse(karaoke.isChecked || karaoke.isEnabled)
    }

    @Test
    @Config(shadows = [SilentCopy::class])
    fun reportGoesOnWithoutTheFrameWhenTheCopyNeverAnswers() {
        val activity = start()
        click(activity, R.id.btn_report)
        // No dialog at 1900 ms; the time-out falls between 1900 ms and 2100 ms.
        StandIns.advance(1900)
        assertEquals(null, getLatestAlertDialog())
        StandIns.advance(200)
        assertEquals(reportTitle, shadowOf(getLatestAlertDialog()).title)
        // The report went on without a frame and logged why.
        assertTrue(AppLog.logLines.last().endsWith("the video's frame could not be copied"))
    }
}
