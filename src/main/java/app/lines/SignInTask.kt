/*
 * Verifies the code typed for an email address, stores the returned token and email in the account
 * prefs and hands over to onSignedIn. SignInTask reads the address from a shared Ref only when it
 * runs. On failure the error view shows the capitalized message; the submit button is re-enabled
 * in every case.
 */
package app.lines

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.privivex.tv.MainActivity
import com.privivex.tv.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

class SignInTask(
    private val activity: MainActivity,
    private val email: Ref.ObjectRef<String>,
    private val code: EditText,
    private val error: TextView,
    private val submit: Button,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.signIn(email.element, code, error, submit)
}

internal suspend fun MainActivity.signIn(
    address: String,
    code: EditText,
    error: TextView,
    submit: Button,
) {
    try {
        val client = account.apiClient()
        // Surrounding spaces are trimmed, so " 123456 " is sent as "123456".
        val result = client.verifyAuth(address, code.text.toString().trim(), deviceName())
        // getString throws when a key is missing, so a reply without token or email saves nothing
        // and ends in the error view.
        val token = result.getString("token")
        val email = result.getString("email")
        // Both values go into one edit, so neither is saved without the other.
        account.prefs.edit().putString("token", token).putString("email", email).apply()
        error.text = ""
        onSignedIn()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.text = e.message
            ?.replaceFirstChar { it.uppercase() }
            ?: getString(R.string.unknown_error)
    } finally {
        // Runs on cancellation too, so the button never stays disabled.
        submit.isEnabled = true
    }
}
