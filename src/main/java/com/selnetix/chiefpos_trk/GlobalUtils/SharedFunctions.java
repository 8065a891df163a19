/*
 * Holds the preferences file names that SharePreferencesUtility uses, one string per stored
 * setting; SwitchLanguage also uses the Language name as a key. The text of each constant is the
 * file name on disk, so changing a value makes the app read a new, empty file and leaves data
 * written under the old name unread. The fields are public, static and not final, so any code that
 * reassigns one redirects all later reads and writes for that setting.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

public class SharedFunctions {
    public static String mGcmRegisterid = "GcmRegisterid";
    public static String mEcToken = "EcToken";
    public static String mLanguage = "Language";
    public static String mEncryptedUserid = "EncryptedUserid";
    public static String mPlayPrefer = "PlayPrefer";
    public static String mGetInFirstTime = "GetInFirstTime";
    public static String mLastPlayedTime = "LastPlayedTime";
    /**
     * Unlike most entries, this value keeps its m prefix, and mLoginStatus below is spelled in a
     * different case; the file name is this exact text, case included.
     */
    public static String mIsFBLogin = "mIsFBLogin";
    public static String mMemberId = "MemberId";
    public static String mMemberLoginPw = "MemberLoginPw";
    public static String mMemberUsername = "MemberUsername";
    public static String mMemberGender = "MemberGender";
    public static String mMemberEmail = "MemberEmail";
    public static String mMemberCertificationCode = "MemberCertificationCode";
    public static String mMemberRecommendPhone = "MemberRecommendPhone";
    public static String mMemberPhoneNumber = "MemberPhoneNumber";
    public static String mMemberAddress = "MemberAddress";
    public static String mMemberZipcode = "MemberZipcode";
    public static String mMemberBirthday = "MemberBirthday";
    public static String mMemberSubscription = "MemberSubscription";
    public static String mProfileUrl = "ProfileUrl";
    public static String mMemberIdNumber = "MemberIdNumber";
    public static String mMemberCardNumber = "MemberCardNumber";
    public static String mLoginStatus = "mloginStatus";
    public static String mMemberGrade = "mMemberGrade";
    public static String mChild1 = "Child1";
    public static String mChild2 = "Child2";
    public static String mChild3 = "Child3";
    public static String mMemberMerchantIDIndex = "mMemberMerchantIDIndex";
    public static String mShowMerchantIDIndex = "mShowMerchantIDIndex";
}
