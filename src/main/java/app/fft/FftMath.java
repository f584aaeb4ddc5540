package app.fft;

import h.a.a.a.b_2;
import h.a.a.a.c_2;

import java.io.PrintStream;
import java.util.Arrays;

import org.jtransforms.fft.DoubleFFT_2D;
import org.jtransforms.fft.DoubleFFT_3D;
import org.jtransforms.fft.FloatFFT_2D;
import org.jtransforms.fft.FloatFFT_3D;
import org.jtransforms.utils.CommonUtils;

/**
 * Static helpers for the JTransforms plans: flat-index arithmetic, element copies through b_2 and
 * c_2 arguments, and console output.
 */
public class FftMath {

    /**
     * Result is rowStridel * slice + row, all in long. With rowStridel 8, slice 2 and row 3 it
     * gives 19.
     */
    public static long longRowStrideIndexFloat3d(FloatFFT_3D floatFFT_3d, long slice, long row) {
        return (floatFFT_3d.rowStridel * slice) + row;
    }

    /**
     * Same form with rowsl. Unlike the int variants below, the product cannot wrap until it passes
     * Long.MAX_VALUE.
     */
    public static long longRowsIndexFloat3d(FloatFFT_3D floatFFT_3d, long slice, long row) {
        return (floatFFT_3d.rowsl * slice) + row;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    /**
     * sb keeps whatever it already held, so the result is old contents + replaced text + suffix.
     * String.replace swaps every literal occurrence of target.
     */
    public static String appendReplaced(String text, String target, String replacement, StringBuilder sb, String suffix) {
        sb.append(text.replace(target, replacement));
        sb.append(suffix);
        return sb.toString();
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder().append(text);
    }

    public static void copyDoubleIndexed(long srcIndex, long dstIndex, b_2 source3d, b_2 destination3d, long destOffset) {
        destination3d.d(destOffset, source3d.c(srcIndex + dstIndex));
    }

    public static void copyFloatIndexed(long srcIndex, long dstIndex, c_2 source3d, c_2 destination3d, long destOffset) {
        destination3d.f(destOffset, source3d.d(srcIndex + dstIndex));
    }

    /**
     * The line is printed after sb is extended, so earlier contents of sb are printed too.
     */
    public static void formatAndPrint(String format, Object[] args, StringBuilder sb, String suffix, PrintStream printStream) {
        sb.append(String.format(format, args));
        sb.append(suffix);
        printStream.println(sb.toString());
    }

    public static double scaleAndOffsetDouble(b_2 data, long index, double scale, double offset) {
        return (data.c(index) * scale) + offset;
    }

    public static void appendAndPrintInt(StringBuilder sb, int value, PrintStream printStream) {
        sb.append(value);
        printStream.println(sb.toString());
    }

    public static void appendAndPrintLong(StringBuilder sb, long value, PrintStream printStream) {
        sb.append(value);
        printStream.println(sb.toString());
    }

    public static void addScalarDouble(b_2 data, long index, double scale, long offset) {
        data.d(offset, data.c(index) + scale);
    }

    public static void printLongArray(long[] array, StringBuilder sb, PrintStream printStream) {
        sb.append(Arrays.toString(array));
        printStream.println(sb.toString());
    }

    public static double scaleSubtractDouble(b_2 data, long index, double scale, double offset) {
        return offset - (data.c(index) * scale);
    }

    /**
     * The stored value (a * b + c) and the returned value (acc * norm) do not depend on each
     * other.
     */
    public static float multiplyAddFloat(float a, float b, float c, c_2 data, long index, float acc, float norm) {
        data.f(index, (a * b) + c);
        return acc * norm;
    }

    public static float multiplySubtractFloat(float a, float b, float c, c_2 data, long index, float acc, float norm) {
        data.f(index, c - (a * b));
        return acc * norm;
    }

    /**
     * The second write comes after the first, so when offset equals index only acc + norm remains
     * at that position.
     */
    public static float storeSumsDiffFloat(float a, float b, c_2 data, long index, float acc, float norm, long offset, float x, float y) {
        data.f(index, a + b);
        data.f(offset, acc + norm);
        return x - y;
    }

    public static float copyFloatIndexedAndGet(long srcIndex, long dstIndex, c_2 source3d, c_2 destination3d, long destOffset, long x, long y) {
        destination3d.f(destOffset, source3d.d(srcIndex + dstIndex));
        return source3d.d(x + y);
    }

    public static double multiplyAddStoreDouble(double a, double b, double c, b_2 output, long offset, double acc, double norm) {
        output.d(offset, (a * b) + c);
        return acc * norm;
    }

    public static double multiplySubtractStoreDouble(double a, double b, double c, b_2 output, long offset, double acc, double norm) {
        output.d(offset, c - (a * b));
        return acc * norm;
    }

    public static float readMultiplyAddFloat(c_2 data, long index, float scale, float offset) {
        return (data.d(index) * scale) + offset;
    }

    public static float readMultiplySubtractFloat(c_2 data, long index, float scale, float offset) {
        return offset - (data.d(index) * scale);
    }

    /**
     * Integer division truncates toward zero: (7 - 2) * 3 / 4 = 15 / 4 = 3. A norm of 0 throws
     * ArithmeticException.
     */
    public static int scaledDifferenceInt(int a, int b, int weight, int norm) {
        return ((a - b) * weight) / norm;
    }

    public static int multiplyAddInt(int a, int b, int c, int norm) {
        return (a * b) + c + norm;
    }

    /**
     * System.gc() and CommonUtils.sleep(ms) block the calling thread before the sum is returned.
     */
    public static int formatPrintSleep(String format, Object[] args, StringBuilder sb, String suffix, PrintStream printStream, long ms, int acc, int idx) {
        sb.append(String.format(format, args));
        sb.append(suffix);
        printStream.println(sb.toString());
        System.gc();
        CommonUtils.sleep(ms);
        return acc + idx;
    }

    /**
     * int arithmetic: rows * i wraps silently once it passes Integer.MAX_VALUE. The long variants
     * cover larger plans.
     */
    public static int intRowsIndexDouble2d(DoubleFFT_2D doubleFFT_2d, int i, int weight) {
        return (doubleFFT_2d.rows * i) + weight;
    }

    public static int intRowsIndexDouble3d(DoubleFFT_3D doubleFFT_3d, int i, int weight) {
        return (doubleFFT_3d.rows * i) + weight;
    }

    public static int intRowStrideIndexDouble3d(DoubleFFT_3D doubleFFT_3d, int i, int weight) {
        return (doubleFFT_3d.rowStride * i) + weight;
    }

    public static int intSlicesIndexDouble3d(DoubleFFT_3D doubleFFT_3d, int i, int weight) {
        return (doubleFFT_3d.slices * i) + weight;
    }

    public static int intRowsIndexFloat2d(FloatFFT_2D floatFFT_2d, int i, int weight) {
        return (floatFFT_2d.rows * i) + weight;
    }

    /**
     * Same write order as storeSumsDiffFloat: when offset2 equals offset, acc + norm overwrites a
     * + b.
     */
    public static double storeSumsDiffDouble(double a, double b, b_2 output, long offset, double acc, double norm, long offset2, double x, double y) {
        output.d(offset, a + b);
        output.d(offset2, acc + norm);
        return x - y;
    }

    public static int intRowsIndexFloat3d(FloatFFT_3D floatFFT_3d, int i, int weight) {
        return (floatFFT_3d.rows * i) + weight;
    }

    public static int intRowStrideIndexFloat3d(FloatFFT_3D floatFFT_3d, int i, int weight) {
        return (floatFFT_3d.rowStride * i) + weight;
    }

    public static int intSlicesIndexFloat3d(FloatFFT_3D floatFFT_3d, int i, int weight) {
        return (floatFFT_3d.slices * i) + weight;
    }

    public static long storeDoubleSumAddLong(double a, double b, b_2 output, long offset, long acc, long input) {
        output.d(offset, a + b);
        return acc + input;
    }

    public static long storeFloatSumAddLong(float a, float b, c_2 output, long offset, long acc, long input) {
        output.f(offset, a + b);
        return acc + input;
    }

    public static long multiplyAddLong(long a, long b, long c, long input) {
        return (a * b) + c + input;
    }

    /**
     * Source position is a * b + offset. With a 4, b 5 and offset 2 it reads position 22.
     */
    public static long copyDoubleIndexAddLong(long a, long b, long offset, b_2 source3d, b_2 destination3d, long destOffset, long x, long y) {
        destination3d.d(destOffset, source3d.c((a * b) + offset));
        return x + y;
    }

    public static long copyFloatIndexAddLong(long a, long b, long offset, c_2 source3d, c_2 destination3d, long destOffset, long x, long y) {
        destination3d.f(destOffset, source3d.d((a * b) + offset));
        return x + y;
    }

    public static long copyDoubleAddLong(long a, long b, b_2 source3d, b_2 destination3d, long destOffset, long x, long y) {
        destination3d.d(destOffset, source3d.c(a + b));
        return x + y;
    }

    public static long copyFloatAddLong(long a, long b, c_2 source3d, c_2 destination3d, long destOffset, long x, long y) {
        destination3d.f(destOffset, source3d.d(a + b));
        return x + y;
    }

    public static double copyDoubleAndGet(long a, long b, b_2 source3d, b_2 destination3d, long destOffset, long x, long y) {
        destination3d.d(destOffset, source3d.c(a + b));
        return source3d.c(x + y);
    }

    public static long longRowStrideIndexDouble3d(DoubleFFT_3D doubleFFT_3d, long slice, long row) {
        return (doubleFFT_3d.rowStridel * slice) + row;
    }

    public static long longRowsIndexDouble3d(DoubleFFT_3D doubleFFT_3d, long slice, long row) {
        return (doubleFFT_3d.rowsl * slice) + row;
    }
}
