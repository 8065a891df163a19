/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, using one fixed
 * key and one fixed IV held in constants, and carries the ciphertext as Base64 text. encode and
 * decode rebuild the same key and IV on every call, so text from encode decodes only while both
 * constants stay unchanged. Changing either one makes every value stored earlier unreadable. Both
 * methods catch every exception, print its stack trace and return null.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TripleDESUtils {
    public static final String secretKey ="YOUR_24_BYTE_SECRET_KEY_";
    public static final String iv = "99999999";
    public static final String encoding = "UTF-8";

    public static String encode(String normalText){
        String outputText = null;

        try {
            // DESedeKeySpec takes the first 24 bytes of the UTF-8 key and throws if there are
            // fewer.
            DESedeKeySpec keySpec = new DESedeKeySpec(secretKey.getBytes(encoding));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            SecretKey key = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(encoding));
            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            byte[] plainTextBytes = normalText.getBytes(encoding);
            byte[] cipherText = cipher.doFinal(plainTextBytes);
            // Base64.DEFAULT inserts line breaks, and decode accepts them because it uses the same
            // flag.
            outputText =  Base64.encodeToString(cipherText, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return outputText;
    }

    public static String decode(String encodedText){
        String outputText=null;
        try {
            DESedeKeySpec keySpec = new DESedeKeySpec(secretKey.getBytes(encoding));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
            SecretKey key = keyFactory.generateSecret(keySpec);

            Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes(encoding));
            cipher.init(Cipher.DECRYPT_MODE, key,ivSpec);

            // Any failure ends in the catch and a null result. Examples are a null argument, text
            // that is not Base64, or ciphertext made with another key, which fails the padding
            // check.
            byte[] encryptedTextBytes = Base64.decode(encodedText, Base64.DEFAULT);
            byte[] planiTextBytes = cipher.doFinal(encryptedTextBytes);

            outputText = new String(planiTextBytes, encoding);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return outputText;
    }
}
