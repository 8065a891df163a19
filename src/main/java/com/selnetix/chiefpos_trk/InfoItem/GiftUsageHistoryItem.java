/*
 * Holds one record as 13 public String fields, T557901 to T557913, numbered without gaps.
 * getItemLog prints them to the Android debug log, and getT5579 sends each one with its tag
 * through ConnectData and wraps the result under "5579". Both outputs read through the getters in
 * the same ascending order. Fields can be filled through the setters or by direct assignment, and
 * any left unset stay null.
 */
package com.selnetix.chiefpos_trk.InfoItem;

import android.util.Log;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;

import java.io.Serializable;

/**
 * Serializable, so a filled record made only of Strings can pass through Java serialization
 * intact.
 */
public class GiftUsageHistoryItem implements Serializable {
    /**
     * All 13 fields start null; a new field must also be added to getItemLog and getT5579 to
     * appear in either output.
     */
    public String T557901;
    public String T557902;
    public String T557903;
    public String T557904;
    public String T557905;
    public String T557906;
    public String T557907;
    public String T557908;
    public String T557909;
    public String T557910;
    public String T557911;
    public String T557912;
    public String T557913;

    /**
     * Creates a record with every field null.
     */
    public GiftUsageHistoryItem() {}

    /**
     * Prints each field at debug level under the tag "###", framed by separator lines;
     * concatenation shows an unset field as null. It returns nothing and changes nothing.
     */
    public void getItemLog() {
        Log.d("###", "=======================");
        Log.d("###", "T557901 = " + getT557901());
        Log.d("###", "T557902 = " + getT557902());
        Log.d("###", "T557903 = " + getT557903());
        Log.d("###", "T557904 = " + getT557904());
        Log.d("###", "T557905 = " + getT557905());
        Log.d("###", "T557906 = " + getT557906());
        Log.d("###", "T557907 = " + getT557907());
        Log.d("###", "T557908 = " + getT557908());
        Log.d("###", "T557909 = " + getT557909());
        Log.d("###", "T557910 = " + getT557910());
        Log.d("###", "T557911 = " + getT557911());
        Log.d("###", "T557912 = " + getT557912());
        Log.d("###", "T557913 = " + getT557913());
        Log.d("###", "=======================");
    }

    /**
     * Joins 13 ConnectData.xmlTagConstraintTag results in tag order from 557901 to 557913 and
     * wraps them with ConnectData.xmlTag and "5579". Null fields are passed on unchanged, so how
     * they appear depends on ConnectData.
     */
    public String getT5579() {
        return ConnectData.xmlTag("5579",ConnectData.xmlTagConstraintTag("557901",getT557901())
        +ConnectData.xmlTagConstraintTag("557902",getT557902())
        +ConnectData.xmlTagConstraintTag("557903",getT557903())
        +ConnectData.xmlTagConstraintTag("557904",getT557904())
        +ConnectData.xmlTagConstraintTag("557905",getT557905())
        +ConnectData.xmlTagConstraintTag("557906",getT557906())
        +ConnectData.xmlTagConstraintTag("557907",getT557907())
        +ConnectData.xmlTagConstraintTag("557908",getT557908())
        +ConnectData.xmlTagConstraintTag("557909",getT557909())
        +ConnectData.xmlTagConstraintTag("557910",getT557910())
        +ConnectData.xmlTagConstraintTag("557911",getT557911())
        +ConnectData.xmlTagConstraintTag("557912",getT557912())
        +ConnectData.xmlTagConstraintTag("557913",getT557913()));
    }

    /**
     * Getters return fields as stored, null for anything not yet set.
     */
    public String getT557901() {
        return T557901;
    }

    public String getT557902() {
        return T557902;
    }

    public String getT557903() {
        return T557903;
    }

    public String getT557904() {
        return T557904;
    }

    public String getT557905() {
        return T557905;
    }

    public String getT557906() {
        return T557906;
    }

    public String getT557907() {
        return T557907;
    }

    public String getT557908() {
        return T557908;
    }

    public String getT557909() {
        return T557909;
    }

    public String getT557910() {
        return T557910;
    }

    public String getT557911() {
        return T557911;
    }

    public String getT557912() {
        return T557912;
    }

    public String getT557913() {
        return T557913;
    }

    /**
     * Setters store the argument unchanged, with no validation.
     */
    public void setT557901(String t557901) {
        T557901 = t557901;
    }

    public void setT557902(String t557902) {
        T557902 = t557902;
    }

    public void setT557903(String t557903) {
        T557903 = t557903;
    }

    public void setT557904(String t557904) {
        T557904 = t557904;
    }

    public void setT557905(String t557905) {
        T557905 = t557905;
    }

    public void setT557906(String t557906) {
        T557906 = t557906;
    }

    public void setT557907(String t557907) {
        T557907 = t557907;
    }

    public void setT557908(String t557908) {
        T557908 = t557908;
    }

    public void setT557909(String t557909) {
        T557909 = t557909;
    }

    public void setT557910(String t557910) {
        T557910 = t557910;
    }

    public void setT557911(String t557911) {
        T557911 = t557911;
    }

    public void setT557912(String t557912) {
        T557912 = t557912;
    }

    public void setT557913(String t557913) {
        T557913 = t557913;
    }

}
