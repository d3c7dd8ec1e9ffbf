/*
 * Static helpers for array insertion, string splitting, 16.16 fixed-point arithmetic, angle and
 * line geometry, and starting and stopping a SpriteGrid on a background thread. Rectangle
 * intersection chooses one or two rectangle edges from the segment's direction and passes each
 * edge to computeLineIntersection. That method solves the two lines in 16.16 and returns the point
 * only if it lies near both segments. The static worker field links runInWorker and stopWorker, so
 * stopWorker waits only for the thread most recently started by runInWorker.
 */
package unnamed;

public final class GeometryUtil {
    /**
     * Holds only the most recently started thread; stopWorker sets it back to null once that
     * thread is no longer alive.
     */
    private static Thread worker;

    /**
     * Returns a new array one longer, with elements at index and beyond moved right by one, e.g.
     * {1,2,3}, index 1, value 9 gives {1,9,2,3}; index must be in 0..values.length or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public static int[] insertIntElement(int[] values, int index, int value) {
        int[] result = new int[values.length + 1];
        int counter = 0;
        for (int i = 0; i < values.length; ++i) {
            int target;
            if (i < index) {
                target = i;
            } else {
                target = i + 1;
            }
            result[target] = values[i];
        }
        result[index] = value;
        return result;
    }

    /**
     * Same shifting as insertIntElement, for String arrays; callers reach it through
     * insertStringAt.
     */
    private static String[] insertStringElement(String[] values, int index, String value) {
        String[] result = new String[values.length + 1];
        int counter = 0;
        for (int i = 0; i < values.length; ++i) {
            int target;
            if (i < index) {
                target = i;
            } else {
                target = i + 1;
            }
            result[target] = values[i];
        }
        result[index] = value;
        return result;
    }

    public static String[] splitString(String s, char c) throws Exception {
        return splitStringAny(s, new char[]{c});
    }

    /**
     * A first pass counts separator hits, so the result has exactly one more slot than there are
     * hits; e.g. "a,,b" with ',' gives {"a","","b"} and "a," gives {"a",""}.
     */
    private static String[] splitStringAny(String s, char[] separators) throws Exception {
        char[] chars;
        int length = (chars = s.toCharArray()).length;
        int parts = 1;
        for (int p = 0; p < length; ++p) {
            char ch = chars[p];
            int j = separators.length;
            while (--j >= 0) {
                if (ch == separators[j]) {
                    ++parts;
                    break;
                }
            }
        }
        // With no separator present, s itself is returned in a one-element array without copying
        // its characters.
        if (parts == 1) {
            return new String[]{s};
        }
        String[] result = new String[parts];
        // One buffer of the full input length is reused for every part, since no part can be
        // longer than the input; len restarts at zero for each part.
        char[] buf = new char[length];
        int done = 0;
        int pos = 0;
        int partIndex = 0;
        do {
            int hitSep = 0;
            int len = 0;
            do {
                if (pos < length) {
                    char ch = chars[pos++];
                    int isSep = 0;
                    int j = separators.length;
                    while (--j >= 0) {
                        if (ch == separators[j]) {
                            isSep = 1;
                            break;
                        }
                    }
                    if (isSep == 0) {
                        buf[len++] = ch;
                        continue;
                    }
                    hitSep = 1;
                    continue;
                }
                // Input exhausted: this part is stored and the outer loop then stops, which is how
                // a trailing separator produces a final empty string.
                done = 1;
            } while (hitSep == 0 && done == 0);
            result[partIndex++] = len > 0 ? new String(buf, 0, len) : new String("");
        } while (done == 0);
        return result;
    }

    /**
     * Inclusive at both ends and independent of order, so isBetween(5, 10, 0) is true.
     */
    public static boolean isBetween(int v, int a, int b) {
        if (v >= a && v <= b || v <= a && v >= b) {
            return true;
        }
        return false;
    }

    /**
     * Tests against the edge at y3 running from x3 to x3 + len.
     */
    private static int[] intersectHorizontal(int x1, int y1, int x2, int y2, int x3, int y3, int len) {
        int x4 = x3;
        int y4 = y3;
        return GeometryUtil.computeLineIntersection(x1, y1, x2, y2, x4, y4, x4 + len, y4);
    }

    /**
     * Tests against the edge at y3 + h running from x3 to x3 + w.
     */
    private static int[] intersectDiagonalB(int x1, int y1, int x2, int y2, int x3, int y3, int w, int h) {
        int x4 = x3;
        int y4 = y3 + h;
        return GeometryUtil.computeLineIntersection(x1, y1, x2, y2, x4, y4, x3 + w, y4);
    }

    /**
     * Tests against the edge at x3 running from y3 to y3 + len.
     */
    private static int[] intersectVertical(int x1, int y1, int x2, int y2, int x3, int y3, int len) {
        int x4 = x3;
        return GeometryUtil.computeLineIntersection(x1, y1, x2, y2, x4, y3, x4, y3 + len);
    }

    /**
     * Tests against the edge at x3 + w running from y3 to y3 + h.
     */
    private static int[] intersectDiagonalC(int x1, int y1, int x2, int y2, int x3, int y3, int w, int h) {
        int x4 = x3 + w;
        return GeometryUtil.computeLineIntersection(x1, y1, x2, y2, x4, y3, x4, y3 + h);
    }

    /**
     * The rectangle is (x3, y3, w, h); x1 < x2 tries the x3 edge and x1 > x2 tries the x3 + w
     * edge, and if that misses, y1 < y2 tries the y3 edge and otherwise the y3 + h edge is tried.
     */
    public static int[] intersectSegment(int x1, int y1, int x2, int y2, int x3, int y3, int w, int h) {
        int[] result = null;
        if (x1 == x2) {
            if (y1 < y2) {
                return GeometryUtil.intersectHorizontal(x1, y1, x2, y2, x3, y3, w);
            }
            // Both endpoints equal, so there is no direction and null is returned; y1 > y2 falls
            // through to the y3 + h edge.
            if (y1 <= y2) {
                return result;
            }
        } else {
            if (y1 == y2) {
                if (x1 > x2) {
                    return GeometryUtil.intersectDiagonalC(x1, y1, x2, y2, x3, y3, w, h);
                }
                if (x1 < x2) {
                    result = GeometryUtil.intersectVertical(x1, y1, x2, y2, x3, y3, h);
                }
                return result;
            }
            // Sloped segment: the vertical edge is tried first and a horizontal edge only if it
            // returns null.
            if (x1 < x2) {
                if ((result = GeometryUtil.intersectVertical(x1, y1, x2, y2, x3, y3, h)) == null) {
                    if (y1 < y2) {
                        return GeometryUtil.intersectHorizontal(x1, y1, x2, y2, x3, y3, w);
                    }
                    return GeometryUtil.intersectDiagonalB(x1, y1, x2, y2, x3, y3, w, h);
                }
                return result;
            }
            if ((result = GeometryUtil.intersectDiagonalC(x1, y1, x2, y2, x3, y3, w, h)) != null) {
                return result;
            }
            if (y1 < y2) {
                return GeometryUtil.intersectHorizontal(x1, y1, x2, y2, x3, y3, w);
            }
        }
        return GeometryUtil.intersectDiagonalB(x1, y1, x2, y2, x3, y3, w, h);
    }

    /**
     * Edges count as inside, so a point exactly at rx + rw or ry + rh returns true.
     */
    public static boolean isInsideRect(int x, int y, int rx, int ry, int rw, int rh) {
        if (x >= rx && x <= rx + rw && y >= ry && y <= ry + rh) {
            return true;
        }
        return false;
    }

    // Values are 16.16 fixed-point numbers.
    public static int multiplyFixed(int a, int b) {
        // The long product avoids overflow before rescaling, e.g. 2.0 (131072) times 1.5 (98304)
        // gives 196608, which is 3.0.
        return (int) ((long) a * (long) b >> 16);
    }

    public static int divideFixed(int a, int b) {
        // For plain integers this yields a 16.16 quotient, e.g. divideFixed(1, 4) is 65536 / 4 =
        // 16384, that is 0.25; b of zero throws ArithmeticException.
        return (a << 16) / b;
    }

    public static int divideIntByFixed(int a, int b) {
        // Only the integer part of b is used, e.g. a = 655360 and b = 131072 give 327680 >> 16 =
        // 5; any b from 0 up to 65535 makes the divisor zero and throws.
        return a / (b >> 16) >> 16;
    }

    public static int manhattanDistance(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    public static int euclideanDistance(int x1, int y1, int x2, int y2) {
        // The sum of squares is computed in int before FixedMath.sqrt, and its result is shifted
        // left 16 bits.
        return FixedMath.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2)) << 16;
    }

    private static int[] computeLineIntersection(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        long dy2;
        long dx2;
        long dy;
        long dx = (x2 - x1);
        // Cross product of the two direction vectors, rescaled by 16 bits; zero means the lines
        // are parallel or too close to parallel at this precision, and null is returned.
        long denom = dx * (dy2 = (y4 - y3)) + (dy = y2 - y1) * (-(dx2 = x4 - x3)) >> 16;
        if (denom == 0) {
            return null;
        }
        // t is the 16.16 position along the first segment; for (0,0)-(2.0,0) against
        // (1.0,-1.0)-(1.0,1.0), denom is 262144 and t is 32768, that is 0.5, giving the point
        // (65536, 0).
        long t = -((dy2 * x1 + -dx2 * y1 + (-x3 * dy2 - y3 * -dx2)) / denom);
        int x = x1 + (int) (dx * t >> 16);
        int y = y1 + (int) (dy * t >> 16);
        int minX1 = Math.min(x1, x2);
        int maxX1 = Math.max(x1, x2);
        int minY1 = Math.min(y1, y2);
        int maxY1 = Math.max(y1, y2);
        int minX2 = Math.min(x3, x4);
        int maxX2 = Math.max(x3, x4);
        int minY2 = Math.min(y3, y4);
        int maxY2 = Math.max(y3, y4);
        // 13107 is a tolerance of about 0.2 in 16.16 fixed-point
        if (x >= minX1 - 13107 && x >= minX2 - 13107 && x <= maxX1 + 13107 && x <= maxX2 + 13107 && y >= minY1 - 13107 && y >= minY2 - 13107 && y <= maxY1 + 13107 && y <= maxY2 + 13107) {
            int[] point = new int[]{x, y};
            return point;
        }
        return null;
    }

    /**
     * A single 360 is added to negatives, so -90 gives 270 and 450 gives 90.
     */
    public static final int normalizeDegrees(int a) {
        if (a < 0) {
            a = 360 + a;
        }
        return a % 360;
    }

    public static int angleBetween(int x1, int y1, int x2, int y2) {
        long dx = (x2 - x1);
        long dy = (y2 - y1);
        long len = FixedMath.sqrt(dx * dx + dy * dy);
        // Clamped to 1 so that identical points do not divide by zero.
        if (len < 1) {
            len = 1;
        }
        int b = FixedMath.acos((dx << 16) / len);
        // Positive dy maps the acos result to 360 minus it, so points mirrored across the
        // horizontal get different angles.
        if (dy > 0) {
            b = 360 - b;
        }
        return b;
    }

    public static int oppositeDegrees(int a) {
        return GeometryUtil.normalizeDegrees(a + 180);
    }

    public static int polarX(int angle, int cx, int r) {
        // Only the integer part of the radius is multiplied by FixedMath.cos.
        return (r >> 16) * FixedMath.cos(angle) + cx;
    }

    public static int polarY(int angle, int cy, int r) {
        // The sine term is subtracted from cy, so a positive sine gives a y smaller than cy.
        return -((r >> 16) * FixedMath.sin(angle) - cy);
    }

    public static int[] unitVector(int x1, int y1, int x2, int y2) {
        long dx = (x2 - x1);
        long dy = (y2 - y1);
        int len = FixedMath.sqrt(dx * dx + dy * dy);
        if (len != 0) {
            long ux = (dx << 16) / len;
            long uy = (dy << 16) / len;
            return new int[]{(int) ux, (int) uy};
        }
        // Zero length has no direction, so the end point itself is returned instead of a unit
        // vector.
        return new int[]{x2, y2};
    }

    public static int interpolate(int x, int x1, int y1, int x2, int y2) {
        // Integer linear interpolation, e.g. x = 5 between (0,0) and (10,100) gives 50; x1 equal
        // to x2 throws ArithmeticException.
        return y1 + (x - x1) * (y2 - y1) / (x2 - x1);
    }

    public static void runInWorker(final SpriteGrid spriteGrid) {
        worker = new Thread(){
            private final SpriteGrid grid = spriteGrid;

            public final void run() {
                try {
                    // The thread sets running, not isRunning, so the caller's wait below ends only
                    // once isRunning becomes true.
                    this.grid.running = true;
                    this.grid.run();
                    return;
                }
                catch (Exception e) {
                    Exception ex = e;
                    e.printStackTrace();
                    return;
                }
            }
        };
        worker.start();
        // Blocks the caller in a busy loop until spriteGrid.isRunning reads true.
        while (!spriteGrid.isRunning) {
            System.currentTimeMillis();
        }
    }

    public static void stopWorker(SpriteGrid spriteGrid) {
        // Pauses through Timing.sleep before stopping the grid.
        Timing.sleep(200L);
        spriteGrid.running = true;
        spriteGrid.stop();
        if (worker != null) {
            // Busy-waits after stop() has been called so the field is cleared only once the thread
            // has ended.
            while (worker.isAlive()) {
                System.currentTimeMillis();
            }
            worker = null;
        }
    }

    public static String[] formatInts(int[] values, int width) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; ++i) {
            // Each value is converted through Strings.getString with the same width, keeping the
            // result the same length and order as the input.
            result[i] = Strings.getString(width, values[i]);
        }
        return result;
    }

    public static String[] insertStringAt(String[] values, int index, String value) {
        return GeometryUtil.insertStringElement(values, index, value);
    }

    public static int[] insertIntAt(int[] values, int index, int value) {
        return GeometryUtil.insertIntElement(values, index, value);
    }
}
