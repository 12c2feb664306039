package app.lines

import com.privivex.tv.PlayerActivity

import kotlinx.coroutines.delay

/** Waits, then marks the bubble hidden and fades it out. */
internal class HideBubble(private val delayMillis: Long, private val activity: PlayerActivity) {
      suspend operator fun invoke() {
        delay(delayMillis)
        // The flag is cleared before the fade starts, so it reads hidden throughout the 250 ms
        // animation.
        activity.bubbleVisible = false
        activity.bubble.animate().alpha(0f).setDuration(250L)
            .withEndAction(DelayedUpdate(activity, 1)).start()
    }
}
