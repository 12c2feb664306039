package app.lines;

import core.Unit;
import functions.OneArgFunction;
import runtime.BooleanHolder;

/**
 * Guards the capture so it runs at most once per shared done flag.
 */
public final class CaptureFinished implements OneArgFunction {
    public final FrameCapture capture;
    public final BooleanHolder done;

    public CaptureFinished(BooleanHolder booleanHolder, FrameCapture frameCapture) {
        this.done = booleanHolder;
        this.capture = frameCapture;
    }

    @Override
    public final Object invoke(Object obj) {
        boolean copied = ((Boolean)obj).booleanValue();
        BooleanHolder holder = this.done;
        // Only the first result starts the capture.
        if (!holder.value) {
            holder.value = true;
            // A failed copy is only logged; the capture still runs and draws the lines without the
            // video.
            if (!copied) {
                AppLog.log("report: the video's frame could not be copied");
            }

            this.capture.invoke(copied);
        }

        return Unit.INSTANCE;
    }
}
