// Stand-in for media3's MimeTypes (no decoding): classifies by prefix.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}

    public static boolean isAudio(String mime) {
        return mime != null && mime.startsWith("audio/");
    }
}
