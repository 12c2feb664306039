/*
 * Starts a sign-in attempt on click: it disables the submit button, puts a status string in the
 * label, and launches SignInTask on the activity's coroutine scope with the input field and the
 * shared callback holder.
 */
package app.lines;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import kotlin.jvm.internal.Ref;

import com.privivex.tv.MainActivity;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

public final class SubmitClickListener implements View.OnClickListener {
    public final Button button;
    public final TextView label;
    public final MainActivity activity;
    public final Ref.ObjectRef callback;
    public final EditText input;
    public SubmitClickListener(Button button, TextView label, MainActivity activity, Ref.ObjectRef callback, EditText input) {
        this.button = button;
        this.label = label;
        this.activity = activity;
        this.callback = callback;
        this.input = input;
    }

    @Override
    public final void onClick(View v2) {
        // Disabling first keeps further clicks from launching a second task; nothing here
        // re-enables the button, so the task receives it along with the label.
        button.setEnabled(false);
        label.setText(2131493028);
        BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SignInTask(activity, callback, input, label, button));
    }
}
