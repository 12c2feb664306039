package app.lines;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privivex.tv.MainActivity;

public final class SubmitClickListener implements View.OnClickListener {
    public final Button button;
    public final TextView label;
    public final MainActivity activity;
    public final k1.l callback;
    public final EditText input;
    public SubmitClickListener(Button button, TextView label, MainActivity activity, k1.l callback, EditText input) {
        this.button = button;
        this.label = label;
        this.activity = activity;
        this.callback = callback;
        this.input = input;
    }

    @Override
    public final void onClick(View v2) {
        final int marker = MainActivity.initMarker;
        button.setEnabled(false);
        label.setText(2131493028);
        p1.u_2.k(activity.scope, new SignInTask(activity, callback, input, label, button, null));
    }
}
