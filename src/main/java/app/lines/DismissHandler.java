/*
 * Dialog dismiss listener that returns TV focus in TV mode and, when asked to resume, restarts the
 * player.
 */
package app.lines;

import android.content.DialogInterface;

import com.privivex.tv.PlayerActivity;

import androidx.media3.exoplayer.ExoPlayer;

public final class DismissHandler implements DialogInterface.OnDismissListener {
    public final PlayerActivity activity;
    public final boolean resumeOnDismiss;

    public DismissHandler(PlayerActivity playerActivity, boolean z) {
        this.activity = playerActivity;
        this.resumeOnDismiss = z;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        PlayerActivity playerActivity = this.activity;
        if (playerActivity.tvMode) {
            playerActivity.restoreTvFocus();
        }
        // Playback restarts only when resumeOnDismiss is set and loopIndex is negative; a null
        // player is skipped, so dismissing then does nothing beyond the focus step.
        if (this.resumeOnDismiss && playerActivity.loopIndex < 0) {
            ExoPlayer tracker = playerActivity.player;
            if (tracker != null) {
                tracker.play();
            }
        }
    }
}
