/*
 * Sends a known-word change to the server and, if it fails, undoes the local knownWords change,
 * redraws the lines and shows a message for 5000 ms.
 */
package app.lines

import android.content.Context
import com.privivex.tv.PlayerActivity
import com.privivex.tv.R
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

internal suspend fun PlayerActivity.saveWords(
    add: Boolean,
    language: String,
    word: String,
    candidate: JSONObject,
    removed: Set<String>,
) {
    // Holds the caught exception, or null when every update succeeded.
    val error = try {
        val client = AppPrefs(this as Context).apiClient()
        if (add)
            client.updateKnownWord(language, word, known = true)
        else {
            // Removal clears both the given word and the candidate's surface form; equal forms are
            // sent twice.
            val forms = listOf(word, candidate.optString("surface"))
            for (form in forms)
                client.updateKnownWord(language, form, known = false)
        }
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        e
    }
    if (error == null) return
    AppLog.INSTANCE.write("known word not saved: ${error.message}", true)
    // undo the local change that the server did not accept
    if (add)
        // Rollback removes the normalized form on add and restores the caller's removed set
        // otherwise.
        knownWords.remove(SubtitleUtils.normalizeWord(language, word))
    else knownWords.addAll(removed)
    linesView.setDisplay(linesDisplay())
    showMessage(getString(R.string.save_word_failed, error.message ?: "no answer"), 5000)
}
