/*
 * Turns separate date-time fields into epoch milliseconds, gives year bounds for member sign-up
 * from the current year, and builds zero-padded date text. The padding in getCurrentDate and
 * cutDate works by prefixing "00" and then cutting the string back according to its length, rather
 * than by using a formatter.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarData {




    // return SimpleDateFormat String(yyyy/MM/dd HH:mm:ss) -> long --------------------------------------------------
    public static long formatDateToMillisSec( String year,String month,String day,String hour,String min,String sec ){

        long return_long = 0;

        // Fields are joined into the yyyy/MM/dd HH:mm:ss shape; e.g. month "1" and hour "3" become
        // "/1/" and " 3:", which the pattern still parses because numeric fields accept fewer
        // digits.
        String dateStr = year + "/" + month + "/" + day + " " + hour + ":" + min + ":" + sec ;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {
            // Parsing uses the device's default time zone, and SimpleDateFormat is lenient by
            // default, so out-of-range fields such as month 13 roll over into the next year
            // instead of failing.
            Date date = formatter.parse( dateStr );
            return_long =  date.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
            // Unparseable input, such as a non-numeric field, falls back to the time of the call
            // rather than to 0.
            return_long = Calendar.getInstance().getTimeInMillis();
        }

        return return_long;
    }


    // return (current year - 18 (string)) --------------------------------------------------
    public static String getAddMemberMinYearAdult(){


        Calendar calendar = Calendar.getInstance();

        int currentyear = calendar.get(Calendar.YEAR);

        // Gives the current year minus 18 as text; e.g. a current year Y yields Y−18.
        String minYearAdult = String.valueOf( currentyear - 18 );

        return minYearAdult;
    }


    // return (current year (string)) --------------------------------------------------
    public static String getAddMemberMinYearChild(){


        Calendar calendar = Calendar.getInstance();
        int currentyear = calendar.get(Calendar.YEAR);
        String minYearAdult = String.valueOf( currentyear );

        return minYearAdult;
    }








    // return＿String yyyyMMdd --------------------------------------------------
    public static String getCurrentDate(){

        String return_data = "";
        Calendar calendar = Calendar.getInstance();

        String yyyy = String.valueOf( calendar.get(Calendar.YEAR) );
        // MONTH is zero-based, hence the +1; prefixing "00" and then dropping the extra leading
        // characters pads to two digits, e.g. 3 → "003" → "03" and 12 → "0012" → "12".
        String MM = "00" + String.valueOf( calendar.get(Calendar.MONTH) + 1 );
        String dd = "00" + String.valueOf( calendar.get(Calendar.DAY_OF_MONTH)  );

        String yyyy_MM_dd = "";

        if( MM.length() == 3 ){
            MM = MM.substring(1);
        }
        else if( MM.length() == 4 ){
            MM = MM.substring(2);
        }


        if( dd.length() == 3 ){
            dd = dd.substring(1);
        }
        else if( dd.length() == 4 ){
            dd = dd.substring(2);
        }

        // The result has no separators; e.g. year Y, month 3 and day 7 give Y followed by "0307".
        yyyy_MM_dd = yyyy + MM + dd;




        return_data = yyyy_MM_dd;
        return return_data;

    }






    // cut date --------------------------------------------------
    public String cutDate( int year , int month , int day ) {


        // Unlike the static helpers above, this is an instance method; year and month are padded
        // the same way as in getCurrentDate, while the day is left unpadded.
        String return_String = "";
        String year_string = "00" + String.valueOf( year );
        String month_string = "00" + String.valueOf( month );
        String day_string = String.valueOf( day );


        if( year_string.length() == 3 ){
            year_string = year_string.substring(1);
        }
        else if( year_string.length() == 4 ){
            year_string = year_string.substring(2);
        }
        else {
            // Years of three or more digits skip the cut and are shown whole, so 5 → "05" and 24 →
            // "24", while a four-digit year stays as it is.
            year_string = String.valueOf( year );
        }


        if( month_string.length() == 3 ){
            month_string = month_string.substring(1);
        }
         else if( month_string.length() == 4 ){
            month_string = month_string.substring(2);
        }
        else {
            // A month of three or more digits leaves the month field empty.
            month_string = "";
        }

        // e.g. (5, 3, 9) gives "05 / 03 / 9".
        return_String =  year_string + " / " + month_string + " / " + day_string;

        return return_String ;
    }



}
