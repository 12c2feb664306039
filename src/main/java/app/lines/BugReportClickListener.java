/*
 * Builds a bug-report JSON payload when the report dialog's Send button is pressed, then hands it
 * to ReportIssueTask, which is launched as a coroutine in the given scope. The payload holds the
 * typed note, a version and device description, and fields read from playbackInfo: position,
 * language, shown lines, display shift and the tail of the log, plus video, track and screenshot
 * when present. dialogState is the same BooleanRef that DismissListener reads, so setting it here
 * stops the canceled callback when the dialog closes.
 */
package app.lines;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CoroutineScope;

public final class BugReportClickListener implements DialogInterface.OnClickListener {
    public final Ref.BooleanRef dialogState;
    public final Activity activity;
    public final CoroutineScope scope;
    public final boolean phone;
    public final JSONObject playbackInfo;
    public final EditText noteInput;
    public final String screenshot;
    public final Function1 callback;

    /**
     * Send button of the report dialog. dialogState is set when Send is pressed, so that the
     * dismissal afterwards is not taken as "canceled"; the report is then posted in the background.
     */
    public BugReportClickListener(Ref.BooleanRef dialogState, Activity activity, CoroutineScope scope,
                           boolean phone, JSONObject playbackInfo, EditText noteInput, String screenshot, Function1 callback) {
        this.dialogState = dialogState;
        this.activity = activity;
        this.scope = scope;
        this.phone = phone;
        this.playbackInfo = playbackInfo;
        this.noteInput = noteInput;
        this.screenshot = screenshot;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        try {
            JSONObject newlog;
            dialogState.element = true;
            String note = noteInput.getText().toString();
            // The note is cut to its first 2000 characters, and shorter notes pass unchanged.
            JSONObject put = new JSONObject().put("note", StringsKt.take(note, 2000));
            String target = phone ? "phone" : "tv";
            String model = Build.MODEL;

            // The model falls back to "?" when Build.MODEL is null, and the release string follows
            // "Android ".
            JSONObject apk = put.put("appVersion",
                    "android 0.4.13 (" + target + ", " + (model != null ? model : "?") + ", Android " + Build.VERSION.RELEASE + ")");
            // optLong and optString yield 0 and an empty string for missing keys, so these fields
            // are still sent when playback data is absent.
            JSONObject statement = apk
                    .put("positionMs", playbackInfo.optLong("positionMs"))
                    .put("lang", playbackInfo.optString("lang"));
            JSONArray stamp = playbackInfo.optJSONArray("shown");
            if (stamp == null) {
                stamp = new JSONArray();
            }
            JSONObject authority = statement
                    .put("shown", stamp)
                    .put("display", new JSONObject().put("shiftMs", playbackInfo.optLong("shiftMs")));

            // only the last 6000 characters of the log are sent
            String start = playbackInfo.optString("log");
            // Worked example: a 10000-character log gives tail 6000 and substring(4000), which is
            // its last 6000 characters. A 500-character log gives substring(0), which is the whole
            // log.
            int limit = start.length();
            int tail = Math.min(6000, limit);
            String end = start.substring(limit - tail);
            newlog = authority.put("log", end);
            String filename = playbackInfo.optString("video");
            // optString gives an empty string for a missing key, so in that case "video" is left
            // out instead of being sent empty.
            if (filename.isEmpty()) {
                filename = null;
            }
            if (filename != null) {
                newlog.put("video", filename);
            }
            String id = playbackInfo.optString("track");
            // optString turns a JSON null into the text "null", so that text is dropped along with
            // the empty string.
            if (id.isEmpty() || id.equals("null")) {
                id = null;
            }
            if (id != null) {
                newlog.put("track", id);
            }
            String it = screenshot;
            if (it != null) {
                newlog.put("screenshot", it);
            }
            // The task receives the activity and the callback along with the finished payload.
            // launch returns at once, so onClick does not wait for the post to finish.
            ReportIssueTask report = new ReportIssueTask(activity, newlog, callback);
            BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, report);
        } catch (Throwable t) {
            // Any failure, such as a JSONException from put, propagates unchanged instead of being
            // wrapped.
            throw rethrow(t);
        }
    }

    /** Throws a checked exception without declaring it. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
