/*
 * Callback passed to the report dialog. It ignores the value it receives, restores TV focus in TV
 * mode, and resumes playback when resume is set, loopIndex is negative and a player exists.
 */
package app.lines;

import com.privivex.tv.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import androidx.media3.exoplayer.ExoPlayer;

public final class ResumeCallback implements Function1 {
    public final PlayerActivity activity;
    public final boolean resume;

    public ResumeCallback(PlayerActivity playerActivity, boolean z) {
        this.activity = playerActivity;
        this.resume = z;
    }

    @Override
    public final Object invoke(Object obj) {
        PlayerActivity playerActivity = this.activity;
        if (playerActivity.tvMode) {
            playerActivity.restoreTvFocus();
        }
        if (this.resume && playerActivity.loopIndex < 0) {
            ExoPlayer tracker = playerActivity.player;
            if (tracker != null) {
                tracker.play();
            }
        }
        return Unit.INSTANCE;
    }
}
