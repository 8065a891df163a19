/*
 * Carries one car park as read from the server, with every value kept as a public raw string. Each
 * field also has a getter and a setter that only read or write it, and every field stays null
 * until it is set. Being Serializable, with only String fields, the whole object can be put into a
 * Bundle or an Intent.
 */
package com.selnetix.chiefpos_trk.InfoItem;

import java.io.Serializable;

/**
 * Plain holder for one car park of the 4212 group, with every value kept as a raw string.
 */
public class ParkingInfoItem implements Serializable {
    public String T421201;
    public String T421202;
    /** name shown as the marker title */
    public String T421203;
    public String T421204;
    public String T421205;
    public String T421206;
    /** info page URL */
    public String T421207;
    /** free car spaces */
    public String T421208;
    /** free motorbike spaces */
    public String T421209;
    public String T421210;
    /** position as "lat,lng" */
    public String T421211;
    public String T421212;
    /** offer, as HTML or a URL */
    public String T421214;

    /**
     * The no-argument constructor leaves all fields null; a reader fills them one by one through
     * the setters.
     */
    public ParkingInfoItem() {}

    public String getT421201() {
        return T421201;
    }

    public String getT421202() {
        return T421202;
    }

    public String getT421203() {
        return T421203;
    }

    public String getT421204() {
        return T421204;
    }

    public String getT421205() {
        return T421205;
    }

    public String getT421206() {
        return T421206;
    }

    public String getT421207() {
        return T421207;
    }

    public String getT421208() {
        return T421208;
    }

    public String getT421209() {
        return T421209;
    }

    public String getT421210() {
        return T421210;
    }

    public String getT421211() {
        return T421211;
    }

    public String getT421212() {
        return T421212;
    }

    public String getT421214() {
        return T421214;
    }

    public void setT421201(String t421201) {
        T421201 = t421201;
    }

    public void setT421202(String t421202) {
        T421202 = t421202;
    }

    public void setT421203(String t421203) {
        T421203 = t421203;
    }

    public void setT421204(String t421204) {
        T421204 = t421204;
    }

    public void setT421205(String t421205) {
        T421205 = t421205;
    }

    public void setT421206(String t421206) {
        T421206 = t421206;
    }

    public void setT421207(String t421207) {
        T421207 = t421207;
    }

    public void setT421208(String t421208) {
        T421208 = t421208;
    }

    public void setT421209(String t421209) {
        T421209 = t421209;
    }

    public void setT421210(String t421210) {
        T421210 = t421210;
    }

    public void setT421211(String t421211) {
        T421211 = t421211;
    }

    public void setT421212(String t421212) {
        T421212 = t421212;
    }

    public void setT421214(String t421214) {
        T421214 = t421214;
    }
}
