/*
 * One-argument formatter whose kind picks the conversion. Kind 0 gives a cue's text or an empty
 * string. Kind 1 reads the surface field, and kind 2 maps a key to its display name. Kinds 3 and 6
 * return Unit, and the rest add a percent sign to an integer.
 */
package app.lines;

import com.privivex.tv.PlayerActivity;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import org.json.JSONObject;
import androidx.media3.common.text.Cue;

public final class ValueFormatter implements Function1 {
    public final int kind;

    public ValueFormatter(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        String formatted = null;
        switch (this.kind) {
            case 0:
                Cue holder = (Cue)obj;
                CharSequence text = holder.text;
                if (text != null) {
                    String value = text.toString();
                    formatted = value;
                    if (value == null) {
                        formatted = "";
                    }
                } else {
                    formatted = "";
                }
                return formatted;
            case 1:
                JSONObject json = (JSONObject)obj;
                // optString returns an empty string when the field is missing, so this branch does
                // not return null.
                formatted = json.optString("surface");
                return formatted;
            case 2:
                String key = (String)obj;
                // A key with no entry in displayNames is returned unchanged.
                String name = (String)((Map)PlayerActivity.displayNames).get(key);
                formatted = key;
                if (name != null) {
                    formatted = name;
                }
                return formatted;
            case 3:
                // The value is ignored.
                return unit;
            case 4:
                // An argument of 75 gives 75%; a null argument throws NullPointerException when it
                // is unboxed.
                return ((Integer)obj).intValue() + "%";
            case 5:
                return ((Integer)obj).intValue() + "%";
            case 6:
                // The value is ignored.
                return unit;
            default:
                return ((Integer)obj).intValue() + "%";
        }
    }
}
