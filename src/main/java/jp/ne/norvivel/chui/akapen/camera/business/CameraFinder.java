/*
 * Declares the Java side of native image, video and audio routines, along with a few static fields
 * and file-name lists. The native library is loaded in the static initializer when the class is
 * first initialized, so every native method depends on that load having succeeded. saveTiff is the
 * one Java wrapper: it forwards to saveTiffFile and reports success or failure to its caller.
 */
package jp.ne.norvivel.chui.akapen.camera.business;

import android.view.Surface;

import app.rate.AppEnumUtils;

import java.util.ArrayList;

/**
 * Java entry points into the native "Norvivel" library. All state here is static and shared by
 * every caller for the life of the process.
 */
public class CameraFinder {
	public static native void setRotationImage( boolean horizontal );
	public static boolean enabled = true;

	public static native void setParamater(int processType, int paperType, double scan_YotsugiResolution, String appCodeS, String appCode, int sidePosition, double minNumber ,int conditionNo,boolean isScan,int pages);
	public static native void setFileOutputPath( String path, String name );
	public static native void setJpegStatus( int width, int height );

	public static native int getExamPaperType();

	public static String  appName = "Akapen";
	public static native int imageProcessing(String exePath, int width, int height, double[] pointer, String[] info, String[] infoReview );

	public static native int imageStitching(String exePath, boolean horizontal, boolean use3dcorrect);

	public static native void saveTiffFile( String pathOrigin );
	/**
	 * Returns true when saveTiffFile completes; any Exception it throws is rethrown as the cause
	 * of a new checked Exception, so callers must handle Exception.
	 */
	public static boolean saveTiff( String pathOrigin) throws Exception {

		try {
			AppEnumUtils.isGooglePlayAvailable();
			saveTiffFile( pathOrigin );
		} catch (Exception e) {
			throw new Exception(e);
		}
		return true;
	}

	public static native void writeColorJpegImage(String exePath);
	public static native void writeColorJpegImageAnswer(String exePath);
	public static native void writeBinaryImage(String exePath);
	public static native void writeNumberCodeImage(String exePath, String prefix);
	public static native void writeSheetIdImage(String exePath);
	public static native void writePagesImage(String exePath);
	public static native void writeShozemiComplexNumberCodeImage(String exePath);
	public static native void writeChumoshiComplexNumberCodeImage(String exePath);

	public static native int videoProcessing(Surface sf, int width, int height, byte[] data, double[] ratios, int rotation, int deviceType, double camCenterX, double camCenterY, int dislodgeTestOnly);
	public static native void videoShowing(Surface sf, int width, int height, byte[] data, double[] ratios, int rotation);

	public static native void autoFocusRunShowing(Surface sf, int width, int height, byte[] data, double[] ratios, int rotation, int autoFocusStatus);
	public static native void imageModeShowing(Surface sf, int width, int height, byte[] data, double[] ratios, int rotation, int autoFocusStatus);

	public static native void addImageFileNameStitching(String fileName, boolean isRotateDisplay );
	/**
	 * Nothing in this class adds to or clears these lists, so entries put here by one caller stay
	 * visible to later callers until some caller clears them.
	 */
	public static ArrayList<String> imageFileNames = new ArrayList<String>();
	public static ArrayList<String> answerFileNames = new ArrayList<String>();

	public static ArrayList<String> pageFileNames = new ArrayList<String>();

	public static ArrayList<String> numberCodeFileNames = new ArrayList<String>();
	public static native void removeNoiseFromAudioRawData(short[] rawData, int[] locations, int pointSize, double thresholdBalance);
	static {
	    new ArrayList<String>();
	    try {
	        System.loadLibrary("Norvivel");
	    } catch (Exception e) {
	    }
	}
}
