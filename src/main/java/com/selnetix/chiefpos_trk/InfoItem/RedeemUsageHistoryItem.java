/*
 * Carries one history row as eleven raw strings, with no parsing, checking or defaults. Every
 * field starts null and is filled one at a time, either directly or through the matching setter,
 * which does the same thing. Getters return exactly what was stored, so callers must handle null
 * for any value the source did not supply. The class holds only strings and implements
 * Serializable, so a whole row can be passed between pages with putSerializable on a Bundle or
 * Intent.
 */
package com.selnetix.chiefpos_trk.InfoItem;

import java.io.Serializable;

/**
 * Plain holder for one row of the 5567 group (a redeem, top-up or usage history entry), with every
 * value kept as a raw string. The history pages keep a row by T556713, the wallet type ("01", "10"
 * or "17", as GlobalData.EWalletType, CoinWalletType and VoucherWalletType).
 */
public class RedeemUsageHistoryItem implements Serializable {
    public String T556701;
    /** trade date */
    public String T556702;
    /** trade time */
    public String T556703;
    public String T556704;
    public String T556705;
    public String T556706;
    public String T556707;
    public String T556708;
    public String T556709;
    public String T556710;
    /** wallet type */
    public String T556713;

    /**
     * Builds an empty row; nothing has a value until the caller assigns the fields.
     */
    public RedeemUsageHistoryItem() {}

    public String getT556701() {
        return T556701;
    }

    public String getT556702() {
        return T556702;
    }

    public String getT556703() {
        return T556703;
    }

    public String getT556704() {
        return T556704;
    }

    public String getT556705() {
        return T556705;
    }

    public String getT556706() {
        return T556706;
    }

    public String getT556707() {
        return T556707;
    }

    public String getT556708() {
        return T556708;
    }

    public String getT556709() {
        return T556709;
    }

    public String getT556710() {
        return T556710;
    }

    /**
     * Returns the wallet type exactly as stored, so a row matches a type code only by string
     * equality, and a null type matches none of them.
     */
    public String getT556713() {
        return T556713;
    }

    public void setT556701(String t556701) {
        T556701 = t556701;
    }

    public void setT556702(String t556702) {
        T556702 = t556702;
    }

    public void setT556703(String t556703) {
        T556703 = t556703;
    }

    public void setT556704(String t556704) {
        T556704 = t556704;
    }

    public void setT556705(String t556705) {
        T556705 = t556705;
    }

    public void setT556706(String t556706) {
        T556706 = t556706;
    }

    public void setT556707(String t556707) {
        T556707 = t556707;
    }

    public void setT556708(String t556708) {
        T556708 = t556708;
    }

    public void setT556709(String t556709) {
        T556709 = t556709;
    }

    public void setT556710(String t556710) {
        T556710 = t556710;
    }

    public void setT556713(String t556713) {
        T556713 = t556713;
    }
}
