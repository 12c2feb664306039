/*
 * Runs when an interaction ends. It restores TV focus in TV mode. If the shared completed flag is
 * set, it calls startReport with the reopen flag. Otherwise it resumes playback by the same rule
 * as ResumeCallback.
 */
package app.lines;

import com.privivex.tv.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import androidx.media3.exoplayer.ExoPlayer;
import kotlin.jvm.internal.Ref;

public final class PlaybackResumeAction implements Function0 {
    public final PlayerActivity activity;
    public final Ref.BooleanRef completed;
    public final boolean reopen;

    public PlaybackResumeAction(PlayerActivity playerActivity, Ref.BooleanRef completed, boolean z) {
        this.activity = playerActivity;
        this.completed = completed;
        this.reopen = z;
    }

    @Override
    public final Object invoke() {
        PlayerActivity playerActivity = this.activity;
        if (playerActivity.tvMode) {
            playerActivity.restoreTvFocus();
        }
        if (this.completed.element) {
            playerActivity.startReport(this.reopen);
        } else if (this.reopen && playerActivity.loopIndex < 0) {
            ExoPlayer tracker = playerActivity.player;
            if (tracker != null) {
                tracker.play();
            }
        }
        return Unit.INSTANCE;
    }
}
