/*
 * Turns a PixelCopy completion code into the boolean that CaptureFinished expects: 0
 * (PixelCopy.SUCCESS) becomes true, and every other code becomes false.
 */
package app.lines;

import android.view.PixelCopy;

public final class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener {
    public final CaptureFinished callback;

    public PixelCopyListener(CaptureFinished captureFinished) {
        this.callback = captureFinished;
    }

    @Override
    public final void onPixelCopyFinished(int i) {
        CaptureFinished finished = this.callback;
        boolean succeeded;
        if (i == 0) {
            succeeded = true;
        } else {
            succeeded = false;
        }

        finished.invoke(succeeded);
    }
}
