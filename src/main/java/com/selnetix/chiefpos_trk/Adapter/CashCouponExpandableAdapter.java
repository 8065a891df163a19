/*
 * Groups wallets by type into an expandable list. Each group header shows a type's name, a
 * deadline date and a total, and each child row shows one wallet's name and balance. The
 * constructor builds the WalletType groups once from the wallet list and resolves the currency and
 * date-unit strings, which formatMoney and getPureCompleteDate then append. Amounts are held in
 * hundredths and shown as whole units with thousands separators.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.R;
import com.selnetix.chiefpos_trk.custom_object.Wallet;
import com.selnetix.chiefpos_trk.custom_object.WalletType;
import com.selnetix.chiefpos_trk.custom_object.WalletTypeParent;

import java.util.ArrayList;
import java.util.List;

public class CashCouponExpandableAdapter extends BaseExpandableListAdapter {

    public LayoutInflater inflater;
    /**
     * Holds one entry per wallet type that yielded at least one wallet, in order of each type's
     * first appearance in the input.
     */
    public ArrayList<WalletType> list;

    public String stringDollor;
    public String stringYear;
    public String stringMonth;
    public String stringDay;
    public String stringDeadLine;

    public CashCouponExpandableAdapter(Context context, ArrayList<Wallet> payoffList) {
        inflater = LayoutInflater.from(context);
        list = new ArrayList<>();
        List<Integer> typelist = new ArrayList<>();

        // group wallets by type, at most five types
        for(int i=0; i<payoffList.size(); i++){
            // A type is recorded before its group is checked, so a type whose WalletType has no
            // wallets still uses one of the five slots; e.g. with six distinct types where the
            // second is empty, only four groups are shown and the sixth type is never examined.
            if(typelist.size() < 5 && !typelist.contains( payoffList.get(i).getType() )){
                typelist.add(payoffList.get(i).getType());

                WalletType parent = new WalletType(payoffList.get(i).getType(), payoffList);
                if(parent.getWalletList().size() > 0){
                    list.add(parent);
                }
            }
        }
        stringDollor = context.getResources().getString(R.string.text_dollor);
        stringYear = context.getResources().getString(R.string.text_year);
        stringMonth = context.getResources().getString(R.string.text_month);
        stringDay = context.getResources().getString(R.string.text_day);
        stringDeadLine = context.getResources().getString(R.string.text_before_to_use);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return list.get(groupPosition).getWalletList().size();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return list.get(groupPosition).getWalletList().get(childPosition);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cash_coupon_child, parent, false);
            holder = new ChildViewHolder();
            holder.tvSubtitle = (TextView) convertView.findViewById(R.id.tv_cash_coupon_subtitle);
            holder.tvItemAmount = (TextView) convertView.findViewById(R.id.tv_cash_coupon_item_amount);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }

        WalletTypeParent childrenData = list.get(groupPosition);
        holder.tvSubtitle.setText(((Wallet) childrenData.getWalletList().get(childPosition)).getName());
        // Balance is divided by 100 in integer arithmetic, so fractions are dropped: a balance of
        // 12345 displays as 123 followed by the currency string.
        holder.tvItemAmount.setText(formatMoney(((Wallet) childrenData.getWalletList().get(childPosition)).getBalance().intValue() / 100) + stringDollor);

        return convertView;
    }

    @Override
    public int getGroupCount() {
        return list.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return list.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group id is the type's id parsed as an int, so getId must return a decimal integer
        // string or this throws NumberFormatException.
        return Integer.parseInt(list.get(groupPosition).getId());
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_cash_coupon_group, parent, false);
            holder = new HeaderViewHolder();
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_cash_coupon_title);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_cash_coupon_date);
            holder.tvTotalAmount = (TextView) convertView.findViewById(R.id.tv_cash_coupon_total_amount);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        WalletTypeParent headerData = list.get(groupPosition);
        holder.tvTitle.setTypeface(null, Typeface.BOLD);
        holder.tvTitle.setText(headerData.getName());
        holder.tvDate.setText(getPureCompleteDate(headerData.getDate()));
        holder.tvTotalAmount.setText(formatMoney(headerData.getTotal().intValue() / 100) + stringDollor);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private class HeaderViewHolder {
        public TextView tvTitle;
        public TextView tvDate;
        public TextView tvTotalAmount;
    }

    private class ChildViewHolder {
        public TextView tvSubtitle;
        public TextView tvItemAmount;
    }

    // inserts a comma every three digits
    private String formatMoney(Integer resource) {
        String result = "";
        String amount = String.valueOf(resource);
        int num_before = amount.length();
        int three = 0;
        // Digits are walked from the right, adding a comma after every third one unless it is the
        // leading digit, and then the string is reversed; e.g. 1234567 builds "765,432,1" and
        // returns "1,234,567", while 123 gets no comma because three equals the length there.
        for (int i = num_before - 1; i >= 0; i--) {
            three++;
            result += amount.charAt(i);
            if (three % 3 == 0 && three != num_before)
                result += ",";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(result);
        result = sb.reverse().toString();
        return result;
    }

    // yyyyMMdd -> localized date without leading zeros, followed by the deadline text
    private String getPureCompleteDate(String resource) {
        // The input must be at least 8 characters in yyyyMMdd order or substring throws; the
        // result is year, year unit, month, month unit, day, day unit and then the deadline text.
        String year = resource.substring(0, 4);
        String month = resource.substring(4, 6);
        String day = resource.substring(6, 8);
        StringBuilder builder = new StringBuilder();

        builder.append(year);
        builder.append(stringYear);
        // A single leading zero is dropped, so month "05" prints as 5 while "12" stays 12; the day
        // is handled the same way.
        if (month.startsWith("0"))
            builder.append(month.substring(1, 2));
        else
            builder.append(month);
        builder.append(stringMonth);
        if (day.startsWith("0"))
            builder.append(day.substring(1, 2));
        else
            builder.append(day);
        builder.append(stringDay);
        builder.append(stringDeadLine);

        return builder.toString();
    }
}
