/*
 * Value holder whose constructor stores its arguments unchanged, except underline and label, which
 * the mask can only turn off. Nothing validates or copies the spans list, and tokenIndex may be
 * null.
 */
package app.lines;

import java.util.List;

import kotlin.Pair;

/** Text and styling for a rendered block; bits 0x80 and 0x100 of mask clear underline and label. */
public final class OverlayConfig {
  public final Integer tokenIndex;
  public final List<Pair<String, String>> spans;
  public final String romaji;
  public final int color;
  public final float width;
  public final boolean lineBreak;
  public final boolean blank;
  public final boolean underline;
  public final boolean label;

  public OverlayConfig(
      Integer tokenIndex,
      List<Pair<String, String>> spans,
      String romaji,
      int color,
      float width,
      boolean lineBreak,
      boolean blank,
      boolean underline,
      boolean label,
      int mask) {
    // Example: mask 0x80 forces underline false but keeps label, 0x180 clears both, and other bits
    // are ignored.
    boolean underlineValue = (mask & 0x80) != 0 ? false : underline;
    boolean labelValue = (mask & 0x100) != 0 ? false : label;
    this.tokenIndex = tokenIndex;
    this.spans = spans;
    this.romaji = romaji;
    this.color = color;
    this.width = width;
    this.lineBreak = lineBreak;
    this.blank = blank;
    this.underline = underlineValue;
    this.label = labelValue;
  }

}
