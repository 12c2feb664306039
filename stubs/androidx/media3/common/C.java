// Stand-in for media3's C constants (no decoding).
package androidx.media3.common;

public final class C {
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {}
}
