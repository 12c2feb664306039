// Stand-in for media3's ExoPlayer (no decoding): the builder returns a player that plays JSON descriptions.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.Player;

public interface ExoPlayer extends Player {
    final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ExoPlayer build() {
            return new DescriptionPlayer(context);
        }
    }
}
