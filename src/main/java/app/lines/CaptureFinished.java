/*
 * Forwards a frame copy's boolean result to a FrameCapture once, using the shared BooleanRef so
 * that later results are dropped; a failed copy is logged and the capture still runs.
 */
package app.lines;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class CaptureFinished implements Function1 {
    public final FrameCapture capture;
    public final Ref.BooleanRef done;

    public CaptureFinished(Ref.BooleanRef done, FrameCapture frameCapture) {
        this.done = done;
        this.capture = frameCapture;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean copied = ((Boolean)obj).booleanValue();
        // Only the first result starts the capture.
        if (!done.element) {
            // The flag is set before the capture is invoked, so a second result finds it already
            // true.
            done.element = true;
            if (!copied) {
                AppLog.log("report: the video's frame could not be copied");
            }

            this.capture.invoke(copied);
        }

        return Unit.INSTANCE;
    }
}
