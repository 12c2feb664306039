// Stand-in for media3's TrackGroup (no decoding).
package androidx.media3.common;

public final class TrackGroup {
    public final int type;
    public final int length;
    private final Format[] formats;

    /**
     * The type is passed in, whereas media3 derives it from the first format's MIME type.
     */
    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = formats.clone();
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
