/*
 * Each listener is bound to one button and its index. The order of steps matters because the loop
 * also dims the clicked button, which is then restored to full opacity. Finally the entry of
 * speeds at index is sent to onSpeed.
 */
package app.lines;

import android.view.View;
import android.widget.Button;

import java.util.ArrayList;

/** Highlights the clicked tab, dims the others and applies the tab's value. */
public final class TabClickListener implements View.OnClickListener {
  public final ArrayList buttons;
  public final Button button;
  public final SubtitleSettingsDialog settings;
  public final int index;

  public TabClickListener(
      ArrayList buttons, Button button, SubtitleSettingsDialog settings, int index) {
    this.buttons = buttons;
    this.button = button;
    this.settings = settings;
    this.index = index;
  }

  @Override
  public void onClick(View v) {
    for (Object o : buttons) {
      Button b = (Button) o;
      b.setAlpha(0.6f);
    }
    button.setAlpha(1.0f);
    settings.onSpeed.invoke(SubtitleSettingsDialog.speeds.get(index));
  }
}
