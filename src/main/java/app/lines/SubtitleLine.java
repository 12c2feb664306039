package app.lines;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

/** One subtitle line's JSON with its index and start time; {@link #cachedTime} starts out null. */
public final class SubtitleLine {
  public final JSONObject line;
  public final int index;
  public final long startTime;
  /**
   * This is the only mutable field. It is a boxed Long so that null can stand for no cached value.
   */
  public Long cachedTime;

  public SubtitleLine(JSONObject line, int index, long startTime) {
    Intrinsics.checkNotNullParameter(line, "line");
    this.line = line;
    this.index = index;
    this.startTime = startTime;
    this.cachedTime = null;
  }
}
