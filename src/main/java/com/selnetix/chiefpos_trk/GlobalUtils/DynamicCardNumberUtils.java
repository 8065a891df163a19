/*
 * Builds a time-dependent card number from a static card number. getDynamicCardNumbr first forms a
 * hex key from the card number plus a year-digit/day-of-year stamp. It then encrypts the card's
 * tail plus that stamp and the current hour-minute with DESede/ECB/NoPadding. The result is a
 * slice of the card number, a day/hour/minute stamp and three decimal digits derived from the
 * ciphertext's last three hex characters. The hex helpers convert in both directions between text
 * and bytes, and getYDDD, getHHmm and getDDDHHmm each read the clock through their own
 * Calendar.getInstance() call.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.util.Log;

import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DynamicCardNumberUtils {
    public static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static final String Algorithm = "DESede/ECB/NoPadding";

    /**
     * Decodes the hex key and copies it into a fixed 24-byte array. Shorter keys are right-padded
     * with zero bytes and longer ones are cut to their first 24 bytes. For example, a 32-digit hex
     * key gives 16 bytes, and bytes 16 to 23 stay zero.
     */
    public static byte[] build3DesKey(String keyStr) {
        byte[] key3Des = new byte[24];
        byte[] Key = hexStringToByteArray(keyStr);
        if (key3Des.length > Key.length) {
            System.arraycopy(Key, 0, key3Des, 0, Key.length);
        } else {
            System.arraycopy(Key, 0, key3Des, 0, key3Des.length);
        }
        return key3Des;
    }

    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase hex characters, high nibble first. Masking with 0xFF
        // keeps negative bytes in 0..255, so (byte) 0xAF yields "AF" and not a sign-extended
        // value.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * With NoPadding the input must be a whole number of 8-byte blocks, or doFinal throws. Any
     * exception is printed and null is returned, so callers must check for null.
     */
    public static byte[] encryptMode(byte[] src, String keyStr) {
        try {
            SecretKeySpec d_key = new SecretKeySpec(build3DesKey(keyStr), Algorithm);
            Cipher cryptocipher = Cipher.getInstance(Algorithm);
            cryptocipher.init(Cipher.ENCRYPT_MODE, d_key);
            return cryptocipher.doFinal(src);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] hexStringToByteArray(String s) {
        // Expects an even number of hex digits, and an odd length fails on charAt(i + 1) for the
        // last digit. Each pair becomes one byte, so "1F" gives (1 << 4) + 15 = 31.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * 取得HHmm
     */
    public static String getHHmm() {
        String HH;
        String mm;
        String temp1;
        String temp2;
        // Both values are prefixed with "00" and then trimmed to their last two characters. Hour 7
        // gives "007", which becomes "07", and hour 14 gives "0014", which becomes "14", so the
        // result is always four digits in 24-hour form.
        Calendar now = Calendar.getInstance();
        temp1 = "00" + String.valueOf(now.get(Calendar.HOUR_OF_DAY));
        temp2 = "00" + String.valueOf(now.get(Calendar.MINUTE));
        HH = "";
        mm = "";
        if (temp1.length() == 3) {
            HH = temp1.substring(1);
        } else if (temp1.length() == 4) {
            HH = temp1.substring(2);
        }
        if (temp2.length() == 3) {
            mm = temp2.substring(1);
        } else if (temp2.length() == 4) {
            mm = temp2.substring(2);
        }

        return HH + mm;
    }

    /**
     * 取得YDDD
     */
    public static String getYDDD() {
        String Y;
        String DDD;
        Calendar now = Calendar.getInstance();
        Y = String.valueOf(now.get(Calendar.YEAR));
        // Keeps only the fourth character, which is the last digit of a four-digit year.
        Y = Y.substring(3, 4);
        DDD = String.valueOf(now.get(Calendar.DAY_OF_YEAR));
        // Left-pads the day of year to three digits, so day 5 becomes "005" and the full result is
        // four characters long.
        if (DDD.length() < 3) {
            for (int i = DDD.length(); i < 3; i++) {
                DDD = "0" + DDD;
            }
        }
        return String.format("%s%s", Y, DDD);
    }

    /**
     * 取得DDDHHmm
     */
    public static String getDDDHHmm() {
        String tempDDD;
        String mDDD;
        String HHmm;
        tempDDD = String.format("%s%s", "000", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)));
        // Prefixing "000" and keeping the last three characters zero-pads the day, so day 45 gives
        // "00045", which becomes "045". Appending HHmm then gives seven digits, for example
        // "0451407".
        mDDD = tempDDD.substring(tempDDD.length() - 3, tempDDD.length());
        HHmm = getHHmm();
        return String.format("%s%s", mDDD, HHmm);
    }

    /**
     * 取得DynamicCardNumber
     */
    public static String getDynamicCardNumbr(String mCardNumber) {
        String yddd;
        String adminKey;
        String workKey;
        String time;
        String byteInput;
        String tempEncrypt;
        String tempDynamicCardNumber;
        // Returns "" for short input, because the steps below read substring(4) and substring(3,
        // 11) of the card number.
        if (mCardNumber == null || mCardNumber.equals("") || mCardNumber.length() < 12) {
            Log.d("###", "mCardNumber is null or empty or length < 12");
            return "";
        }

        //Admin key
        yddd = getYDDD();
        // The key is the card number plus YDDD, right-padded with '0' to 32 hex digits, and
        // build3DesKey then zero-pads it to 24 bytes. A 12-character card gives 12 + 4 = 16
        // characters plus 16 zeros. The card number must therefore be hex digits.
        adminKey = String.format("%s%s", mCardNumber, yddd);
        for (int i = adminKey.length(); i < 32; i++) {
            adminKey = String.format("%s%s", adminKey, "0");
        }

        //Work key
        time = getHHmm();
        // Eight digits: YDDD followed by HHmm.
        workKey = String.format("%s%s", yddd, time);

        //Byte input
        byteInput = mCardNumber.substring(4);
        // The decoded input must fill whole 8-byte blocks for NoPadding, so (card length − 4 + 8)
        // must be a multiple of 16. A 12-character card gives 8 + 8 = 16 hex digits, which is
        // exactly one block.
        byteInput = String.format("%s%s", byteInput, workKey);
        byte[] byte_result = encryptMode(hexStringToByteArray(byteInput), adminKey);
        if (byte_result == null) {
            Log.d("###", "encryptMode failed");
            return "";
        }
        byteInput = bytesToHex(byte_result);
        // Keeps the last three hex characters of the ciphertext.
        tempEncrypt = byteInput.substring(byteInput.length() - 3, byteInput.length());
        // Characters 3 to 10 of the card number (8 characters) plus the seven-digit DDDHHmm stamp
        // make 15 characters. The stamp is a fresh clock read, separate from yddd and time above.
        tempDynamicCardNumber = String.format("%s%s", mCardNumber.substring(3, 11), getDDDHHmm());
        for (int i = 0; i < tempEncrypt.length(); i++) {
            // Each hex character is parsed as 0–15 and reduced modulo 10 to one digit: 'C' is 12,
            // which gives 2, and '7' gives 7. The final result is 18 characters long.
            tempDynamicCardNumber = tempDynamicCardNumber + String.format("%d", Integer.parseInt(String.format("%c", tempEncrypt.charAt(i)), 16) % 10);
        }

        return tempDynamicCardNumber;
    }
}
