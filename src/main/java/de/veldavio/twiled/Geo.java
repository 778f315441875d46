/*
 * Static angle helpers: degree and radian factors, floored modulo, rounding halves away from zero,
 * and an arctangent built on one rational polynomial. atan reduces its argument into a small range
 * before it uses the polynomial, and atan2, asin and acos are derived from atan. asin and acos
 * return NaN outside -1 to 1.
 */
package de.veldavio.twiled;

class Geo
{
    static final double DEG = Math.PI / 180;
    static final double RAD = 180 / Math.PI;

    /**
     * Floored modulo, so the result takes the sign of b: mod(-30, 360) = -30 - (-1 * 360) = 330.
     */
    static double mod(double a, double b) {return a - Math.floor(a / b) * b;}
    static double mod2Pi(double x) {return mod(x, Math.PI * 2);}
    static double frac(double x) {return x - Math.floor(x);}

    /**
     * Halves go away from zero: 2.5 gives 3 and -2.5 gives -3; zero and NaN fail both tests and
     * give 0.0.
     */
    static double round(double x)
    {
        double r = 0.0;
        if (x > 0.0)
            r = Math.floor(x + 0.5);
        else if (x < 0.0)
            r = Math.ceil(x - 0.5);

        return r;
    }
    static double sqr(double x) {return x * x;}

    /**
     * 0.0 / 0.0 is NaN, returned for arguments outside the domain.
     */
    private static final double nan = 0.0 / 0.0;
    private static final double p0 = 896.7859740366387;
    private static final double p1 = 1780.406316433197;
    private static final double p2 = 1153.029351540485;
    private static final double p3 = 268.42548195503974;
    private static final double p4 = 16.15364129822302;
    private static final double q0 = 896.7859740366387;
    private static final double q1 = 2079.33497444541;
    private static final double q2 = 1666.7838148816338;
    private static final double q3 = 536.2653740312153;
    private static final double q4 = 58.95697050844462;
    private static final double sq2m1 = 0.41421356237309503;
    private static final double sq2p1 = 2.414213562373095;
    private static final double PIO2 = Math.PI / 2;

    /**
     * Polynomial ratio in arg squared, times arg; msatan only calls it with arguments reduced to
     * below sqrt(2) - 1 in size.
     */
    private static double mxatan(double arg)
    {
        double argsq, value;
        argsq = arg*arg;
        value = ((((p4*argsq + p3)*argsq + p2)*argsq + p1)*argsq + p0);
        value = value/(((((argsq + q4)*argsq + q3)*argsq + q2)*argsq + q1)*argsq+ q0);

        return  value*arg;
    }

    /**
     * Large arguments use atan(x) = pi/2 - atan(1/x), middle ones atan(x) = pi/4 +
     * atan((x-1)/(x+1)); x = 1 gives pi/4 + mxatan(0) = pi/4.
     */
    private static double msatan(double arg)
    {
        if(arg < sq2m1)
            return mxatan(arg);
        else if(arg > sq2p1)
            return PIO2 - mxatan(1 / arg);
        else
            return  PIO2 / 2 + mxatan((arg - 1) / (arg + 1));
    }

    private static double atan(double arg)
    {
        // Odd symmetry, so msatan only ever sees non-negative arguments.
        return arg > 0 ? msatan(arg) : -msatan(-arg);
    }

    static double atan2(double arg1, double arg2)
    {
        double arg;

        // True when arg2 is zero or too small to change arg1, giving pi/2 with arg1's sign;
        // atan2(0, 0) gives pi/2.
        if(arg1 + arg2 == arg1)
            arg = arg1 >= 0 ? PIO2 : -PIO2;
        else
        {
            arg = atan(arg1 / arg2);
            // A negative second argument moves the angle into the left half-plane: atan2(1, -1)
            // has atan(-1) = -pi/4, plus pi gives 3pi/4.
            if(arg2 < 0)
                arg = arg <= 0 ? arg + Math.PI : arg - Math.PI;
        }
        return arg;
    }

    static double asin(double arg)
    {
        double temp;
        int sign;

        sign = 0;
        if(arg < 0.0)
        {
            arg = -arg;
            sign++;
        }
        if (arg > 1.0)
            temp = nan;
        else
        {
            temp = Math.sqrt(1.0 - arg * arg);
            // Near 1 the square-root term is small, so the complementary form avoids dividing by
            // it; asin(1) gives pi/2 - atan(0) = pi/2.
            if (arg > 0.7)
                temp = PIO2 - atan(temp / arg);
            else
                temp = atan(arg / temp);
            if (sign > 0)
                temp = -temp;
        }

        return temp;
    }

    static double acos(double arg)
    {
        if(arg > 1 || arg < -1)
            return nan;
        else
            return PIO2 - asin(arg);
    }
}
