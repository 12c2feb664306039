/*
 * Loads auxiliary-language subtitles through loadSubtitles, passing null file name and title.
 */
package app.lines

import com.privivex.tv.PlayerActivity
import org.json.JSONObject

internal suspend fun PlayerActivity.fetchAuxSubtitlesCoroutine(
    client: ApiClient,
    videoId: String,
    auxLang: String,
): JSONObject? = loadSubtitles(client, videoId, auxLang, null, null)
