/*
 * One-argument Kotlin callback whose mode decides how target and the argument are read: 0 takes a
 * confirmation answer for a main activity, 1 applies a playback speed to a player activity, and
 * any other mode formats an intent extra. Each branch casts both, so mode, target and argument
 * must agree.
 */
package app.lines;

import android.content.Intent;
import android.os.BaseBundle;
import android.widget.Button;

import com.privivex.tv.MainActivity;
import com.privivex.tv.PlayerActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import androidx.media3.exoplayer.ExoPlayer;

public final class MultiCallback implements Function1 {
    public final int mode;
    public final Object target;


    public MultiCallback(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }
    @Override
    public final Object invoke(Object p1) {
        Unit u = Unit.INSTANCE;
        Object target = this.target;
        switch(mode) {
            case 0: {
                final boolean answer = (Boolean) p1;
                if (answer) {
                    final MainActivity activity = (MainActivity) target;
                    // Only a true answer clears the saved moment and hides the button (8 is
                    // View.GONE); false leaves both unchanged.
                    activity.getSharedPreferences("last", 0).edit().remove("moment").apply();
                    final Button b = (Button) activity.findViewById(2131165334);
                    b.setVisibility(8);
                }
                return u;
            }
            case 1: {
                float speed = (Float) p1;
                PlayerActivity activity = (PlayerActivity) target;
                // The speed is stored on the activity even when no player exists yet.
                activity.playbackSpeed = speed;
                ExoPlayer player = activity.player;
                if (player != null) {
                    player.setPlaybackSpeed(speed);
                }
                return u;
            }
            default: {
                // Formats an intent extra as "key=value".
                String key = (String) p1;
                BaseBundle extras = ((Intent) target).getExtras();
                // Missing extras or a missing key yield the text "null", as in "id=null"; with id
                // set to 5 the result is "id=5".
                return key + "=" + String.valueOf(extras != null ? extras.get(key) : null);
            }
        }
    }

}
