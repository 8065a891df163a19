/*
 * Static constants and helpers for talking to the SOAP service. They hold the production and test
 * endpoints, chosen by isFormat, and the fixed SOAP envelope pieces for requests and responses.
 * They also build time and date stamps, read the device and merchant IDs, and wrap values in
 * T-prefixed XML tags to build the request body.
 */
package com.selnetix.chiefpos_trk.ConnectUtils;

import android.content.Context;
import android.provider.Settings;

import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.R;

import java.util.Calendar;

public class ConnectData {


    //  正式機
    public static final String urlConnect = "https://app.pos-service.example";

    //  測試機
    public static final String urlTestConnect = "http://test.pos-test.example:7080/AppWebService/";

    // 接收、回傳資料XML Header、Bottom
    public static final String responseHead = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body><ChiefPosServiceResponse xmlns=\"http://pos-service.example/\"><ChiefPosServiceResult>";
    public static final String responseBottom = "</ChiefPosServiceResult></ChiefPosServiceResponse></soap:Body></soap:Envelope>";

    /**
     * A request is postHead, then the payload, then postBottom. The responseHead and
     * responseBottom strings are the matching envelope around the service's result.
     */
    public static final String postHead = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><ChiefPosService xmlns=\"http://pos-service.example/\"><receiveData>";
    public static final String postBottom = "</receiveData></ChiefPosService></soap:Body></soap:Envelope>";

    public static final String beforeEncodeHead = "<Trans>";
    public static final String beforeEncodeBottom = "</Trans>";

    // 判斷Server連線
    public static boolean isFormat = true;

    /**
     * Despite the local names year, month and day, these hold the hour (24-hour), minute and
     * second. Each is prefixed with "00" and its last two characters are kept. For 9:05:30, "009"
     * becomes "09", "005" becomes "05", and "0030" becomes "30", giving "090530".
     */
    public static String getCurrentTimeString() {
        String k = "";

        Calendar local = Calendar.getInstance();
        String year = "00" + String.valueOf(local.get(local.HOUR_OF_DAY));

        String month = "00" + String.valueOf(local.get(local.MINUTE));

        String day = "00" + String.valueOf(local.get(local.SECOND));

        String p2 = "";
        String p3 = "";
        String p4 = "";

        // A one-digit value gives a 3-character string and a two-digit value gives 4 characters.
        // Those are the only lengths a field from 0 to 59 can produce.
        if (year.length() == 3) {
            p2 = year.substring(1, 3);
        } else if (year.length() == 4) {
            p2 = year.substring(2, 4);
        }

        if (month.length() == 3) {
            p3 = month.substring(1, 3);
        } else if (month.length() == 4) {
            p3 = month.substring(2, 4);
        }

        if (day.length() == 3) {
            p4 = day.substring(1, 3);
        } else if (day.length() == 4) {
            p4 = day.substring(2, 4);
        }


        k = p2 + p3 + p4;
        return k;
    }

    public static String getCurrentDateString() {
        String k = "";

        Calendar local = Calendar.getInstance();

        // Builds the four-digit year followed by a two-digit month and day. MONTH is zero-based,
        // hence the +1. March 17 yields the year followed by "0317".
        String year = String.valueOf(local.get(local.YEAR));

        String month = "00" + (local.get(local.MONTH) + 1);
        String day = "00" + local.get(local.DAY_OF_MONTH);
        String p2 = "";
        String p3 = "";

        if (month.length() == 3) {
            p2 = month.substring(1, 3);
        } else if (month.length() == 4) {
            p2 = month.substring(2, 4);
        }

        if (day.length() == 3) {
            p3 = day.substring(1, 3);
        } else if (day.length() == 4) {
            p3 = day.substring(2, 4);
        }

        k = year + p2 + p3;
        return k;
    }

    public static String getUDID(Context context) {
        String udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Keeps only the last 8 characters of ANDROID_ID. A shorter ID is returned whole.
        if (udid.length() >= 8) {
            udid = udid.substring(udid.length() - 8, udid.length());
        }

        return udid;
    }

    public static String getMemberMerchantID(Context context) {
        // Ignores the context and always returns the same fixed merchant ID.
        return "TRKHQ000";
    }

    public static String getShowMerchantID(Context context) {

        try {
            String showMercahntIDArray[] = context.getResources().getStringArray(R.array.mercahnt_id_array);
            // The index saved in preferences selects an entry from mercahnt_id_array. Any
            // exception, such as an index outside the array, falls back to the same fixed ID that
            // getMemberMerchantID returns.
            return showMercahntIDArray[SharePreferencesUtility.getShowMerchantIDIndex(context, SharedFunctions.mShowMerchantIDIndex)];
        } catch (Exception e) {
            return "TRKHQ000";
        }


    }

    /**
     * Wraps txt in a tag whose name is prefixed with T, so ("ID", "5") gives "<TID>5</TID>". A
     * null txt returns an empty string, and a null tag is concatenated as the text "null".
     */
    public static String xmlTag(String tag, String txt) {

        if (txt == null) {
            return "";
        }
        String content = null;

        String m;
        try {
            content = "<T" + tag + ">" + txt + "</T" + tag + ">";

            // An empty value omits the element entirely rather than sending an empty tag.
            if (txt.equals("")) {
                m = "";
            } else {
                m = content;
            }

        } catch (NullPointerException a) {
            m = "";
            a.printStackTrace();
        }

        return m;
    }

    /**
     * Unlike xmlTag, an empty txt still yields the element, so ("ID", "") gives "<TID></TID>". A
     * null tag or null txt returns an empty string.
     */
    public static String xmlTagConstraintTag(String tag, String txt) {
        if (tag == null || txt == null) {
            return "";
        }
        String content = null;
        String m = "";
        try {
            content = "<T" + tag + ">" + txt + "</T" + tag + ">";

            m = content;

        } catch (NullPointerException a) {
            a.printStackTrace();
        }

        return m;
    }
}
