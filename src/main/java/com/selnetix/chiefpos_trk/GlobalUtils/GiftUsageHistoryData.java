/*
 * Groups history entries by date for a sectioned list. The input is a list of maps with "tag",
 * "date" and "info" keys, and only entries tagged "T5579" are kept. globalArrayToTrueArrayList
 * normalises each entry to its first info record. globalArrayToArrayListNullInfo makes one empty
 * bucket per distinct date, and getGiftUsageHistoryArray appends each normalised record to its
 * date's bucket. getHeaderArray returns the bucket dates sorted. Every entry must carry a non-null
 * "tag", and every kept entry a non-null "date", or equals throws.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GiftUsageHistoryData {

    /**
     * Title是空的array (爲了list view section header)
     */
    public static ArrayList<String> getHeaderArray(ArrayList<Object> _mEWalletHistoryArray) {
        // Rebuilds the full grouping just to read its dates. Since buckets are already unique per
        // date, the headers are unique too.
        ArrayList tempAry = getGiftUsageHistoryArray(_mEWalletHistoryArray);
        ArrayList<String> headerArray = new ArrayList<String>();

        if (tempAry != null && tempAry.size() > 0) {
            //---- 日期 (Header) ----
            for (int i = 0; i < tempAry.size(); i++) {
                Map tempMap = null;
                String tag;

                tempMap = (Map) tempAry.get(i);
                tag = (String) tempMap.get("tag");

                // Every bucket carries this tag, so this check never drops a bucket.
                if (tag.equals("T5579")) {
                    String header = (String) tempMap.get("date");

                    headerArray.add(header);
                }
            }
            //---- 日期 (Header) ----

            //---- 日期排列 ----
            Collections.sort(headerArray, new Comparator<String>() {
                @Override
                public int compare(String leftHandSide, String rightDandSide) {
                    // Compares as text, ignoring case, so the order follows time only when dates
                    // are fixed-width and year-first.
                    return leftHandSide.compareToIgnoreCase(rightDandSide);
                }
            });
            //---- 日期排列 ----
        }

        return headerArray;
    }

    /**
     * 一般Gift Usage History
     */
    public static ArrayList getGiftUsageHistoryArray(ArrayList<Object> _mEWalletHistoryArray) {
        // Each element has tag, date and an info list holding one copy of the first original info
        // record.
        ArrayList tempAry = globalArrayToTrueArrayList(_mEWalletHistoryArray);
        // One map per distinct date with an empty info list. Its order follows HashSet iteration,
        // not input order or header order, so callers must pair headers with buckets by date, not
        // by index.
        ArrayList finalList = globalArrayToArrayListNullInfo(_mEWalletHistoryArray);//對應日期只有存Title的Array

        if (tempAry != null && tempAry.size() > 0) {
            String header;
            String tag;
            Map tempMap;

            //---- 將對應日期從tempAry的資料存於新的Array中 ----
            for (int i = 0; i < tempAry.size(); i++) {
                Map infoMap;
                ArrayList infoList;

                tempMap = (Map) tempAry.get(i);
                tag = (String) tempMap.get("tag");

                if (tag.equals("T5579")) {
                    header = (String) tempMap.get("date");
                    infoList = (ArrayList) tempMap.get("info");

                    // The info list holds a single record here, so this is a plain copy of its 13
                    // fields.
                    infoMap = arrayListToMap(infoList);

                    for (int j = 0; j < finalList.size(); j++) {
                        String _header;
                        Map infoMapTag;

                        infoMapTag = (Map) finalList.get(j);
                        _header = (String) infoMapTag.get("date");

                        // Buckets are unique per date, so each record lands in exactly one bucket.
                        // For example, entries (A, m1), (A, m2), (B, m3) give A→[m1, m2] and
                        // B→[m3], keeping input order within each date.
                        if (header.equals(_header)) {
                            ArrayList tempInfoList = (ArrayList) infoMapTag.get("info");

                            tempInfoList.add(infoMap);
                        }
                    }
                }
            }
            //---- 將對應日期從tempAry的資料存於新的Array中 ----
        }

        return finalList;
    }

    /**
     * 全區(Global)資料轉成一般Gift Usage History
     */
    public static ArrayList globalArrayToTrueArrayList(ArrayList _mEWalletHistoryArray) {
        ArrayList finalList = new ArrayList();

        // A null or empty input yields an empty list.
        if (_mEWalletHistoryArray != null) {
            if (_mEWalletHistoryArray != null && _mEWalletHistoryArray.size() > 0) {
                for (int i = 0; i < _mEWalletHistoryArray.size(); i++) {
                    Map tempMap = (Map) _mEWalletHistoryArray.get(i);
                    String tag = (String) tempMap.get("tag");

                    if (tag.equals("T5579")) {
                        Map infoMap;
                        ArrayList tempAry = new ArrayList();
                        ArrayList infoList;
                        String date = (String) tempMap.get("date");

                        infoList = (ArrayList) tempMap.get("info");

                        // Only the first map of the entry's info list is kept, and any further
                        // records in it are dropped.
                        infoMap = arrayToInfoMap(infoList, tag);

                        tempAry.add(infoMap);

                        tempMap = new HashMap();

                        tempMap.put("tag", tag);
                        tempMap.put("date", date);
                        tempMap.put("info", tempAry);

                        // Builds a new map instead of editing the input, so the caller's list is
                        // left unchanged.
                        finalList.add(tempMap);
                    }
                }
            }
        }
        return finalList;
    }

    /**
     * 取出info資料放入一般EWallet History Map中
     */
    public static Map arrayToInfoMap(ArrayList infoList, String tag) {
        Map tempMap = new HashMap();
        Map infoMap = new HashMap();

        // Returns an empty map for a null or empty list or any other tag. Missing fields are
        // stored as null values instead of being skipped.
        if (infoList != null && infoList.size() > 0) {
                infoMap = (Map) infoList.get(0);
                if (tag.equals("T5579")) {//電子錢包歷史查詢

                    tempMap.put("T557901", infoMap.get("T557901"));//消費金額
                    tempMap.put("T557902", infoMap.get("T557902"));//交易點數
                    tempMap.put("T557903", infoMap.get("T557903"));//交易幣
                    tempMap.put("T557904", infoMap.get("T557904"));//交易代幣
                    tempMap.put("T557905", infoMap.get("T557905"));//交易憑證
                    tempMap.put("T557906", infoMap.get("T557906"));//交易抵用券
                    tempMap.put("T557907", infoMap.get("T557907"));//交易時間
                    tempMap.put("T557908", infoMap.get("T557908"));//餘額電子錢包
                    tempMap.put("T557909", infoMap.get("T557909"));//餘額點數
                    tempMap.put("T557910", infoMap.get("T557910"));//餘額幣
                    tempMap.put("T557911", infoMap.get("T557911"));//餘額代幣
                    tempMap.put("T557912", infoMap.get("T557912"));//餘額憑證
                    tempMap.put("T557913", infoMap.get("T557913"));//餘額抵用券
                }
        }

        return tempMap;
    }

    /**
     * 全區(Global)一般EWallet History info的資料放入沒有info資料的Array中
     */
    public static ArrayList globalArrayToArrayListNullInfo(ArrayList infoList) {
        ArrayList finalList = new ArrayList();
        if (infoList != null && infoList.size() > 0) {
            for (int i = 0; i < infoList.size(); i++) {
                Map tagMap = (Map) infoList.get(i);

                String tag = (String) tagMap.get("tag");

                // Each bucket holds the tag, the date and a new empty info list, which
                // getGiftUsageHistoryArray fills later.
                if (tag.equals("T5579")) {
                    Map tempMap = new HashMap();
                    ArrayList tempAry;
                    String date = (String) tagMap.get("date");
                    Map infoMap = arrayToInfoMap(infoList, tag);

                    tempAry = new ArrayList<>();
                    tempMap = new HashMap();

                    tempAry.add(infoMap);

                    tempAry = new ArrayList();

                    tempMap.put("tag", tag);
                    tempMap.put("date", date);
                    tempMap.put("info", tempAry);

                    finalList.add(tempMap);
                }
            }
        }

        // Remove duplicate date entries
        Set<Map> set = new HashSet<>();
        // HashMap equality compares contents, and every bucket has the same tag and an empty info,
        // so maps with equal dates collapse to one. Hashes are taken while info is still empty,
        // before any record is added.
        set.addAll(finalList);
        finalList.clear();
        finalList.addAll(set);

        return finalList;
    }

    /**
     * 一般EWallet History Map -> Map
     */
    public static Map arrayListToMap(ArrayList<Map<String, String>> infoList) {
        Map returnMap = new HashMap();

        if (infoList != null && infoList.size() > 0) {
            // Every element overwrites the same 13 keys, so with several records only the last
            // one's values remain.
            for (int i = 0; i < infoList.size(); i++) {
                Map infoMap = (Map) infoList.get(i);

                returnMap.put("T557901", infoMap.get("T557901"));
                returnMap.put("T557902", infoMap.get("T557902"));
                returnMap.put("T557903", infoMap.get("T557903"));
                returnMap.put("T557904", infoMap.get("T557904"));
                returnMap.put("T557905", infoMap.get("T557905"));
                returnMap.put("T557906", infoMap.get("T557906"));
                returnMap.put("T557907", infoMap.get("T557907"));
                returnMap.put("T557908", infoMap.get("T557908"));
                returnMap.put("T557909", infoMap.get("T557909"));
                returnMap.put("T557910", infoMap.get("T557910"));
                returnMap.put("T557911", infoMap.get("T557911"));
                returnMap.put("T557912", infoMap.get("T557912"));
                returnMap.put("T557913", infoMap.get("T557913"));
            }
        }

        return returnMap;
    }

}
