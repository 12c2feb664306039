package app.lines;

import com.privivex.tv.PlayerActivity;

import core.Unit;
import functions.ZeroArgFunction;
import playback.PlaybackTracker;
import runtime.BooleanHolder;

/**
 * Runs when the report flow ends: either starts the report or resumes playback, never both.
 */
public final class PlaybackResumeAction implements ZeroArgFunction {
    public final PlayerActivity activity;
    public final BooleanHolder completed;
    public final boolean reopen;

    public PlaybackResumeAction(PlayerActivity playerActivity, BooleanHolder booleanHolder, boolean z) {
        this.activity = playerActivity;
        this.completed = booleanHolder;
        this.reopen = z;
    }

    @Override
    public final Object invoke() {
        PlayerActivity playerActivity = this.activity;
        // In TV mode focus is restored first, so remote navigation still works after the dialog.
        if (playerActivity.tvMode) {
            playerActivity.restoreTvFocus();
        }
        if (this.completed.value) {
            playerActivity.startReport(this.reopen);
        } else if (this.reopen && playerActivity.loopIndex < 0) {
            PlaybackTracker tracker = playerActivity.player;
            if (tracker != null) {
                tracker.play();
            }
        }
        return Unit.INSTANCE;
    }
}
