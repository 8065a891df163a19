/*
 * Holds one coupon as the server described it: most values as strings, and the balance and two
 * redeemed amounts as ints. Only the name, balance, date, detail, type and type name can be read
 * back; the other values are stored but have setters only. WalletType reads the type, balance,
 * date and type name to group wallets. The class implements Serializable, so a wallet can be
 * passed whole to another page.
 */
package com.selnetix.chiefpos_trk.custom_object;

import java.io.Serializable;

/**
 * One stored-value ticket (cash coupon) of the T5538 group. Values are kept as the server sent
 * them, except the three numbers read as int.
 */
public class Wallet implements Serializable {

    /** T553801 card number */
    private String card;
    /** T553802 */
    private String avilableDate;
    /** T553803 */
    private String id;
    /** T553804, shown as the wallet title */
    private String name;
    /** T553805 */
    private String topup_qty;
    /** T553806 */
    private String redeem_qty;
    /** T553807, in cents (the pages divide it by 100) */
    private int balance;
    /** T553808, the deadline, yyyyMMdd */
    private String date;
    /** T553809 */
    private String code;
    /** T553810 */
    private int redeemed_point;
    /** T553811 */
    private int redeemed_money;
    /** T553812, the description page text */
    private String detail;
    /** T553813, a number; getType parses it */
    private String type;
    /** T553814, the name of the wallet type */
    private String type_name;
    /** T553821 */
    private String check_code;
    /** T553822 */
    private String recycle_status;

    /**
     * Strings start null and ints start at 0, so a wallet whose balance was never set is skipped
     * as empty when grouped.
     */
    public Wallet() {}

    public void setCard(String card) {
        this.card = card;
    }

    public void setAvilableDate(String avilableDate) {
        this.avilableDate = avilableDate;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTopup_qty(String topup_qty) {
        this.topup_qty = topup_qty;
    }

    public void setRedeem_qty(String redeem_qty) {
        this.redeem_qty = redeem_qty;
    }

    /**
     * Boxes the primitive field, so the result is never null. Compare two balances with equals or
     * after unboxing, not with ==.
     */
    public Integer getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    /**
     * Returns the deadline as stored. WalletType orders deadlines by string comparison, which
     * follows date order only for full eight-digit yyyyMMdd values.
     */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setRedeemed_point(int redeemed_point) {
        this.redeemed_point = redeemed_point;
    }

    public void setRedeemed_money(int redeemed_money) {
        this.redeemed_money = redeemed_money;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * The type as a number, so wallets can be grouped by it. A missing or non-numeric type throws
     * NumberFormatException.
     */
    public Integer getType() {
        // The string is parsed on every call and never cached: "3" gives 3, while " 3" throws
        // NumberFormatException because spaces are not allowed.
        return Integer.valueOf(type);
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType_name() {
        return type_name;
    }

    public void setType_name(String type_name) {
        this.type_name = type_name;
    }

    public void setCheck_code(String check_code) {
        this.check_code = check_code;
    }

    public void setRecycle_status(String recycle_status) {
        this.recycle_status = recycle_status;
    }
}
