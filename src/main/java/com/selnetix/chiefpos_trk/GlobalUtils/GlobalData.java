/*
 * Holds process-wide mutable state as plain static fields with no synchronisation, next to fixed
 * merchant and wallet identifiers. MemberInfoData.clearData sets the balances and counters back to
 * 0, except birthdayCouponCount. Reads see whatever was last assigned anywhere in the program.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.support.v4.app.FragmentManager;
import android.widget.ImageView;
import android.widget.TextView;

public class GlobalData {

    /**
     * The four screen sizes stay 0.0 until something assigns them, so any division by them before
     * then yields infinity or NaN.
     */
    public static float dpHeight = (float) 0.0;   //螢幕高度dp
    public static float dpWidth = (float) 0.0;     //螢幕寬度dp
    public static float pxHeight = (float) 0.0;   //螢幕高度px
    public static float pxWidth = (float) 0.0;    //螢幕寬度px
    public static int checkPoint = 0;     //篩選點數
    /**
     * KartMerchantID and BaseBallMerchantID hold the same value.
     */
    public static final String KartMerchantID = "A0000001";   ///KART MerchantID
    public static int cashCouponCount = 0;         //累積折抵券
    public static int birthdayCouponCount = 0;     //生日禮券
    public static String MemberPromotionMessage = "";
    public static String awardMessage = ""; ///Award Message

    public static int voucher = 0;              /// 憑證(EW17)的值
    public static int ewalletPoint = 0;           /// 點數(EW01)的值
    public static int coin = 0;                 /// 幣(EW10)的值
    public static int totalDiscountCouponAndTicketsCount = 0;
    /**
     * This field and the two view references below are null until assigned elsewhere.
     */
    public static FragmentManager fm;              ///fragment manager
    public static int totalWalletBalance = 0;
    /**
     * Each wallet ID is "EW" followed by its type code, so CoinWalletID equals "EW" +
     * CoinWalletType. The two must be changed together.
     */
    public static final String EWalletID = "EW01";                         ///電子錢包 (點數)
    public static final String CoinWalletID = "EW10";                      ///電子錢包 (幣)
    public static final String VoucherWalletID = "EW17";         ///電子錢包 (憑證)
    public static final String EWalletType = "01";                         ///電子錢包
    public static final String CoinWalletType = "10";                      ///電子錢包
    public static final String VoucherWalletType = "17";                   ///電子錢包


    public static TextView tv_page_name;
    public static ImageView iv_ic_little_logo;
    public static final String BaseBallMerchantID = "A0000001";   //BaseBall MerchantID
}
