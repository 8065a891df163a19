/*
 * Fills a grid of member-function cells, one per entry in a language-selected string array, each
 * with an icon from a parallel image array, a title and a budget badge. The constructor loads the
 * names and keeps the budget list, and getView reads both by position, so the names, the icons and
 * the budgets must line up index for index, with the budget list at least as long as the names
 * array.
 */
package com.selnetix.chiefpos_trk.Adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.R;

import java.util.List;

/**
 * <pre>
 *     module     : GridView用Adapter。
 * </pre>
 */
public class MemberFunctionsGridAdapter extends BaseAdapter {

    public Context mContext;
    public LayoutInflater layoutInflater;


    /**
     * Page titles; the length of this array sets how many cells the grid has.
     */
    public String[] pageNameArray;

    /**
     * Budget per cell, read by position in getView; a shorter list throws
     * IndexOutOfBoundsException for the later cells.
     */
    public List<Integer> mBudgetList;


    public MemberFunctionsGridAdapter(Context context, List<Integer> system_budget) {
        initAdapter(context,system_budget);
    }


    private void initAdapter(Context context, List<Integer> system_budget)
    {
        this.mContext = context;
        layoutInflater = LayoutInflater.from(mContext);

        // The resource id is resolved through SwitchLanguage from the type "array" and the name,
        // so the titles follow the chosen language.
        pageNameArray = mContext.getResources().getStringArray(
                SwitchLanguage.SwitchLanguage(context,"array","member_functions_page_name_array"));

        mBudgetList = system_budget;
    }

    @Override
    public int getCount() {
        // The count comes from the titles alone, so the icon array and the budget list are
        // expected to have at least this many entries.
        return pageNameArray.length;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; callers work from the position or the id.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {



        //產生畫面物件
        ViewHolder holder = new ViewHolder();

        // A new cell is inflated on every call and convertView is not reused, so no state carries
        // over from an earlier cell.
        convertView = layoutInflater.inflate(R.layout.item_member_functions, parent, false);
        holder.iconView = (ImageView) convertView.findViewById(R.id.iv_item_member_functions);
        holder.titleView = (TextView) convertView.findViewById(R.id.tv_item_member_functions);


        //-------------- app_budget (Start) --------------
        int budget_amount = Math.min(mBudgetList.get(position),9999);
        // Clamps the budget into 0..9999, e.g. 12000 becomes 9999 and -5 becomes 0.
        budget_amount = Math.max(budget_amount,0);

        String budget_showText = String.valueOf(budget_amount);

        //--- 調整預算圖示的長寬 ---
        LinearLayout budgetLinearLayout = (LinearLayout) convertView.findViewById(R.id.budgetLinearLayout);
        // The cast assumes the badge sits in a FrameLayout; any other parent layout throws
        // ClassCastException here.
        FrameLayout.LayoutParams budgetLP = (FrameLayout.LayoutParams) budgetLinearLayout.getLayoutParams();
        int budget_size = Math.max(0,10);
        // Converts 10 dp to pixels for the badge width, e.g. 20 px at a display density of 2.0.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, budget_size, mContext.getResources().getDisplayMetrics());
        budgetLP.width = width;

        //--- 預算圖示數字顯示 ---
        if (budget_amount <= 0){
            // A clamped budget of 0, which includes any negative input, hides the badge entirely.
            budgetLinearLayout.setVisibility(View.GONE);
        }
        else{
            budgetLinearLayout.setVisibility(View.VISIBLE);

        }


        ((TextView) convertView.findViewById(R.id.budgtTextView)).setText("");
        //-------------- app_budget (End) --------------


        convertView.setTag(holder);

        // Icons are read by position from a typed array that must be recycled after use.
        TypedArray iconArray = mContext.getResources().obtainTypedArray( R.array.member_functions_image_array);

        // The default -1 is returned when the position has no resource in the icon array.
        holder.iconView.setImageResource(iconArray.getResourceId( position , -1));
        holder.titleView.setText(pageNameArray[position]);

        iconArray.recycle();

        return convertView;
    }

    //產生畫面物件
    public class ViewHolder {
        public TextView titleView;
        public ImageView iconView;

        /**
         * Private constructor, so only the enclosing adapter creates holders.
         */
        private ViewHolder() {}
    }

}
