package app.lines;

public final class PlusOperator extends k1.f_2 implements j1.p_2 {
    public static final PlusOperator INSTANCE = new PlusOperator(2, k1.a_2.g, int.class, "plus", "plus(I)I");

    public PlusOperator(int arity, Object boundReceiver, Class owner,
                        String name, String signature) {
        super(arity, boundReceiver, owner, name, signature);
    }

    /**
     * Both arguments must be Numbers. The sum wraps on overflow like Java int addition.
     */
    @Override
    public final Object d(Object p0, Object p1) {
        int i = ((Number)p0).intValue();
        int j = ((Number)p1).intValue();
        return (Integer) (j + i);
    }
}
