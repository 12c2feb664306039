package app.lines;

import android.content.DialogInterface;

/**
 * Tells the callback when the report dialog closes without Send.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {

    public final k1.j_2 state;
    public final j1.l callback;

    public DismissListener(k1.j_2 state, j1.l callback) {
        this.state = state;
        this.callback = callback;
    }

    /**
     * Runs on every dismissal, including the one after Send. state.g tells the two apart.
     */
    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // dismissed without Send
        if (!state.g) {
            Boolean canceled = false;
            // The callback gets false only on this path.
            callback.a(canceled);
        }
    }
}
