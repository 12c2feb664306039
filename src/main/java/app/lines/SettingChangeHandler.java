/*
 * One class covers the setting callbacks, chosen by kind. Kinds 0 to 3, 7 and any other value take
 * a Boolean and store it with setBoolean under their key. Kinds 4 to 6 take an Integer percent and
 * write it, clamped, directly to SharedPreferences. A value of the wrong type for its kind throws
 * ClassCastException, and a null value throws when it is unboxed.
 */
package app.lines;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

/** Function impls that store a settings-dialog change in the preferences. */
public final class SettingChangeHandler implements Function1 {
  public final int kind; // 0=FuriganaChanged, 1=KaraokeChanged, 2=GendersChanged, 3=SpeakersChanged, 4=RubySizeChanged, 5=BackgroundChanged, 6=TextSizeChanged, 7=RomajiChanged, 8=HighlightRareChanged
  public final SubtitleSettingsDialog settings;

  public SettingChangeHandler(SubtitleSettingsDialog settings, int kind) {
    this.kind = kind;
    this.settings = settings;
  }

  @Override
  public Object invoke(Object v) {
    switch (kind) {
      case 0:
        {
          boolean on = (Boolean) v;
          settings.prefsHolder.setBoolean("furigana", on);
          return Unit.INSTANCE;
        }
      case 1:
        {
          boolean on = (Boolean) v;
          settings.prefsHolder.setBoolean("karaoke", on);
          return Unit.INSTANCE;
        }
      case 2:
        {
          boolean on = (Boolean) v;
          settings.prefsHolder.setBoolean("genders", on);
          return Unit.INSTANCE;
        }
      case 3:
        {
          boolean on = (Boolean) v;
          settings.prefsHolder.setBoolean("speakerNames", on);
          return Unit.INSTANCE;
        }
      case 4:
        {
          // Example: 120 becomes 1.2f, 50 gives 0.5f and is raised to 0.8f, and 200 gives 2.0f and
          // is lowered to 1.6f.
          int pct = (Integer) v;
          // apply updates the in-memory preferences at once and writes them to disk in the
          // background, so a read straight afterwards already sees the new value.
          settings
              .prefsHolder
              .prefs
              .edit()
              .putFloat("rubyScale", RangesKt.coerceIn(pct / 100.0f, 0.8f, 1.6f))
              .apply();
          return Unit.INSTANCE;
        }
      case 5:
        {
          // Stored as an int percent, unlike the two scales: 130 is saved as 100 and -5 as 0.
          int pct = (Integer) v;
          settings.prefsHolder.prefs
              .edit()
              .putInt("background", RangesKt.coerceIn(pct, 0, 100))
              .apply();
          return Unit.INSTANCE;
        }
      case 6:
        {
          // Example: 60 gives 0.6f and is raised to 0.7f, while 150 stays 1.5f.
          int pct = (Integer) v;
          settings.prefsHolder.prefs
              .edit()
              .putFloat("textScale", RangesKt.coerceIn(pct / 100.0f, 0.7f, 1.5f))
              .apply();
          return Unit.INSTANCE;
        }
      case 7:
        {
          boolean on = (Boolean) v;
          settings.prefsHolder.setBoolean("romaji", on);
          return Unit.INSTANCE;
        }
      default:
        {
          boolean on = (Boolean) v;
          settings.prefsHolder.setBoolean("highlightRare", on);
          return Unit.INSTANCE;
        }
    }
  }
}
