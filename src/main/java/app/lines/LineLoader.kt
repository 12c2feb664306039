/*
 * Fetches subtitle lines for whatever the server reports as playing and installs them in the
 * player activity; instances are suspend functions run inside a caller's coroutine scope. Control
 * polls the now-playing endpoint until a video id appears, then reads settings to get the target
 * languages and ranks them against the player's audio tracks. Languages are tried in that order
 * until one fetch is not a 404. On success it loads known words, shows parsed lines and may start
 * a word-box job; a failure other than cancellation ends as an on-screen message.
 */
package app.lines

import com.privivex.tv.PlayerActivity
import com.privivex.tv.R
import androidx.media3.common.Tracks
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

// polls the server until playback is known
private const val POLL_LIMIT = 5
/**
 * With POLL_LIMIT at 5, the loop makes up to six now-playing requests in total and waits at most 5
 * × 2000 = 10 000 ms.
 */
private const val POLL_TIMEOUT_MS = 2000L
/**
 * The longer messages below use TEXT_TIMEOUT_MS * 5 / 4, which is 10 000 ms.
 */
private const val TEXT_TIMEOUT_MS = 8_000L

class LineLoader(
    private val source: AppPrefs,
    private val activity: PlayerActivity,
    private val settings: Tracks
) : suspend (CoroutineScope) -> Unit {
    /**
     * Delegating here lets a LineLoader be passed or called anywhere a suspend (CoroutineScope) ->
     * Unit is expected.
     */
    override suspend fun invoke(scope: CoroutineScope) = load(scope)

    suspend fun load(scope: CoroutineScope) {
        val api = source.apiClient()
        val poll = scope.launch { ShowDelayedMessage(activity)() }
        try {
            val status1 = api.request("GET", "/api/tv/now") as JSONObject
            var nowPlaying = status1
            for (attempt in 1..POLL_LIMIT) {
                // The check comes before the delay, so an answer that already names a video causes
                // no wait.
                if (SubtitleUtils.optNonEmpty(nowPlaying, "video") != null) break
                delay(POLL_TIMEOUT_MS)
                val status = api.request("GET", "/api/tv/now") as JSONObject
                nowPlaying = status
            }
            val video = SubtitleUtils.optNonEmpty(nowPlaying, "video")
            activity.currentVideo = video
            if (video == null) {
                AppLog.log("no lines: Stremio has not said what is playing")
                activity.showMessage(
                    activity.getString(R.string.lines_nothing_playing),
                    TEXT_TIMEOUT_MS
                )
                return
            }
            val state = api.request("GET", "/api/settings") as JSONObject
            activity.applySettings(state)
            val array = state.optJSONArray("languages")
            // If settings have no languages array, the only target is "ja".
            val targets = array?.let { List(it.length()) { i -> it.getString(i) } } ?: listOf("ja")
            activity.languages = targets

            // Audio track codes without an entry in languageNames are dropped, so targets are
            // matched only against mapped names.
            val localNames = activity.audioLanguages(settings).mapNotNull { PlayerActivity.languageNames[it] }
            val setting = targets.firstOrNull { it in localNames }
            // The audio preference changes only when the matched target is not already the first
            // audio language.
            if (setting != null && setting != localNames.firstOrNull()) {
                activity.player?.let { it.trackSelectionParameters = it.trackSelectionParameters.buildUpon().setPreferredAudioLanguage(setting).build() }
            }
            val preferred = setting ?: localNames.firstOrNull()
            // The preferred language is moved to the front: with targets [ja, ko] and preferred
            // ko, candidates are [ko, ja]. With no preferred language, targets keep their order.
            val candidates = (preferred?.let { listOf(it) }.orEmpty() +
                    targets.filterNot { it == preferred })

            var result: JSONObject? = null
            var language: String? = null
            for (targetLanguage in candidates) {
                try {
                    result = api.fetchLines(
                        video, targetLanguage,
                        SubtitleUtils.optNonEmpty(nowPlaying, "filename")
                    ) as JSONObject
                    language = targetLanguage
                    break
                } catch (e: ErrorCodeException) {
                    // A 404 means no lines in that language, so the loop tries the next one. Any
                    // other code goes to the outer catch.
                    if (e.code != 404) throw e
                }
            }
            if (result == null) {
                AppLog.log("no lines: none of $targets found for $video")
                activity.showMessage(
                    activity.getString(
                        R.string.lines_none_found,
                        targets.joinToString(" or ",
                                transform = { name -> (PlayerActivity.languageNames[name] ?: name) })
                    ),
                    TEXT_TIMEOUT_MS
                )
                return
            }
            // language is set together with result, so after the null check above this return is
            // not taken; it lets language be used as non-null below.
            language ?: return
            // word boxes load while the activity is updated, awaited before use
            val known = scope.async { api.fetchKnownWords(language) }
            activity.lineLanguage = language
            activity.trackUrl = SubtitleUtils.optNonEmpty(result, "track")
            activity.knownWords.clear()
            // The set is cleared before the await, so if the known-word fetch fails it stays empty
            // and the outer catch reports the failure.
            activity.knownWords.addAll(known.await().map { word -> SubtitleUtils.normalizeWord(language, word) })
            activity.linesView.setDisplay(activity.linesDisplay())
            val linesArray = result.optJSONArray("lines")
            activity.showLines(PlayerActivity.parseLines(linesArray))
            activity.refreshLines()
            activity.loadSubtitleTracks(settings)
            AppLog.log(
                "lines: ${activity.lines.size} of $video in $language (word boxes: ${
                    result.optBoolean(
                        "annotated"
                    )
                })"
            )
            poll.cancel()
            val notice = SubtitleUtils.optNonEmpty(result, "notice")
            // A server notice stays for 10 000 ms; without one, any message shown is cleared with
            // null and 0.
            if (notice != null) activity.showMessage(notice, TEXT_TIMEOUT_MS * 5 / 4) else activity.showMessage(
                null,
                0L
            )
            // without word boxes in the payload, load them for the track
            if (!result.optBoolean("annotated")) {
                activity.trackUrl?.let { url ->
                    activity.wordBoxJob?.cancel()
                    // Any earlier job is cancelled first, so only one word-box load runs per
                    // activity. It is launched in the activity's scope, not in this load's scope.
                    activity.wordBoxJob = activity.scope.launch { LoadWordBoxes(activity, url)() }
                }
            }
        } catch (e: CancellationException) {
            // Rethrowing lets cancellation propagate instead of being shown as a failed load.
            throw e
        } catch (e: Exception) {
            AppLog.INSTANCE.write("no lines: ${e.message}", true)
            // A 401 gets its own not-linked message; every other error shows its text, or "no
            // answer" when the message is null.
            if (e is ErrorCodeException && e.code == 401) {
                activity.showMessage(
                    activity.getString(R.string.lines_not_linked),
                    TEXT_TIMEOUT_MS * 5 / 4
                )
            } else activity.showMessage(activity.getString(R.string.lines_failed, e.message ?: "no answer"), TEXT_TIMEOUT_MS)
        } finally {
            poll.cancel()
        }
    }
}
