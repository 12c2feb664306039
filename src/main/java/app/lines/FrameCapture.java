/*
 * Builds a report image from the screen. It is called with whether the video frame was copied into
 * the bitmap. It paints a filled canvas, draws the copied frame at the surface's window offset,
 * draws the lines view on top, compresses the result to JPEG and passes the Base64 text to a
 * ShareCallback. Any throwable inside drawing or encoding becomes a null image, so the callback
 * still runs.
 */
package app.lines;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.SurfaceView;

import com.privivex.tv.LinesView;
import com.privivex.tv.PlayerActivity;

import java.io.ByteArrayOutputStream;

import kotlin.Result.Failure;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.ResultKt;

public final class FrameCapture implements Function1 {
    public final PlayerActivity activity;
    public final ShareCallback callback;
    public final Bitmap frame;
    public final int height;
    public final SurfaceView surface;
    public final int width;

    public FrameCapture(PlayerActivity playerActivity, ShareCallback shareCallback, int i, int i2, Bitmap bitmap, SurfaceView surfaceView) {
        this.activity = playerActivity;
        this.callback = shareCallback;
        this.width = i;
        this.height = i2;
        this.frame = bitmap;
        this.surface = surfaceView;
    }

    // Draws the video frame (if copied) and the lines into a downscaled JPEG and passes it
    // Base64-encoded to the callback, or null when that fails.
    @Override
    public final Object invoke(Object obj) {
        boolean frameCopied = ((Boolean)obj).booleanValue();
        // The output width is capped at 1280 and the image is never enlarged: width 2560 gives
        // scale 0.5, so a 2560x1440 screen becomes 1280x720, while width 800 keeps scale 1.0.
        float scale = Math.min(1.0F, 1280.0F / this.width);
        Object encoded;
        try {
            Bitmap bitmap = Bitmap.createBitmap((int)(this.width * scale), (int)(this.height * scale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The canvas is scaled so the frame and lines are drawn in full-size coordinates and
            // shrink together.
            canvas.scale(scale, scale);
            canvas.drawColor(-16777216);
            if (frameCopied) {
                int[] location = new int[2];
                SurfaceView surfaceView = this.surface;
                // The frame is placed at the surface's offset in the window rather than at the
                // origin.
                surfaceView.getLocationInWindow(location);
                canvas.drawBitmap(this.frame, (float)location[0], (float)location[1], null);
            }

            LinesView linesView = this.activity.linesView;
            linesView.draw(canvas);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            // Flag 2 is Base64.NO_WRAP, so the text has no line breaks.
            encoded = Base64.encodeToString(stream.toByteArray(), 2);
        } catch (Throwable e) {
            encoded = ResultKt.createFailure(e);
        }

        String image = (String)(encoded instanceof Failure ? null : encoded);
        this.callback.invoke(image);
        return Unit.INSTANCE;
    }
}
