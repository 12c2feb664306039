/*
 * Deferred action that moves a language entry one step in the settings dialog's list. Kind 0 calls
 * moveLanguage with -1, and any other kind calls it with +1, in both cases using the stored
 * position and list. It always returns Unit, so it fits Kotlin's no-argument callback type.
 */
package app.lines;

import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MoveTask implements Function0 {
  public final int kind; // 0=moveUp(-1), 1=moveDown(+1)
  public final SubtitleSettingsDialog settings;
  public final List items;
  public final int position;

  public MoveTask(SubtitleSettingsDialog settings, List items, int position, int kind) {
    this.kind = kind;
    this.settings = settings;
    this.items = items;
    this.position = position;
  }

  @Override
  public Object invoke() {
    switch (kind) {
      case 0:
        {
          SubtitleSettingsDialog s = settings;
          List it = items;
          int position = this.position;
          s.moveLanguage(position, -1, it);
          return Unit.INSTANCE;
        }
      default:
        {
          SubtitleSettingsDialog s = settings;
          List it = items;
          int position = this.position;
          s.moveLanguage(position, 1, it);
          return Unit.INSTANCE;
        }
    }
  }
}
