package app.lines;

import android.content.Context;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekListener implements SeekBar.OnSeekBarChangeListener {
  public final TextView label;
  public final SubtitleSettingsDialog settings;
  public final int labelResId;
  public final j1.l converter;
  public final int offset;
  public final j1.l onChange;

  public SeekListener(
      TextView label,
      SubtitleSettingsDialog settings,
      int labelResId,
      j1.l converter,
      int offset,
      j1.l onChange) {
    this.label = label;
    this.settings = settings;
    this.labelResId = labelResId;
    this.converter = converter;
    this.offset = offset;
    this.onChange = onChange;
  }

  @Override
  public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    k1.g_2.e(bar, "bar");
    TextView l = label;
    SubtitleSettingsDialog s = settings;
    Context ctx = s.activity;
    // The offset shifts the slider's range. For example, progress 50 with offset 70 gives 120.
    String text = ctx.getString(labelResId, converter.a(Integer.valueOf(progress + offset)));
    l.setText(text);
    if (fromUser) {
      // The same shifted value goes to both the label converter and onChange.
      onChange.a(Integer.valueOf(progress + offset));
      s.onClose.c();
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar bar) {
    k1.g_2.e(bar, "bar");
  }

  @Override
  public void onStopTrackingTouch(SeekBar bar) {
    k1.g_2.e(bar, "bar");
  }
}
