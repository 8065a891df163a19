/*
 * Keeps two dates and two play counters as static ints, so every instance and every caller shares
 * one set of values, each starting at 0.
 */
package com.selnetix.chiefpos_trk.InfoItem;

public class LuckyGameItem {
    public static int startDate = 0;
    public static int endDate = 0;
    public static int didPlayedCount = 0;
    public static int totalPlayCount = 0;

    /**
     * An instance holds no data of its own; the static accessors work without one.
     */
    public LuckyGameItem() {
    }

    public static int getDidPlayedCount() {
        return didPlayedCount;
    }

    public static int getEndDate() {
        return endDate;
    }

    public static int getStartDate() {
        return startDate;
    }

    public static int getTotalPlayCount() {
        return totalPlayCount;
    }

    public static void setDidPlayedCount(int didPlayedCount) {
        LuckyGameItem.didPlayedCount = didPlayedCount;
    }

    public static void setEndDate(int endDate) {
        LuckyGameItem.endDate = endDate;
    }

    public static void setStartDate(int startDate) {
        LuckyGameItem.startDate = startDate;
    }

    public static void setTotalPlayCount(int totalPlayCount) {
        LuckyGameItem.totalPlayCount = totalPlayCount;
    }
}
