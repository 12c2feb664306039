package com.privivex.tv

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
    private val server = StandIns.server
    private val app get() = RuntimeEnvironment.getApplication()
    private val account get() = app.getSharedPreferences("account", 0)
    private val last get() = app.getSharedPreferences("last", 0)

    private fun start(moment: Boolean = false): MainActivity {
        if (moment) last.edit().putString("moment", """{"positionMs":61000,"lang":"ja","shown":["はい"],"video":"demo.mkv","track":"demo-ja"}""").commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { settle(it) }
    }

    /** Runs the looper until every coroutine the activity launched has finished. */
    private fun settle(a: MainActivity) = StandIns.waitFor("the activity's work") { a.scope.coroutineContext.job.children.none() }
    private fun MainActivity.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE
    private fun MainActivity.text(id: Int) = requireViewById<TextView>(id).text.toString()
    private fun MainActivity.click(id: Int) = requireViewById<View>(id).performClick()
    private fun <T : View> View.all(type: Class<T>): List<T> = listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())
    private fun languages(d: Dialog) = d.window!!.decorView.all(CheckBox::class.java).dropLast(6).map { it.text.toString() }

    private fun openSettings(a: MainActivity): Dialog {
        a.click(R.id.settings)
        settle(a)
        return ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }
    }

    private fun openReport(a: MainActivity): AlertDialog {
        a.click(R.id.moment)
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** Runs block with the app pointed at url, or at a closed port when url is null. */
    private fun withApi(url: String?, block: () -> Unit) {
        System.setProperty("lines.api", url ?: ("http://127.0.0.1:" + ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }))
        try { block() } finally { System.setProperty("lines.api", server.url()) }
    }

    /** Runs block against a second stand-in whose data says English "above" and versionCode 17, email signed in there. */
    private fun withOtherServer(email: String, block: () -> Unit) {
        val dir = Files.createTempDirectory("data").toFile().apply { deleteOnExit() }
        mapOf("dictionary.json" to "{}", "settings.json" to """{"languages":["ja","es"],"english":"above"}""",
            "latest.json" to """{"versionCode":17,"versionName":"0.4.13","page":"https://app.service.example/android"}""")
            .forEach { (name, text) -> File(dir, name).apply { writeText(text); deleteOnExit() } }
        val other = ApiServer.start(0, dir)
        try {
            withApi(other.url()) {
                val auth = runBlocking { ApiClient({ null }, {}).run { startAuth(email); verifyAuth(email, other.lastCode(email), "test") } }
                account.edit().putString("token", auth.getString("token")).commit()
                block()
            }
        } finally { other.stop() }
    }

    @Test
    fun m1SignInWithTheCodeMailed() {
        val a = start()
        val send = a.requireViewById<Button>(R.id.send_code)
        val signIn = a.requireViewById<Button>(R.id.sign_in)
        a.requireViewById<EditText>(R.id.email).setText(" m1@example.com ")
        send.performClick()
        assertEquals(false to a.getString(R.string.key_ok), send.isEnabled to a.text(R.id.status))
        settle(a)
        assertTrue(a.shown(R.id.code_panel) && send.isEnabled && a.requireViewById<View>(R.id.code).hasFocus())
        assertEquals("", a.text(R.id.status))
        assertEquals(a.getString(R.string.verification_code_sent, "m1@example.com"), a.text(R.id.verify_hint))
        a.requireViewById<EditText>(R.id.code).setText(" ${server.lastCode("m1@example.com")} ")
        signIn.performClick()
        assertEquals(a.getString(R.string.signing_in), a.text(R.id.status))
        settle(a)
        assertTrue(a.shown(R.id.menu) && !a.shown(R.id.login_panel) && signIn.isEnabled)
        assertEquals("", a.text(R.id.status))
        assertEquals("m1@example.com", account.getString("email", null))
        assertNotNull(account.getString("token", null))
    }

    @Test
    fun m1ServerErrorsShowCapitalisedAndTheUserCanRetry() {
        val a = start()
        val send = a.requireViewById<Button>(R.id.send_code)
        a.requireViewById<EditText>(R.id.email).setText("not an address")
        send.performClick()
        settle(a)
        assertEquals("Enter a valid email address", a.text(R.id.status))
        assertTrue(send.isEnabled && !a.shown(R.id.code_panel))
        a.requireViewById<EditText>(R.id.email).setText("m1-wrong@example.com")
        send.performClick()
        settle(a)
        a.requireViewById<EditText>(R.id.code).setText("x")
        a.click(R.id.sign_in)
        settle(a)
        assertEquals("Wrong code", a.text(R.id.status))
        assertTrue(a.shown(R.id.code_panel) && !a.shown(R.id.menu) && a.requireViewById<View>(R.id.sign_in).isEnabled)
        assertNull(account.getString("token", null))
    }

    @Test
    fun m2SessionCheckLeadsBackToSignInOnlyOn401() {
        StandIns.signIn(app, "m2@example.com")
        assertTrue(start().shown(R.id.menu))
        withApi(null) { assertTrue(start().shown(R.id.menu)) }
        account.edit().putString("token", "expired").commit()
        val a = start()
        assertTrue(a.shown(R.id.login_panel) && !a.shown(R.id.menu))
    }

    @Test
    fun m3SignOutClearsTheAccountAndTheMomentEvenOffline() {
        StandIns.signIn(app, "m3@example.com")
        val token = account.getString("token", null)
        val a = start(moment = true)
        a.click(R.id.sign_out)
        settle(a)
        assertTrue(a.shown(R.id.login_panel) && !a.shown(R.id.menu))
        assertTrue(account.all.isEmpty() && !last.contains("moment"))
        val told = runCatching { runBlocking { ApiClient({ token }, {}).fetchKnownWords("ja") } }.exceptionOrNull()
        assertEquals(401, (told as ErrorCodeException).code)
        StandIns.signIn(app, "m3@example.com")
        val b = start(moment = true)
        withApi(null) { b.click(R.id.sign_out); settle(b) }
        assertTrue(b.shown(R.id.login_panel) && account.all.isEmpty() && !last.contains("moment"))
    }

    @Test
    fun m4SubtitleSettingsStoreEachChangeAtOnce() {
        StandIns.signIn(app, "m4@example.com")
        val a = start()
        val dialog = openSettings(a)
        val root = dialog.window!!.decorView
        val display = a.getSharedPreferences("display", 0)
        assertEquals(listOf("Japanese", "English", "Spanish"), languages(dialog))
        root.all(CheckBox::class.java).take(2).forEach { it.performClick() }
        assertTrue(display.getBoolean("other_ja", false) && !display.getBoolean("english", true))
        root.all(Button::class.java).first { it.text == "↓" }.performClick()
        root.all(Button::class.java).last { it.text == "↑" }.performClick()
        assertEquals("en,es,ja", display.getString("order", null))
        assertEquals(listOf("English", "Spanish", "Japanese"), languages(dialog))
        val keys = listOf("furigana", "romaji", "highlightRare", "karaoke", "genders", "speakerNames")
        root.all(CheckBox::class.java).takeLast(6).zip(keys).forEach { (box, key) ->
            box.performClick()
            assertEquals(key, box.isChecked, display.getBoolean(key, !box.isChecked))
        }
        root.all(RadioButton::class.java)[1].performClick()
        assertFalse(display.getBoolean("boxes", true))
        root.all(SeekBar::class.java).forEach { it.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)) }
        assertEquals(listOf(1.05f, 90, 1.05f), listOf(display.getFloat("rubyScale", 0f), display.getInt("background", 0), display.getFloat("textScale", 0f)))
        root.all(Button::class.java).first { it.text == a.getString(R.string.close) }.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun m4LanguagesFallBackToJaAndPutEnglishFirstWhenAbove() {
        StandIns.signIn(app, "m4-down@example.com")
        val a = start()
        withApi(null) { assertEquals(listOf("Japanese", "English"), languages(openSettings(a))) }
        withOtherServer("m4-above@example.com") { assertEquals(listOf("English", "Japanese", "Spanish"), languages(openSettings(start()))) }
    }

    @Test
    fun m5ReportTheSavedMoment() {
        StandIns.signIn(app, "m5@example.com")
        val a = start(moment = true)
        val dialog = openReport(a)
        assertEquals(a.getString(R.string.moment_report_title), shadowOf(dialog).title.toString())
        (shadowOf(dialog).view as EditText).setText("lines late m5")
        dialog.getButton(BUTTON_POSITIVE).performClick()
        StandIns.waitFor("the moment button to go") { !a.shown(R.id.moment) }
        assertEquals(a.getString(R.string.report_sent), ShadowToast.getTextOfLatestToast())
        assertFalse(last.contains("moment"))
        val sent = server.reports().last { it.optString("note") == "lines late m5" }
        assertEquals(listOf(61000L, "ja", "はい", "demo.mkv", "demo-ja"), listOf(sent.getLong("positionMs"), sent.getString("lang"),
            sent.getJSONArray("shown").getString(0), sent.getString("video"), sent.getString("track")))
    }

    @Test
    fun m5MomentKeptWhenTheSendFailsOrTheDialogIsClosed() {
        StandIns.signIn(app, "m5-kept@example.com")
        val a = start(moment = true)
        withApi(null) {
            openReport(a).getButton(BUTTON_POSITIVE).performClick()
            StandIns.waitFor("the failure toast") { ShadowToast.getTextOfLatestToast()?.startsWith(a.getString(R.string.report_failed, "")) == true }
        }
        openReport(a).getButton(BUTTON_NEGATIVE).performClick()
        StandIns.advance(100)
        assertTrue(a.shown(R.id.moment) && last.contains("moment"))
    }

    @Test
    fun m6UpdateNoticeOpensThePage() {
        StandIns.signIn(app, "m6@example.com")
        val a = start()
        assertTrue(a.shown(R.id.version))
        assertEquals(a.getString(R.string.update_available, "0.4.14", "app.service.example/android"), a.text(R.id.version))
        a.click(R.id.version)
        val page = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://app.service.example/android", page.action to page.dataString)
    }

    @Test
    fun m6NoticeHiddenAt17OrWhenTheCheckFails() {
        withOtherServer("m6-17@example.com") { assertFalse(start().shown(R.id.version)) }
        StandIns.signIn(app, "m6-down@example.com")
        withApi(null) { assertFalse(start().shown(R.id.version)) }
    }
}
