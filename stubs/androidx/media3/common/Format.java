// Stand-in for media3's Format (no decoding); width and height are -1 when unknown.
package androidx.media3.common;

public final class Format {
    public final String id;
    public final String sampleMimeType;
    public final String codecs;
    public final String language;
    public final int width;
    public final int height;

    public Format(String id, String sampleMimeType, String codecs, String language, int width, int height) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.language = language;
        this.width = width;
        this.height = height;
    }
}
