package app.lines;

import android.content.DialogInterface;
import kotlin.jvm.functions.Function0;

/** Runs the given callback when the dialog is dismissed. */
public final class DismissListener2 implements android.content.DialogInterface.OnDismissListener {
  public final Function0 action;

  public DismissListener2(Function0 action) {
    this.action = action;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // This runs for every dismissal, whether the dialog is cancelled, closed by back, or dismissed
    // in code.
    action.invoke();
  }
}
