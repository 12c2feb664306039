package app.lines;

import android.content.DialogInterface;

/** Runs the given callback when the dialog is dismissed. */
public final class DismissListener2 implements android.content.DialogInterface.OnDismissListener {
  public final j1.a_2 action;

  public DismissListener2(j1.a_2 action) {
    this.action = action;
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // This runs for every dismissal, whether the dialog is cancelled, closed by back, or dismissed
    // in code.
    action.c();
  }
}
