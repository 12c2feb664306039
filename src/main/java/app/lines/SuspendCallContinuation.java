/*
 * Resume point for ApiClient.fetchKnownWords. invokeSuspend stores the result and sets the sign
 * bit of label, which fetchKnownWords can test to tell a resumption from a fresh call. It then
 * calls fetchKnownWords again with this continuation.
 */
package app.lines;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendCallContinuation
        extends ContinuationImpl {
    public Object value;
    public int label;
    public final ApiClient target;

    public SuspendCallContinuation(ApiClient client, ContinuationImpl continuation) {
        super(continuation);
        this.target = client;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.value = $result;
        this.label |= Integer.MIN_VALUE;
        return target.fetchKnownWords(null, this);
    }
}
