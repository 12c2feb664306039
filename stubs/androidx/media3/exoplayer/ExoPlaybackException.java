// Stand-in for media3's ExoPlaybackException (no decoding).
package androidx.media3.exoplayer;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;

public class ExoPlaybackException extends PlaybackException {
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;

    public final int type;
    public final Format rendererFormat;

    public ExoPlaybackException(String message, Throwable cause, int errorCode, int type, Format rendererFormat) {
        super(message, cause, errorCode);
        this.type = type;
        this.rendererFormat = rendererFormat;
    }
}
