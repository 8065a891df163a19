/*
 * A Serializable record of eight string fields, passed between fragments inside Bundles and
 * Intents. getItemLog writes every field to the debug log between separator lines. getT5562 turns
 * each field into a ConnectData.xmlTag element named after its number and nests all eight, in
 * order, inside one outer "5562" element. The fields are public, and the getters and setters read
 * and write them directly.
 */
package com.selnetix.chiefpos_trk.PageFragmentNews;

import android.util.Log;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;

import java.io.Serializable;

/**
 * Serializable is required because instances are stored with putSerializable and read back with
 * getSerializableExtra.
 */
public class NewsItem implements Serializable {
    public String T556201;// 消息ID
    public String T556202;
    public String T556203;
    public String T556204;
    public String T556205;
    public String T556206;// 顯示類型(1=網頁，其他=文字)
    public String T556207;
    public String T556208;
    public void getItemLog(){
        Log.d("###", "============================================");
        Log.d("###", "T556201 = " + getT556201());
        Log.d("###", "T556202 = " + getT556202());
        Log.d("###", "T556203 = " + getT556203());
        Log.d("###", "T556204 = " + getT556204());
        Log.d("###", "T556205 = " + getT556205());
        Log.d("###", "T556206 = " + getT556206());
        Log.d("###", "T556207 = " + getT556207());
        Log.d("###", "T556208 = " + getT556208());
        Log.d("###", "============================================");
    }
    /**
     * The result is built by plain concatenation: eight inner tags from 556201 to 556208, then one
     * outer tag around them. Each value goes to ConnectData.xmlTag exactly as held, including
     * null.
     */
    public String getT5562(){
        String message = "";
        String tv_5562 = "";
        tv_5562 += ConnectData.xmlTag("556201", getT556201());
        tv_5562 += ConnectData.xmlTag("556202", getT556202());
        tv_5562 += ConnectData.xmlTag("556203", getT556203());
        tv_5562 += ConnectData.xmlTag("556204", getT556204());
        tv_5562 += ConnectData.xmlTag("556205", getT556205());
        tv_5562 += ConnectData.xmlTag("556206", getT556206());
        tv_5562 += ConnectData.xmlTag("556207", getT556207());
        tv_5562 += ConnectData.xmlTag("556208", getT556208());

        // The returned string holds only the wrapped block, because message starts empty.
        message += ConnectData.xmlTag("5562", tv_5562);

        return message;
    }

    public String getT556201() {
        return T556201;
    }

    public String getT556202() {
        return T556202;
    }

    public String getT556203() {
        return T556203;
    }

    public String getT556204() {
        return T556204;
    }

    public String getT556205() {
        return T556205;
    }

    public String getT556206() {
        return T556206;
    }

    public String getT556207() {
        return T556207;
    }

    public String getT556208() {
        return T556208;
    }

    public void setT556201(String t556201) {
        T556201 = t556201;
    }

    public void setT556202(String t556202) {
        T556202 = t556202;
    }

    public void setT556203(String t556203) {
        T556203 = t556203;
    }

    public void setT556204(String t556204) {
        T556204 = t556204;
    }

    public void setT556205(String t556205) {
        T556205 = t556205;
    }

    public void setT556206(String t556206) {
        T556206 = t556206;
    }

    public void setT556207(String t556207) {
        T556207 = t556207;
    }

    public void setT556208(String t556208) {
        T556208 = t556208;
    }
}
