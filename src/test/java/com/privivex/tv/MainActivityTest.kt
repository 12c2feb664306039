/*
 * Drives MainActivity under Robolectric the way a user would, through sign-in by a mailed code,
 * the session check, sign-out, the subtitle settings, reporting a saved moment and the update
 * notice. Each test then checks the views and the "account", "last" and "display" shared
 * preferences. start builds a fresh activity, optionally signing in and storing a saved moment
 * first, and settle waits until the activity's coroutines have finished, so every assertion sees
 * completed work. The app reads its API address from the "lines.api" system property. withApi and
 * withOldRelease repoint that property for one block and restore the shared server's url in a
 * finally.
 */
package com.privivex.tv

import android.app.Dialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import app.lines.ApiClient
import app.lines.ErrorCodeException
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The shared server that withApi restores "lines.api" to after every block.
     */
    private val server = StandIns.server
    /**
     * Getters, so each access reads the application of the current test; "account" holds the token
     * and email, and "last" holds the saved moment.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val account get() = app.getSharedPreferences("account", 0)
    private val last get() = app.getSharedPreferences("last", 0)

    private fun start(email: String? = null, moment: Boolean = false): MainActivity {
        if (email != null) StandIns.signIn(app, email)
        // commit writes synchronously, so the moment is stored before the activity is built.
        // m5ReportTheSavedMoment expects these five fields back in the sent report.
        if (moment) last.edit().putString("moment", """{"positionMs":61000,"lang":"ja","shown":["はい"],"video":"demo.mkv","track":"demo-ja"}""").commit()
        // setup takes the activity through create, start and resume, and settle lets the startup
        // work finish before the test looks.
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(it) }
    }

    /** Runs the looper until every coroutine the activity launched has finished. */
    private fun settle(a: MainActivity) = StandIns.waitFor("the activity's work") { a.scope.coroutineContext.job.children.none() }
    private fun MainActivity.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.enabled(id: Int) = requireViewById<View>(id).isEnabled
    private fun MainActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun MainActivity.type(id: Int, text: String) = requireViewById<EditText>(id).setText(text)
    /**
     * click leaves launched work pending, so a test can see the in-flight state, as m1 does with
     * the disabled button.
     */
    private fun MainActivity.click(id: Int) = requireViewById<View>(id).performClick()
    private fun MainActivity.press(id: Int) = click(id).also { settle(this) }
    /**
     * Depth-first, with each parent before its children, so the list follows layout order and
     * filterIsInstance results keep the on-screen order.
     */
    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
    /**
     * Every checkbox except the last six is taken as a language row, read in the order it is
     * shown.
     */
    private fun languages(d: Dialog) = d.window!!.decorView.tree().filterIsInstance<CheckBox>().dropLast(6).map { it.text.toString() }

    private fun openSettings(a: MainActivity): Dialog {
        a.press(R.id.settings)
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    /**
     * Opens the moment dialog with click rather than press, then presses the given dialog button.
     */
    private fun report(a: MainActivity, button: Int) {
        a.click(R.id.moment)
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    }

    /** Runs block with the app pointed at url, or at a closed port when url is null. */
    private fun withApi(url: String?, block: () -> Unit) {
        // Binding port 0 gets a free loopback port, and use closes the socket again, leaving a
        // port that nothing listens on.
        System.setProperty("lines.api", url ?: ("http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }))
        // The finally restores the shared server even when block throws, so later start calls in
        // the same test reach it again.
        try { block() } finally { System.setProperty("lines.api", server.url()) }
    }

    /** Runs block against a second stand-in whose latest.json has versionCode 17. */
    private fun withOldRelease(block: () -> Unit) {
        val dir = Files.createTempDirectory("data").toFile()
        File(dir, "dictionary.json").writeText("{}")
        File(dir, "latest.json").writeText("""{"versionCode":17}""")
        // A second ApiServer on a free port, serving only an empty dictionary and this
        // latest.json.
        val other = ApiServer.start(0, dir)
        // withApi restores the property before the other server is stopped and its directory
        // deleted.
        try { withApi(other.url(), block) } finally { other.stop(); dir.deleteRecursively() }
    }

    @Test
    fun m1SignInWithTheCodeMailed() {
        val a = start()
        // The spaces around the address check that it is trimmed; the hint below expects the bare
        // address.
        a.type(R.id.email, " m1@example.com ")
        a.click(R.id.send_code)
        // Checked before settle: while the request runs, the send button is disabled and the
        // status shows key_ok.
        assertEquals(false to a.getString(R.string.key_ok), a.enabled(R.id.send_code) to a.text(R.id.status))
        settle(a)
        assertTrue(a.shown(R.id.code_panel) && a.enabled(R.id.send_code) && a.requireViewById<View>(R.id.code).hasFocus())
        assertEquals("" to a.getString(R.string.verification_code_sent, "m1@example.com"), a.text(R.id.status) to a.text(R.id.verify_hint))
        // The code is read back from the server for this address and padded with spaces, which
        // sign-in must also trim.
        a.type(R.id.code, " ${server.lastCode("m1@example.com")} ")
        a.click(R.id.sign_in)
        assertEquals(a.getString(R.string.signing_in), a.text(R.id.status))
        settle(a)
        // The menu replaces the login panel, sign_in is enabled again and a token is stored.
        assertTrue(a.shown(R.id.menu) && !a.shown(R.id.login_panel) && a.enabled(R.id.sign_in) && account.contains("token"))
        assertEquals("" to "m1@example.com", a.text(R.id.status) to account.getString("email", null))
    }

    @Test
    fun m1ServerErrorsShowCapitalisedAndTheUserCanRetry() {
        val a = start()
        a.type(R.id.email, "not an address")
        a.press(R.id.send_code)
        // The error text arrives from the server capitalised, as the test name says.
        assertEquals("Enter a valid email address", a.text(R.id.status))
        assertTrue(a.enabled(R.id.send_code) && !a.shown(R.id.code_panel))
        a.type(R.id.email, "m1-wrong@example.com")
        a.press(R.id.send_code)
        a.type(R.id.code, "x")
        a.press(R.id.sign_in)
        assertEquals("Wrong code", a.text(R.id.status))
        // After a wrong code the user stays on the code panel with sign_in enabled to retry, and
        // no token is saved.
        assertTrue(a.shown(R.id.code_panel) && !a.shown(R.id.menu) && a.enabled(R.id.sign_in) && !account.contains("token"))
    }

    @Test
    fun m2SessionCheckLeadsBackToSignInOnlyOn401() {
        // Three starts: a valid session reaches the menu; an unreachable API still leaves the user
        // in the menu; and only the token "expired" leads back to sign-in.
        assertTrue(start("m2@example.com").shown(R.id.menu))
        withApi(null) { assertTrue(start().shown(R.id.menu)) }
        account.edit().putString("token", "expired").commit()
        val a = start()
        assertTrue(a.shown(R.id.login_panel) && !a.shown(R.id.menu))
    }

    @Test
    fun m3SignOutClearsTheAccountAndTheMomentEvenOffline() {
        val a = start("m3@example.com", moment = true)
        val token = account.getString("token", null)
        a.press(R.id.sign_out)
        // Sign-out empties "account" completely and removes the saved moment.
        assertTrue(a.shown(R.id.login_panel) && !a.shown(R.id.menu) && account.all.isEmpty() && !last.contains("moment"))
        // A client using the old token now gets 401 back, so the sign-out also reached the server.
        val told = runCatching { runBlocking { ApiClient({ token }, {}).fetchKnownWords("ja") } }.exceptionOrNull()
        assertEquals(401, (told as ErrorCodeException).code)
        val b = start("m3@example.com", moment = true)
        // Offline, the same sign-out still clears everything locally.
        withApi(null) { b.press(R.id.sign_out) }
        assertTrue(b.shown(R.id.login_panel) && account.all.isEmpty() && !last.contains("moment"))
    }

    @Test
    fun m4SubtitleSettingsStoreEachChangeAtOnce() {
        val a = start("m4@example.com")
        val dialog = openSettings(a)
        fun views() = dialog.window!!.decorView.tree()
        assertEquals(listOf("Japanese", "English", "Spanish"), languages(dialog))
        // Toggles the first two language checkboxes, which end up as other_ja true and english
        // false.
        views().filterIsInstance<CheckBox>().take(2).forEach { it.performClick() }
        views().filterIsInstance<Button>().first { it.text == "↓" }.performClick()
        // Starting from Japanese, English, Spanish: the first ↓ gives English, Japanese, Spanish,
        // and the last ↑ gives English, Spanish, Japanese, stored as "en,es,ja".
        views().filterIsInstance<Button>().last { it.text == "↑" }.performClick()
        assertEquals(listOf("English", "Spanish", "Japanese"), languages(dialog))
        views().filterIsInstance<CheckBox>().takeLast(6).forEach { it.performClick() }
        views().filterIsInstance<RadioButton>()[1].performClick()
        // One DPAD_RIGHT on each seek bar changes the scale and background values checked below.
        views().filterIsInstance<SeekBar>().forEach { it.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        // The preferences are read before Close is pressed, so every change must already have been
        // written as it was made.
        assertEquals(mapOf("other_ja" to true, "english" to false, "order" to "en,es,ja", "furigana" to false, "romaji" to false,
            "highlightRare" to true, "karaoke" to false, "genders" to false, "speakerNames" to false, "boxes" to false,
            "rubyScale" to 1.04f, "background" to 90, "textScale" to 1.04f), a.getSharedPreferences("display", 0).all)
        views().filterIsInstance<Button>().first { it.text == a.getString(R.string.close) }.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun m4LanguagesFollowTheServerOrOnlyJaWhenItFails() {
        // The server reports ja and es with english "above", so English is listed first, followed
        // by the server's order.
        server.settings("m4-above@example.com", JSONObject().put("languages", JSONArray().put("ja").put("es")).put("english", "above"))
        val a = start("m4-above@example.com")
        assertEquals(listOf("English", "Japanese", "Spanish"), languages(openSettings(a)))
        // When the API is unreachable, the list falls back to Japanese and English only.
        withApi(null) { assertEquals(listOf("Japanese", "English"), languages(openSettings(a))) }
    }

    @Test
    fun m5ReportTheSavedMoment() {
        val a = start("m5@example.com", moment = true)
        a.click(R.id.moment)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.moment_report_title), shadowOf(dialog).title.toString())
        (shadowOf(dialog).view as EditText).setText("lines late m5")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        // The moment button hides only after the send succeeds, so waitFor runs the looper until
        // then.
        StandIns.waitFor("the moment button to go") { !a.shown(R.id.moment) }
        assertEquals(a.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast())
        assertFalse(last.contains("moment"))
        val sent = server.reports().last { it.optString("note") == "lines late m5" }
        // Each field is compared to the stored moment; "shown" comes back as a JSON array string.
        assertEquals("61000 ja [\"はい\"] demo.mkv demo-ja", listOf("positionMs", "lang", "shown", "video", "track").joinToString(" ") { sent.get(it).toString() })
    }

    @Test
    fun m5MomentKeptWhenTheSendFailsOrTheDialogIsClosed() {
        val a = start("m5-kept@example.com", moment = true)
        withApi(null) {
            report(a, BUTTON_POSITIVE)
            // report_failed is formatted with an empty argument to get the prefix of the failure
            // toast, whatever error follows it.
            StandIns.waitFor("the failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith(a.getString(R.string.report_failed, "")) == true }
        }
        report(a, BUTTON_NEGATIVE)
        // After Cancel, 100 ms pass and both the button and the stored moment remain.
        StandIns.advance(100)
        assertTrue(a.shown(R.id.moment) && last.contains("moment"))
    }

    @Test
    fun m6UpdateNoticeOpensThePage() {
        val a = start("m6@example.com")
        // The notice names the offered version and the page without its scheme, while the click
        // below opens the https address.
        assertEquals(a.getString(R.string.update_available, "0.4.14", "app.service.example/android"), a.text(R.id.version))
        assertTrue(a.shown(R.id.version))
        a.click(R.id.version)
        assertEquals("https://app.service.example/android", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun m6NoticeHiddenAt17OrWhenTheCheckFails() {
        // One sign-in serves both starts. The notice stays hidden when the check fails and when
        // the latest release has versionCode 17.
        StandIns.signIn(app, "m6-old@example.com")
        withApi(null) { assertFalse(start().shown(R.id.version)) }
        withOldRelease { assertFalse(start().shown(R.id.version)) }
    }
}
