/*
 * Orders JSON objects so that the one identical by reference to pinned sorts ahead of the others.
 * Every other pair compares equal.
 */
package app.lines;

import java.util.Comparator;

import org.json.JSONObject;
import kotlin.comparisons.ComparisonsKt;

public final class PinnedLastComparator implements Comparator {
    public final JSONObject pinned;

    public PinnedLastComparator(JSONObject pinned) {
        this.pinned = pinned;
    }

    @Override
    public final int compare(Object a, Object b) {
        return ComparisonsKt.compareValues(((JSONObject)b) == this.pinned,
                ((JSONObject)a) == this.pinned);
    }
}
