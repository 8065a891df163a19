/*
 * Turns a list of tagged maps into structures grouped by date. Each map holds a "tag", an "info"
 * list of field maps and, for T5567 entries, a "date". globalArrayToTrueArrayList keeps only T5532
 * and T5567 entries and trims each one's first info map to its ten known fields, while
 * globalArrayToArrayListNullInfo builds one header with an empty info list for each distinct T5567
 * date. getShoppingPointArray joins the two by filling each header's info list with the matching
 * point maps, getHeaderArray returns the sorted dates, and getPointMap returns the first info map
 * of the last T5532 entry. Every entry must carry a non-null "tag", or the equals call throws
 * NullPointerException.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ShoppingPointData {

    /**
     * Always returns a new list, and an empty one for null or empty input. Entries with other tags
     * are dropped. Each kept entry gets an info list with exactly one map, built only from the
     * first element of its original info list, so any further info elements are lost.
     */
    public static ArrayList globalArrayToTrueArrayList(ArrayList member){
        Map map;
        ArrayList fromArray = new ArrayList();
        if(member!=null){
            if(member.size()>0){
                for(int i = 0; i<member.size(); i++){
                    map = (Map) member.get(i);
                    String tag = (String) map.get("tag");
                    if(tag.equals("T5532")){
                        ArrayList info  = (ArrayList) map.get("info");

                        Map<String, String> pointInfoMap = arrayToInfoMap(info, tag);
                        ArrayList arrayList = new ArrayList();
                        Map toArray = new HashMap();

                        arrayList.add(pointInfoMap);

                        toArray.put("tag",tag);
                        toArray.put("info",arrayList);
                        fromArray.add(toArray);

                    }else if(tag.equals("T5567")){
                        // T5567 entries also carry their date forward, because
                        // getShoppingPointArray matches on it later.
                        String date = (String) map.get("date");
                        ArrayList info  = (ArrayList) map.get("info");

                        Map<String, String> pointInfoMap = arrayToInfoMap(info, tag);
                        ArrayList arrayList = new ArrayList();
                        Map toArray = new HashMap();

                        arrayList.add(pointInfoMap);

                        toArray.put("tag",tag);
                        toArray.put("date",date);
                        toArray.put("info",arrayList);
                        fromArray.add(toArray);
                    }
                }
            }
        }
        return fromArray;
    }

    /**
     * Copies exactly the ten fields for the given tag from the first map in arr. Keys missing from
     * the source still appear, with null values. An unknown tag, or a null or empty list, gives an
     * empty map.
     */
    public static Map arrayToInfoMap(ArrayList arr, String tagType) {
        Map infoMap = new HashMap<>();

        if(arr!=null && arr.size() > 0){
            Map data = (Map) arr.get(0);
            if(tagType.equals("T5567")) {
                infoMap.put("T556701", data.get("T556701"));
                infoMap.put("T556702", data.get("T556702"));
                infoMap.put("T556703", data.get("T556703"));
                infoMap.put("T556704", data.get("T556704"));
                infoMap.put("T556705", data.get("T556705"));
                infoMap.put("T556706", data.get("T556706"));
                infoMap.put("T556707", data.get("T556707"));
                infoMap.put("T556708", data.get("T556708"));
                infoMap.put("T556709", data.get("T556709"));
                infoMap.put("T556710", data.get("T556710"));
            }else if(tagType.equals("T5532")){
                infoMap.put("T553201", data.get("T553201"));
                infoMap.put("T553202", data.get("T553202"));
                infoMap.put("T553203", data.get("T553203"));
                infoMap.put("T553204", data.get("T553204"));
                infoMap.put("T553205", data.get("T553205"));
                infoMap.put("T553206", data.get("T553206"));
                infoMap.put("T553207", data.get("T553207"));
                infoMap.put("T553208", data.get("T553208"));
                infoMap.put("T553209", data.get("T553209"));
                infoMap.put("T553210", data.get("T553210"));
            }
        }

        return  infoMap;
    }

    /**
     * Builds one header per distinct date, in first-seen order. For example, three T5567 entries
     * dated A, B and A give two headers, A then B. Each header's info list starts empty and is
     * filled later by getShoppingPointArray.
     */
    public static ArrayList globalArrayToArrayListNullInfo(ArrayList member){
        Map map;
        ArrayList fromArray = new ArrayList();

        if(member!=null){
            if(member.size()>0){
                for(int i = 0; i<member.size(); i++){
                    map = (Map) member.get(i);
                    String tag = (String) map.get("tag");

                    // containsDate scans the headers built so far, so an entry whose date already
                    // has a header is skipped.
                    if(tag.equals("T5567") && !containsDate(fromArray, (String) map.get("date"))){
                        String date = (String) map.get("date");

                        Map<String, String> pointInfoMap = arrayToInfoMap(member, tag);
                        ArrayList arrayList = new ArrayList();
                        Map toArray = new HashMap();

                        arrayList.add(pointInfoMap);
                        ArrayList arr1 = new ArrayList();

                        toArray.put("tag",tag);
                        toArray.put("date",date);
                        toArray.put("info",arr1);
                        fromArray.add(toArray);
                    }
                }
            }
        }

        return fromArray;
    }

    /**
     * Treats two null dates as equal, so at most one header can have a null date.
     */
    private static boolean containsDate(ArrayList list, String date){
        for(int k = 0; k<list.size(); k++){
            Object d = ((Map) list.get(k)).get("date");
            if(d == null ? date == null : d.equals(date)) return true;
        }
        return false;
    }

    /**
     * Both lists come from the same input, so every T5567 point's date has a header. When dates
     * repeat, a header's info list collects one map for each entry with that date. The input list
     * itself is not changed.
     */
    public static ArrayList getShoppingPointArray(ArrayList<Object> memberArray){
        ArrayList pointArray = globalArrayToTrueArrayList(memberArray);//Point input
        ArrayList headerArray = globalArrayToArrayListNullInfo(memberArray);//Date header

        Map map;
        if(pointArray!=null && pointArray.size()>0){
            for(int i = 0; i<pointArray.size(); i++){
                map = (Map) pointArray.get(i);
                String tag = (String) map.get("tag");
                if(tag.equals("T5567")){
                    String date = (String) map.get("date");
                    // Each point's info list holds one map, so arrayListToMap just copies it into
                    // a fresh map.
                    Map<String, String> pointInfoMap = arrayListToMap((ArrayList) map.get("info"));
                    for(int j = 0; j<headerArray.size(); j++){
                        // Header dates are distinct, so each point is added to at most one header.
                        if(date.equals(((Map) headerArray.get(j)).get("date"))) {
                            ((ArrayList) ((Map) headerArray.get(j)).get("info")).add(pointInfoMap);
                        }
                    }
                }
            }
        }
        return headerArray;
    }

    /**
     * Rebuilds the whole grouped structure only to collect its dates; the headers already have
     * distinct dates, so the result has no duplicates.
     */
    public static ArrayList<String> getHeaderArray(ArrayList<Object> memberArray){
        ArrayList arr = getShoppingPointArray(memberArray);//Header
        ArrayList<String> headerDate = new ArrayList<>();
        Map map;
        if(arr!=null && arr.size()>0){

            for(int i = 0; i<arr.size(); i++){

                map = (Map) arr.get(i);
                String tag = (String) map.get("tag");
                if(tag.equals("T5567")){
                    String date = (String) map.get("date");
                    headerDate.add(date);
                }

            }

            // Sorts by string and ignores case; this is not calendar order. For example, "a1"
            // comes before "B2", and "10" sorts before "9".
            Collections.sort(headerDate, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });
        }
        return headerDate;
    }

    /**
     * Copies the ten T5567 fields from each map in turn into one result, so with several maps the
     * later ones overwrite the earlier. Only T5567 keys are copied, whatever the source's tag.
     */
    public static Map arrayListToMap(ArrayList<Map<String, String>> arr) {
        Map infoMap = new HashMap();
        Map data;
        if(arr!=null && arr.size() > 0){
            for(int i = 0; i<arr.size(); i++) {
                data = (Map) arr.get(i);
                infoMap.put("T556701", data.get("T556701"));
                infoMap.put("T556702", data.get("T556702"));
                infoMap.put("T556703", data.get("T556703"));
                infoMap.put("T556704", data.get("T556704"));
                infoMap.put("T556705", data.get("T556705"));
                infoMap.put("T556706", data.get("T556706"));
                infoMap.put("T556707", data.get("T556707"));
                infoMap.put("T556708", data.get("T556708"));
                infoMap.put("T556709", data.get("T556709"));
                infoMap.put("T556710", data.get("T556710"));

            }
        }
        return  infoMap;
    }

    /**
     * Each T5532 match replaces pointMap, so the last one wins, and with no match an empty map is
     * returned. The result is the input's own info map, not a copy. An empty info list makes
     * get(0) throw IndexOutOfBoundsException.
     */
    public static Map<String,String> getPointMap(ArrayList<Object> memberArray){
        Map map;
        Map pointMap = new HashMap();

        if(memberArray!=null && memberArray.size()>0){
            for(int i = 0; i<memberArray.size(); i++){
                map = (Map) memberArray.get(i);
                String tag = (String) map.get("tag");
                if(tag.equals("T5532")){
                    pointMap = (Map) ((ArrayList)(map.get("info"))).get(0);
                }
            }
        }
        return pointMap;
    }
}
