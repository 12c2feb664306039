/*
 * Holds the given ArrayList itself, not a copy, as its only field.
 */
package app.lines;

import java.util.ArrayList;

public final class LineList {
  public final ArrayList items;

  public LineList(ArrayList items) {
    this.items = items;
  }
}
