/*
 * A new instance is built for each call of SubtitleUtils.sortByDisplayOrder, which passes the same
 * list as secondaryOrder that it sorts.
 */
package app.lines;

import java.util.Comparator;
import java.util.List;
import kotlin.comparisons.ComparisonsKt;

/**
 * Comparator for language ordering based on display settings. Entries of settings.order come
 * first, then those of primaryOrder, then those of secondaryOrder.
 */
public final class OrderComparator implements Comparator {
  public final DisplaySettings settings;
  public final List primaryOrder;
  public final List secondaryOrder;

  public OrderComparator(DisplaySettings settings, List primaryOrder, List secondaryOrder) {
    this.settings = settings;
    this.primaryOrder = primaryOrder;
    this.secondaryOrder = secondaryOrder;
  }

  @Override
  public int compare(Object a, Object b) {
    String s = (String) a;
    List primaryOrder = this.primaryOrder;
    List secondaryOrder = this.secondaryOrder;
    DisplaySettings settings = this.settings;
    int i = settings.order.indexOf(s);
    if (i < 0) {
      int io = primaryOrder.indexOf(s);
      if (io < 0) {
        io = secondaryOrder.indexOf(s) + 2;
      }
      // The offset of 100 places codes missing from settings.order after those in it, as long as
      // settings.order has fewer than 100 entries. Example: with primaryOrder [en, ja], en ranks
      // 100 and ja ranks 101, and a code at index 3 of secondaryOrder ranks 3 + 2 + 100 = 105.
      i = io + 100;
    }
    Integer first = i;
    String t = (String) b;
    int j = settings.order.indexOf(t);
    if (j < 0) {
      j = primaryOrder.indexOf(t);
      if (j < 0) {
        j = secondaryOrder.indexOf(t) + 2;
      }
      j += 100;
    }
    return ComparisonsKt.compareValues(first, j);
  }
}
