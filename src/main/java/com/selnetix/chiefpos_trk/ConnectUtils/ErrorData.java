/*
 * Formats an error as its message followed by its code in parentheses. ("E1", "Failed") gives
 * "Failed(E1)".
 */
package com.selnetix.chiefpos_trk.ConnectUtils;

public class ErrorData {

    public static String buildErrorMsg(String errorCode, String errorMsg) {
        return errorMsg + "(" + errorCode + ")";
    }

}
