package app.lines;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/**
 * Tells the callback when the report dialog closes without Send.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {

    public final Ref.BooleanRef state;
    public final Function1 callback;

    public DismissListener(Ref.BooleanRef state, Function1 callback) {
        this.state = state;
        this.callback = callback;
    }

    /**
     * Runs on every dismissal, including the one after Send. state.element tells the two apart.
     */
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // dismissed without Send
        if (!state.element) {
            Boolean canceled = false;
            // The callback gets false only on this path.
            callback.invoke(canceled);
        }
    }
}
