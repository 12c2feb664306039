/*
 * Coroutine continuation for PlayerActivity.loadSubtitles. It keeps the state label, the last
 * result and the saved locals across suspensions. On resume it re-enters loadSubtitles with itself
 * as the continuation, so the method can continue from the stored label.
 */
package app.lines;

import com.privivex.tv.PlayerActivity;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class PlayerActivityContinuation extends ContinuationImpl {
    public final PlayerActivity activity;
    public PlayerActivity savedActivity;
    public String savedText;
    public Object result;
    public int label;

    public PlayerActivityContinuation(PlayerActivity playerActivity, ContinuationImpl completion) {
        super(completion);
        this.activity = playerActivity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        return this.activity.loadSubtitles(null, null, null, null, null, this);
    }
}
