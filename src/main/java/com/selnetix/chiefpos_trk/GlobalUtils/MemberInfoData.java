/*
 * Holds the logged-in member's session values in static fields shared across the app. clearData
 * resets the member's stored preferences through SharePreferencesUtility and zeroes the wallet and
 * coupon counters in GlobalData. It is the single reset path for both.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

public class MemberInfoData {

	/**
	 * These and the fields below stay null, false or 0 until assigned elsewhere, and clearData
	 * does not touch them.
	 */
	public static String dynamicCardNumber;
	public static String dynamicEWalletCardNumber;

	public static Bitmap barcode = null;
	public static Bitmap QRCode = null;

	public static HashMap<String, String> loginGetPresentMap;

	public static String certificationCode;				/// 認證物
	public static boolean loginGetPresent = false; 				/// 登入送點
	public static String isMemberHasEWalletPayPassword;	/// 電子錢包密碼

	/**
	 * volatile makes writes visible to other threads, and it makes reads and writes of this 64-bit
	 * long atomic.
	 */
	public static volatile  long dynamicMillis = 0;		/// dynamic card number (E-wallet)

	/**
	 * String preferences are set to "", the two merchant indexes to 0, login status to false and
	 * the first-time flag to true. In GlobalData, birthdayCouponCount, the screen sizes and the
	 * view references are not reset.
	 */
	public static void clearData(Context mContext) {
		SharePreferencesUtility.setMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw, "");
		SharePreferencesUtility.setMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber, "");
		SharePreferencesUtility.setMemberRecommendPhone(mContext, SharedFunctions.mMemberRecommendPhone, "");
		SharePreferencesUtility.setMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber, "");
        SharePreferencesUtility.setMemberSubscription(mContext, SharedFunctions.mMemberSubscription, "");
        SharePreferencesUtility.setMemberZipcode(mContext, SharedFunctions.mMemberZipcode, "");
        SharePreferencesUtility.setMemberEmail(mContext, SharedFunctions.mMemberEmail, "");
        SharePreferencesUtility.setMemberAddress(mContext, SharedFunctions.mMemberAddress, "");
        SharePreferencesUtility.setMemberPhoneNumber(mContext, SharedFunctions.mMemberPhoneNumber, "");
        SharePreferencesUtility.setMemberBirthday(mContext, SharedFunctions.mMemberBirthday, "");
        SharePreferencesUtility.setMemberGender(mContext, SharedFunctions.mMemberGender, "");
		SharePreferencesUtility.setMemberUsername(mContext, SharedFunctions.mMemberUsername, "");
		SharePreferencesUtility.setEcToken(mContext, SharedFunctions.mEcToken, "");
		SharePreferencesUtility.setLoginStatus(mContext, SharedFunctions.mLoginStatus, false);
        // Set to true, not cleared, so after a reset the app behaves as on first entry.
        SharePreferencesUtility.setGetInFirstTime(mContext, SharedFunctions.mGetInFirstTime, true);
		SharePreferencesUtility.setPlayPrefer(mContext, SharedFunctions.mPlayPrefer, "");
		SharePreferencesUtility.setChild1(mContext, SharedFunctions.mChild1, "");
		SharePreferencesUtility.setChild2(mContext, SharedFunctions.mChild2, "");
		SharePreferencesUtility.setEncryptedUserid(mContext, SharedFunctions.mEncryptedUserid, "");
		SharePreferencesUtility.setMemberMerchantIDIndex(mContext, SharedFunctions.mMemberMerchantIDIndex, 0);
		SharePreferencesUtility.setShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex, 0);
		SharePreferencesUtility.setMemberGrade(mContext, SharedFunctions.mMemberGrade, "");
		SharePreferencesUtility.setProfileUrl(mContext, SharedFunctions.mProfileUrl, "");
		SharePreferencesUtility.setMemberId(mContext, SharedFunctions.mMemberId, "");

		SharePreferencesUtility.setShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex, 0);
		SharePreferencesUtility.setShowMerchantIDIndex(mContext, SharedFunctions.mShowMerchantIDIndex, 0);

		// Only these GlobalData counters are zeroed.
		GlobalData.totalWalletBalance = 0;
		GlobalData.ewalletPoint = 0;
		GlobalData.coin = 0;
		GlobalData.voucher = 0;
		GlobalData.cashCouponCount = 0;
		GlobalData.totalDiscountCouponAndTicketsCount = 0;
		GlobalData.checkPoint = 0;
	}
}
