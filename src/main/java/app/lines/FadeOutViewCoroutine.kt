/*
 * Waits delayMs, then fades status to fully transparent over 400 ms.
 */
package app.lines

import com.privivex.tv.PlayerActivity
import kotlinx.coroutines.delay

internal suspend fun PlayerActivity.fadeOutViewCoroutine(delayMs: Long) {
    delay(delayMs)
    status.animate().alpha(0f).setDuration(400).start()
}
