// Stand-in for media3's PlayerView (no decoding): a SurfaceView plus a small play/pause bar.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.media3.common.Player;

public class PlayerView extends FrameLayout {
    private final SurfaceView surfaceView;
    private final LinearLayout controller;
    private final Button playPause;
    private final Player.Listener listener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updateButton();
        }
    };
    private final Runnable autoHide = this::hideController;
    private Player player;
    private boolean useController = true;
    private ControllerVisibilityListener visibilityListener;

    /** Told each time the controller shows or hides. */
    public interface ControllerVisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controller = new LinearLayout(context);
        controller.setOrientation(LinearLayout.HORIZONTAL);
        playPause = new Button(context);
        playPause.setOnClickListener(v -> togglePlayback());
        controller.addView(playPause);
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        updateButton();
    }

    public View getVideoSurfaceView() {
        return surfaceView;
    }

    public void setPlayer(Player player) {
        if (this.player == player) return;
        if (this.player != null) this.player.removeListener(listener);
        this.player = player;
        if (player != null) player.addListener(listener);
        updateButton();
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
        if (!useController) hideController();
    }

    public boolean getUseController() {
        return useController;
    }

    public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
        visibilityListener = listener;
    }

    /** Shows the controller; like the real one, it hides itself after 5 s. */
    public void showController() {
        if (!useController) return;
        setControllerVisibility(View.VISIBLE);
        removeCallbacks(autoHide);
        postDelayed(autoHide, 5000);
    }

    public void hideController() {
        removeCallbacks(autoHide);
        setControllerVisibility(View.GONE);
    }

    private void setControllerVisibility(int visibility) {
        if (controller.getVisibility() == visibility) return;
        controller.setVisibility(visibility);
        if (visibilityListener != null) visibilityListener.onVisibilityChanged(visibility);
    }

    public boolean isControllerFullyVisible() {
        return controller.getVisibility() == View.VISIBLE;
    }

    private void togglePlayback() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
            return;
        }
        // Like the real play button: retry after an error, restart after the end.
        if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
        if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
        player.play();
    }

    private void updateButton() {
        playPause.setText(player != null && player.isPlaying() ? "Pause" : "Play");
    }
}
