package app.lines;

import android.widget.CompoundButton;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

/** A checked-change listener that applies a Boolean setting and then notifies the dialog. */
public final class ToggleListener implements CompoundButton.OnCheckedChangeListener {
  public final int kind; // 0=apply via payload function, else language toggle (payload=lang)
  public final Object payload;
  public final SubtitleSettingsDialog settings;

  public ToggleListener(Object payload, SubtitleSettingsDialog settings, int kind) {
    this.kind = kind;
    this.payload = payload;
    this.settings = settings;
  }

  @Override
  public void onCheckedChanged(CompoundButton button, boolean checked) {
    switch (kind) {
      case 0:
        {
          // For kind 0 the payload must be a Function1. For every other kind it must be a String
          // language code.
          Function1 f = (Function1) payload;
          f.invoke(Boolean.valueOf(checked));
          settings.onClose.invoke();
          return;
        }
      default:
        {
          String lang = (String) payload;
          SubtitleSettingsDialog me = settings;
          if (Intrinsics.areEqual(lang, "en")) {
            me.prefsHolder.setBoolean("english", checked);
          } else {
            AppPrefs prefsHolder = me.prefsHolder;
            prefsHolder.prefs
                .edit()
                .putBoolean("other_".concat(lang), checked)
                .apply();
          }
          // The dialog callback runs for both branches, after the preference is written.
          me.onClose.invoke();
          return;
        }
    }
  }
}
