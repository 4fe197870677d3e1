/**
 * A fixed-point number with five fraction digits, for the trig tables: whole + fraction / 100000.
 * Both parts carry the sign, so -0.5 is (0, -50000).
 */
public class FloatInt
{
    int whole;
    int fraction;

    FloatInt(int whole, int fraction) {
        this.whole = whole;
        this.fraction = fraction;
    }

    // value times this number, rounded towards zero
    int scale(int value) {
        // Example: 0.5 is (0, 50000), so scale(7) = 0 + 350000 / 100000 = 3. For -0.5, Java's
        // division gives -3.
        return value * whole + value * fraction / 100000;
    }
}
