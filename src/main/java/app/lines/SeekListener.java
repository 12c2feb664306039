/*
 * Connects a SeekBar to a dialog setting. Every progress change updates the label from labelResId,
 * formatted with converter applied to progress plus offset. Only changes made by the user pass
 * that same shifted value to onChange and then run the dialog's onClose. Touch start and stop do
 * nothing beyond their null checks.
 */
package app.lines;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

public final class SeekListener implements SeekBar.OnSeekBarChangeListener {
  public final TextView label;
  public final SubtitleSettingsDialog settings;
  public final int labelResId;
  public final Function1 converter;
  public final int offset;
  public final Function1 onChange;

  public SeekListener(
      TextView label,
      SubtitleSettingsDialog settings,
      int labelResId,
      Function1 converter,
      int offset,
      Function1 onChange) {
    this.label = label;
    this.settings = settings;
    this.labelResId = labelResId;
    this.converter = converter;
    this.offset = offset;
    this.onChange = onChange;
  }

  @Override
  public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    Intrinsics.checkNotNullParameter(bar, "bar");
    TextView l = label;
    SubtitleSettingsDialog s = settings;
    Context ctx = s.activity;
    // Example: with offset 50 and progress 30, both converter and onChange get 80, so the bar's
    // zero maps to a setting of 50.
    String text = ctx.getString(labelResId, converter.invoke(Integer.valueOf(progress + offset)));
    l.setText(text);
    // A programmatic setProgress updates the label but stores nothing.
    if (fromUser) {
      onChange.invoke(Integer.valueOf(progress + offset));
      s.onClose.invoke();
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar bar) {
    Intrinsics.checkNotNullParameter(bar, "bar");
  }

  @Override
  public void onStopTrackingTouch(SeekBar bar) {
    Intrinsics.checkNotNullParameter(bar, "bar");
  }
}
