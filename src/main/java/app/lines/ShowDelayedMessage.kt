/*
 * Shows the optional-indexing string resource as a player message once 1500 ms have passed.
 */
package app.lines

import com.privivex.tv.PlayerActivity
import com.privivex.tv.R

import kotlinx.coroutines.delay

internal class ShowDelayedMessage(private val activity: PlayerActivity) {
      suspend operator fun invoke() {
        delay(1500L)
        activity.showMessage(activity.getString(R.string.msg_optional_indexing), 0L)
    }
}
