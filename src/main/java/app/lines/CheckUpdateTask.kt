/*
 * Asks the server for the latest release and shows an update notice in the version view when its
 * versionCode is above 17; any request failure returns quietly with nothing shown.
 */
package app.lines

import android.view.View
import android.widget.TextView
import com.privivex.tv.MainActivity
import com.privivex.tv.R

internal suspend fun MainActivity.checkUpdate() {
    val release = runCatching {
        val client = account.apiClient()
        client.request("GET", "/android/latest.json")
    }.getOrNull() ?: return
    // 17 is the versionCode of this build
    if (release.optInt("versionCode") <= 17) return
    val text = requireViewById<TextView>(R.id.version)
    text.text = getString(R.string.update_available, release.optString("versionName"),
        release.optString("page").substringAfter("://"))
    text.visibility = View.VISIBLE
    // The click handler is set only in touch mode.
    if (touchMode)
        text.setOnClickListener { openPage(release) }
}
