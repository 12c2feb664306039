package app.lines;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;

public final class SuspendCallContinuation
        extends e1.c_2 {
    public Object value;
    public int label;
    public final ApiClient target;

    public SuspendCallContinuation(ApiClient concurrentHashMap, e1.c_2 continuation) {
        super(continuation);
        this.target = concurrentHashMap;
    }

    @Override
    public final Object c(Object $result) throws UnsupportedEncodingException, JSONException {
        this.value = $result;
        // Stores the result and sets the sign bit of label, then calls fetchKnownWords again with
        // this object as its continuation.
        this.label |= Integer.MIN_VALUE;
        return target.fetchKnownWords(null, this);
    }
}
