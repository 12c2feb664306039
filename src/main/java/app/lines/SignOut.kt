package app.lines

import android.content.Context.MODE_PRIVATE

import com.privivex.tv.MainActivity

import org.json.JSONObject

/** Signs out on the server (failures ignored), clears the account and the last moment, then returns to login. */
internal class SignOut(private val activity: MainActivity) {
      suspend operator fun invoke() {
        // A failed server sign-out must not block the local sign-out, so its result is discarded.
        runCatching {
            activity.account.api().request("POST", "/api/auth/signout", JSONObject())
        }
        activity.account.prefs.edit().clear().apply()
        // The last moment lives in a separate preferences file, which clearing the account prefs
        // leaves untouched.
        activity.getSharedPreferences("last", MODE_PRIVATE).edit().remove("moment").apply()
        activity.returnToLogin()
    }
}
