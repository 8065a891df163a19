/*
 * Holds the action strings and extra keys that the app's broadcasts and receivers share, plus a
 * helper that registers a receiver. A sender and a receiver match only on the string value, and
 * several values differ from their field names (ALARM_INTENT's value is "ALERT_INTENT"). Both
 * sides should therefore refer to these constants rather than typed literals.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class BroadcastMSG {

    public static final String LOGIN_STATUS = "LOGIN_STATUS";


    // Resend App Certification --------------------------------------------------
    public static final String RESEND_APP_CERTIFICATION = "RESEND_APP_CERTIFICATION";


    // 換背景顏色 extra key --------------------------------------------------
    public static final String CHANGE_BG_COLOR_EXTRA_KEY = "CHANGE_BG_COLOR_EXTRA_KEY";
    // 換Tab Bar背景顏色 --------------------------------------------------
    public static final String CHANGE_THE_TAB_BAR_BG_COLOR = "CHANGE_THE_TAB_BAR_BG_COLOR";

    // Timer 結束提醒 --------------------------------------------------
    public static final String ALARM_INTENT = "ALERT_INTENT";




















    /**
     * The value carries a _BS suffix that the field name lacks, as do several constants below, so
     * intent filters and log searches must match the value.
     */
    public static final String GO_TO_COUNTER_URL = "GO_TO_COUNTER_URL_BS";
    public static final String GO_TO_MERCHANT_URL = "GO_TO_MERCHANT_URL_BS";




    // Tab Bar 是否要顯示News紅點 --------------------------------------------------
    public static final String SET_NEWS_TAB_BAR_RED_POINT = "SET_NEWS_TAB_BAR_RED_POINT";




    // 新聞Child被點到 --------------------------------------------------
    public static final String EDMDETAIL_CHILD_IS_BEEN_CLICK = "EDMDETAIL_CHILD_IS_BEEN_CLICK_BS";
    public static final String GO_TO_GUIDE = "GO_TO_GUIDE_BS";
    public static final String GET_DELETE_ID = "GET_DELETE_ID_BS";









    public static final String GOTO_SCAN_ACTIVITY_RESULT = "GOTO_SCAN_ACTIVITY_RESULT";
    public static final String RECEIPT_UPDATE_RESULT = "RECEIPT_UPDATE_RESULT";



    // 條碼建立完成
    public static final String FINISH_BUILD_BARCODE_TASK = "FINISH_BUILD_BARCODE_TASK_BS";


    public static final String DRAW_STOCKHOLDER_COUPON_ERROR_CODE = "DRAW_STOCKHOLDER_COUPON_ERROR_CODE";


    public static final String GET_EWALLET_COIN_PASSWORD_ERROR_CODE = "GET_EWALLET_COIN_PASSWORD_ERROR_CODE";
    public static final String GET_EWALLET_PASSWORD_ERROR_CODE = "GET_EWALLET_PASSWORD_ERROR_CODE";
    public static final String GET_EWALLET_VOUCHER_PASSWORD_ERROR_CODE = "GET_EWALLET_VOUCHER_PASSWORD_ERROR_CODE";


    /**
     * GOTO_EWALLET_COIN_PASSWORD_MODIFY below has this same value, so a filter for either action
     * receives intents sent under both names.
     */
    public static final String GOTO_EWALLET_PASSWORD_MODIFY = "GOTO_EWALLET_PASSWORD_MODIFY";



    // EWallet 電子錢包换密碼的提示收Broadcast --------------------------------------------------
    public static final String GOTO_EWALLET_COIN_PASSWORD_MODIFY = "GOTO_EWALLET_PASSWORD_MODIFY";
    // EWallet 市集 提示收Broadcast --------------------------------------------------
    public static final String GOTO_EWALLET_VOUCHER_PASSWORD_MODIFY = "GOTO_EWALLET_VOUCHER_PASSWORD_MODIFY";



    public static final String GET_CHEQUE_KEY_IN_WRITEOFF_RESULT = "GET_CHEQUE_KEY_IN_WRITEOFF_RESULT";
    public static final String GET_CHEQUE_WRITEOFF_RESULT = "GET_CHEQUE_WRITEOFF_RESULT";


    public static final String GET_READ_MESSAGE_RESULT = "GET_READ_MESSAGE_RESULT_BS";

    public static final String GET_DELETE_MESSAGE_RESULT = "GET_DELETE_MESSAGE_RESULT_BS";


    /**
     * Two separate actions with distinct values, so a receiver registered for one does not get the
     * other.
     */
    public static final String GET_RETURN_RESET_TIMER = "GET_RETURN_RESET_TIMER_BS";
    public static final String GET_RETURN_RESET_TIMER2 = "GET_RETURN_RESET_TIMER2_BS";


    // 增加我的最愛回傳 --------------------------------------------------
    public static final String GET_ADD_MY_FAVORITE_RETURN = "GET_ADD_MY_FAVORITE_RETURN_BS";

    // 刪除我的最愛回傳 --------------------------------------------------
    public static final String GET_DELETE_MY_FAVORITE_RETURN = "GET_DELETE_MY_FAVORITE_RETURN_BS";



    // GET_REQUEST_PW _response_code --- 回傳error code --------------------------------------------------
    public static final String GET_REQUEST_PW_RESPONSE_CODE = "GET_REQUEST_PW_RESPONSE_CODE_BS";


    // GET_APP_CERTIFICATION_CODE --------------------------------------------------
    public static final String GET_APP_CERTIFICATION_CODE = "GET_APP_CERTIFICATION_CODE";

    // GET_APP_CERTIFICATION_CODE For request password --------------------------------------------------
    public static final String GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD = "GET_APP_CERTIFICATION_CODE_FOR_REQUEST_PASSWORD";


    // GET_EVENT_CREDIT_CARD_DATA --------------------------------------------------
    public static final String GET_EVENT_CREDIT_CARD_DATA = "GET_EVENT_CREDIT_CARD_DATA_BS";


    // 取得確認綁定信用卡回傳之error code --------------------------------------------------
    public static final String GET_BIND_CARD_ERROR_CODE = "GET_BIND_CARD_ERROR_CODE";


    /**
     * Unlike many actions above, these values have no _BS suffix and equal their field names.
     */
    public static final String API_RESPONSE_CODE_SUCCESS = "API_RESPONSE_CODE_SUCCESS";
    public static final String API_RESPONSE_CODE_FAILED = "API_RESPONSE_CODE_FAILED";

    /**
     * Registers a receiver for these in-app actions. From API 33 it is registered with
     * RECEIVER_NOT_EXPORTED, so broadcasts from other apps do not reach it. Older versions use the
     * two-argument form.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // 33 is the API level that added RECEIVER_NOT_EXPORTED, so that constant is read only on
        // devices that define it.
        if (Build.VERSION.SDK_INT >= 33) {
            // A not-exported receiver still gets broadcasts this app sends itself, such as the
            // ALARM_INTENT from AlarmData's timers.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
