/*
 * Loads subtitles for the given language, passing file name and title unchanged to loadSubtitles.
 */
package app.lines

import com.privivex.tv.PlayerActivity
import org.json.JSONObject

internal suspend fun PlayerActivity.fetchSubtitlesCoroutine(
    client: ApiClient,
    videoId: String,
    lang: String,
    fileName: String?,
    title: String?,
): JSONObject? = loadSubtitles(client, videoId, lang, fileName, title)
