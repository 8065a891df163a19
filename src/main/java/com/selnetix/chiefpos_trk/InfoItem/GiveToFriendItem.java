/*
 * Holds the phone number, card number, name and gender of another person, each starting as an
 * empty string. Every accessor is direct except setFriendGender, which turns the codes "M" and "F"
 * into Chinese characters before storing them.
 */
package com.selnetix.chiefpos_trk.InfoItem;

import java.io.Serializable;

public class GiveToFriendItem implements Serializable {
    public String FriendPhoneNbr = "";
    public String FriendMemberCardNbr = "";
    public String FriendName = "";
    public String FriendGender = "";

    public GiveToFriendItem() {
    }

    public String getFriendGender() {
        return this.FriendGender;
    }

    public String getFriendMemberCardNbr() {
        return this.FriendMemberCardNbr;
    }

    public String getFriendName() {
        return this.FriendName;
    }

    public String getFriendPhoneNbr() {
        return this.FriendPhoneNbr;
    }

    /**
     * The first switch tests hash codes, 77 for "M" and 70 for "F" because a one-character string
     * hashes to its char value, and equals confirms the match. The second switch stores 男 for "M",
     * 女 for "F", and any other text, such as "m" or "", unchanged. The argument must not be null,
     * since hashCode is called on it first.
     */
    public void setFriendGender(String friendGender) {
        byte genderIndex = -1;
        switch (friendGender.hashCode()) {
            case 70:
                if (friendGender.equals("F")) {
                    genderIndex = 1;
                }
                break;
            case 77:
                if (friendGender.equals("M")) {
                    genderIndex = 0;
                }
        }

        switch (genderIndex) {
            case 0:
                this.FriendGender = "男";
                break;
            case 1:
                this.FriendGender = "女";
                break;
            default:
                this.FriendGender = friendGender;
        }

    }

    public void setFriendMemberCardNbr(String friendMemberCardNbr) {
        this.FriendMemberCardNbr = friendMemberCardNbr;
    }

    public void setFriendName(String friendName) {
        this.FriendName = friendName;
    }

    public void setFriendPhoneNbr(String friendPhoneNbr) {
        this.FriendPhoneNbr = friendPhoneNbr;
    }
}
