/*
 * Fetches the account settings and opens the subtitle settings dialog with them, falling back to
 * only "ja" when the request fails or has no languages array.
 */
package app.lines

import com.privivex.tv.MainActivity
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps loadSettings as a suspend function of a scope, which it ignores.
 */
class LoadSettingsTask(private val activity: MainActivity) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = activity.loadSettings()
}

internal suspend fun MainActivity.loadSettings() {
    val settings = runCatching {
        val client = account.apiClient()
        client.request("GET", "/api/settings")
    }.getOrNull()
    val languages = settings?.optJSONArray("languages")?.let { array ->
        List(array.length()) { index -> array.getString(index) }
    } ?: listOf("ja")
    // English is placed above only when the "english" setting is exactly "above"; a failed request
    // leaves it false.
    SubtitleSettingsDialog(this, null, languages,
        settings?.optString("english") == "above", touchMode,
        null, null, { }, null, { }).show { }
}
