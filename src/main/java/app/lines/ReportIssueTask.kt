/*
 * Posts an issue report to the server with a client built from AppPrefs, tells the user by toast
 * and passes the outcome to the callback. ReportIssueTask wraps that call as a suspend function of
 * a scope, which it ignores.
 */
package app.lines

import android.app.Activity
import android.widget.Toast
import com.privivex.tv.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ReportIssueTask(
    private val activity: Activity,
    private val report: JSONObject,
    private val callback: (Boolean) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.reportIssue(report, callback)
}

internal suspend fun Activity.reportIssue(report: JSONObject, callback: (Boolean) -> Unit) {
    // The toast is shown before the callback, which runs once, with false on any failure; a
    // cancelled send shows and calls neither.
    val success: Boolean = try {
        val client = AppPrefs(this).apiClient()
        client.request("POST", "/api/report", report)
        Toast.makeText(this, R.string.report_sent, Toast.LENGTH_LONG).show()
        true
    } catch (e: CancellationException) {
        // Rethrowing keeps a cancelled send from being counted as a failed report.
        throw e
    } catch (e: Exception) {
        // When the exception has no message, the toast says "no answer".
        Toast.makeText(this,
            getString(R.string.report_failed, e.message ?: "no answer"),
            Toast.LENGTH_LONG).show()
        false
    }
    callback(success)
}
