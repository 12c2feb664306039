package app.lines;

import java.util.ArrayList;

import org.json.JSONObject;

/** One sentence laid out for drawing: its rows (LineList or LayoutPair), row step and size. */
public final class SentenceLayout {
  public final int index;
  public final JSONObject sentence;
  public final ArrayList rows;
  public final float rowStep;
  public final float topPadding;
  public final float blockHeight;
  public final float width;

  public SentenceLayout(
      int index,
      JSONObject sentence,
      ArrayList rows,
      float rowStep,
      float topPadding,
      float blockHeight,
      float width) {
    this.index = index;
    this.sentence = sentence;
    this.rows = rows;
    this.rowStep = rowStep;
    this.topPadding = topPadding;
    this.blockHeight = blockHeight;
    this.width = width;
  }
}
