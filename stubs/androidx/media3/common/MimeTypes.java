// Stand-in for media3's MimeTypes (no decoding): classifies by prefix.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}

    public static boolean isAudio(String mime) {
        return mime != null && mime.startsWith("audio/");
    }

    public static boolean isVideo(String mime) {
        return mime != null && mime.startsWith("video/");
    }

    public static boolean isText(String mime) {
        return mime != null && (mime.startsWith("text/") || mime.equals("application/x-subrip")
                || mime.equals("application/ttml+xml"));
    }
}
