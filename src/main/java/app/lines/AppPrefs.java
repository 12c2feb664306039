package app.lines;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import kotlin.text.StringsKt;

/**
 * Wrapper over the app's shared preferences: the "display" file when built from an activity,
 * the "account" file when built from a plain context.
 */
public final class AppPrefs {
    public final SharedPreferences prefs;

    public AppPrefs(Activity context) {
        this.prefs = context.getSharedPreferences("display", 0);
    }

    /**
     * Builds an ApiClient from two TokenPreferenceAction objects over these preferences, with
     * modes 0 and 1.
     */
    public ApiClient apiClient() {
        return new ApiClient(
                new TokenPreferenceAction(this, 0),
                new TokenPreferenceAction(this, 1));
    }

    /** The comma-separated "order" entry as a list, empty parts left out. */
    public ArrayList getOrder() {
        // A missing entry gives an empty list. "a,,b," gives [a, b].
        String string = this.prefs.getString("order", "");
        Iterable xs = StringsKt.split(string, new char[]{','}, false, 0);
        ArrayList dest = new ArrayList();
        for (Object element : xs) {
            if (((String) element).length() > 0) dest.add(element);
        }
        return dest;
    }

    public void setBoolean(String key, boolean on) {
        this.prefs.edit().putBoolean(key, on).apply();
    }

    /**
     * Overload choice follows the static type. An Activity argument selects the "display" file
     * unless it is cast to Context.
     */
    public AppPrefs(Context context) {
        this.prefs = context.getSharedPreferences("account", 0);
    }
}
