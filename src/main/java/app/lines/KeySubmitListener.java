package app.lines;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.privivex.tv.MainActivity;
import com.privivex.tv.R;

public final class KeySubmitListener implements View.OnClickListener {
  public final k1.l keyHolder;
  public final EditText keyInput;
  public final Button saveButton;
  public final TextView statusText;
  public final MainActivity activity;
  public final View progressView;
  public final EditText endpointInput;

  public KeySubmitListener(
      k1.l keyHolder,
      EditText keyInput,
      Button saveButton,
      TextView statusText,
      MainActivity activity,
      View progressView,
      EditText endpointInput) {
    this.keyHolder = keyHolder;
    this.keyInput = keyInput;
    this.saveButton = saveButton;
    this.statusText = statusText;
    this.activity = activity;
    this.progressView = progressView;
    this.endpointInput = endpointInput;
  }

  @Override
  public void onClick(View v) {
    int mode = MainActivity.mode;
    // The typed text is stored in keyHolder before the task is launched, and that same keyHolder
    // is handed to the task.
    keyHolder.h = o1.d_2.a0(keyInput.getText().toString()).toString();
    // Save is disabled before the launch. The task receives the button, so the button is not
    // re-enabled here.
    saveButton.setEnabled(false);
    // The status text is set before the task runs.
    statusText.setText(R.string.key_ok);
    MainActivity activity = this.activity;
    p1.u_2.k(
        activity.scope,
        new ResendVerificationTask(
            activity, keyHolder, statusText, progressView, endpointInput, saveButton, null));
  }
}
