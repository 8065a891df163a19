/*
 * Regroups raw coupon-usage records into one entry per date for a sectioned list. Raw data is a
 * list of maps with "tag", "date" and "info" (a list of field maps). Only entries tagged "T5549"
 * are used, and each is cut down to a fixed set of 23 T5549xx field keys.
 * getCouponUsageHistoryArray builds one copy of the records and a deduplicated set of empty
 * per-date groups, then appends each record to the group with its date. getHeaderArray reruns that
 * grouping and returns the sorted dates.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class CouponUsageHistoryData {

    // ArrayList Map to HashMap --------------- 清楚的(只有跟我們有關)
    public static Map arrayListToMap( ArrayList< Map< String , String > > infoArrayList ){

        // Every element writes the same 23 keys, so later elements overwrite earlier ones and the
        // map ends with the last element's values, storing null for any key that element lacks; a
        // null or empty list gives an empty map.
        Map map_return = new HashMap<>();

        if( infoArrayList != null && infoArrayList.size() > 0 ){

            for (int jjj = 0; jjj < infoArrayList.size(); jjj++) {

                Map< String, String > map = infoArrayList.get( jjj );

                map_return.put( "T554901", map.get( "T554901" ));
                map_return.put( "T554902", map.get( "T554902" ));
                map_return.put( "T554903", map.get( "T554903" ));
                map_return.put( "T554904", map.get( "T554904" ));
                map_return.put( "T554905", map.get( "T554905" ));
                map_return.put( "T554906", map.get( "T554906" ));
                map_return.put( "T554907", map.get( "T554907" ));
                map_return.put( "T554908", map.get( "T554908" ));
                map_return.put( "T554909", map.get( "T554909" ));
                map_return.put( "T554910", map.get( "T554910" ));
                map_return.put( "T554911", map.get( "T554911" ));
                map_return.put( "T554912", map.get( "T554912" ));
                map_return.put( "T554913", map.get( "T554913" ));
                map_return.put( "T554914", map.get( "T554914" ));
                map_return.put( "T554915", map.get( "T554915" ));
                map_return.put( "T554916", map.get( "T554916" ));
                map_return.put( "T554917", map.get( "T554917" ));
                map_return.put( "T554918", map.get( "T554918" ));
                map_return.put( "T554922", map.get( "T554922" ));
                map_return.put( "T554930", map.get( "T554930" ));
                map_return.put( "T554931", map.get( "T554931" ));
                map_return.put( "T554936", map.get( "T554936" ));
                map_return.put( "T554937", map.get( "T554937" ));

            }
        }

        return map_return;
    }













    // Array to InfoMap --------------- 清楚的(只有跟我們有關)
    public static Map arrayToInfoMap( ArrayList info_array_List,String tag ){

        // Only element 0 of the list is read, and only tag "T5549" fills the map; any other tag
        // returns an empty map, and a null tag throws NullPointerException from the string switch.
        Map return_map = new HashMap();

        if( info_array_List != null && info_array_List.size() > 0 ){

            Map  info_map = ( Map ) info_array_List.get(0);

            switch( tag ){

                case "T5549":

                    return_map.put( "T554901", info_map.get( "T554901" ));
                    return_map.put( "T554902", info_map.get( "T554902" ));
                    return_map.put( "T554903", info_map.get( "T554903" ));
                    return_map.put( "T554904", info_map.get( "T554904" ));
                    return_map.put( "T554905", info_map.get( "T554905" ));
                    return_map.put( "T554906", info_map.get( "T554906" ));
                    return_map.put( "T554907", info_map.get( "T554907" ));
                    return_map.put( "T554908", info_map.get( "T554908" ));
                    return_map.put( "T554909", info_map.get( "T554909" ));
                    return_map.put( "T554910", info_map.get( "T554910" ));
                    return_map.put( "T554911", info_map.get( "T554911" ));
                    return_map.put( "T554912", info_map.get( "T554912" ));
                    return_map.put( "T554913", info_map.get( "T554913" ));
                    return_map.put( "T554914", info_map.get( "T554914" ));
                    return_map.put( "T554915", info_map.get( "T554915" ));
                    return_map.put( "T554916", info_map.get( "T554916" ));
                    return_map.put( "T554917", info_map.get( "T554917" ));
                    return_map.put( "T554918", info_map.get( "T554918" ));
                    return_map.put( "T554922", info_map.get( "T554922" ));
                    return_map.put( "T554930", info_map.get( "T554930" ));
                    return_map.put( "T554931", info_map.get( "T554931" ));
                    return_map.put( "T554936", info_map.get( "T554936" ));
                    return_map.put( "T554937", info_map.get( "T554937" ));

                    break;
            }

        }


        return return_map;
    }




    // 取得 優惠券使用紀錄Array --------------------------------------------------
    public static ArrayList getCouponUsageHistoryArray( ArrayList< Object > rawData ){


        // Each T5549 record becomes {tag, date, info:[field map]}, kept in raw order.
        ArrayList< Map<String,Object> > trueArrayList = globalArrayToTrueArrayList( rawData );
        // Gives one {tag, date, info:[]} group per distinct date, in no set order; these maps are
        // the ones this method fills and returns.
        ArrayList< Map< String,Object > > arrayListNullInfo = globalArrayToArrayListNullInfo( rawData );



        if( trueArrayList != null && trueArrayList.size() > 0 ){

            for (int i = 0; i < trueArrayList.size(); i++) {


                Map map = trueArrayList.get(i);

                String tag = ( String ) map.get("tag");

                switch (tag) {

                    case "T5549":

                        String date = ( String ) map.get("date");
                        // info here is the one-element list built by globalArrayToTrueArrayList,
                        // so this yields that record's field map.
                        Map arrayListToMap = CouponUsageHistoryData.arrayListToMap( ( ArrayList< Map< String, String > > ) map.get("info") );


                        for (int j = 0; j < arrayListNullInfo.size(); j++) {

                            Map< String, Object > arrayListNullInfoMap = arrayListNullInfo.get(j);
                            String tempDate = ( String ) arrayListNullInfoMap.get("date");

                            // Each date matches at most one group because the groups were
                            // deduplicated by date; a record whose date is null throws
                            // NullPointerException here.
                            if (date.equals(tempDate)) {

                                ArrayList arrayList_for_add = ( ArrayList ) arrayListNullInfoMap.get("info");
                                // Adding to this list changes the group held in arrayListNullInfo,
                                // which is how records reach the returned list; e.g. records
                                // (d1,a), (d1,b), (d2,c) end as two groups, d1 with [a,b] and d2
                                // with [c].
                                arrayList_for_add.add( arrayListToMap );
                            }
                        }


                        break;
                }


            }
        }



        return arrayListNullInfo;
    }



    // 取得 優惠券使用紀錄Header --------------------------------------------------
    public static ArrayList<String> getHeaderArray( ArrayList< Object > rawData ){


        // Recomputes the whole grouping, so each call walks rawData again; each group yields one
        // header, giving one header per distinct date.
        ArrayList< Map< String, Object > > infoArray = getCouponUsageHistoryArray( rawData );
        ArrayList< String> headerArray = new ArrayList<>();


        if( infoArray != null && infoArray.size() > 0 ) {


            for (int jj = 0; jj < infoArray.size(); jj++) {

                Map< String , Object > map = infoArray.get(jj);

                String tag = ( String ) map.get("tag");

                switch( tag ){

                    case "T5549":
                        String date_str = ( String ) map.get("date");
                        headerArray.add( date_str );

                        break;
                }

            }


            // 按照日期排列 --------------------------------------------------
            Collections.sort( headerArray, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {

                    // Dates sort as case-insensitive text, so they order by time only when written
                    // with fixed-width fields, largest unit first. The groups from
                    // getCouponUsageHistoryArray keep HashSet order, so callers that pair headers
                    // with groups must match them by date, not by index.
                    return o1.compareToIgnoreCase(o2);

                }
            });


        }


        return headerArray;
    }





    // globalArrayToArrayListNullInfo --- return Map about date and empty_ArrayList --------------------------------------------------
    public static ArrayList globalArrayToArrayListNullInfo( ArrayList globalArray ){

        ArrayList return_array_null_info = new ArrayList();

        if( globalArray != null && globalArray.size() > 0 ){
            for( int i = 0 ; i< globalArray.size(); i++ ){
                // Each element must be a Map with a String tag; a tag other than T5549 is skipped,
                // and a null tag throws NullPointerException in the switch.
                Map< String , Object >  map = ( Map ) globalArray.get(i);
                String tag = ( String )map.get("tag");


                switch( tag ){
                    case "T5549":
                        String tag2 = tag;
                        String date2 = ( String )map.get("date");
                        Map< String,String > infoMap = arrayToInfoMap( globalArray , tag );
                        ArrayList info_One_Map_invite = new ArrayList();
                        Map info_map_layer2 = new HashMap();
                        info_One_Map_invite.add( infoMap );

                        ArrayList info_Layer2_ArrayList = new ArrayList();
                        // The info list starts empty and is filled later by
                        // getCouponUsageHistoryArray.
                        info_map_layer2.put("tag",tag2);
                        info_map_layer2.put("date",date2);
                        info_map_layer2.put("info",info_Layer2_ArrayList);
                        return_array_null_info.add( info_map_layer2 );

                        break;
                }
            }
        }




        // 去除重複的 tag/date 項目 (lay2)
        HashSet hashSet_layer2 = new HashSet();
        // HashSet compares HashMaps by content. At this point every info list is empty and every
        // tag is T5549, so groups collapse to one per date, which works only because no records
        // have been added yet. The rebuilt list follows HashSet iteration order, not raw order.
        hashSet_layer2.addAll( return_array_null_info );
        return_array_null_info.clear();
        return_array_null_info.addAll( hashSet_layer2 );


        return return_array_null_info ;


    }






    // globalArrayToTrueArrayList --------------------------------------------------
    public static ArrayList globalArrayToTrueArrayList( ArrayList rawData ) {


        ArrayList return_list = new ArrayList();

        if( rawData != null && rawData.size() > 0 ){
            for( int i = 0; i < rawData.size(); i++ ){


                Map< String,Object > global_map = (Map)rawData.get(i);
                String tag = ( String ) global_map.get("tag");

                String tag2,date2;
                Map< String,String > infoMap;

                switch( tag ){
                    case "T5549":
                        tag2 = tag;
                        date2 = ( String ) global_map.get("date");
                        Map< String , Object > map_layer2 = new HashMap();
                        // arrayToInfoMap keeps only the first map of this entry's info list, so an
                        // entry that carries several field maps contributes just the first.
                        infoMap = arrayToInfoMap( ( ArrayList ) global_map.get("info"),tag);
                        ArrayList info_Layer1_ArrayList = new ArrayList();
                        info_Layer1_ArrayList.add( infoMap );
                        map_layer2.put( "tag" , tag2 );
                        map_layer2.put( "date" , date2 );
                        map_layer2.put( "info" , info_Layer1_ArrayList );

                        return_list.add( map_layer2 );
                        break;
                }
            }
        }





        return return_list ;


    }


}
