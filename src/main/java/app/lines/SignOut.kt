package app.lines

import android.content.Context.MODE_PRIVATE

import com.privivex.tv.MainActivity
import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** Signs out on the server (failures ignored), clears the account and the last moment, then returns to login. */
internal class SignOut(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
      override suspend fun invoke(scope: CoroutineScope) {
        // A failed server sign-out must not block the local sign-out, so its result is discarded.
        runCatching {
            activity.account.apiClient().request("POST", "/api/auth/signout", JSONObject())
        }
        activity.account.prefs.edit().clear().apply()
        // The last moment lives in a separate preferences file, which clearing the account prefs
        // leaves untouched.
        activity.getSharedPreferences("last", MODE_PRIVATE).edit().remove("moment").apply()
        activity.returnToLogin()
    }
}
