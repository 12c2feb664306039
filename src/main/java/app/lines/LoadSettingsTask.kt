package app.lines

import com.privivex.tv.MainActivity

internal suspend fun MainActivity.loadSettings() {
    val settings = runCatching {
        val client = account.pair()
        client.request("GET", "/api/settings")
    }.getOrNull()
    // If settings cannot be loaded or have no languages array, only "ja" is offered.
    val languages = settings?.optJSONArray("languages")?.let { array ->
        List(array.length()) { index -> array.getString(index) }
    } ?: listOf("ja")
    SubtitleSettingsDialog(this, level = null, languages,
        settings?.optString("english") == "above", touchMode,
        lib = null, previewYoutube = null, playLocal = { }, sort = null, { }).show { }
}
