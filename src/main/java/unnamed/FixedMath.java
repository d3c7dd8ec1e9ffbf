package unnamed;

/**
 * Integer maths: square root, and the cosine, sine and arc cosine of whole degrees in 16.16 fixed point.
 */
public final class FixedMath {

    /** Integer square root: the largest r with r * r <= v. */
    public static int sqrt(long v) {
        if (v <= 0) {
            return 0;
        }
        long r = (long) Math.sqrt(v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return (int) r;
    }

    /** Cosine of deg degrees, 16.16. */
    public static int cos(int deg) {
        return (int) Math.floor(Math.cos(Math.toRadians(deg)) * 65536 + 0.5);
    }

    /** Sine of deg degrees, 16.16. */
    public static int sin(int deg) {
        return (int) Math.floor(Math.sin(Math.toRadians(deg)) * 65536 + 0.5);
    }

    /** Angle in whole degrees, 0 to 180, whose 16.16 cosine is nearest to cos16. */
    public static int acos(long cos16) {
        int low = 0;
        int high = 180;
        // cos falls from 0 to 180 degrees: find the first angle whose cosine is at or below cos16.
        while (low < high) {
            int mid = (low + high) / 2;
            if (cos(mid) > cos16) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        if (low > 0 && cos(low - 1) - cos16 < cos16 - cos(low)) {
            low--;
        }
        return low;
    }
}
