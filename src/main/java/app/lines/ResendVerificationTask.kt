/*
 * Asks the server to start sign-in for an email address, then shows the code panel with a hint
 * naming that address and focuses the code field. ResendVerificationTask reads the address from a
 * shared Ref only when it runs. On failure the error view shows the message; the submit button is
 * re-enabled in every case.
 */
package app.lines

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.privivex.tv.MainActivity
import com.privivex.tv.R
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

class ResendVerificationTask(
    private val activity: MainActivity,
    private val email: Ref.ObjectRef<String>,
    private val error: TextView,
    private val codePanel: View,
    private val code: EditText,
    private val submit: Button,
) : suspend (CoroutineScope) -> Unit {
    /**
     * email.element is read at invoke time, so a change to the Ref before the task runs is picked
     * up.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        activity.resendVerification(email.element, error, codePanel, code, submit)
}

internal suspend fun MainActivity.resendVerification(
    address: String,
    error: TextView,
    codePanel: View,
    code: EditText,
    submit: Button,
) {
    try {
        val client = account.apiClient()
        client.startAuth(address)
        // Clears an error left by an earlier attempt.
        error.text = ""
        requireViewById<TextView>(R.id.verify_hint).text = getString(
            R.string.verification_code_sent, address)
        codePanel.visibility = View.VISIBLE
        code.requestFocus()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // The first letter is capitalized, so "invalid address" shows as "Invalid address".
        error.text = e.message
            ?.replaceFirstChar { it.uppercase() }
            ?: getString(R.string.unknown_error)
    } finally {
        // Runs on cancellation too, so the button never stays disabled.
        submit.isEnabled = true
    }
}
