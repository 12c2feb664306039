/*
 * Click listener with two behaviors chosen by kind: kind 0 opens a JSON link's "url" in a viewing
 * activity, and any other kind runs a callback and then dismisses the subtitle settings dialog.
 * first and second must match the types that each kind casts them to.
 */
package app.lines;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.privivex.tv.MainActivity;

import org.json.JSONObject;
import kotlin.jvm.functions.Function0;
import kotlin.ResultKt;

public final class LinkClickListener implements View.OnClickListener {
    public final int kind;
    public final Object first;
    public final Object second;


    public LinkClickListener(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View v2) {
        switch(kind) {
            case 0: {
                JSONObject link = (JSONObject) second;
                String s = link.optString("url");
                Context activity = (MainActivity) first;
                // Any throwable from startActivity, for example when no installed app handles the
                // URI, is caught so the click cannot crash the activity.
                try {
                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(s)));
                } catch (Throwable error) {
                    ResultKt.createFailure(error);
                }
                return;
            }
            default: {
                Function0 action = (Function0) first;
                action.invoke();
                SubtitleSettingsDialog dialog = (SubtitleSettingsDialog) second;
                dialog.dialog.dismiss();
                return;
            }
        }
    }
}
