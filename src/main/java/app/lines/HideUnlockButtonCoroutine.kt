/*
 * Waits 2.5 seconds, then hides unlockButton with View.GONE so it takes no layout space.
 */
package app.lines

import android.view.View
import com.privivex.tv.PlayerActivity
import kotlinx.coroutines.delay

internal suspend fun PlayerActivity.hideUnlockButtonCoroutine() {
    delay(2500)
    unlockButton.visibility = View.GONE
}
