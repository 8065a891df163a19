/*
 * Holds one day's weather as ten raw strings, exactly as received. Nothing is converted to
 * numbers, units or dates, so a caller that needs arithmetic or formatting must parse the values
 * itself and handle null for any value that was never set. Fields are public and also have plain
 * getters and setters that read and write them directly. The class implements Serializable, so a
 * day can travel in a Bundle or Intent as one object.
 */
package com.selnetix.chiefpos_trk.InfoItem;

import java.io.Serializable;

/**
 * Plain holder for one day of the 55B2 group (weather), with every value kept as a raw string.
 */
public class WeatherDataItem implements Serializable {
    /** temperature */
    public String T55B201;
    /** apparent temperature */
    public String T55B202;
    /** chance of rain */
    public String T55B203;
    /** weather */
    public String T55B204;
    /** humidity */
    public String T55B205;
    /** comfort index */
    public String T55B206;
    /** wind speed */
    public String T55B207;
    /** wind */
    public String T55B208;
    /** wind direction */
    public String T55B209;
    /** date, yyyyMMdd */
    public String T55B210;

    /**
     * Every field starts null; the ten setters can be called in any order, and none depends on
     * another.
     */
    public WeatherDataItem() {}

    public String getT55B201() {
        return T55B201;
    }

    public String getT55B202() {
        return T55B202;
    }

    public String getT55B203() {
        return T55B203;
    }

    public String getT55B204() {
        return T55B204;
    }

    public String getT55B205() {
        return T55B205;
    }

    public String getT55B206() {
        return T55B206;
    }

    public String getT55B207() {
        return T55B207;
    }

    public String getT55B208() {
        return T55B208;
    }

    public String getT55B209() {
        return T55B209;
    }

    /**
     * Returns the date untouched. A fixed-width yyyyMMdd string sorts correctly by plain string
     * comparison, but nothing here checks that the value has that form.
     */
    public String getT55B210() {
        return T55B210;
    }

    public void setT55B201(String t55b201) {
        T55B201 = t55b201;
    }

    public void setT55B202(String t55b202) {
        T55B202 = t55b202;
    }

    public void setT55B203(String t55b203) {
        T55B203 = t55b203;
    }

    public void setT55B204(String t55b204) {
        T55B204 = t55b204;
    }

    public void setT55B205(String t55b205) {
        T55B205 = t55b205;
    }

    public void setT55B206(String t55b206) {
        T55B206 = t55b206;
    }

    public void setT55B207(String t55b207) {
        T55B207 = t55b207;
    }

    public void setT55B208(String t55b208) {
        T55B208 = t55b208;
    }

    public void setT55B209(String t55b209) {
        T55B209 = t55b209;
    }

    public void setT55B210(String t55b210) {
        T55B210 = t55b210;
    }
}
