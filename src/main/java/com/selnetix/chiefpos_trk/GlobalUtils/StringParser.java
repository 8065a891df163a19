/*
 * Turns fixed-width receipt rows, compact yyyyMMdd and HHmmss values, and localized year-month
 * labels into display strings and back again. Receipt rows go first through toCharacterArray,
 * which pads each CJK character to two slots, and then through subStringParser, which reads one
 * column by slot offset and drops spaces. getConsumeTypeContentList, getBuyInfoContentList and
 * getPointInfoMap build their rows or maps from those columns. Period labels take the form "yyyy Y
 * MM - MM M " and month labels the form "yyyy Y MM M ", where Y and M are the localized year and
 * month resource strings, and the getPure methods strip those same pieces back out. Number display
 * goes through getThousandCount, which needs a string that parses as an int.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.content.Context;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.PageFragmentReceiptDetail.PeriodType;
import com.selnetix.chiefpos_trk.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Has no fields and no shared state, and every method is static, so calls can be made in any
 * order.
 */
public class StringParser {

    /**
     * Deletes every non-digit character, so "A1-2 3" becomes "123", and an input with no digits
     * gives an empty string.
     */
    public static String getNUmByFromString(String inputStr) {
        // 要驗證的字串
        String str = inputStr;
        // 正規表示式規則
        String regEx = "[^0-9]";
        // 編譯正規表示式
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(str);
        // 將與模式匹配的子字串取代成 replacement。
        return m.replaceAll("").trim();
    }

    /**
     * Whole-divides the parsed int by 100, so "1234" gives "12" and "-250" gives "-2". Any input
     * that does not parse as an int, null included, comes back unchanged because the exception is
     * swallowed.
     */
    public static String formatTheNumber(String inputStr) {
        String formatString = inputStr;
        try {
            formatString = String.valueOf(Integer.valueOf(inputStr) / 100);
        } catch (NumberFormatException numberFormatException) {
        }
        return formatString;
    }

    /**
     * Turns yyyyMMdd into "yyyy/MM/dd " plus a label: the deadline label when isDeadLine is true,
     * the point-info label otherwise. For example "20231231" becomes "2023/12/31 " followed by
     * that label. Characters after the eighth are ignored, and isDeadLine is unboxed, so it must
     * not be null.
     */
    public static String rebuildDateString(Context context, String oldDate, Boolean isDeadLine) {
        // Null input, or input under eight characters, is returned as is before any resource is
        // read.
        if (oldDate == null || oldDate.length() < 8) {
            return oldDate;
        }
        String year = oldDate.substring(0, 4);
        String month = oldDate.substring(4, 6);
        String day = oldDate.substring(6, 8);
        String deadLine = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_dead_line"));
        String pointInfo = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_point_info"));
        if (isDeadLine) {
            return year + "/" + month + "/" + day + " " + deadLine;
        }
        return year + "/" + month + "/" + day + " " + pointInfo;
    }

    // 合作廠商索引對應的 Google Analytics 名稱
    public static String MerchantIndexToGAString(Context context) {
        String MerchantName;
        // Reads the stored index with SharedFunctions.mShowMerchantIDIndex as the second argument.
        // Indexes 0 to 3 map to fixed short tags, and any other value gives an empty string.
        switch (SharePreferencesUtility.getShowMerchantIDIndex(context, SharedFunctions.mShowMerchantIDIndex)) {
            case 0:
                MerchantName = "trk";
                break;
            case 1:
                MerchantName = "bld";
                break;
            case 2:
                MerchantName = "roller";
                break;
            case 3:
                MerchantName = "spa";
                break;
            default:
                MerchantName = "";
                break;
        }
        return MerchantName;
    }

    /**
     * Splits off the first three characters: with isEnable true it returns them, otherwise it
     * returns the rest, so "ABC123" gives "ABC" or "123". Input of three characters or fewer comes
     * back whole whatever the flag is, and null input throws.
     */
    public static String getSubstringEDMPageString(String inputString, boolean isEnable) {
        if (inputString.length() > 3) {
            String subString = inputString.substring(0, 3);
            inputString = inputString.substring(3, inputString.length());
            if (isEnable) {
                return subString;
            }
        }
        return inputString;
    }

    /**
     * Maps a yyyyMM string to its two-month bucket label, so "202305" gives "2023 Y 05 - 06 M "
     * with the trailing space kept. Only the first six characters are read.
     */
    public static String getCurrentPeriod(Context mContent, String targetPeriod) {
        String display_year = mContent.getResources().getString(SwitchLanguage.SwitchLanguage(mContent, "string", "text_year"));
        String display_month = mContent.getResources().getString(SwitchLanguage.SwitchLanguage(mContent, "string", "text_month"));

        // Null input, or input under six characters, is returned unchanged, but only after both
        // labels above have been looked up.
        if (targetPeriod == null || targetPeriod.length() < 6) {
            return targetPeriod;
        }
        switch (targetPeriod.substring(4, 6)) {
            case "01":
            case "02":
                return targetPeriod.substring(0, 4) + " " + display_year + " " + "01 - 02" + " " + display_month + " ";
            case "03":
            case "04":
                return targetPeriod.substring(0, 4) + " " + display_year + " " + "03 - 04" + " " + display_month + " ";
            case "05":
            case "06":
                return targetPeriod.substring(0, 4) + " " + display_year + " " + "05 - 06" + " " + display_month + " ";
            case "07":
            case "08":
                return targetPeriod.substring(0, 4) + " " + display_year + " " + "07 - 08" + " " + display_month + " ";
            case "09":
            case "10":
                return targetPeriod.substring(0, 4) + " " + display_year + " " + "09 - 10" + " " + display_month + " ";
            case "11":
            case "12":
                return targetPeriod.substring(0, 4) + " " + display_year + " " + "11 - 12" + " " + display_month + " ";
        }
        // Reached when characters 4 and 5 are not a month from 01 to 12, such as "00" or "1A".
        return "";
    }

    /**
     * Undoes a bucket label by deleting " Y ", then " - ", then " M ". So "2023 Y 05 - 06 M "
     * becomes "202305 - 06 M ", then "20230506 M ", then "20230506". Pieces that do not match the
     * current resource strings are left in place.
     */
    public static String getPureCurrentPeriod(Context mContent, String targetPeriod) {
        if (targetPeriod == null) {
            return "";
        }

        String display_year = mContent.getResources().getString(SwitchLanguage.SwitchLanguage(mContent, "string", "text_year"));
        String display_month = mContent.getResources().getString(SwitchLanguage.SwitchLanguage(mContent, "string", "text_month"));

        targetPeriod = targetPeriod.replace(" " + display_year + " ", "");
        targetPeriod = targetPeriod.replace(" - ", "");
        targetPeriod = targetPeriod.replace(" " + display_month + " ", "");
        return targetPeriod;
    }

    /**
     * Formats an int string with US comma grouping, so "1234567" gives "1,234,567". Null, empty,
     * decimal or out-of-range input throws NumberFormatException, which is why row values are
     * checked with StringCheck.checkIntegerOrNot before they reach here.
     */
    public static String getThousandCount(String sourceString) {
        int comparedSource = Integer.valueOf(sourceString);
        return NumberFormat.getNumberInstance(Locale.US).format(comparedSource);
    }

    /**
     * Parses the first four characters as a number to drop their leading zeros, then appends
     * characters 4 and 5. So "011203" gives "11203", while "202305" stays "202305". Input under
     * six characters, or a non-numeric first four, throws, and anything past the sixth character
     * is dropped.
     */
    public static String transferMonthROCToDC(String sourceTime) {
        if (sourceTime == null) {
            return "";
        }
        String year = sourceTime.substring(0, 4);
        String month = sourceTime.substring(4, 6);
        year = Integer.toString(Integer.valueOf(year));

        return year + month;
    }

    /**
     * Strips a single-month label back to yyyyMM, so "2023 Y 05 M " becomes "202305". It has no "
     * - " step, so a two-month label keeps its dash.
     */
    public static String getPureCurrentMonth(Context mContent, String targetMonth) {
        if (targetMonth == null) {
            return "";
        }
        String display_year = mContent.getResources().getString(SwitchLanguage.SwitchLanguage(mContent, "string", "text_year"));
        String display_month = mContent.getResources().getString(SwitchLanguage.SwitchLanguage(mContent, "string", "text_month"));
        targetMonth = targetMonth.replace(" " + display_year + " ", "");
        targetMonth = targetMonth.replace(" " + display_month + " ", "");
        return targetMonth;
    }

    /**
     * Builds one name/amount row per fixed-width line, then appends a total row whose name is the
     * localized total label. The total row shows totalAmount as passed in, not a sum of the rows.
     * Offsets count each CJK character as two slots because of the padding added by
     * toCharacterArray.
     */
    public static List<Map<String, String>> getConsumeTypeContentList(Context mContent, ArrayList<String> tParam, String totalAmount) {
        List<Map<String, String>> returnValue = new ArrayList<>();
        String itemName = "";
        String itemAmount = "";

        // Null or empty becomes "0"; any other value must parse as an int, or getThousandCount
        // throws below.
        if (totalAmount == null || totalAmount.equals("")) {
            totalAmount = "0";
        }

        if (tParam != null && tParam.size() > 0) {
            for (int i = 0; i < tParam.size(); i++) {
                List<Character> comparedData = toCharacterArray(tParam.get(i));

                // The name sits in slots 20–29 and the amount in slots 10–19. A line too short for
                // a column yields whatever part of it exists, because subStringParser stops at the
                // end of the list.
                itemName = subStringParser(comparedData, 20, 10);
                String itemOriginalAmount = subStringParser(comparedData, 10, 10);

                // A blank or non-numeric amount shows as "0" instead of throwing in
                // getThousandCount.
                if (StringCheck.checkIntegerOrNot(itemOriginalAmount)) {
                    itemAmount = getThousandCount(itemOriginalAmount);
                } else {
                    itemAmount = "0";
                }

                Map<String, String> itemMap = new HashMap<>();
                itemMap.put("item_name", itemName);
                itemMap.put("item_amount", itemAmount);
                returnValue.add(itemMap);
            }
        }
        itemName = mContent.getResources().getString(SwitchLanguage.SwitchLanguage(mContent, "string", "receipt_detail_item_consume_class_total_amount"));
        itemAmount = getThousandCount(String.valueOf(totalAmount));
        Map<String, String> itemMap = new HashMap<>();
        itemMap.put("item_name", itemName);
        itemMap.put("item_amount", itemAmount);
        returnValue.add(itemMap);
        return returnValue;
    }

    /**
     * Builds one row per fixed-width purchase line showing the item name and its count, then a
     * total row showing the int sum of the per-line results of getCalculateAmount. That sum is
     * kept in totalAmount across the loop.
     */
    public static List<Map<String, String>> getBuyInfoContentList(Context mContent, ArrayList<String> tParam) {
        List<Map<String, String>> returnValue = new ArrayList<>();
        String itemName = "";
        String itemAmount = "";
        int totalAmount = 0;

        if (tParam != null && tParam.size() > 0) {
            for (int i = 0; i < tParam.size(); i++) {
                List<Character> comparedData = toCharacterArray(tParam.get(i));
                // The name runs from slot 66 up to, but not including, the last slot, so a line of
                // 67 slots or fewer gives an empty name. Slots are counted after CJK padding.
                itemName = subStringParser(comparedData, 66, (comparedData.size() - 67));
                String currentCount = subStringParser(comparedData, 30, 10);
                String originalPrice = subStringParser(comparedData, 20, 10);
                String currentDiscount = subStringParser(comparedData, 40, 5);
                int temp = 0;
                // When any of the three values is not an integer, the line adds 0 to the total but
                // still gets its row.
                if (StringCheck.checkIntegerOrNot(originalPrice) && StringCheck.checkIntegerOrNot(currentCount) && StringCheck.checkIntegerOrNot(currentDiscount)) {
                    // A value longer than ten characters ends the loop at once. That line and all
                    // later ones get no row, yet the total row is still appended with the sum so
                    // far.
                    if (StringCheck.getStringLength(originalPrice) <= 10 && StringCheck.getStringLength(currentCount) <= 10 && StringCheck.getStringLength(currentDiscount) <= 10) {
                        //price * count * discount
                        temp = Integer.valueOf(getCalculateAmount(currentCount, originalPrice, currentDiscount));
                    } else {
                        break;
                    }
                } else {
                    temp = 0;
                }
                totalAmount += temp;
                // The amount shown in each row is the count column, not the computed product.
                itemAmount = StringCheck.checkIntegerOrNot(currentCount) ? getThousandCount(currentCount) : "0";

                Map<String, String> itemMap = new HashMap<>();
                itemMap.put("item_name", itemName);
                itemMap.put("item_amount", itemAmount);
                returnValue.add(itemMap);
            }
        }
        itemName = mContent.getResources().getString(SwitchLanguage.SwitchLanguage(mContent, "string", "receipt_detail_item_buy_info_total_amount"));
        itemAmount = getThousandCount(String.valueOf(totalAmount));
        Map<String, String> itemMap = new HashMap<>();
        itemMap.put("item_name", itemName);
        itemMap.put("item_amount", itemAmount);
        returnValue.add(itemMap);
        return returnValue;
    }

    /**
     * Multiplies the three parsed ints, after whole-dividing the third by 100, so "50", "3" and
     * "100" give 50 * 3 * 1 = "150". Any argument that does not parse as an int throws
     * NumberFormatException.
     */
    public static String getCalculateAmount(String originalPrice, String currentCount, String currentDiscount) {
        int price = Integer.valueOf(originalPrice);
        int count = Integer.valueOf(currentCount);
        int discount = Integer.valueOf(currentDiscount) / 100;
        int total = price * count * discount;
        String returnVault = String.valueOf(total);
        return returnVault;
    }

    /**
     * Copies the string into a list of characters and adds an ideographic space after each
     * character from U+4E00 up to, but not including, U+9FFF, so "A中B" becomes four entries. Null
     * input gives null.
     */
    public static List<Character> toCharacterArray(String s) {
        if (s == null) {
            return null;
        }

        // get length of String to be converted
        int len = s.length();
        // Full-width spaces become ASCII spaces, a one-for-one swap, so len still matches the
        // string. After this, the only ideographic spaces in the list are the padding ones added
        // below.
        s = s.replace("　"," ");
        // declare character array -> len is length of string
        Character[] arr = new Character[len];

        // allocate content of String to array, and insert an ideographic space after
        // each Chinese word
        List<Character> charList = new ArrayList<>();
        char c;
        for (int i = 0; i < len; i++) {

            // insert current iteration of string to array
            arr[i] = s.charAt(i);
            c = arr[i];
            charList.add(arr[i]);
            // if current word being added is Chinese, insert a space
            if (c >= '\u4e00' && c < '\u9fff') {
                charList.add('　');
            }
        }

        return charList;

    }

    /**
     * Concatenates the entries from position to position + limit - 1, skipping ASCII and
     * ideographic spaces, so CJK padding and column fill disappear. For example, entries 中,
     * padding, 1 and a space read from 0 with limit 4 give "中1". A zero or negative limit gives
     * "".
     */
    public static String subStringParser(List<Character> charList, int position, int limit) {
        String itemName = "";
        try {
            for (int i = position; i < limit + position; i++) {
                String tempItemName = String.valueOf(charList.get(i));
                if (!tempItemName.equals(" ") && !tempItemName.equals("　")) {
                    itemName += tempItemName;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return itemName;
    }

    /**
     * Returns a single-month label "yyyy Y MM M ". Empty input gives the current month from the
     * device clock. Otherwise the label is stripped to yyyyMM and the tag picks the same month,
     * the previous one or the next one within the same year: 01 stays 01 for previous, and 12
     * stays 12 for next. Null targetMonth throws.
     */
    public static String getChooseMonth(Context context, String targetMonth, int tag) {
        String display_year = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_year"));
        String display_month = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_month"));
        if (targetMonth.equals("")) {
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat dateFormat_month = new SimpleDateFormat("MM");
            SimpleDateFormat dateFormat_year = new SimpleDateFormat("yyyy");
            String currentTimeYear = dateFormat_year.format(date);
            String currentTimeMonth = dateFormat_month.format(date);

            switch (currentTimeMonth) {
                case "01":
                    return currentTimeYear + " " + display_year + " " + "01" + " " + display_month + " ";
                case "02":
                    return currentTimeYear + " " + display_year + " " + "02" + " " + display_month + " ";
                case "03":
                    return currentTimeYear + " " + display_year + " " + "03" + " " + display_month + " ";
                case "04":
                    return currentTimeYear + " " + display_year + " " + "04" + " " + display_month + " ";
                case "05":
                    return currentTimeYear + " " + display_year + " " + "05" + " " + display_month + " ";
                case "06":
                    return currentTimeYear + " " + display_year + " " + "06" + " " + display_month + " ";
                case "07":
                    return currentTimeYear + " " + display_year + " " + "07" + " " + display_month + " ";
                case "08":
                    return currentTimeYear + " " + display_year + " " + "08" + " " + display_month + " ";
                case "09":
                    return currentTimeYear + " " + display_year + " " + "09" + " " + display_month + " ";
                case "10":
                    return currentTimeYear + " " + display_year + " " + "10" + " " + display_month + " ";
                case "11":
                    return currentTimeYear + " " + display_year + " " + "11" + " " + display_month + " ";
                case "12":
                    return currentTimeYear + " " + display_year + " " + "12" + " " + display_month + " ";
            }
        } else {
            // targetMonth is reassigned so that an unmatched tag or month falls through to return
            // the bare yyyyMM string. Input that strips to fewer than six characters throws here.
            String inputDate = getPureCurrentMonth(context, targetMonth);
            targetMonth = inputDate;
            String inputYear = inputDate.substring(0, 4);
            String inputMonth = inputDate.substring(4, 6);
            if (tag == PeriodType.DO_NOTHING.getValue()) { //doing nothing else
                return inputYear + " " + display_year + " " + inputMonth + " " + display_month + " ";
            } else if (tag == PeriodType.GET_FORWARD_PERIOD.getValue()) {
                switch (inputMonth) {
                    case "01":
                        return inputYear + " " + display_year + " " + "01" + " " + display_month + " ";
                    case "02":
                        return inputYear + " " + display_year + " " + "01" + " " + display_month + " ";
                    case "03":
                        return inputYear + " " + display_year + " " + "02" + " " + display_month + " ";
                    case "04":
                        return inputYear + " " + display_year + " " + "03" + " " + display_month + " ";
                    case "05":
                        return inputYear + " " + display_year + " " + "04" + " " + display_month + " ";
                    case "06":
                        return inputYear + " " + display_year + " " + "05" + " " + display_month + " ";
                    case "07":
                        return inputYear + " " + display_year + " " + "06" + " " + display_month + " ";
                    case "08":
                        return inputYear + " " + display_year + " " + "07" + " " + display_month + " ";
                    case "09":
                        return inputYear + " " + display_year + " " + "08" + " " + display_month + " ";
                    case "10":
                        return inputYear + " " + display_year + " " + "09" + " " + display_month + " ";
                    case "11":
                        return inputYear + " " + display_year + " " + "10" + " " + display_month + " ";
                    case "12":
                        return inputYear + " " + display_year + " " + "11" + " " + display_month + " ";
                }
            } else if (tag == PeriodType.GET_BACKWARD_PERIOD.getValue()) {
                switch (inputMonth) {
                    case "01":
                        return inputYear + " " + display_year + " " + "02" + " " + display_month + " ";
                    case "02":
                        return inputYear + " " + display_year + " " + "03" + " " + display_month + " ";
                    case "03":
                        return inputYear + " " + display_year + " " + "04" + " " + display_month + " ";
                    case "04":
                        return inputYear + " " + display_year + " " + "05" + " " + display_month + " ";
                    case "05":
                        return inputYear + " " + display_year + " " + "06" + " " + display_month + " ";
                    case "06":
                        return inputYear + " " + display_year + " " + "07" + " " + display_month + " ";
                    case "07":
                        return inputYear + " " + display_year + " " + "08" + " " + display_month + " ";
                    case "08":
                        return inputYear + " " + display_year + " " + "09" + " " + display_month + " ";
                    case "09":
                        return inputYear + " " + display_year + " " + "10" + " " + display_month + " ";
                    case "10":
                        return inputYear + " " + display_year + " " + "11" + " " + display_month + " ";
                    case "11":
                        return inputYear + " " + display_year + " " + "12" + " " + display_month + " ";
                    case "12":
                        return inputYear + " " + display_year + " " + "12" + " " + display_month + " ";
                }
            }
        }
        return targetMonth;
    }

    /**
     * Reduces a two-month label to the yyyyMM of its first month: "2023 Y 05 - 06 M " becomes
     * "20230506" and then "202305". Null input gives "", but only after both labels are looked up.
     */
    public static String getApiTypeCurrentPeriod(Context mContent, String targetPeriod) {
        String display_year = mContent.getResources().getString(SwitchLanguage.SwitchLanguage(mContent, "string", "text_year"));
        String display_month = mContent.getResources().getString(SwitchLanguage.SwitchLanguage(mContent, "string", "text_month"));
        if (targetPeriod == null) {
            return "";
        }

        targetPeriod = targetPeriod.replace(" " + display_year + " ", "");
        targetPeriod = targetPeriod.replace(" - ", "");
        targetPeriod = targetPeriod.replace(" " + display_month + " ", "");

        // keep only year and first month: yyyyMM
        if (targetPeriod.length() >= 5) {
            targetPeriod = targetPeriod.substring(0, 4) + targetPeriod.substring(4, 6);
        }

        return targetPeriod;
    }

    /**
     * Returns a two-month label. Empty input gives the current bucket from the device clock.
     * Otherwise the label is stripped and its first month picks the result: DO_NOTHING keeps the
     * bucket, GET_FORWARD_PERIOD moves one bucket earlier and GET_BACKWARD_PERIOD one bucket
     * later. Null targetPeriod throws.
     */
    public static String getChoosePeriod(Context context, String targetPeriod, int tag) {
        String display_year = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_year"));
        String display_month = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_month"));

        if (targetPeriod.equals("")) {
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat dateFormat_month = new SimpleDateFormat("MM");
            SimpleDateFormat dateFormat_year = new SimpleDateFormat("yyyy");
            String currentTimeYear = dateFormat_year.format(date);
            String currentTimeMonth = dateFormat_month.format(date);
            switch (currentTimeMonth) {
                case "01":
                case "02":
                    return currentTimeYear + " " + display_year + " " + "01 - 02" + " " + display_month + " ";
                case "03":
                case "04":
                    return currentTimeYear + " " + display_year + " " + "03 - 04" + " " + display_month + " ";
                case "05":
                case "06":
                    return currentTimeYear + " " + display_year + " " + "05 - 06" + " " + display_month + " ";
                case "07":
                case "08":
                    return currentTimeYear + " " + display_year + " " + "07 - 08" + " " + display_month + " ";
                case "09":
                case "10":
                    return currentTimeYear + " " + display_year + " " + "09 - 10" + " " + display_month + " ";
                case "11":
                case "12":
                    return currentTimeYear + " " + display_year + " " + "11 - 12" + " " + display_month + " ";
            }
        } else {

            // After stripping, "2023 Y 05 - 06 M " is "20230506", so characters 0–3 are the year
            // and 4–5 the bucket's first month. This stripped form is also what the final return
            // gives for an unknown tag or a month with no case.
            targetPeriod = getPureCurrentPeriod(context, targetPeriod);
            String splitYearOff = targetPeriod.substring(0, 4);
            String splitTime = targetPeriod.substring(4, 6);
            if (tag == PeriodType.DO_NOTHING.getValue()) {
                switch (splitTime) {
                    case "01":
                    case "02":
                        return splitYearOff + " " + display_year + " " + "01 - 02" + " " + display_month + " ";
                    case "03":
                    case "04":
                        return splitYearOff + " " + display_year + " " + "03 - 04" + " " + display_month + " ";
                    case "05":
                    case "06":
                        return splitYearOff + " " + display_year + " " + "05 - 06" + " " + display_month + " ";
                    case "07":
                    case "08":
                        return splitYearOff + " " + display_year + " " + "07 - 08" + " " + display_month + " ";
                    case "09":
                    case "10":
                        return splitYearOff + " " + display_year + " " + "09 - 10" + " " + display_month + " ";
                    case "11":
                    case "12":
                        return splitYearOff + " " + display_year + " " + "11 - 12" + " " + display_month + " ";
                }
            } else if (tag == PeriodType.GET_FORWARD_PERIOD.getValue()) {
                // Only odd first months have cases here. From 01 the year drops by one, so 2023 01
                // - 02 becomes 2022 11 - 12.
                switch (splitTime) {
                    case "01":
                        return String.valueOf((Integer.valueOf(splitYearOff) - 1)) + " " + display_year + " " + "11 - 12" + " " + display_month + " ";
                    case "03":
                        return splitYearOff + " " + display_year + " " + "01 - 02" + " " + display_month + " ";
                    case "05":
                        return splitYearOff + " " + display_year + " " + "03 - 04" + " " + display_month + " ";
                    case "07":
                        return splitYearOff + " " + display_year + " " + "05 - 06" + " " + display_month + " ";
                    case "09":
                        return splitYearOff + " " + display_year + " " + "07 - 08" + " " + display_month + " ";
                    case "11":
                        return splitYearOff + " " + display_year + " " + "09 - 10" + " " + display_month + " ";
                }
            } else if (tag == PeriodType.GET_BACKWARD_PERIOD.getValue()) {
                // From 11 the year rises by one, so 2023 11 - 12 becomes 2024 01 - 02. For both
                // year-crossing cases the year must parse as an int.
                switch (splitTime) {
                    case "01":
                        return splitYearOff + " " + display_year + " " + "03 - 04" + " " + display_month + " ";
                    case "03":
                        return splitYearOff + " " + display_year + " " + "05 - 06" + " " + display_month + " ";
                    case "05":
                        return splitYearOff + " " + display_year + " " + "07 - 08" + " " + display_month + " ";
                    case "07":
                        return splitYearOff + " " + display_year + " " + "09 - 10" + " " + display_month + " ";
                    case "09":
                        return splitYearOff + " " + display_year + " " + "11 - 12" + " " + display_month + " ";
                    case "11":
                        return String.valueOf((Integer.valueOf(splitYearOff) + 1)) + " " + display_year + " " + "01 - 02" + " " + display_month + " ";
                }
            }
        }
        return targetPeriod;
    }


    /**
     * "19900115" becomes "1990 / 01 / 15"; null input, or input under eight characters, gives "".
     */
    public static String rebuildTheBirthdayString(String inputString) {
        String outString = inputString;
        // birthday : 00000000 -> 0000 / 00 / 00
        if (outString != null && outString.length() >= 8) {
            String year = outString.substring(0, 4);
            String month = outString.substring(4, 6);
            String day = outString.substring(6, 8);
            //output
            outString = year + " / " + month + " / " + day;
        } else {
            outString = "";
        }
        return outString;
    }

    /**
     * Drops a leading zero from month and day, so "20230105" gives "2023/1/5" while "20231120"
     * gives "2023/11/20". Null or short input gives "//".
     */
    public static String getDateFormat(String inputDate) {
        String date = "";
        String year = "";
        String month = "";
        String day = "";
        if (inputDate != null && inputDate.length() >= 8) {
            year = inputDate.substring(0, 4);
            month = inputDate.substring(4, 5).equals("0") ? inputDate.substring(5, 6) : inputDate.substring(4, 6);
            day = inputDate.substring(6, 7).equals("0") ? inputDate.substring(7, 8) : inputDate.substring(6, 8);
        }
        date = year + "/" + month + "/" + day;
        return date;
    }

    /**
     * "093015" gives "09:30:15"; null input, or input under six characters, gives "::".
     */
    public static String getTimeFormat(String inputDate) {
        String time = "";
        String hour = "";
        String minutes = "";
        String second = "";
        if (inputDate != null && inputDate.length() >= 6) {
            hour = inputDate.substring(0, 2);
            minutes = inputDate.substring(2, 4);
            second = inputDate.substring(4, 6);
        }
        time = hour + ":" + minutes + ":" + second;
        return time;
    }

    /**
     * Fills zero placeholders for whichever part is too short, so date "20230105" with time ""
     * gives "2023/01/05  00:00:00", with two spaces between the parts. Both arguments must be
     * non-null.
     */
    public static String getDateTime(String date, String time) {
        String dateTime = "";
        String year = "0000";
        String month = "00";
        String day = "00";
        String hour = "00";
        String minutes = "00";
        String second = "00";
        if (date.length() >= 8) {
            year = date.substring(0, 4);
            month = date.substring(4, 6);
            day = date.substring(6, 8);
        }
        if (time.length() >= 6) {
            hour = time.substring(0, 2);
            minutes = time.substring(2, 4);
            second = time.substring(4, 6);
        }
        dateTime = year + "/" + month + "/" + day + "  " + hour + ":" + minutes + ":" + second;
        return dateTime;
    }

    /**
     * "1500" gives "1,500" followed by the point label; anything that fails
     * StringCheck.checkIntegerOrNot gives "0" followed by the label.
     */
    public static String getFormatPoint(Context context, String inputString) {
        String point = "";
        String display_point = context.getResources().getString(SwitchLanguage.SwitchLanguage(context, "string", "text_point"));
        if (StringCheck.checkIntegerOrNot(inputString)) {
            point = getThousandCount(inputString) + " " + display_point;
        } else {
            point = "0 " + display_point;
        }

        return point;
    }

    /**
     * Reads the receipt's point info (T554218). Format: three 10-wide columns, gain point at 0–9,
     * discount point at 10–19, total point at 20–29, e.g. "       120         0       120".
     * Spaces are dropped as in subStringParser; a missing or blank column gives "0".
     */
    public static Map<String, String> getPointInfoMap(String inputString) {
        Map<String, String> pointMap = new HashMap<>();
        List<Character> comparedData = toCharacterArray(inputString);
        String[] keys = {"gain_point", "discount_point", "total_point"};
        for (int i = 0; i < keys.length; i++) {
            String point = "";
            // The min keeps each read inside the list. For a 15-slot list, the second column reads
            // slots 10–14, and the third column is skipped because 15 is not above 20.
            if (comparedData != null && comparedData.size() > i * 10) {
                point = subStringParser(comparedData, i * 10, Math.min(10, comparedData.size() - i * 10));
            }
            pointMap.put(keys[i], point.equals("") ? "0" : point);
        }
        return pointMap;
    }

    /**
     * Starts with the deadline label, then interleaves year, month and day with their labels,
     * dropping leading zeros as getDateFormat does. So "20230105" gives the deadline label,
     * "2023", the year label, "1", the month label, "5" and the day label. Labels come from
     * R.string directly rather than through SwitchLanguage, and null or short input leaves only
     * the labels.
     */
    public static String getCompleteDate(Context context, String inputDate) {
        String Date = "";
        String deadLineStr = context.getResources().getString(R.string.discount_coupon_dateDeadLine);
        String year_str = context.getResources().getString(R.string.text_year);
        String month_str = context.getResources().getString(R.string.text_month);
        String day_str = context.getResources().getString(R.string.text_day);
        String year = "";
        String month = "";
        String day = "";
        if (inputDate != null && inputDate.length() >= 8) {
            year = inputDate.substring(0, 4);
            month = inputDate.substring(4, 5).equals("0") ? inputDate.substring(5, 6) : inputDate.substring(4, 6);
            day = inputDate.substring(6, 7).equals("0") ? inputDate.substring(7, 8) : inputDate.substring(6, 8);
        }
        Date = deadLineStr + year + year_str + month + month_str + day + day_str;

        return Date;
    }

    /**
     * Builds the same text as getCompleteDate, without the deadline prefix.
     */
    public static String getPureDateString(Context context, String inputDate) {
        String date = "";
        String year_str = context.getResources().getString(R.string.text_year);
        String month_str = context.getResources().getString(R.string.text_month);
        String day_str = context.getResources().getString(R.string.text_day);
        String year = "";
        String month = "";
        String day = "";
        if (inputDate != null && inputDate.length() >= 8) {
            year = inputDate.substring(0, 4);
            month = inputDate.substring(4, 5).equals("0") ? inputDate.substring(5, 6) : inputDate.substring(4, 6);
            day = inputDate.substring(6, 7).equals("0") ? inputDate.substring(7, 8) : inputDate.substring(6, 8);
        }
        date = year + year_str + month + month_str + day + day_str;

        return date;
    }

    /**
     * Keeps leading zeros, so "20230105" gives "01/05"; null or short input gives "/".
     */
    public static String getDateFormatOnlyMMDD(String inputDate) {
        String month = "";
        String day = "";
        if (inputDate != null && inputDate.length() >= 8) {
            month = inputDate.substring(4, 6);
            day = inputDate.substring(6, 8);
        }
        return month + "/" + day;
    }

    /**
     * Returns the text between the first opening tag and the closing tag after it, so abc wrapped
     * in the pair gives "abc". If either tag is absent it gives "". The tags contain no regex
     * metacharacters, so split matches them literally, and null input throws.
     */
    public static String getT556807(String inputString) {
        String fstartTag = "<T556807>";
        String fEdnTag = "</T556807>";
        String output = "";
        if (inputString.contains(fstartTag) && inputString.contains(fEdnTag)) {
            output = inputString.split(fstartTag)[1].split(fEdnTag)[0];
        }
        return output;

    }

    /**
     * Works like getT556807, for its own tag pair.
     */
    public static String getT556808(String inputString) {
        String fstartTag = "<T556808>";
        String fEdnTag = "</T556808>";
        String output = "";
        if (inputString.contains(fstartTag) && inputString.contains(fEdnTag)) {
            output = inputString.split(fstartTag)[1].split(fEdnTag)[0];
        }
        return output;
    }

    /**
     * Rebuilds the content with one element replaced: the text before the first opening tag, then
     * whatever ConnectData.xmlTag builds from key and SatisficationDegree, then the text after the
     * first closing tag. If the closing tag is not found, index 1 is out of range and "" is
     * returned.
     */
    public static String setSatisficationDegreeString(String inputContent, String SatisficationDegree) {

        String detail = "";
        String key = "554226";
        String fEdnTag = "</T" + key + ">";
        String eEndTag = "<T" + key + ">";
        try {
            String outPutStringBig1 = inputContent.split(eEndTag)[0];
            String outPutStringBig2 = inputContent.split(fEdnTag)[1];

            String outPutTag = ConnectData.xmlTag(key, SatisficationDegree);
            detail = outPutStringBig1 +  outPutTag  + outPutStringBig2;

        } catch (
                IndexOutOfBoundsException e) {
            return "";
        }
        return detail;
    }

}
