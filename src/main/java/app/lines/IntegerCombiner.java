/*
 * BiFunction adapter that passes both arguments to PlusOperator.INSTANCE and returns its result.
 */
package app.lines;

import java.util.function.BiFunction;

public final class IntegerCombiner implements BiFunction {
    @Override
    public final Object apply(Object obj, Object obj2) {
        return PlusOperator.INSTANCE.invoke(obj, obj2);
    }
}
