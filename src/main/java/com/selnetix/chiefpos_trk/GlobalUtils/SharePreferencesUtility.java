/*
 * Persists app and member settings in Android SharedPreferences. Each setting gets its own
 * preferences file, named by a SharedFunctions constant, and the caller supplies the entry key
 * inside that file. String values always pass through TripleDESUtils.encode before writing and
 * TripleDESUtils.decode after reading, so the stored text is Base64 ciphertext. Boolean and int
 * values are stored as they are. A value must be read with the getter that matches the setter that
 * wrote it, using the same file and key. All writes use apply(), which updates the in-memory copy
 * at once and writes to disk in the background.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.content.Context;

public class SharePreferencesUtility {

    /**
     * Mode 0 is Context.MODE_PRIVATE. A missing key yields the default, which is still passed to
     * decode. Because decode catches every exception and returns null, callers can get null
     * instead of text whenever the stored value cannot be decrypted.
     */
    public static String getSharedPreferencesString(Context context, String sharedName, String keyName) {
        String resultString = context.getSharedPreferences(sharedName, 0).getString(keyName, "");
        return TripleDESUtils.decode(resultString);
    }
    /**
     * If encode fails it returns null, and putString with a null value removes the key, so a
     * failed encryption erases the previous entry instead of keeping it.
     */
    public static void setSharedPreferencesString(Context context, String sharedName, String keyName, String value) {
        String encryptedString = TripleDESUtils.encode(value);
        context.getSharedPreferences(sharedName, 0).edit().putString(keyName, encryptedString).apply();
    }

    /**
     * Defaults to true when the key is absent, so a flag that was never written reads as set.
     * getIsFBLogin and getLoginStatus read their files directly so that their default is false
     * instead.
     */
    public static boolean getSharedPreferencesBoolean(Context context, String sharedName, String keyName) {
        return context.getSharedPreferences(sharedName, 0).getBoolean(keyName, true);
    }
    /**
     * Stored in plain form, unlike strings, so boolean entries can be read without TripleDESUtils.
     */
    public static void setSharedPreferencesBoolean(Context context, String sharedName, String keyName, boolean value) {
        context.getSharedPreferences(sharedName, 0).edit().putBoolean(keyName, value).apply();
    }

    /**
     * Returns 0 for a key that was never written, which callers cannot tell apart from a stored 0.
     */
    public static int getSharedPreferencesInt(Context context, String sharedName, String keyName) {
        return context.getSharedPreferences(sharedName, 0).getInt(keyName, 0);
    }
    /**
     * Plain int with no encryption; the full int range is kept as given.
     */
    public static void setSharedPreferencesInt(Context context, String sharedName, String keyName, int value) {
        context.getSharedPreferences(sharedName, 0).edit().putInt(keyName, value).apply();
    }

    /**
     * Each named pair below fixes the preferences file to one SharedFunctions constant and
     * forwards to a typed helper, so the caller only chooses the key inside that file.
     */
    public static String getGcmRegisterid(Context context, String key) {
        return getSharedPreferencesString(context, SharedFunctions.mGcmRegisterid, key);
    }

    /**
     * Encrypted like every value routed through setSharedPreferencesString; read it back only with
     * getGcmRegisterid and the same key.
     */
    public static void setGcmRegisterid(Context context, String key, String value){
        setSharedPreferencesString(context, SharedFunctions.mGcmRegisterid, key, value);
    }

    /**
     * String read through decode, so it can come back null if decryption fails.
     */
    public static String getEcToken(Context context, String key) {return getSharedPreferencesString(context, SharedFunctions.mEcToken, key);}

    public static void setEcToken(Context context, String key,String value){
        setSharedPreferencesString(context, SharedFunctions.mEcToken, key, value);
    }

    /**
     * SwitchLanguage also calls this with SharedFunctions.mLanguage as both the file and the key,
     * so setLanguage must use that same key for SwitchLanguage to see the value.
     */
    public static String getLanguage(Context context,String key) {return getSharedPreferencesString(context, SharedFunctions.mLanguage, key);}

    public static void setLanguage(Context context, String key,String value){
        setSharedPreferencesString(context, SharedFunctions.mLanguage, key, value);
    }

    /**
     * Goes through the same decode step as every other string here; the stored text is Base64
     * ciphertext of whatever the caller passed in.
     */
    public static String getEncryptedUserid(Context context,String key){return getSharedPreferencesString(context, SharedFunctions.mEncryptedUserid,key);
    }

    public static void setEncryptedUserid(Context context,String key,String value){setSharedPreferencesString(context,SharedFunctions.mEncryptedUserid,key,value);
    }

    public static String getPlayPrefer(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mPlayPrefer,key);
    }

    /**
     * Overwrites any earlier value under the same key in the mPlayPrefer file.
     */
    public static void setPlayPrefer(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mPlayPrefer,key,value);

    }
    /**
     * Goes through getSharedPreferencesBoolean, so an absent entry reads as true until
     * setGetInFirstTime stores false.
     */
    public static boolean getGetInFirstTime(Context context, String key) {
        return getSharedPreferencesBoolean(context, SharedFunctions.mGetInFirstTime, key);
    }

    public static void setGetInFirstTime(Context context, String key, boolean value){
        setSharedPreferencesBoolean(context, SharedFunctions.mGetInFirstTime, key, value);
    }

    /**
     * Plain int with a default of 0; no encryption step is applied.
     */
    public static int getLastPlayedTime(Context context,String key){
        return getSharedPreferencesInt(context,SharedFunctions.mLastPlayedTime,key);
    }

    public static void setLastPlayedTime(Context context,String key,int value){
        setSharedPreferencesInt(context,SharedFunctions.mLastPlayedTime,key,value);
    }

    /**
     * Reads the file directly instead of through getSharedPreferencesBoolean, so an unset entry is
     * false. The write still goes through setSharedPreferencesBoolean, which uses the same file
     * and mode, so the two agree.
     */
    public static boolean getIsFBLogin(Context context, String key) {
        return context.getSharedPreferences(SharedFunctions.mIsFBLogin, 0).getBoolean(key, false);
    }

    public static void setIsFBLogin(Context context, String key, boolean value){
        setSharedPreferencesBoolean(context, SharedFunctions.mIsFBLogin, key, value);
    }

    /**
     * The member string fields from here to getMemberCardNumber each live in their own file and
     * are each encrypted; these helpers apply no validation or format checks to them.
     */
    public static String getMemberId(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberId,key);
    }

    public static void setMemberId(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberId,key,value);

    }

    /**
     * Like the other strings, reading this back needs the same key and IV that TripleDESUtils used
     * when the value was written.
     */
    public static String getMemberLoginPw(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberLoginPw,key);
    }

    public static void setMemberLoginPw(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberLoginPw,key,value);

    }

    /**
     * Returns null rather than text when decode fails, so callers that use the result directly
     * must handle null.
     */
    public static String getMemberUsername(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberUsername,key);
    }

    public static void setMemberUsername(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberUsername,key,value);

    }

    public static String getMemberGender(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberGender,key);
    }

    public static void setMemberGender(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberGender,key,value);

    }

    public static String getMemberEmail(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberEmail,key);
    }

    public static void setMemberEmail(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberEmail,key,value);

    }

    public static String getMemberCertificationCode(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberCertificationCode,key);
    }

    public static void setMemberCertificationCode(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberCertificationCode,key,value);

    }

    /**
     * Stored as free text with no normalisation of the number format.
     */
    public static String getMemberRecommendPhone(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberRecommendPhone,key);
    }

    public static void setMemberRecommendPhone(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberRecommendPhone,key,value);

    }

    public static String getMemberPhoneNumber(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberPhoneNumber,key);
    }

    public static void setMemberPhoneNumber(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberPhoneNumber,key,value);

    }

    public static String getMemberAddress(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberAddress,key);
    }

    public static void setMemberAddress(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberAddress,key,value);

    }

    public static String getMemberZipcode(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberZipcode,key);
    }

    public static void setMemberZipcode(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberZipcode,key,value);

    }

    public static String getMemberBirthday(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberBirthday,key);
    }

    public static void setMemberBirthday(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberBirthday,key,value);

    }

    public static String getMemberSubscription(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberSubscription,key);
    }

    public static void setMemberSubscription(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberSubscription,key,value);

    }

    public static String getProfileUrl(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mProfileUrl,key);
    }

    public static void setProfileUrl(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mProfileUrl,key,value);

    }

    public static String getMemberIdNumber(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberIdNumber,key);
    }

    public static void setMemberIdNumber(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberIdNumber,key,value);

    }

    /**
     * Encrypted string, read and written only through the mMemberCardNumber file.
     */
    public static String getMemberCardNumber(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mMemberCardNumber,key);
    }

    public static void setMemberCardNumber(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mMemberCardNumber,key,value);

    }

    /**
     * False default for the same reason as getIsFBLogin: the value reads false until
     * setLoginStatus stores true.
     */
    public static boolean getLoginStatus(Context context, String key) {
        return context.getSharedPreferences(SharedFunctions.mLoginStatus, 0).getBoolean(key, false);
    }

    public static void setLoginStatus(Context context, String key, boolean value){
        setSharedPreferencesBoolean(context, SharedFunctions.mLoginStatus, key, value);
    }

    /**
     * The file name here is the text of mMemberGrade, which keeps its m prefix; both the getter
     * and the setter use the constant, so they match.
     */
    public static String getMemberGrade(Context context, String key) {
        return getSharedPreferencesString(context, SharedFunctions.mMemberGrade, key);
    }

    public static void setMemberGrade(Context context, String key,String value){
        setSharedPreferencesString(context, SharedFunctions.mMemberGrade, key, value);
    }


    /**
     * getChild1 to getChild3 are three independent string slots in three files; nothing keeps them
     * filled in order.
     */
    public static String getChild1(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mChild1,key);
    }

    public static void setChild1(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mChild1,key,value);

    }


    public static String getChild2(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mChild2,key);
    }

    public static void setChild2(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mChild2,key,value);

    }

    public static String getChild3(Context context,String key){
        return getSharedPreferencesString(context, SharedFunctions.mChild3,key);
    }

    public static void setChild3(Context context,String key,String value){
        setSharedPreferencesString(context,SharedFunctions.mChild3,key,value);

    }

    /**
     * Plain int index; an unset value reads as 0, so if it is used as a list index it points at
     * the first element.
     */
    public static int getMemberMerchantIDIndex(Context context, String key){
        return getSharedPreferencesInt(context, SharedFunctions.mMemberMerchantIDIndex, key);
    }
    public static void setMemberMerchantIDIndex(Context context, String key, int value) {
        setSharedPreferencesInt(context, SharedFunctions.mMemberMerchantIDIndex, key, value);
    }

    /**
     * Kept in a separate file from the member merchant index, so the two indices change
     * independently.
     */
    public static int getShowMerchantIDIndex(Context context, String key){
        return getSharedPreferencesInt(context, SharedFunctions.mShowMerchantIDIndex, key);
    }
    public static void setShowMerchantIDIndex(Context context, String key, int value) {
        setSharedPreferencesInt(context, SharedFunctions.mShowMerchantIDIndex, key, value);
    }

}
