/*
 * Carries one receipt as read from the server, with values held as raw strings, plus two lists
 * with one string per line. The getters and setters only read or write the public fields, and the
 * list getters and setters hand over the list object itself, not a copy. getT5542 writes the
 * fields back out as a 5542 XML block in a fixed tag order, which StringParser then edits. Being
 * Serializable, with only String and ArrayList fields, the item can be passed in a Bundle or an
 * Intent.
 */
package com.selnetix.chiefpos_trk.InfoItem;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Plain holder for one receipt of the 5542 group, with every value kept as a raw string.
 * T554211 (consumer-type lines) and T554212 (product lines) hold one fixed-width string per line,
 * read by StringParser.getConsumeTypeContentList and getBuyInfoContentList.
 */
public class ReceiptDetailItem implements Serializable {
    /**
     * Shown as the row amount by ReceiptDetailListAdapter, as given, with no formatting.
     */
    public String T554201;
    /** trade date */
    public String T554202;
    /** trade time */
    public String T554203;
    public String T554204;
    public String T554205;
    public String T554207;
    public String T554208;
    /** invoice number */
    public String T554209;
    public String T554210;
    /**
     * Each string is one consumer-type line, so an empty list and a null list both write no 554211
     * element.
     */
    public ArrayList<String> T554211;
    /**
     * Each string is one product line, so an empty list and a null list both write no 554212
     * element.
     */
    public ArrayList<String> T554212;
    public String T554213;
    public String T554214;
    public String T554217;
    /** point info, read by StringParser.getPointInfoMap */
    public String T554218;
    public String T554219;
    public String T554220;
    public String T554221;
    public String T554222;
    public String T554223;
    public String T554224;
    public String T554225;
    /** satisfaction degree */
    public String T554226;

    /**
     * All fields start null; the getters return null until the matching setter is called.
     */
    public ReceiptDetailItem() {}

    public String getT554201() {
        return T554201;
    }

    public String getT554202() {
        return T554202;
    }

    public String getT554203() {
        return T554203;
    }

    public String getT554204() {
        return T554204;
    }

    public String getT554205() {
        return T554205;
    }

    public String getT554207() {
        return T554207;
    }

    public String getT554208() {
        return T554208;
    }

    public String getT554209() {
        return T554209;
    }

    public String getT554210() {
        return T554210;
    }

    /**
     * Returns the stored list itself, so a caller that changes it also changes what getT5542
     * writes.
     */
    public ArrayList<String> getT554211() {
        return T554211;
    }

    public ArrayList<String> getT554212() {
        return T554212;
    }

    public String getT554213() {
        return T554213;
    }

    public String getT554214() {
        return T554214;
    }

    public String getT554217() {
        return T554217;
    }

    public String getT554218() {
        return T554218;
    }

    public String getT554219() {
        return T554219;
    }

    public String getT554220() {
        return T554220;
    }

    public String getT554221() {
        return T554221;
    }

    public String getT554222() {
        return T554222;
    }

    public String getT554223() {
        return T554223;
    }

    public String getT554224() {
        return T554224;
    }

    public String getT554225() {
        return T554225;
    }

    public String getT554226() {
        return T554226;
    }

    public void setT554201(String t554201) {
        T554201 = t554201;
    }

    public void setT554202(String t554202) {
        T554202 = t554202;
    }

    public void setT554203(String t554203) {
        T554203 = t554203;
    }

    public void setT554204(String t554204) {
        T554204 = t554204;
    }

    public void setT554205(String t554205) {
        T554205 = t554205;
    }

    public void setT554207(String t554207) {
        T554207 = t554207;
    }

    public void setT554208(String t554208) {
        T554208 = t554208;
    }

    public void setT554209(String t554209) {
        T554209 = t554209;
    }

    public void setT554210(String t554210) {
        T554210 = t554210;
    }

    /**
     * Stores the caller's list itself, so later changes the caller makes to it show up in this
     * item.
     */
    public void setT554211(ArrayList<String> t554211) {
        T554211 = t554211;
    }

    public void setT554212(ArrayList<String> t554212) {
        T554212 = t554212;
    }

    public void setT554213(String t554213) {
        T554213 = t554213;
    }

    public void setT554214(String t554214) {
        T554214 = t554214;
    }

    public void setT554217(String t554217) {
        T554217 = t554217;
    }

    public void setT554218(String t554218) {
        T554218 = t554218;
    }

    public void setT554219(String t554219) {
        T554219 = t554219;
    }

    public void setT554220(String t554220) {
        T554220 = t554220;
    }

    public void setT554221(String t554221) {
        T554221 = t554221;
    }

    public void setT554222(String t554222) {
        T554222 = t554222;
    }

    public void setT554223(String t554223) {
        T554223 = t554223;
    }

    public void setT554224(String t554224) {
        T554224 = t554224;
    }

    public void setT554225(String t554225) {
        T554225 = t554225;
    }

    public void setT554226(String t554226) {
        T554226 = t554226;
    }

    /**
     * The whole 5542 group as XML, fields in tag order and unset ones left out. It always holds
     * <T554226>…</T554226> when T554226 is set, which StringParser.setSatisficationDegreeString
     * replaces to send a satisfaction degree for this receipt. Each line of T554211 and T554212
     * becomes its own element.
     */
    public String getT5542() {
        // Each element is appended in a fixed order, and the order of the calls below is the order
        // of the tags in the output.
        String content = "";
        content += ConnectData.xmlTagConstraintTag("554201", getT554201());
        content += ConnectData.xmlTagConstraintTag("554202", getT554202());
        content += ConnectData.xmlTagConstraintTag("554203", getT554203());
        content += ConnectData.xmlTagConstraintTag("554204", getT554204());
        content += ConnectData.xmlTagConstraintTag("554205", getT554205());
        content += ConnectData.xmlTagConstraintTag("554207", getT554207());
        content += ConnectData.xmlTagConstraintTag("554208", getT554208());
        content += ConnectData.xmlTagConstraintTag("554209", getT554209());
        content += ConnectData.xmlTagConstraintTag("554210", getT554210());
        // Lists are read through their fields and checked for null because a for-each over a null
        // list would throw.
        if (T554211 != null) {
            for (String value : T554211) {
                content += ConnectData.xmlTagConstraintTag("554211", value);
            }
        }
        if (T554212 != null) {
            for (String value : T554212) {
                content += ConnectData.xmlTagConstraintTag("554212", value);
            }
        }
        content += ConnectData.xmlTagConstraintTag("554213", getT554213());
        content += ConnectData.xmlTagConstraintTag("554214", getT554214());
        content += ConnectData.xmlTagConstraintTag("554217", getT554217());
        content += ConnectData.xmlTagConstraintTag("554218", getT554218());
        content += ConnectData.xmlTagConstraintTag("554219", getT554219());
        content += ConnectData.xmlTagConstraintTag("554220", getT554220());
        content += ConnectData.xmlTagConstraintTag("554221", getT554221());
        content += ConnectData.xmlTagConstraintTag("554222", getT554222());
        content += ConnectData.xmlTagConstraintTag("554223", getT554223());
        content += ConnectData.xmlTagConstraintTag("554224", getT554224());
        content += ConnectData.xmlTagConstraintTag("554225", getT554225());
        content += ConnectData.xmlTagConstraintTag("554226", getT554226());
        // The concatenated child elements are wrapped in one outer 5542 element, so the result is
        // a single XML block.
        return ConnectData.xmlTag("5542", content);
    }
}
