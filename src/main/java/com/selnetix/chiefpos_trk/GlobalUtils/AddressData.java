/*
 * Reads a JSON array of cities from an asset file and turns it into name lists and zip codes for
 * cascading city and district pickers, and also joins address parts into one string. Every lookup
 * re-reads and re-parses the whole asset through readZipcodeTxtFromAssets, so nothing is cached
 * between calls. Positions tie the methods together: a name's index in the city list is the
 * cityPosition that the district and zip code lookups take. A name's index in a district list is
 * their districtPosition, so callers must pass indexes taken from lists built from the same asset.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.content.Context;

import com.selnetix.chiefpos_trk.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressData {



    /**
     * Joins the parts with no separator, and a null or empty address leaves just city plus
     * district; e.g. ("A","B",null) gives "AB" and ("A","B","C") gives "ABC".
     */
    public static String addressCompleteString( String city_name,String district_name,String address ){


        String addressCompleteString = "";
        addressCompleteString = city_name + district_name;

        if( address != null ){
            if (!address.equals("")) {
                addressCompleteString += address;
            }
        }


        return addressCompleteString;
    }


    // 取 所有 city name string --------
    public static ArrayList< String > parserJsonToCityStringArray(Context mContext) {

        String json = readZipcodeTxtFromAssets(mContext);
        ArrayList< String > city_name_string_array = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int j = 0; j < jsonArray.length(); j++) {
                // 取得的 city jsonObject---------
                JSONObject city_jsonObject = jsonArray.getJSONObject(j);
                String city_name = city_jsonObject.getString("city_name");
                city_name_string_array.add( city_name );
            }

        } catch (JSONException e) {
            // The list is returned even after a JSONException, holding only the names added before
            // the failure, so a bad or empty asset gives a short or empty list rather than an
            // error.
            e.printStackTrace();
        }

        return city_name_string_array;
    }


    // 取 某城市 所有 district name string --------
    public static ArrayList< String > parserJsonToDistrictStringArray( Context mContext,int cityPosition ) {

        String json = readZipcodeTxtFromAssets(mContext);
        ArrayList< String > district_name_string_array = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            // 取得的 city jsonObject---------
            JSONObject city_jsonObject = jsonArray.getJSONObject(cityPosition);
            // Reached only when cityPosition is inside the array; an out-of-range index makes
            // getJSONObject throw JSONException, and the method then returns an empty list.
            JSONArray city_jsonArray = city_jsonObject.getJSONArray("districts");
            for( int k = 0; k < city_jsonArray.length(); k++ ){
                JSONObject district_jsonObject = city_jsonArray.getJSONObject(k);
                district_name_string_array.add( district_jsonObject.getString("district_name") );
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return district_name_string_array;
    }



    // 取 某行政區 的 區碼 --------
    public static String parserJsonToZipCode( Context mContext,int cityPosition,int districtPosition ) {

        String json = readZipcodeTxtFromAssets(mContext);
        // Stays empty when either position is out of range or a key is missing, because the
        // JSONException is caught and this default is returned.
        String district_zip_code = "";
        try {
            JSONArray jsonArray = new JSONArray(json);
            // 取得的 city jsonObject---------
            JSONObject city_jsonObject = jsonArray.getJSONObject(cityPosition);
            JSONArray city_jsonArray = city_jsonObject.getJSONArray("districts");
            JSONObject district_jsonObject = city_jsonArray.getJSONObject(districtPosition);
            district_zip_code = district_jsonObject.getString("district_zip_code");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return district_zip_code;
    }


    public static String readZipcodeTxtFromAssets(Context mContext) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        try {
            // asset file name from string resource
            String file_name = mContext.getResources().getString( R.string.file_name_zip_code );

            reader = new BufferedReader(
                    new InputStreamReader(mContext.getAssets().open( file_name )));
            String temp = null;


            builder = new StringBuilder();
            // Lines are appended without separators, which JSON parsing tolerates because line
            // breaks are only whitespace between tokens.
            temp = reader.readLine();
            while( temp != null ) {
                builder.append(temp);
                temp = reader.readLine();
            }


            reader.close();
        } catch (IOException e) {
            // If the asset cannot be opened the builder is still empty and "" is returned, which
            // sends each parser above into its JSONException path and its empty default.
            e.printStackTrace();
        }
        return builder.toString();
    }
}
