/*
 * Keeps eighteen subtitle display options in final fields, with value equality, hashing and a
 * readable string form. The full constructor rejects null for the five reference fields. The short
 * constructor fills every other option with fixed defaults and takes englishAbove and order from
 * its arguments unless mask bits override them. OrderComparator ranks languages by order, and
 * SubtitleUtils.sortByDisplayOrder reads englishAbove to choose which of English and the line's
 * language comes first.
 */
package app.lines;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import kotlin.jvm.internal.Intrinsics;
import java.util.Collections;

/** Display options for subtitle lines. */
public final class DisplaySettings {
  public final boolean furigana;
  public final boolean romaji;
  public final boolean english;
  public final boolean genders;
  public final boolean englishAbove;
  public final String furiganaScope;
  public final double rareBelowZipf;
  public final String romajiStyle;
  /**
   * SubtitleUtils.isKnownWord looks up a token's normalized lemma and then its normalized surface
   * in this set. The set is stored as given, not copied.
   */
  public final Set<String> known;
  public final List<String> others;
  public final boolean highlightRare;
  public final boolean karaoke;
  public final boolean speakerNames;
  public final boolean boxes;
  public final int background;
  public final float textScale;
  public final float rubyScale;
  /**
   * Language codes that OrderComparator ranks by their position here, ahead of every code that is
   * absent from this list.
   */
  public final List<String> order;

  public DisplaySettings(
      boolean furigana,
      boolean romaji,
      boolean english,
      boolean genders,
      boolean englishAbove,
      String furiganaScope,
      double rareBelowZipf,
      String romajiStyle,
      Set<String> known,
      List<String> others,
      boolean highlightRare,
      boolean karaoke,
      boolean speakerNames,
      boolean boxes,
      int background,
      float textScale,
      float rubyScale,
      List<String> order) {
    // Each check throws at once and names the parameter. A null therefore fails here rather than
    // later in hashCode, which calls hashCode on these fields without checking them.
    Intrinsics.checkNotNullParameter(furiganaScope, "furiganaScope");
    Intrinsics.checkNotNullParameter(romajiStyle, "romajiStyle");
    Intrinsics.checkNotNullParameter(known, "known");
    Intrinsics.checkNotNullParameter(others, "others");
    Intrinsics.checkNotNullParameter(order, "order");
    this.furigana = furigana;
    this.romaji = romaji;
    this.english = english;
    this.genders = genders;
    this.englishAbove = englishAbove;
    this.furiganaScope = furiganaScope;
    this.rareBelowZipf = rareBelowZipf;
    this.romajiStyle = romajiStyle;
    this.known = known;
    this.others = others;
    this.highlightRare = highlightRare;
    this.karaoke = karaoke;
    this.speakerNames = speakerNames;
    this.boxes = boxes;
    this.background = background;
    this.textScale = textScale;
    this.rubyScale = rubyScale;
    this.order = order;
  }

  /** Defaults; bit 0x10 of mask makes englishAbove false, bit 0x20000 uses an empty order. */
  public DisplaySettings(boolean englishAbove, ArrayList order, int mask) {
    // Example: mask 0x10 makes englishAbove false whatever is passed, mask 0x20010 also swaps
    // order for an empty list, and mask 0 keeps both arguments. Other bits are ignored. With bit
    // 0x20000 clear, a null order is rejected by the full constructor's check.
    this(
        true,
        true,
        true,
        true,
        (mask & 0x10) != 0 ? false : englishAbove,
        "all",
        4.0d,
        "macron",
        Collections.emptySet(),
        Collections.emptyList(),
        false,
        true,
        true,
        true,
        85,
        1.0f,
        1.0f,
        (mask & 0x20000) != 0 ? Collections.emptyList() : order);
  }

  /**
   * Compares all eighteen fields. Doubles and floats go through compare, so NaN equals NaN and 0.0
   * differs from -0.0, which agrees with Double.hashCode and Float.hashCode in hashCode. The
   * collections are compared with their own equals.
   */
  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (!(other instanceof DisplaySettings)) return false;
    DisplaySettings o = (DisplaySettings) other;
    if (furigana != o.furigana) return false;
    if (romaji != o.romaji) return false;
    if (english != o.english) return false;
    if (genders != o.genders) return false;
    if (englishAbove != o.englishAbove) return false;
    if (!Intrinsics.areEqual(furiganaScope, o.furiganaScope)) return false;
    if (Double.compare(rareBelowZipf, o.rareBelowZipf) != 0) return false;
    if (!Intrinsics.areEqual(romajiStyle, o.romajiStyle)) return false;
    if (!Intrinsics.areEqual(known, o.known)) return false;
    if (!Intrinsics.areEqual(others, o.others)) return false;
    if (highlightRare != o.highlightRare) return false;
    if (karaoke != o.karaoke) return false;
    if (speakerNames != o.speakerNames) return false;
    if (boxes != o.boxes) return false;
    if (background != o.background) return false;
    if (Float.compare(textScale, o.textScale) != 0) return false;
    if (Float.compare(rubyScale, o.rubyScale) != 0) return false;
    if (!Intrinsics.areEqual(order, o.order)) return false;
    return true;
  }

  /**
   * Folds the fields in the same order as equals, multiplying by 31 at each step. Any int overflow
   * simply wraps around.
   */
  @Override
  public int hashCode() {
    int result = Boolean.hashCode(furigana);
    result = 31 * result + Boolean.hashCode(romaji);
    result = 31 * result + Boolean.hashCode(english);
    result = 31 * result + Boolean.hashCode(genders);
    result = 31 * result + Boolean.hashCode(englishAbove);
    result = 31 * result + furiganaScope.hashCode();
    result = 31 * result + Double.hashCode(rareBelowZipf);
    result = 31 * result + romajiStyle.hashCode();
    result = 31 * result + known.hashCode();
    result = 31 * result + others.hashCode();
    result = 31 * result + Boolean.hashCode(highlightRare);
    result = 31 * result + Boolean.hashCode(karaoke);
    result = 31 * result + Boolean.hashCode(speakerNames);
    result = 31 * result + Boolean.hashCode(boxes);
    result = 31 * result + Integer.hashCode(background);
    result = 31 * result + Float.hashCode(textScale);
    result = 31 * result + Float.hashCode(rubyScale);
    result = 31 * result + order.hashCode();
    return result;
  }

  /**
   * The output starts with "Display(" rather than the class name, and it prints the collections
   * through their own toString.
   */
  @Override
  public String toString() {
    return "Display(furigana="
        + furigana
        + ", romaji="
        + romaji
        + ", english="
        + english
        + ", genders="
        + genders
        + ", englishAbove="
        + englishAbove
        + ", furiganaScope="
        + furiganaScope
        + ", rareBelowZipf="
        + rareBelowZipf
        + ", romajiStyle="
        + romajiStyle
        + ", known="
        + known
        + ", others="
        + others
        + ", highlightRare="
        + highlightRare
        + ", karaoke="
        + karaoke
        + ", speakerNames="
        + speakerNames
        + ", boxes="
        + boxes
        + ", background="
        + background
        + ", textScale="
        + textScale
        + ", rubyScale="
        + rubyScale
        + ", order="
        + order
        + ')';
  }
}
