/*
 * Turns touches on the player into actions. A double tap seeks ten seconds near a screen edge, or
 * toggles play and pause elsewhere. A confirmed single tap shows the unlock button when locked, or
 * toggles the controller in GESTURE mode. Every double tap with a player present shows a bubble
 * that is hidden 700 ms later.
 */
package app.lines;

import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.media3.ui.PlayerView;

import com.privivex.tv.PlayerActivity;

import androidx.media3.exoplayer.ExoPlayer;

public final class PlayerGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final PlayerActivity activity;

    public PlayerGestureListener(PlayerActivity playerActivity) {
        this.activity = playerActivity;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent e) {
        float rawX = e.getRawX();
        PlayerActivity playerActivity = this.activity;
        ExoPlayer playerController = playerActivity.player;
        if (playerController != null) {
            int widthPixels = playerActivity.getResources().getDisplayMetrics().widthPixels;
            StringBuilder message = new StringBuilder("double tap at ");
            // The tap is logged as a percentage of screen width, e.g. rawX 540 on a 1080-pixel
            // screen logs 50.
            message.append((int)(100.0F * rawX / (float)widthPixels));
            message.append("% of the width");
            AppLog.log(message.toString());
            // Near the left or right edge a double tap seeks, elsewhere it toggles playback.
            if (!playerActivity.locked && rawX < (float)widthPixels * 0.12F) {
                long position = playerController.getCurrentPosition() - 10000L;
                // A backward seek is clamped at 0; a forward seek is not clamped here.
                PlayerActivity.seekTo(playerController, position < 0L ? 0L : position);
                String backText = playerActivity.getString(2131492958);
                playerActivity.showBubble(backText, null);
            } else if (!playerActivity.locked && rawX > (float)widthPixels * 0.88F) {
                PlayerActivity.seekTo(playerController, playerController.getCurrentPosition() + 10000L);
                String forwardText = playerActivity.getString(2131492960);
                playerActivity.showBubble(forwardText, null);
            } else {
                if (playerController.isPlaying()) {
                    playerController.pause();
                } else {
                    playerController.play();
                }

                // The label is chosen from isPlaying as read after the toggle.
                String stateText = playerActivity.getString(playerController.isPlaying() ? 2131492962 : 2131492961);
                playerActivity.showBubble(stateText, null);
            }

            playerActivity.hideBubbleDelayed(700L);
        }

        return true;
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        // Returning true from onDown keeps the detector tracking the gesture so that taps and
        // double taps are reported.
        return true;
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent e) {
        PlayerActivity playerActivity = this.activity;
        if (playerActivity.locked) {
            playerActivity.showUnlockButton();
        } else if (playerActivity.mode == InteractionMode.GESTURE) {
            PlayerView playerView = playerActivity.view;
            if (playerView.isControllerFullyVisible()) playerView.hideController(); else playerView.showController();
        }
        return true;
    }
}
