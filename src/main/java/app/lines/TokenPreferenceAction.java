/*
 * Zero-argument action on AppPrefs chosen by kind: 0 returns the stored token string, or null if
 * it is absent, and any other kind clears every entry in the preferences.
 */
package app.lines;

import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class TokenPreferenceAction implements Function0 {
    public final int kind;
    public final AppPrefs store;

    public TokenPreferenceAction(AppPrefs appPrefs, int i) {
        this.kind = i;
        this.store = appPrefs;
    }

    @Override
    public final Object invoke() {
        Object result;
        switch (this.kind) {
            case 0:
                result = this.store.prefs.getString("token", null);
                break;
            default:
                SharedPreferences.Editor editor = this.store.prefs.edit();
                editor.clear();
                // apply writes in the background, so the cleared values are visible in memory at
                // once but may reach disk later.
                editor.apply();
                result = Unit.INSTANCE;
        }
        return result;
    }
}
