/*
 * Fields start empty and are filled by the WalletType constructor; this class itself offers only
 * getters.
 */
package com.selnetix.chiefpos_trk.custom_object;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of wallets shown as one header row: its name, the earliest deadline (yyyyMMdd) and the
 * total of the balances, with the wallets as its children.
 */
public class WalletTypeParent {

    protected String name = "";
    /**
     * The empty string means no deadline has been chosen yet; WalletType checks for it to take its
     * first date.
     */
    protected String date = "";
    protected Integer total = 0;
    protected List<Wallet> walletList = new ArrayList<>();

    /**
     * Returns the stored list itself, so changes made through the result change the group.
     */
    public List<Wallet> getWalletList() {
        return walletList;
    }

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }

    public Integer getTotal() {
        return total;
    }
}
