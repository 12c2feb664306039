package app.lines

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.privivex.tv.MainActivity
import com.privivex.tv.R

internal suspend fun MainActivity.resendVerification(
    address: String,
    error: TextView,
    codePanel: View,
    code: EditText,
    submit: Button,
) {
    try {
        val client = account.pair()
        client.startAuth(address)
        error.text = ""
        findViewById<TextView>(R.id.verify_hint).text = getString(
            R.string.verification_code_sent, address)
        codePanel.visibility = View.VISIBLE
        code.requestFocus()
    } catch (e: Exception) {
        // Shows the failure message capitalised, or a generic text when it has none.
        error.text = e.message
            ?.replaceFirstChar { it.uppercase() }
            ?: getString(R.string.unknown_error)
    } finally {
        // Re-enabled on every outcome so the user can retry.
        submit.isEnabled = true
    }
}
