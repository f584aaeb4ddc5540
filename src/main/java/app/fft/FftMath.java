/*
 * Gathers stateless static helpers that each do one small step: read or copy single elements of
 * DoubleLargeArray and FloatLargeArray at computed long indices, combine scalars by multiply-add
 * or multiply-subtract, or append text to a caller-owned StringBuilder and print it. No method
 * keeps state between calls, and every array and builder is passed in and changed in place.
 * Several helpers pair an array write with an unrelated scalar return, so a caller can store one
 * value and compute the next in a single call.
 */
package app.fft;

import pl.edu.icm.jlargearrays.DoubleLargeArray;
import pl.edu.icm.jlargearrays.FloatLargeArray;

import java.io.PrintStream;
import java.util.Arrays;

import org.jtransforms.utils.CommonUtils;

/**
 * Static helpers for the JTransforms plans: flat-index arithmetic, element copies through
 * DoubleLargeArray and FloatLargeArray arguments, and console output.
 */
public class FftMath {

    public static String concat(String a, String b) {
        return a + b;
    }

    /**
     * Replaces every occurrence of target in text, then adds the suffix; the returned string
     * includes whatever the builder held before, because sb is never cleared.
     */
    public static String appendReplaced(String text, String target, String replacement, StringBuilder sb, String suffix) {
        sb.append(text.replace(target, replacement));
        sb.append(suffix);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    /**
     * Reads the source at the sum srcIndex + dstIndex and writes it at destOffset, so for srcIndex
     * 10 and dstIndex 3 element 13 is copied.
     */
    public static void copyDoubleIndexed(long srcIndex, long dstIndex, DoubleLargeArray source3d, DoubleLargeArray destination3d, long destOffset) {
        destination3d.setDouble(destOffset, source3d.getDouble(srcIndex + dstIndex));
    }

    public static void copyFloatIndexed(long srcIndex, long dstIndex, FloatLargeArray source3d, FloatLargeArray destination3d, long destOffset) {
        destination3d.setFloat(destOffset, source3d.getFloat(srcIndex + dstIndex));
    }

    /**
     * The printed line holds the earlier contents of sb plus the formatted text and suffix; sb
     * keeps all of it, so reusing one builder prints earlier output again on the next call.
     */
    public static void formatAndPrint(String format, Object[] args, StringBuilder sb, String suffix, PrintStream printStream) {
        sb.append(String.format(format, args));
        sb.append(suffix);
        printStream.println(sb.toString());
    }

    public static double scaleAndOffsetDouble(DoubleLargeArray data, long index, double scale, double offset) {
        return (data.getDouble(index) * scale) + offset;
    }

    public static void appendAndPrintInt(StringBuilder sb, int value, PrintStream printStream) {
        sb.append(value);
        printStream.println(sb.toString());
    }

    public static void appendAndPrintLong(StringBuilder sb, long value, PrintStream printStream) {
        sb.append(value);
        printStream.println(sb.toString());
    }

    /**
     * Reads at index, adds scale and writes the sum at offset, which may be a different slot: a
     * value of 2.5 with scale 1.0 puts 3.5 at offset.
     */
    public static void addScalarDouble(DoubleLargeArray data, long index, double scale, long offset) {
        data.setDouble(offset, data.getDouble(index) + scale);
    }

    public static void printLongArray(long[] array, StringBuilder sb, PrintStream printStream) {
        sb.append(Arrays.toString(array));
        printStream.println(sb.toString());
    }

    public static double scaleSubtractDouble(DoubleLargeArray data, long index, double scale, double offset) {
        return offset - (data.getDouble(index) * scale);
    }

    /**
     * The stored value and the return are independent: a 2, b 3 and c 1 store 7 at index, while
     * acc 4 and norm 0.5 return 2.
     */
    public static float multiplyAddFloat(float a, float b, float c, FloatLargeArray data, long index, float acc, float norm) {
        data.setFloat(index, (a * b) + c);
        return acc * norm;
    }

    public static float multiplySubtractFloat(float a, float b, float c, FloatLargeArray data, long index, float acc, float norm) {
        data.setFloat(index, c - (a * b));
        return acc * norm;
    }

    /**
     * Both writes go to the same array, so when index equals offset the second value, acc + norm,
     * is the one that remains.
     */
    public static float storeSumsDiffFloat(float a, float b, FloatLargeArray data, long index, float acc, float norm, long offset, float x, float y) {
        data.setFloat(index, a + b);
        data.setFloat(offset, acc + norm);
        return x - y;
    }

    /**
     * The read at x + y comes after the write, so when both arrays are the same and x + y equals
     * destOffset, the value just copied is returned.
     */
    public static float copyFloatIndexedAndGet(long srcIndex, long dstIndex, FloatLargeArray source3d, FloatLargeArray destination3d, long destOffset, long x, long y) {
        destination3d.setFloat(destOffset, source3d.getFloat(srcIndex + dstIndex));
        return source3d.getFloat(x + y);
    }

    public static double multiplyAddStoreDouble(double a, double b, double c, DoubleLargeArray output, long offset, double acc, double norm) {
        output.setDouble(offset, (a * b) + c);
        return acc * norm;
    }

    public static double multiplySubtractStoreDouble(double a, double b, double c, DoubleLargeArray output, long offset, double acc, double norm) {
        output.setDouble(offset, c - (a * b));
        return acc * norm;
    }

    public static float readMultiplyAddFloat(FloatLargeArray data, long index, float scale, float offset) {
        return (data.getFloat(index) * scale) + offset;
    }

    public static float readMultiplySubtractFloat(FloatLargeArray data, long index, float scale, float offset) {
        return offset - (data.getFloat(index) * scale);
    }

    /**
     * Integer arithmetic throughout: (7 - 2) * 3 / 2 gives 15 / 2 = 7, truncated toward zero; a
     * norm of 0 throws ArithmeticException and large products wrap around.
     */
    public static int scaledDifferenceInt(int a, int b, int weight, int norm) {
        return ((a - b) * weight) / norm;
    }

    /**
     * For 3, 4, 5 and 1 the result is 12 + 5 + 1 = 18; overflow wraps without an error.
     */
    public static int multiplyAddInt(int a, int b, int c, int norm) {
        return (a * b) + c + norm;
    }

    /**
     * After printing, System.gc only requests a collection and CommonUtils.sleep pauses for ms
     * milliseconds; the returned acc + idx does not depend on any of this.
     */
    public static int formatPrintSleep(String format, Object[] args, StringBuilder sb, String suffix, PrintStream printStream, long ms, int acc, int idx) {
        sb.append(String.format(format, args));
        sb.append(suffix);
        printStream.println(sb.toString());
        System.gc();
        CommonUtils.sleep(ms);
        return acc + idx;
    }

    public static double storeSumsDiffDouble(double a, double b, DoubleLargeArray output, long offset, double acc, double norm, long offset2, double x, double y) {
        output.setDouble(offset, a + b);
        output.setDouble(offset2, acc + norm);
        return x - y;
    }

    /**
     * Stores a + b as a double and separately returns the long sum acc + input.
     */
    public static long storeDoubleSumAddLong(double a, double b, DoubleLargeArray output, long offset, long acc, long input) {
        output.setDouble(offset, a + b);
        return acc + input;
    }

    public static long storeFloatSumAddLong(float a, float b, FloatLargeArray output, long offset, long acc, long input) {
        output.setFloat(offset, a + b);
        return acc + input;
    }

    public static long multiplyAddLong(long a, long b, long c, long input) {
        return (a * b) + c + input;
    }

    /**
     * The source index is a * b + offset, as in a row-major flat index: a 2, b 8 and offset 5 read
     * element 21, while x + y is returned separately.
     */
    public static long copyDoubleIndexAddLong(long a, long b, long offset, DoubleLargeArray source3d, DoubleLargeArray destination3d, long destOffset, long x, long y) {
        destination3d.setDouble(destOffset, source3d.getDouble((a * b) + offset));
        return x + y;
    }

    public static long copyFloatIndexAddLong(long a, long b, long offset, FloatLargeArray source3d, FloatLargeArray destination3d, long destOffset, long x, long y) {
        destination3d.setFloat(destOffset, source3d.getFloat((a * b) + offset));
        return x + y;
    }

    public static long copyDoubleAddLong(long a, long b, DoubleLargeArray source3d, DoubleLargeArray destination3d, long destOffset, long x, long y) {
        destination3d.setDouble(destOffset, source3d.getDouble(a + b));
        return x + y;
    }

    public static long copyFloatAddLong(long a, long b, FloatLargeArray source3d, FloatLargeArray destination3d, long destOffset, long x, long y) {
        destination3d.setFloat(destOffset, source3d.getFloat(a + b));
        return x + y;
    }

    /**
     * As in the float variant above, the read at x + y follows the write, so it can return the
     * value just copied.
     */
    public static double copyDoubleAndGet(long a, long b, DoubleLargeArray source3d, DoubleLargeArray destination3d, long destOffset, long x, long y) {
        destination3d.setDouble(destOffset, source3d.getDouble(a + b));
        return source3d.getDouble(x + y);
    }
}
