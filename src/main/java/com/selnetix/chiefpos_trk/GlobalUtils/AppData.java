package com.selnetix.chiefpos_trk.GlobalUtils;

import com.selnetix.chiefpos_trk.InfoItem.LuckyGameItem;

import java.util.ArrayList;

/**
 * Process-wide static values. Fields without an initializer stay null or 0 until something assigns
 * them, so readers must check. app33, app34, app35 and app36 start with the defaults shown.
 */
public class AppData {

    // app01 KP_SRB升級(-1:強制升級,0:建議升級,1:不用升級)
    public static int app01;



    // app02 亂數挑選的遊戲
    public static LuckyGameItem app02;



    // app03 FINISH_ADD_MEMBER_SMS_TITLE
    public static String app03;

    // app04 sms content
    public static String app04;


    // app05 幣別(字串)
    public static ArrayList< String > app05;




    // app06 服務條款
    public static String app06;

    // app07 會員條款
    public static String app07;

    // app08 隱私權政策
    public static String app08;


    // app09 email
    public static String app09;

    // app10 phone_num
    public static String app10;

    // app11 ad_contact
    public static String app11;



    // app15 reset_timer
    public static String app15;



    // app33 遊戲名單
    public static ArrayList< String > app33 = new ArrayList<>();

    // app34 遊戲時間
    public static int app34 = 3000;



    // app35 option4 變卡頁顯示優惠券
    public static ArrayList< String > app35 = new ArrayList<>();

    // app36 option5 優惠券是否有在變卡活動(0:關閉,1:開啟)
    public static int app36 = 0;

    // app37 Cupon_TWcoins
    public static String app37;




    // app38 優惠券張數條件
    public static String app38;

    // app39 樂幣張數條件
    public static String app39;

    // app40 文章張數條件
    public static String app40;

    // app41 活動張數條件
    public static String app41;

    // app42 電子報張數條件
    public static String app42;

    // app43 文章
    public static String app43;

    // app44 活動
    public static String app44;

    // app45 電子報
    public static String app45;



    // app46 優惠券頁面 樂幣
    public static String app46;

    // app47 優惠券頁面 偉大
    public static String app47;



    // app48 近期交易 70
    public static String app48;

    // app49 近期交易 74
    public static String app49;




    // app50 手機號條件
    public static String app50;

    // app51 拍照條件
    public static String app51;


    // app52 修改出生年份條件
    public static String app52;

    // app53 修改手機號碼條件
    public static String app53;




}
