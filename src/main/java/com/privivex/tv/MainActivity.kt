/*
 * Runs the launcher screen. It checks the leanback feature to tell a TV from a touch device, wires
 * the e-mail and code fields and the three menu buttons to their listeners, and switches between
 * the login panel and the menu by whether the account preferences hold a "token". Without a token,
 * onCreate shows the login panel and stops before any background work; with one, it launches an
 * account check and an update check on the activity's scope. onResume repeats the token test each
 * time, so the menu and its moment button follow the current preferences.
 */
package com.privivex.tv

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.lines.AppPrefs
import app.lines.CheckAccount
import app.lines.KeySubmitListener
import app.lines.LinkClickListener
import app.lines.MenuClickListener
import app.lines.SubmitClickListener
import app.lines.checkUpdate
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/** Launcher: sign in by e-mail code, then the menu (settings, the saved moment, sign out). */
class MainActivity : Activity() {
    /**
     * Lives as long as the activity: onDestroy cancels it, which stops the account and update
     * checks if they are still running.
     */
    @JvmField val scope = MainScope()
    lateinit var account: AppPrefs
    @JvmField var touchMode = true
    @JvmField var wideLayout = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Built from a plain Context, so it opens the "account" file.
        account = AppPrefs(this as Context)
        // True only on leanback (TV) devices; touchMode is set to the opposite, once per creation.
        wideLayout = packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        touchMode = !wideLayout
        // One mutable holder goes to both the send-code listener and the sign-in listener, so both
        // work on the same e-mail value.
        val email = Ref.ObjectRef<String>()
        val emailInput = requireViewById<EditText>(R.id.email)
        val sendCode = requireViewById<Button>(R.id.send_code)
        val status = requireViewById<TextView>(R.id.status)
        val codePanel = requireViewById<View>(R.id.code_panel)
        val code = requireViewById<EditText>(R.id.code)
        val signIn = requireViewById<Button>(R.id.sign_in)
        sendCode.setOnClickListener(KeySubmitListener(email, emailInput, sendCode, status, this, codePanel, code))
        signIn.setOnClickListener(SubmitClickListener(signIn, status, this, email, code))
        requireViewById<Button>(R.id.settings).setOnClickListener(MenuClickListener(this, 2))
        requireViewById<Button>(R.id.moment).setOnClickListener(MenuClickListener(this, 1))
        requireViewById<Button>(R.id.sign_out).setOnClickListener(MenuClickListener(this, 0))
        // The listeners are wired before this test, so the login panel works even when onCreate
        // returns here.
        if (account.prefs.getString("token", null) == null) {
            returnToLogin()
            return
        }
        // onResume shows the menu.
        scope.launch { CheckAccount(this@MainActivity)() }
        scope.launch { checkUpdate() }
    }

    override fun onResume() {
        super.onResume()
        // The player may have saved a moment since the menu was shown.
        if (account.prefs.getString("token", null) != null) onSignedIn()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    fun onSignedIn() {
        requireViewById<View>(R.id.login_panel).visibility = View.GONE
        requireViewById<View>(R.id.menu).visibility = View.VISIBLE
        // The moment button shows only when the "last" preferences hold a "moment" string, which
        // PlayerActivity.finish stores.
        val moment = getSharedPreferences("last", MODE_PRIVATE).getString("moment", null)
        requireViewById<View>(R.id.moment).visibility = if (moment != null) View.VISIBLE else View.GONE
    }

    fun returnToLogin() {
        requireViewById<View>(R.id.menu).visibility = View.GONE
        requireViewById<View>(R.id.code_panel).visibility = View.GONE
        requireViewById<View>(R.id.login_panel).visibility = View.VISIBLE
    }

    /**
     * Manufacturer and model joined by one space, for example "Acme Box4".
     */
    fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    /** Opens the release's page (LinkClickListener kind 0 opens a JSON's "url"). */
    fun openPage(release: JSONObject) =
        LinkClickListener(this, JSONObject().put("url", release.optString("page")), 0).onClick(null)
}
