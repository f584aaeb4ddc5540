/*
 * Holds process-wide settings and lookup tables as static members, plus the KozaType enum that
 * maps course codes 0 to 4 to named constants. The static fields are mutable and shared by every
 * caller, so a value set in one place is seen everywhere else in the process.
 */
package app.kadai.scan;

import android.os.Build;

public class AppConstants {
    /**
     * Each constant keeps its code both as an Integer and as decimal text, so CHUMOSHI has code 3
     * and codeText "3".
     */
    public enum KozaType {
        CHUZEMI(0), KOZEMI(1), SHOZEMI(2), CHUMOSHI(3), FOUR_SKILLS(4);

        public String codeText;
        public Integer code;

        KozaType(int code) {
            this.code = code;
            this.codeText = String.valueOf(code);
        }

        /**
         * Codes outside 0–4 return null.
         */
        public static KozaType fromCode(int code) {
            // Linear scan over the five constants. Integer.equals autoboxes the int argument, so
            // fromCode(4) matches FOUR_SKILLS.
            KozaType[] types = KozaType.values();
            for (int i = 0; i < types.length; i++) {
                KozaType kozaType = types[i];
                if (kozaType.code.equals(code)) {
                    return kozaType;
                }
            }
            return null;
        }
    }



    public static int retryCount = 0;
    public static String cdCode = null;
    public static Boolean debugFlag = false;
    public static String userId = null;
    public static String sheetId = null;
    public static String pageCode = null;
    public static boolean scanEnabled = false;
    public static boolean uploadEnabled = true;
    public static Boolean premiumFlag = false;
    public static String deviceTag = null;
    public static double scaleFactor = 0.0;
    /**
     * Read once, when the class initialises, from the running platform's API level.
     */
    public static final int sdkVersion = Build.VERSION.SDK_INT;

    public static double widthRatio = 0.0;
    @Deprecated
    public static double legacyRatio = 0.0;
    @Deprecated
    public static double legacyScale = 0.0;

    public final static String[] activityClasses = {
            "jp.ne.norvivel.chui.akapen.camera.A015AppSelectActivity",
            "jp.ne.norvivel.chui.akapen.camera.A016FourSkillsAppSelectActivity"
    };

    public final static String[] tabletModelsA = {
            "TAB-A04-BR3"
    };

    public final static String[] tabletModelsB = {
            "TAB-A05-BD"
    };

    /**
     * Three ascending values, while sizeTable has four rows, one more than there are thresholds.
     */
    public static final int[] thresholds = { 10_000_000, 15_000_000, 20_000_000 };
    public static final int[][] sizeTable = {
            { 1, 39, 4, 18 },
            { 1, 51, 9, 18 },
            { 1, 51, 9, 18 },
            { 1, 67, 10, 18 },
    };
    public static final int[] defaultSize = { 1, 23, 4, 18 };

}
