package app.lines;

import android.text.StaticLayout;

/** Two StaticLayouts, an upper and a lower one. */
public final class LayoutPair {
  /**
   * Both layouts are stored as given, and null is not rejected here.
   */
  public final StaticLayout upperLayout;
  public final StaticLayout lowerLayout;

  public LayoutPair(StaticLayout upperLayout, StaticLayout lowerLayout) {
    this.upperLayout = upperLayout;
    this.lowerLayout = lowerLayout;
  }
}
