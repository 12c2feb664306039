/*
 * The same resume scheme for ApiClient.pollDevice. The result is stored, the sign bit of label
 * marks the resumption, and pollDevice is re-entered with null arguments and this continuation.
 */
package app.lines;

import org.json.JSONException;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendFetchContinuation
        extends ContinuationImpl {
    public Object value;
    public int label;
    public final ApiClient target;

    public SuspendFetchContinuation(ApiClient client, ContinuationImpl continuation) {
        super(continuation);
        this.target = client;
    }

    @Override
    public final Object invokeSuspend(Object $result) {
        this.value = $result;
        this.label |= Integer.MIN_VALUE;
        return target.pollDevice(null, null, this);
    }
}
