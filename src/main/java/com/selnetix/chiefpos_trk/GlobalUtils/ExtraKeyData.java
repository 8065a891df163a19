/*
 * Declares only public static final String constants, with no methods and no state. Because each
 * is a compile-time constant, Java copies its value into every class that reads it, so a changed
 * value only reaches those classes once they are recompiled. Every value differs from every other,
 * so no two constants share a value.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

/**
 * Most values repeat the constant's own name in mixed case. The comment blocks only group the
 * names and carry no behaviour.
 */
public class ExtraKeyData {
    /**
     * News
     */
    public static final String NEWS_ITEM_BUNDLE = "NewsItemBundle";

    /* MerchantInfo */
    public static final String MERCHANT_INFO_ITEM_BUNDLE = "MerchantInfoItemBundle";
    /**
     * The URL and GUIDE constants here and under CounterInfo follow the same naming pattern, each
     * pair with its own ITEM_BUNDLE key.
     */
    public static final String MERCHANT_INFO_URL = "MerchantInfoUrl";
    public static final String MERCHANT_INFO_GUIDE = "MerchantInfoGuide";
    /* CounterInfo */
    public static final String COUNTER_INFO_ITEM_BUNDLE = "CounterInfoItemBundle";
    public static final String COUNTER_INFO_URL = "CounterInfoUrl";
    public static final String COUNTER_INFO_GUIDE = "CounterInfoGuide";
    /* Receipt */
    public static final String RECEIPT_ITEM_BUNDLE = "ReceiptItemBundle";
    public static final String RECEIPT_SCAN_GAIN_POINT = "ReceiptScanGainPoint";
    public static final String RECEIPT_SCAN_RESULT = "ReceiptScanResult";

    /**
     * Sits between the Receipt and URL comment blocks, and no group comment covers it.
     */
    public static final String QRCODE_SCAN_RESULT = "QRCodeScanResult";

    /* URL */
    public static final String SCAN_ACTIVITY_URL = "scanActivityUrl";
    /* response */
    public static final String APIRESPONSECODE = "ApiResponseCode";
    /**
     * These two keys are the only ones under the response heading.
     */
    public static final String APIRESPONSEERRORMSG = "ApiResponseErrorMsg";
    /* gcm intent extras */
    public static final String GCM_INTENT_EXTRAS = "GcmIntentExtras";
    public static final String EDM_ITEM_BUNDLE = "EdmItemBundle";

    /**
     * The constants from here to the end of the class have no group heading, and several differ
     * only in a suffix (ITEM, ITEM_TITLE, ITEM_TAG), so mixing them up compiles without error.
     */
    public static final String DISCOUNT_COUPON_TYPE = "DiscountCouponType";
    public static final String TICKETS_TYPE = "TicketsType";
    public static final String BIRTHDAY_ITEM = "BirthdayItem";
    public static final String GETDELETEMYFAVORITESTATUS = "GetDeleteMyFavoriteStatus";
    public static final String GETADDMYFAVORITESTATUS = "GetAddMyFavoriteStatus";
    public static final String EDM_PAGE_ARRAY = "EDMPageArray";
    public static final String EDM_OPEN_ZOOM_PIC_URL = "EDMOpenZoomPicUrl";
    public static final String EDM_ITEM_CHOOSE_URL = "EdmItemChooseUrl";
    public static final String GET_LUCKY_GAME_RESULT = "GetLuckyGameResult";
    public static final String FINISH_BUILD_BARCODE_TASK = "FinishBuildBarcodeTask";
    public static final String BIRTHDAY_MULTIPLE_ITEM = "BirthdayMultipleItem";
    public static final String BIRTHDAY_MULTIPLE_ITEM_TITLE = "BirthdayMultipleItemTitle";
    public static final String BIRTHDAY_MULTIPLE_ITEM_TAG = "BirthdayMultipleItemTag";
    public static final String EDM_ITEM_CHOOSE_ARRAYLIST = "EdmItemChooseArraylist";
}
