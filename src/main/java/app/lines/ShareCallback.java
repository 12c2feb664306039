/*
 * Last step of a frame capture. It receives the Base64 JPEG text, or null, from FrameCapture. It
 * then opens the report dialog with the JSON payload, the image, the report title and a
 * ResumeCallback that carries the flag, so closing the dialog can resume playback.
 */
package app.lines;

import com.privivex.tv.PlayerActivity;
import com.privivex.tv.R;

import kotlin.Unit;
import dialogs.DialogHelper;
import kotlin.jvm.functions.Function1;
import org.json.JSONObject;

public final class ShareCallback implements Function1 {
    public final PlayerActivity activity;
    public final boolean flag;
    public final JSONObject json;

    public ShareCallback(PlayerActivity playerActivity, JSONObject json, boolean z) {
        this.activity = playerActivity;
        this.json = json;
        this.flag = z;
    }

    @Override
    public final Object invoke(Object obj) {
        String imageBase64 = (String)obj;
        PlayerActivity playerActivity = this.activity;
        DialogHelper.showReport(
                playerActivity, playerActivity.scope, playerActivity.tvMode, this.json, imageBase64, R.string.report_title, new ResumeCallback(this.activity, this.flag)
        );
        return Unit.INSTANCE;
    }
}
