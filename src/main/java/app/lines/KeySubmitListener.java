/*
 * Handles a click on the key form. It stores the trimmed key text in a shared reference, disables
 * the save button, shows the key_ok status and launches ResendVerificationTask on the activity's
 * coroutine scope. The task is given that same reference and those same views, so the key it sees
 * is the one stored here.
 */
package app.lines;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

import com.privivex.tv.MainActivity;
import com.privivex.tv.R;
import kotlin.text.StringsKt;

public final class KeySubmitListener implements View.OnClickListener {
  public final Ref.ObjectRef keyHolder;
  public final EditText keyInput;
  public final Button saveButton;
  public final TextView statusText;
  public final MainActivity activity;
  public final View progressView;
  public final EditText endpointInput;

  public KeySubmitListener(
      Ref.ObjectRef keyHolder,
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
    // Trimming means spaces pasted around the key are dropped before the key is stored. The Ref is
    // shared with whoever built this listener.
    keyHolder.element = StringsKt.trim(keyInput.getText().toString()).toString();
    saveButton.setEnabled(false);
    statusText.setText(R.string.key_ok);
    MainActivity activity = this.activity;
    // The empty context and default start run the coroutine in the scope's own context and
    // schedule it at once. onClick returns without waiting for it.
    BuildersKt.launch(
        activity.scope,
        EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
        new ResendVerificationTask(
            activity, keyHolder, statusText, progressView, endpointInput, saveButton));
  }
}
