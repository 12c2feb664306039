/*
 * Handles taps on main-screen menu items by action: 0 launches the sign-out coroutine, 1 shows the
 * saved moment report, and any other value launches the settings load. Both coroutines run on the
 * activity's scope.
 */
package app.lines;

import android.view.View;

import com.privivex.tv.MainActivity;
import com.privivex.tv.R;

import org.json.JSONObject;

import dialogs.DialogHelper;
import kotlin.Result;
import kotlin.ResultKt;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlin.coroutines.EmptyCoroutineContext;

public final class MenuClickListener implements View.OnClickListener {
    public final int action;
    public final MainActivity activity;


    public MenuClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v2) {
        MainActivity activity = this.activity;
        switch(action) {
            case 0:
                BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new SignOut(activity));
                return;
            case 1:
                // The saved moment is a JSON string stored under "moment" in the "last"
                // preferences; when it is absent, nothing is shown.
                String raw = activity.getSharedPreferences("last", 0).getString("moment", null);
                JSONObject o = null;
                if (raw != null) {
                    Object result;
                    // Parse errors are captured as a Result failure instead of propagating, so
                    // malformed saved text leaves o null and the click does nothing.
                    try {
                        result = new JSONObject(raw);
                    } catch (Throwable error) {
                        result = ResultKt.createFailure(error);
                    }
                    if (!(result instanceof Result.Failure)) {
                        o = (JSONObject) result;
                    }
                }
                if (o != null) {
                    // MultiCallback mode 0 receives the dialog's boolean answer and, on true,
                    // forgets the moment and hides its button.
                    DialogHelper.showReport(activity, activity.scope, activity.wideLayout, o, null, R.string.moment_report_title, new MultiCallback(0, activity));
                }
                return;
            default:
                BuildersKt.launch(activity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LoadSettingsTask(activity));
                return;
        }
    }

}
