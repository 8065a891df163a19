/*
 * Holds five values, four Strings and the list T555302, behind plain getters and setters with no
 * other logic; every field starts null.
 */
package com.selnetix.chiefpos_trk.InfoItem;

import java.io.Serializable;
import java.util.ArrayList;

public class EDMInfoItem implements Serializable {
    public String T555301;
    /**
     * The setter stores the caller's list reference and the getter returns that same list, so a
     * change made through any holder of it shows in this object.
     */
    public ArrayList<String> T555302;
    public String T555303;
    public String T555304;
    public String T555305;

    public EDMInfoItem() {
    }

    public String getT555301() {
        return T555301;
    }

    public ArrayList<String> getT555302() {
        return T555302;
    }

    public String getT555303() {
        return T555303;
    }

    public String getT555304() {
        return T555304;
    }

    public String getT555305() {
        return T555305;
    }

    public void setT555301(String t555301) {
        T555301 = t555301;
    }

    public void setT555302(ArrayList<String> t555302) {
        T555302 = t555302;
    }

    public void setT555303(String t555303) {
        T555303 = t555303;
    }

    public void setT555304(String t555304) {
        T555304 = t555304;
    }

    public void setT555305(String t555305) {
        T555305 = t555305;
    }
}
