/*
 * Splits a list of BirthdayItem by comparing T554914 and T554917 on each item. filterMainItem
 * keeps items whose T554914 is null, empty or the text "null", plus items whose T554914 equals
 * T554917. filterMultipleItem keeps only items whose T554914 is set, differs from T554917 and
 * equals firstCardID. Both return new lists in input order and leave the input unchanged.
 */
package com.selnetix.chiefpos_trk.InfoItem;

import java.util.ArrayList;

public class BirthdayItemFilter {

	public static ArrayList<BirthdayItem> filterMainItem(ArrayList<BirthdayItem> list) {
		ArrayList<BirthdayItem> getMain = new ArrayList<BirthdayItem>();
		boolean canBeMainGroup = false;
		boolean isSameWrittenOff = false;
		int i = 0;
		for (i = 0; i < list.size(); i++) {
			String groupName = list.get(i).getT554914();
			String getT554917 = list.get(i).getT554917();
			
			if(groupName != null && !groupName.isEmpty() && !groupName.equals("null")) {
				canBeMainGroup = true;
			} else {
				canBeMainGroup = false;
			}
			
			if(canBeMainGroup) {
				// Example: an item with T554914 "A" and T554917 "A" is kept here. With T554917 "B"
				// it is left out, and it can appear only in filterMultipleItem("A", ...).
				if(groupName.equals(getT554917)) {
					isSameWrittenOff = true;
				} else {
					isSameWrittenOff = false;
				}
			} else {
				// 雖然不能成為主副卡，但可以被顯示的後面步驟再說。
				isSameWrittenOff = true;
			}
			
			if(isSameWrittenOff) {
				// 也有可能是主卡本身的 firstCardID 也就是 firstCardID = groupName。
				getMain.add(list.get(i));
			} else {
				// 還不能決定是主卡還是副卡
			}
		}
		return getMain;
	}
	
	public static ArrayList<BirthdayItem> filterMultipleItem(String firstCardID, ArrayList<BirthdayItem> list) {
		ArrayList<BirthdayItem> getMain = new ArrayList<BirthdayItem>();
		boolean canBeMainGroup = false;
		boolean isSameWrittenOff = false;
		int i = 0;
		for (i = 0; i < list.size(); i++) {
			String groupName = list.get(i).getT554914();
			String getT554917 = list.get(i).getT554917();
			
			if(groupName != null && !groupName.isEmpty() && !groupName.equals("null")) {
				canBeMainGroup = true;
			} else {
				canBeMainGroup = false;
			}
			
			if(canBeMainGroup) {
				if(groupName.equals(getT554917)) {
					isSameWrittenOff = true;
				} else {
					isSameWrittenOff = false;
				}
			} else {
				// 雖然不能成為主副卡，但可以被顯示的後面步驟再說。
				isSameWrittenOff = true;
			}
			
			// 也有可能是主卡本身的 firstCardID 也就是 firstCardID = groupName。
			if(canBeMainGroup) {
				if(!isSameWrittenOff) {
					// firstCardID must be non-null whenever this line is reached, because equals
					// is called on it.
					if(firstCardID.equals(groupName)) {
						getMain.add(list.get(i));
					} else {
						// 此副卡不是從使用者點選的主卡內展開的 skip !!
					}
				} else {
					// 是主卡不需要往下 check 了 !!
				}
			} else {
				// 沒有主副卡資料的項目，skip !!
			}
			
		}
		return getMain;
	}
}
