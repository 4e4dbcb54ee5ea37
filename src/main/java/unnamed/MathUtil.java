package unnamed;

public final class MathUtil {

    // integer quotient, rounded toward zero
    public static final int divide(int dividend, int divisor) {
        // A zero divisor throws ArithmeticException; -7 / 2 gives -3.
        return dividend / divisor;
    }
}
