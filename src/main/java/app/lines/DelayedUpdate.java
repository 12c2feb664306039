/*
 * Runs one of two deferred UI updates on a PlayerActivity, chosen by kind: 0 requests a new layout
 * of the lines view, and any other value hides the bubble.
 */
package app.lines;

import android.view.View;

import com.privivex.tv.LinesView;
import com.privivex.tv.PlayerActivity;

public final class DelayedUpdate implements Runnable {
    public final int kind;
    public final PlayerActivity activity;

    public DelayedUpdate(PlayerActivity playerActivity, int i) {
        this.kind = i;
        this.activity = playerActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LinesView linesView = this.activity.linesView;
                linesView.requestLayout();
                break;
            default:
                PlayerActivity playerActivity = this.activity;
                // A held bubble stays visible; 8 is View.GONE.
                if (!playerActivity.bubbleHeld) {
                    View bubble = playerActivity.bubble;
                    bubble.setVisibility(8);
                }
        }
    }
}
