/*
 * Polls the overlay service every four seconds and hands the first non-empty set of parsed lines
 * to the player.
 */
package app.lines

import android.content.Context
import com.privivex.tv.PlayerActivity

import java.net.URLEncoder

import kotlinx.coroutines.delay

/**
 * Polls the overlay session until it is annotated, then loads the
 * word box lines and hands them to the player.
 */
internal class LoadWordBoxes(
    private val activity: PlayerActivity,
    private val trackId: String,
) {
    suspend operator fun invoke() {
        val client = AppPrefs(activity as Context).apiClient()
        // Each of the 150 tries waits 4000 ms first, so polling lasts at least ten minutes when
        // nothing arrives.
        repeat(150) {
            delay(4000L)
            val session = runCatching {
                client.request(
                    "GET", "/api/overlay/session?track=${URLEncoder.encode(trackId, "UTF-8")}",
                )
            }.getOrNull() ?: return@repeat
            if (!session.optBoolean("annotated")) return@repeat
            val json = runCatching {
                client.request(
                    "GET", "/api/overlay/lines?track=${URLEncoder.encode(trackId, "UTF-8")}",
                    timeoutMs = 60000,
                )
            }.getOrNull() ?: return@repeat
            val fresh = PlayerActivity.parseLines(json.optJSONArray("lines"))
            // An empty result ends polling for good rather than waiting for more.
            if (fresh.isEmpty()) return
            // While a loop is active (loopIndex zero or above), the lines are only stored;
            // otherwise they are shown at once.
            if (activity.loopIndex >= 0) activity.lines = fresh else activity.showLines(fresh)
            AppLog.log("word boxes arrived: ${fresh.size} lines")
            return
        }
    }
}
