package app.lines;

import org.json.JSONException;

public final class SuspendFetchContinuation
        extends e1.c_2 {
    public Object value;
    public int label;
    public final ApiClient target;

    public SuspendFetchContinuation(ApiClient concurrentHashMap, e1.c_2 continuation) {
        super(continuation);
        this.target = concurrentHashMap;
    }

    @Override
    public final Object c(Object $result) throws JSONException {
        this.value = $result;
        // Stores the result and sets the sign bit of label before calling pollDevice again with
        // this object.
        this.label |= Integer.MIN_VALUE;
        return target.pollDevice(null, null, this);
    }
}
