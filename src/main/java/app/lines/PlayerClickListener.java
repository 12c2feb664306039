/*
 * One click listener class serves several player buttons, with the action code fixed at
 * construction. Code 0 opens settings. Code 1 pauses and shows a dialog. Code 2 starts a report.
 * Code 3 locks the screen. Code 4 tries picture-in-picture, and any other code unlocks. Locking
 * and unlocking share the locked flag with the gesture listener, which uses it to disable edge
 * seeking and to change what a single tap does.
 */
package app.lines;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.view.View;

import com.privivex.tv.PlayerActivity;

import kotlinx.coroutines.Job;
import androidx.media3.exoplayer.ExoPlayer;
import kotlin.ResultKt;

public final class PlayerClickListener implements View.OnClickListener {
    public final int action;
    public final PlayerActivity activity;

    public PlayerClickListener(PlayerActivity playerActivity, int i) {
        this.action = i;
        this.activity = playerActivity;
    }

    @Override
    public final void onClick(View view) {
        PlayerActivity playerActivity = this.activity;
        switch (this.action) {
            case 0:
                playerActivity.openSettings();
                return;
            case 1:
                ExoPlayer playerController = playerActivity.player;
                // The playing state is read before pausing, so DismissHandler resumes only if
                // playback was running; read after the pause, it would be false.
                boolean wasPlaying = playerController != null && playerController.isPlaying();
                if (playerController != null) {
                    playerController.pause();
                }
                // The message joins a string that depends on TV mode with a second string,
                // separated by a blank line; the positive button just closes the dialog, and
                // DismissHandler restores focus and playback.
                new AlertDialog.Builder(playerActivity)
                        .setTitle(2131492966)
                        .setMessage(
                            playerActivity.getString(playerActivity.tvMode ? 2131492967 : 2131492965) + "\n\n" + playerActivity.getString(2131492984)
                        )
                        .setPositiveButton(2131492964, null)
                        .setOnDismissListener(new DismissHandler(playerActivity, wasPlaying))
                        .show();
                return;
            case 2:
                playerActivity.startReport(null);
                return;
            case 3:
                // Locking hides and disables the controller, hides the toolbar, shows a bubble for
                // 1400 ms and then shows the unlock button.
                playerActivity.locked = true;
                playerActivity.view.hideController();
                playerActivity.view.setUseController(false);
                View toolbar = playerActivity.toolbar;
                toolbar.setVisibility(8);
                String lockedText = playerActivity.getString(2131492972);
                playerActivity.showBubble(lockedText, null);
                playerActivity.hideBubbleDelayed(1400L);
                playerActivity.showUnlockButton();
                return;
            case 4:
                if (playerActivity.canEnterPip()) {
                    PictureInPictureParams params = playerActivity.buildPipParams();
                    if (params != null) {
                        try {
                            playerActivity.enterPictureInPictureMode(params);
                        } catch (Throwable e) {
                            // A failure to enter picture-in-picture is ignored.
                            ResultKt.createFailure(e);
                        }
                    }
                }
                return;
            default:
                // Unlocking reverses case 3: it cancels unlockHideJob if there is one, hides the
                // unlock button, enables the controller again and shows a bubble hidden after 700
                // ms.
                playerActivity.locked = false;
                Job job = playerActivity.unlockHideJob;
                if (job != null) {
                    job.cancel(null);
                }
                View unlockButton = playerActivity.unlockButton;
                unlockButton.setVisibility(8);
                playerActivity.view.setUseController(true);
                String unlockedText = playerActivity.getString(2131493037);
                playerActivity.showBubble(unlockedText, null);
                playerActivity.hideBubbleDelayed(700L);
        }
    }
}
