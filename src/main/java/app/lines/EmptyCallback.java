/*
 * Zero-argument Kotlin callback holding a mode chosen at construction; invoke returns Unit for
 * every mode, so it fits wherever a no-result Function0 is expected.
 */
package app.lines;

import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class EmptyCallback implements Function0 {
    public final int mode;


    public EmptyCallback(int mode) {
        this.mode = mode;
    }
    @Override
    public final Object invoke() {
        Unit u = Unit.INSTANCE;
        switch(mode) {
            case 0:
                break;
            default: {
                List options = SubtitleSettingsDialog.speeds;
                break;
            }
        }

        return u;
    }
}
