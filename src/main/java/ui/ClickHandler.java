/*
 * A click listener whose action is chosen by a kind number fixed at construction; the target is
 * cast on each click to the type that kind needs.
 */
package ui;

import android.view.View;

import app.lines.SubtitleSettingsDialog;
import kotlin.jvm.functions.Function0;

/** Kind 5 runs the Function0 target; any other kind dismisses the settings dialog target. */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // A kind and target that do not match fail with ClassCastException at click time.
        switch (kind) {
            case 5:
                ((Function0) target).invoke();
                return;
            default:
                ((SubtitleSettingsDialog) target).dialog.dismiss();
        }
    }
}
