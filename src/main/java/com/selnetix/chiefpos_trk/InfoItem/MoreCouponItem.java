package com.selnetix.chiefpos_trk.InfoItem;

/**
 * One gift of the general gift list. It carries the same 5549 group as CouponUsageHistoryItem,
 * getT5549 included.
 */
public class MoreCouponItem extends CouponUsageHistoryItem {
}
