package com.privivex.tv

import android.app.Activity
import android.app.Dialog
import android.app.PictureInPictureParams
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.util.Rational
import android.view.MotionEvent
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The player's own controls (issue 6, P6-P11), worked through the activity as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayerControlsTest.PipShadow::class])
class PlayerControlsTest {
    /** Keeps the picture-in-picture parameters the activity hands over (the device's side). */
    @Implements(Activity::class)
    class PipShadow : ShadowActivity() {
        var params: PictureInPictureParams? = null

        @Implementation
        protected override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
            this.params = params
            return super.enterPictureInPictureMode(params)
        }

        @Implementation
        protected fun setPictureInPictureParams(params: PictureInPictureParams) {
            this.params = params
        }
    }

    private fun start(email: String? = null): PlayerActivity {
        StandIns.server.nowPlaying("demo", "demo.mkv")
        if (email != null) StandIns.signIn(RuntimeEnvironment.getApplication(), email)
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, StandIns.video()).setup().get()
        StandIns.advance(100)
        if (email != null) StandIns.waitFor("lines") { activity.lines.isNotEmpty() }
        return activity
    }

    private fun click(activity: Activity, id: Int) = activity.requireViewById<View>(id).performClick()

    private fun View.withText(text: String): TextView = ArrayList<View>()
        .also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        .first { (it as TextView).text.toString() == text } as TextView

    private fun Dialog.withText(text: String) = window!!.decorView.withText(text)

    /** A tap (down, up 50 ms later) at x, mid-height, at uptime t. */
    private fun tap(activity: Activity, x: Float, t: Long = SystemClock.uptimeMillis()) {
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200f, 0))
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 200f, 0))
    }

    private fun doubleTap(activity: Activity, x: Float) {
        val t = SystemClock.uptimeMillis()
        tap(activity, x, t)
        tap(activity, x, t + 150)
    }

    private val width get() = RuntimeEnvironment.getApplication().resources.displayMetrics.widthPixels.toFloat()

    @Test
    fun p6SettingsShowTheLinesOptionsAndApplyThemAtOnce() {
        val activity = start("p6@example.com")
        val player = activity.player!!
        click(activity, R.id.btn_settings)
        assertFalse(player.isPlaying)
        val dialog = ShadowDialog.getLatestDialog()
        val own = dialog.withText("Japanese (subtitles)") as CheckBox
        assertTrue(own.isChecked && !own.isEnabled)
        listOf("English", "Spanish", "Furigana", "Highlight spoken words", "Report a problem").forEach { dialog.withText(it) }
        assertTrue(dialog.withText("1×").isSelected)
        assertTrue(dialog.withText("Highlight spoken words").isEnabled)
        activity.linesView.draw(Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)))
        assertFalse(activity.linesView.isDirty)
        dialog.withText("Spanish").performClick()
        assertTrue(activity.linesView.isDirty)
        dialog.withText("2×").performClick()
        dialog.withText("Close").performClick()
        assertTrue(player.isPlaying)
        val at = player.currentPosition
        StandIns.advance(1000)
        assertEquals(at + 2000, player.currentPosition)
    }

    @Test
    fun p7HelpShowsTheTouchTextAndResumes() {
        val activity = start()
        click(activity, R.id.btn_help)
        assertFalse(activity.player!!.isPlaying)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Help", shadowOf(dialog).title)
        assertEquals(activity.getString(R.string.help_touch) + "\n\n" + activity.getString(R.string.help_shared),
            shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(activity.player!!.isPlaying)
    }

    @Test
    fun p8ReportSendsTheNoteAndTheMoment() {
        val activity = start("p8@example.com")
        StandIns.advance(2500)
        click(activity, R.id.btn_report)
        val at = activity.player!!.currentPosition
        assertFalse(activity.player!!.isPlaying)
        StandIns.waitFor("the report dialog") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        println("report frame: " + synchronized(AppLog.INSTANCE) { AppLog.logLines.joinToString("\n") })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.report_title), shadowOf(dialog).title)
        (shadowOf(dialog).view as EditText).setText("lines late")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StandIns.waitFor("the report") { StandIns.server.reports().any { it.optString("note") == "lines late" } }
        val report = StandIns.server.reports().last { it.optString("note") == "lines late" }
        assertEquals(at, report.getLong("positionMs"))
        assertEquals("ja", report.getString("lang"))
        assertTrue(report.has("screenshot"))
        StandIns.waitFor("the toast") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.report_sent) }
        assertTrue(activity.player!!.isPlaying)
    }

    @Test
    fun p9LockBlocksEdgeSeeksAndUnlockRestores() {
        val activity = start()
        val player = activity.player!!
        click(activity, R.id.btn_lock)
        assertFalse(activity.view.isControllerFullyVisible || activity.view.useController)
        assertEquals(View.GONE, activity.toolbar.visibility)
        assertEquals("Locked", activity.bubble.text.toString())
        assertEquals(View.VISIBLE, activity.unlockButton.visibility)
        StandIns.advance(1700)
        assertEquals(View.GONE, activity.bubble.visibility)
        StandIns.advance(900)
        assertEquals(View.GONE, activity.unlockButton.visibility)
        tap(activity, width / 2)
        StandIns.advance(400)
        assertEquals(View.VISIBLE, activity.unlockButton.visibility)
        val at = player.currentPosition
        doubleTap(activity, width - 5)
        assertTrue(player.currentPosition < at + 5000)
        click(activity, R.id.unlock)
        assertTrue(activity.view.useController)
        assertEquals(View.GONE, activity.unlockButton.visibility)
        assertEquals("Unlocked", activity.bubble.text.toString())
    }

    @Test
    fun p10PictureInPictureFollowsPlayAndPause() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val activity = start()
        click(activity, R.id.btn_pip)
        val shadow = shadowOf(activity) as PipShadow
        assertTrue(activity.isInPictureInPictureMode)
        assertEquals(Rational(16, 9), shadow.params!!.aspectRatio)
        assertTrue(shadow.params!!.isAutoEnterEnabled)
        activity.view.withText("Pause").performClick()
        assertFalse(shadow.params!!.isAutoEnterEnabled)
    }

    @Test
    fun p11DoubleTapsSeekAtTheEdgesAndToggleInTheMiddle() {
        val activity = start()
        val player = activity.player!!
        StandIns.advance(3000)
        doubleTap(activity, 5f)
        assertEquals(0L, player.currentPosition)
        assertEquals(activity.getString(R.string.seek_back), activity.bubble.text.toString())
        doubleTap(activity, width - 5)
        assertEquals(10_000L, player.currentPosition)
        doubleTap(activity, width / 2)
        assertFalse(player.isPlaying)
        assertEquals("Paused", activity.bubble.text.toString())
        StandIns.advance(1000)
        assertEquals(View.GONE, activity.bubble.visibility)
        StandIns.advance(5000)
        assertFalse(activity.view.isControllerFullyVisible)
        tap(activity, width / 2)
        StandIns.advance(400)
        assertTrue(activity.view.isControllerFullyVisible)
        assertEquals(View.VISIBLE, activity.toolbar.visibility)
    }
}
