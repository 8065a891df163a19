/*
 * Integer helpers that convert milliseconds to whole minutes and test whether a value lies in a
 * closed range.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

public class TimeParser {
    public static int millisToMin(int millisSeconds){
        // Integer division truncates, so 150000 ms gives 2, not 2.5.
        return millisSeconds/60/1000;
    }

    public static boolean isTodayInDuration(int startTime, int endTime, int currentTime){
        boolean valid = false;
        // Both ends are inclusive: with start 10 and end 20, both 10 and 20 pass, and if start is
        // greater than end nothing passes.
        if(currentTime>=startTime&&currentTime<=endTime){
            valid = true;
        }
        return valid;
    }
}
