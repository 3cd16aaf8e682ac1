/*
 * Static helpers with no shared state: null-safe equality and lookup, lenient float parsing, a
 * check() that only reports beside asserts that throw IllegalStateException, main-thread tests
 * through the main Looper, stacks as text, great-circle distance, power-of-two rounding and
 * whole-stream reads. Every method stands alone, except that contains builds on equal and the
 * assert methods share assertTrue.
 */
package rs.lib.util;

import android.os.Looper;

import rs.lib.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Small checks and helpers used all over the engine and the app: null-safe equality, checks that
 * report, assertions that throw IllegalStateException, thread assertions, stack traces as text.
 */
public final class ObjectUtils {
    /**
     * Mean Earth radius in meters, the sphere distanceMeters assumes.
     */
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    private ObjectUtils() {
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equal(Object a, Object b) {
        // The identity test covers two nulls and the same instance; otherwise a non-null a decides
        // through its own equals, and a null b reaches equals only as its argument.
        return a == b || (a != null && a.equals(b));
    }

    public static boolean contains(Object[] array, Object value) {
        // A null array contains nothing; a null element matches a null value through equal.
        if (array == null) {
            return false;
        }
        for (Object o : array) {
            if (equal(o, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses a float; null, empty or malformed text gives NaN.
     */
    public static float parseFloat(String s) {
        if (s == null) {
            return Float.NaN;
        }
        // Spaces around the number are dropped first, so " 2.5 " gives 2.5 and "   " gives NaN.
        s = s.trim();
        if (s.length() == 0) {
            return Float.NaN;
        }
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            return Float.NaN;
        }
    }

    /**
     * Reports a failed condition (as a severe log with its stack) and goes on: callers follow it
     * with their own guard. So does assertNotNull (it hands the value back); the other assert…
     * methods throw.
     */
    public static void check(boolean condition, String message) {
        // Only logs through AppLog; the caller keeps running whatever the condition.
        if (!condition) {
            AppLog.assertFailed(message);
        }
    }

    public static void assertFalse(boolean condition, String message) {
        assertTrue(!condition, message);
    }

    public static void assertEquals(Object expected, Object actual) {
        assertTrue(equal(expected, actual), "expected " + expected + " but was " + actual);
    }

    public static <T> T assertNotNull(T value, String message) {
        // A null is reported but still returned, so the caller must guard it.
        check(value != null, message);
        return value;
    }

    public static void assertNull(Object value, String message) {
        assertTrue(value == null, message);
    }

    private static void assertTrue(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static void assertMainThread() {
        if (!isMainThread()) {
            throw new IllegalStateException("Not main thread, thread=" + Thread.currentThread().getName());
        }
    }

    public static void assertNotMainThread() {
        if (isMainThread()) {
            throw new IllegalStateException("Main thread is not allowed here");
        }
    }

    public static String stackTraceToString(Throwable t) {
        // A null throwable gives the text "null" instead of an exception.
        if (t == null) {
            return "null";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        // Flushes so every printed frame is in the StringWriter before it is read.
        pw.flush();
        return sw.toString();
    }

    /**
     * The stack of the caller, as text.
     */
    public static String currentStackTrace() {
        // The Exception is never thrown; it only captures the stack, whose top frame is this
        // method, followed by its caller.
        return stackTraceToString(new Exception("stack"));
    }

    /**
     * Great-circle distance between two points given in degrees, in meters.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        // Haversine term: the squared half-chord between the points, 0 for the same point and 1
        // for opposite points.
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        // atan2 of sqrt(a) and sqrt(1 - a) gives half the central angle and stays defined at both
        // ends of that range.
        return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The largest power of two not above value; 1 for values below 2.
     */
    public static int toPowerOfTwo(int value) {
        // Zero and negatives also give 1.
        if (value < 2) {
            return 1;
        }
        // Keeps only the top set bit: 100 gives 64, 64 stays 64.
        return Integer.highestOneBit(value);
    }

    public static String readAll(InputStream in) throws IOException {
        // The whole stream is read into memory, then decoded as UTF-8.
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        // Reads 8 KB chunks until end of stream; the stream is not closed here, so its owner
        // closes it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static String uniqueString() {
        return UUID.randomUUID().toString();
    }
}
