/*
 * Stores the "boxes" preference as true exactly when the checked radio id equals the given
 * button's id, then runs the dialog's onClose callback.
 */
package app.lines;

import android.widget.RadioButton;
import android.widget.RadioGroup;

public final class BoxesRadioListener implements RadioGroup.OnCheckedChangeListener {
  public final SubtitleSettingsDialog settings;
  public final RadioButton button;

  public BoxesRadioListener(SubtitleSettingsDialog settings, RadioButton button) {
    this.settings = settings;
    this.button = button;
  }

  @Override
  public void onCheckedChanged(RadioGroup group, int id) {
    SubtitleSettingsDialog s = settings;
    s.prefsHolder.setBoolean("boxes", id == button.getId());
    s.onClose.invoke();
  }
}
