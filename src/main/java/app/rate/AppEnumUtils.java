/*
 * Maps 1-based int constants to their string names, error codes, string resource ids and dialog
 * sizes, and for outer-app destinations also maps names back to constants. Each value array is the
 * sequence 1..n, built once in a synchronized lazy cache and handed out as a clone.
 * isGooglePlayAvailable and isFourSkillsAppAvailable scan such an array for a given name and test
 * the matched constant against 2. Any constant outside a switch's cases, including 0, reaches
 * throw null, which raises NullPointerException.
 */
package app.rate;

import java.util.Objects;

import jp.co.norvivel.fourskills.camera.R;

/**
 * Enum constants are handled as 1-based ordinals; 0 is not a valid constant.
 */
public class AppEnumUtils {
    public static int[] reservedValues;
    public static int[] spareValues;
    /**
     * Filled on first use by cachedAppClassValues with {1, 2} and then reused; callers reach it
     * through appClassValues, which returns a copy.
     */
    public static int[] appClassValuesCache;
    /**
     * Filled on first use by cachedAppNameValues with {1, 2}; appNameValues hands out copies of
     * it.
     */
    public static int[] appNameValuesCache;
    public static int[] extraValues;
    /**
     * Filled on first use by cachedErrorValues with {1, ..., 33}, one entry for each case of
     * errorString and errorContentResId.
     */
    public static int[] errorValuesCache;

    public static boolean isGooglePlayAvailable() {
        int[] values = appClassValues();
        // Stays 0 when no constant's name matches; isSame(2, 0) then returns false instead of
        // throwing, because only its first argument is checked against 0.
        int clazz = 0;
        // The bound 2 equals the length of the sequence(2) array, so a larger bound would index
        // past its end.
        for (int index = 0; index < 2; index++) {
            int value = values[index];
            if (appClassString(value).equals("google_play")) {
                clazz = value;
                break;
            }
        }
        // The result is true only when the constant whose name matched is 2.
        return isSame(2, clazz);
    }

    public static boolean isFourSkillsAppAvailable() {
        int[] values = appNameValues();
        int name = 0;
        for (int index = 0; index < 2; index++) {
            int value = values[index];
            if (appNameString(value).equals("four_skills_app")) {
                name = value;
                break;
            }
        }
        // The loop keeps the first constant whose name is four_skills_app, and the result is true
        // only when that constant is 2.
        return isSame(2, name);
    }

    /**
     * Synchronized on the class, so two threads cannot both see null and build separate arrays,
     * and every caller gets the same cached instance.
     */
    public static synchronized int[] cachedAppClassValues() {
        if (appClassValuesCache == null) {
            appClassValuesCache = sequence(2);
        }
        return appClassValuesCache;
    }

    public static synchronized int[] cachedAppNameValues() {
        if (appNameValuesCache == null) {
            appNameValuesCache = sequence(2);
        }
        return appNameValuesCache;
    }

    public static synchronized int[] cachedErrorValues() {
        if (errorValuesCache == null) {
            // 33 matches the highest case of errorString and errorContentResId, so every element
            // of this array maps to a code and a resource.
            errorValuesCache = sequence(33);
        }
        return errorValuesCache;
    }

    /**
     * Compares two constants with plain int equality, but first rejects a 0 constant by throwing
     * NullPointerException through throw null.
     */
    public static boolean isSame(int constant, int other) {
        if (constant == 0) {
            throw null;
        }
        return constant == other;
    }

    /**
     * Turns a 1-based constant into a 0-based index, for example 3 gives 2; 0 throws
     * NullPointerException.
     */
    public static int ordinal(int constant) {
        if (constant == 0) {
            throw null;
        }
        return constant - 1;
    }

    // Returns {1, 2, ..., count}.
    public static int[] sequence(int count) {
        // A count of 0 gives an empty array, and a negative count makes the array creation throw
        // NegativeArraySizeException.
        int[] values = new int[count];
        for (int index = 0; index < count; index++) {
            values[index] = index + 1;
        }
        return values;
    }

    /**
     * Inverse of parseOuterAppDestination: constants 1 to 4 give HOME_LOADING, HOME_APP,
     * BCBROWSER_QA and NONE.
     */
    public static String outerAppDestinationString(int destination) {
        switch (destination) {
            case 1:
                return "HOME_LOADING";
            case 2:
                return "HOME_APP";
            case 3:
                return "BCBROWSER_QA";
            case 4:
                return "NONE";
        }
        throw null;
    }

    /**
     * The codes are not consecutive while the constants are: for example 3 gives E04 and 22 gives
     * E81, so the constant is not the number inside the code.
     */
    public static String errorString(int error) {
        switch (error) {
            case 1:
                return "E01";
            case 2:
                return "E02";
            case 3:
                return "E04";
            case 4:
                return "E08";
            case 5:
                return "E12";
            case 6:
                return "E20";
            case 7:
                return "E21";
            case 8:
                return "E22";
            case 9:
                return "E25";
            case 10:
                return "E26";
            case 11:
                return "E51";
            case 12:
                return "E52";
            case 13:
                return "E53";
            case 14:
                return "E54";
            case 15:
                return "E55";
            case 16:
                return "E56";
            case 17:
                return "E60";
            case 18:
                return "E61";
            case 19:
                return "E62";
            case 20:
                return "E63";
            case 21:
                return "E64";
            case 22:
                return "E81";
            case 23:
                return "E82";
            case 24:
                return "E83";
            case 25:
                return "E84";
            case 26:
                return "E85";
            case 27:
                return "E86";
            case 28:
                return "E87";
            case 29:
                return "E88";
            case 30:
                return "E89";
            case 31:
                return "E95";
            case 32:
                return "E96";
            case 33:
                return "E97";
        }
        throw null;
    }

    /**
     * Constant 1 is google_play and 2 is chu_device; any other value throws NullPointerException.
     */
    public static String appClassString(int clazz) {
        switch (clazz) {
            case 1:
                return "google_play";
            case 2:
                return "chu_device";
        }
        throw null;
    }

    /**
     * Constant 1 is akapen_app and 2 is four_skills_app; any other value throws
     * NullPointerException.
     */
    public static String appNameString(int name) {
        switch (name) {
            case 1:
                return "akapen_app";
            case 2:
                return "four_skills_app";
        }
        throw null;
    }

    /**
     * A null name throws NullPointerException with the message "Name is null", and an unknown name
     * throws IllegalArgumentException.
     */
    public static int outerAppDestinationValueOf(String name) {
        return parseOuterAppDestination(name);
    }

    /**
     * The cached array is cloned, so a caller that writes into the result cannot change what later
     * callers receive.
     */
    public static int[] appClassValues() {
        return cachedAppClassValues().clone();
    }

    public static int[] appNameValues() {
        return cachedAppNameValues().clone();
    }

    public static int[] errorValues() {
        return cachedErrorValues().clone();
    }

    /**
     * Uses the same numbering as errorString, so one constant picks both its code and its content
     * text; for example 5 gives E12 and exam_error_content_E12.
     */
    public static int errorContentResId(int content) {
        switch (content) {
            case 1:
                return R.string.exam_error_content_E01;
            case 2:
                return R.string.exam_error_content_E02;
            case 3:
                return R.string.exam_error_content_E04;
            case 4:
                return R.string.exam_error_content_E08;
            case 5:
                return R.string.exam_error_content_E12;
            case 6:
                return R.string.exam_error_content_E20;
            case 7:
                return R.string.exam_error_content_E21;
            case 8:
                return R.string.exam_error_content_E22;
            case 9:
                return R.string.exam_error_content_E25;
            case 10:
                return R.string.exam_error_content_E26;
            case 11:
                return R.string.exam_error_content_E51;
            case 12:
                return R.string.exam_error_content_E52;
            case 13:
                return R.string.exam_error_content_E53;
            case 14:
                return R.string.exam_error_content_E54;
            case 15:
                return R.string.exam_error_content_E55;
            case 16:
                return R.string.exam_error_content_E56;
            case 17:
                return R.string.exam_error_content_E60;
            case 18:
                return R.string.exam_error_content_E61;
            case 19:
                return R.string.exam_error_content_E62;
            case 20:
                return R.string.exam_error_content_E63;
            case 21:
                return R.string.exam_error_content_E64;
            case 22:
                return R.string.exam_error_content_E81;
            case 23:
                return R.string.exam_error_content_E82;
            case 24:
                return R.string.exam_error_content_E83;
            case 25:
                return R.string.exam_error_content_E84;
            case 26:
                return R.string.exam_error_content_E85;
            case 27:
                return R.string.exam_error_content_E86;
            case 28:
                return R.string.exam_error_content_E87;
            case 29:
                return R.string.exam_error_content_E88;
            case 30:
                return R.string.exam_error_content_E89;
            case 31:
                return R.string.exam_error_content_E95;
            case 32:
                return R.string.exam_error_content_E96;
            case 33:
                return R.string.exam_error_content_E97;
        }
        throw null;
    }

    /**
     * Types 1 to 5 are valid; types 1 and 5 share the size 292 by 210 with dialogHeight.
     */
    public static int dialogWidth(int type) {
        switch (type) {
            case 1:
                return 292;
            case 2:
                return 290;
            case 3:
                return 400;
            case 4:
                return 364;
            case 5:
                return 292;
        }
        throw null;
    }

    /**
     * Pairs with dialogWidth by type, for example type 3 is 400 wide and 260 high.
     */
    public static int dialogHeight(int type) {
        switch (type) {
            case 1:
                return 210;
            case 2:
                return 203;
            case 3:
                return 260;
            case 4:
                return 257;
            case 5:
                return 210;
        }
        throw null;
    }

    /**
     * Matching is exact and case-sensitive through equals, so "home_app" is not accepted.
     */
    public static int parseOuterAppDestination(String name) {
        Objects.requireNonNull(name, "Name is null");
        if (name.equals("HOME_LOADING")) {
            return 1;
        }
        if (name.equals("HOME_APP")) {
            return 2;
        }
        if (name.equals("BCBROWSER_QA")) {
            return 3;
        }
        // Any name other than the four known ones ends here, and the exception message ends with
        // that name.
        if (!name.equals("NONE")) {
            throw new IllegalArgumentException("No enum constant jp.ne.norvivel.chui.akapen.camera.BaseActivity.OuterAppDestination."
                    .concat(name));
        }
        return 4;
    }
}
