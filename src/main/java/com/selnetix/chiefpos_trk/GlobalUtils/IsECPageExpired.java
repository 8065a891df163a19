/*
 * Returns true when the URL contains any of six fixed marker substrings, and false otherwise.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

public class IsECPageExpired {

    public static boolean IsECPageExpired(String mUrl) {
        boolean result = true;
        // A null URL makes contains throw, and the empty catch leaves result at its initial true.
        try {
            if (mUrl.contains("PIC001") || mUrl.contains("PIC002") || mUrl.contains("PIC003") ||mUrl.contains("PIC004")
                    ||mUrl.contains("IDX10729") ||mUrl.contains("IDX10223") ) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception ex) {

        }

        return result;
    }
}
