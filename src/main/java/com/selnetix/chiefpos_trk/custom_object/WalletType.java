/*
 * Builds one group in a single pass over all wallets, filling the fields inherited from
 * WalletTypeParent. Kept wallets stay in the order of the input list.
 */
package com.selnetix.chiefpos_trk.custom_object;

import java.util.ArrayList;

/**
 * The wallets of one type that still have a balance. The name is the first such wallet's type
 * name, the total the sum of their balances and the date the earliest of their deadlines. With no
 * such wallet the list is empty and the adapter drops the group.
 */
public class WalletType extends WalletTypeParent {

    private Integer type;

    public WalletType(Integer type, ArrayList<Wallet> allWallets) {
        this.type = type;
        int sum = 0;
        for (Wallet wallet : allWallets) {
            if (!type.equals(wallet.getType()) || wallet.getBalance() <= 0) {
                continue;
            }
            // Only the first kept wallet can set the name. If its type name is null, the name
            // stays empty even when later wallets have one.
            if (walletList.isEmpty() && wallet.getType_name() != null) {
                name = wallet.getType_name();
            }
            String walletDate = wallet.getDate();
            // Example: deadlines 20251231 then 20250301 leave 20250301. A value shorter than eight
            // characters is ignored.
            if (walletDate != null && walletDate.length() >= 8
                    && (date.equals("") || walletDate.compareTo(date) < 0)) {
                date = walletDate;
            }
            sum += wallet.getBalance();
            walletList.add(wallet);
        }
        total = sum;
    }

    /**
     * The type number as a string.
     */
    public String getId() {
        return String.valueOf(type);
    }
}
