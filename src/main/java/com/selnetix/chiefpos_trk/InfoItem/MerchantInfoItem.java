/*
 * Holds seven String values, T421101 to T421112 with gaps at 04, 06, 08, 09 and 11, behind plain
 * getters and setters. All start null, and the class adds no logging or ConnectData output.
 */
package com.selnetix.chiefpos_trk.InfoItem;

import java.io.Serializable;

public class MerchantInfoItem implements Serializable {
    public String T421101;
    public String T421102;
    public String T421103;
    public String T421105;
    public String T421107;
    public String T421110;
    public String T421112;

    public MerchantInfoItem() {
    }

    public String getT421101() {
        return T421101;
    }

    public String getT421102() {
        return T421102;
    }

    public String getT421103() {
        return T421103;
    }

    public String getT421105() {
        return T421105;
    }

    public String getT421107() {
        return T421107;
    }

    public String getT421110() {
        return T421110;
    }

    public String getT421112() {
        return T421112;
    }

    /**
     * Setters store the given value unchanged, null included; because the fields are public,
     * direct assignment does the same.
     */
    public void setT421101(String t421101){
        T421101 = t421101;
    }

    public void setT421102(String t421102){
        T421102 = t421102;
    }

    public void setT421103(String t421103){
        T421103 = t421103;
    }

    public void setT421105(String t421105){
        T421105 = t421105;
    }

    public void setT421107(String t421107){
        T421107 = t421107;
    }

    public void setT421110(String t421110){
        T421110 = t421110;
    }

    public void setT421112(String t421112){
        T421112 = t421112;
    }
}
