package com.privivex.tv

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityStartsOnTheSignInPanel() {
        // Read only for its side effect: it starts the server and sets the lines.api property
        // before the activity is built.
        StandIns.server
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.login_panel).visibility)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.menu).visibility)
    }

    @Test
    fun playerStartsAndAsksForSignInOnceTheAudioIsThere() {
        StandIns.server
        val activity = Robolectric.buildActivity(PlayerActivity::class.java, StandIns.video()).setup().get()
        StandIns.advance(100)
        assertEquals(View.VISIBLE, activity.toolbar.visibility)
        assertEquals(activity.getString(R.string.sign_in_first), activity.status.text.toString())
        assertEquals(true, activity.player!!.isPlaying)
    }
}
