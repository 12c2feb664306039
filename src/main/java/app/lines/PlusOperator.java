/*
 * A two-argument function object standing for Int.plus. invoke unboxes both arguments as Numbers
 * and returns their sum boxed as an Integer, wrapping on overflow. A shared instance is held in
 * INSTANCE.
 */
package app.lines;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.CallableReference;

public final class PlusOperator extends FunctionReferenceImpl implements Function2 {
    public static final PlusOperator INSTANCE = new PlusOperator(2, CallableReference.NO_RECEIVER, int.class, "plus", "plus(I)I");

    public PlusOperator(int arity, Object boundReceiver, Class owner,
                        String name, String signature) {
        super(arity, boundReceiver, owner, name, signature, 0);
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        int i = ((Number)p0).intValue();
        int j = ((Number)p1).intValue();
        return (Integer) (j + i);
    }
}
