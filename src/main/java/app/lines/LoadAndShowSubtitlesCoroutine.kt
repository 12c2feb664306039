/*
 * Fetches the main subtitles and, when auxLang is set, auxiliary ones at the same time, then waits
 * for both. The result goes to showSubtitles only if subtitles are enabled and the selection still
 * matches the entry at latestRequest. Inside coroutineScope, a failure in either fetch cancels the
 * other and is rethrown.
 */
package app.lines

import android.content.Context
import com.privivex.tv.PlayerActivity
import org.json.JSONObject
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun PlayerActivity.loadAndShowSubtitlesCoroutine(
    auxLang: String?,
    selection: Pair<*, *>?,
    lines: List<SubtitleLine>,
    videoId: String,
    lang: String?,
    fileName: String?,
    title: String?,
): Unit = coroutineScope {
    val client = AppPrefs(this@loadAndShowSubtitlesCoroutine as Context).apiClient()
    val translationDeferred = async { fetchSubtitlesCoroutine(client, videoId, lang!!, fileName, title) }
    val auxDeferred = auxLang?.let { language ->
        async { fetchAuxSubtitlesCoroutine(client, videoId, language) }
    }
    val translation: JSONObject? = translationDeferred.await()
    val aux: JSONObject? = auxDeferred?.await()
    // Only show the result if the selection did not change while loading.
    val stillCurrent = translationRequests.getOrNull(latestRequest) == selection
    if (stillCurrent && subtitlesEnabled) {
        showSubtitles(
            lines,
            videoId,
            translation ?: JSONObject().put("failed", true),
            auxLang?.let { language -> Pair(language, aux) },
        )
    }
}
