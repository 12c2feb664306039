package app.lines;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ArrayDeque;

/**
 * Process-wide log: every message goes to logcat under "PolyglotPlayer", and the last 80
 * are kept in memory with their time.
 */
public final class AppLog {
    public static final AppLog INSTANCE = new AppLog();
    /**
     * At most 80 entries are kept. Older ones are dropped from the front.
     */
    private static final int limit = 80;
    public static final ArrayDeque<String> logLines = new ArrayDeque<String>();

    /**
     * SimpleDateFormat is not thread-safe. It is used only inside the synchronized write.
     */
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);

    /** Logs the message at info level. */
    public static void log(String message) {
        // Goes through write, so it is synchronized and kept in memory as well.
        INSTANCE.write(message, false);
    }

    /** Logs the message, as a warning when isError is set, and keeps it in memory. */
    public final synchronized void write(String message, boolean isError) {
        if (isError) {
            Log.w("PolyglotPlayer", message);
        } else {
            Log.i("PolyglotPlayer", message);
        }
        // Each entry is prefixed with the time of day only, in the device time zone.
        StringBuilder append = new StringBuilder().append(timeFormat.format(new Date())).append(' ');
        logLines.addLast(append.append(message).toString());
        // Removes from the front until the limit holds. After one addition, normally one entry
        // goes.
        do {
            ArrayDeque<String> list = logLines;
            if (list.size() <= limit) {
                return;
            }
            list.removeFirst();
        } while (true);
    }
}
