package app.lines;

import java.util.List;

import kotlin.Pair;

/** Text and styling for a rendered block; bits 0x80 and 0x100 of mask clear underline and shadow. */
public final class OverlayConfig {
  public final Integer lineLimit;
  public final List<Pair<String, String>> spans;
  public final String text;
  public final int start;
  public final float scale;
  public final boolean bold;
  public final boolean italic;
  public final boolean underline;
  public final boolean shadow;

  public OverlayConfig(
      Integer lineLimit,
      List<Pair<String, String>> spans,
      String text,
      int start,
      float scale,
      boolean bold,
      boolean italic,
      boolean underline,
      boolean shadow,
      int mask) {
    // A set mask bit always overrides the passed flag. The flag counts only when its bit is clear.
    boolean underlineValue = (mask & 0x80) != 0 ? false : underline;
    boolean shadowValue = (mask & 0x100) != 0 ? false : shadow;
    this.lineLimit = lineLimit;
    this.spans = spans;
    this.text = text;
    this.start = start;
    this.scale = scale;
    this.bold = bold;
    this.italic = italic;
    this.underline = underlineValue;
    this.shadow = shadowValue;
  }

}
