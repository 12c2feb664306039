package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import com.privivex.tv.R;

import org.json.JSONObject;

import app.lines.BugReportClickListener;
import app.lines.DismissListener;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class DialogHelper {
    private DialogHelper() {
    }

    /**
     * The report dialog: a note field, Send posts the report with the moment in info; the callback
     * gets the send result, or false when the dialog closes without Send.
     */
    public static void showReport(Activity activity, CoroutineScope scope, boolean tv, JSONObject info,
                                  String screenshotBase64, int titleRes, Function1 callback) {
        Ref.BooleanRef sent = new Ref.BooleanRef();
        EditText note = new EditText(activity);
        note.setHint(R.string.report_note_hint);
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setView(note)
                .setPositiveButton(R.string.report_send,
                        new BugReportClickListener(sent, activity, scope, !tv, info, note, screenshotBase64, callback))
                .setNegativeButton(R.string.report_cancel, null)
                .setOnDismissListener(new DismissListener(sent, callback))
                .show();
    }
}
