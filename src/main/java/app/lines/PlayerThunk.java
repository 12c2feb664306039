/*
 * Zero-argument action whose kind selects one of two effects. Kind 0 sets the shared BooleanRef to
 * true. Any other kind gives the lines view a fresh display from the activity and then lays out
 * the lines again.
 */
package app.lines;

import com.privivex.tv.LinesView;
import com.privivex.tv.PlayerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Kind 0 expects a Ref.BooleanRef as target; any other kind expects a PlayerActivity, and a
 * mismatched target throws ClassCastException.
 */
public final class PlayerThunk implements Function0 {
    public final int kind;
    public final Object target;

    public PlayerThunk(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                ((Ref.BooleanRef)this.target).element = true;
                break;
            default:
                PlayerActivity playerActivity = (PlayerActivity)this.target;
                LinesView linesView = playerActivity.linesView;
                // The display is set before relayoutLines runs, so the layout pass sees the new
                // display.
                linesView.setDisplay(playerActivity.linesDisplay());
                playerActivity.relayoutLines();
        }
        return unit;
    }
}
