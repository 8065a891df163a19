/*
 * Provides null-tolerant string helpers: null is turned into "" or 0, numbers are tested by
 * parsing or by a pattern, and a substring is counted, all without throwing.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

/**
 * Static checks on strings read from the server, made before they are shown or parsed.
 */
public class StringCheck {

    /**
     * Null gives "", anything else is returned as it is.
     */
    public static String checkStringNotNull(String inputString) {
        if (inputString == null) {
            return "";
        }
        return inputString;
    }

    /**
     * True when Integer.valueOf can parse the string; false for null, "" and anything else.
     */
    public static boolean checkIsNumber(String inputString) {
        return checkIntegerOrNot(inputString);
    }

    /**
     * True when the string is an int, such as "120", "-5" or "0000000120"; false for null, "",
     * decimals and values out of int range.
     */
    public static boolean checkIntegerOrNot(String inputString) {
        if (inputString == null) {
            return false;
        }
        try {
            // parseInt does not trim, so " 5" gives false, while "+5" and "-0" give true and
            // "2147483648" gives false.
            Integer.parseInt(inputString);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Despite the name, true for any plain decimal number, such as "25", "25.0" or "-121.5", as
     * latitudes and longitudes are, so Double.parseDouble can read it. Surrounding spaces are
     * allowed; null, "" and other text give false.
     */
    public static boolean isIntegerOrNot(String inputString) {
        if (inputString == null) {
            return false;
        }
        // The pattern needs digits on both sides of the point, so "25." and ".5" give false, as do
        // "+5" and "1e3"; unlike checkIntegerOrNot, surrounding spaces are trimmed first.
        return inputString.trim().matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * How many times ch occurs in s, without overlaps: "3.1.2" and "." give 2. Null or empty input
     * gives 0.
     */
    public static int countCharInString(String s, String ch) {
        if (s == null || ch == null || ch.equals("")) {
            return 0;
        }
        int count = 0;
        int index = s.indexOf(ch);
        while (index != -1) {
            count++;
            // The search resumes after the whole match, so "aaa" with "aa" gives 1 rather than 2.
            index = s.indexOf(ch, index + ch.length());
        }
        return count;
    }

    /**
     * The string's length; null gives 0.
     */
    public static int getStringLength(String inputString) {
        if (inputString == null) {
            return 0;
        }
        return inputString.length();
    }
}
