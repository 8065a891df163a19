/*
 * Shows one wallet's title, formatted date and detail. The wallet is passed in the fragment
 * arguments under "wallet" by the cash coupon list. onCreateView finds the three text views.
 * onViewCreated sets mContext and the page title, then calls findViews to fill them.
 */
package com.selnetix.chiefpos_trk.PageFragmentCashCoupon;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.R;
import com.selnetix.chiefpos_trk.custom_object.Wallet;

public class CashCouponItemFragment extends BaseFragment {

    public Context mContext;

    //item subViews
    public TextView tv_title;
    public TextView tv_date;
    public TextView tv_description;

    /**
     * Expects the arguments to be present with a Wallet under "wallet". It stops if the wallet or
     * any view is null. If only mContext is null, the title is set but the date and description
     * stay empty.
     */
    private void findViews(){

        Wallet wallet = (Wallet) getArguments().get("wallet");
        if(wallet == null || tv_title == null || tv_date == null || tv_description == null)
            return;

        tv_title.setText(wallet.getName());

        if(mContext == null)
            return;

        // StringParser.getCompleteDate needs a Context, which is why this step waits for the
        // mContext check above.
        tv_date.setText(StringParser.getCompleteDate(mContext, wallet.getDate()));
        tv_description.setText(wallet.getDetail());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cash_coupon_item, null);

        tv_title = (TextView)view.findViewById(R.id.tv_cash_coupon_item_page_title);
        tv_date = (TextView)view.findViewById(R.id.tv_cash_coupon_item_page_date);
        tv_description = (TextView)view.findViewById(R.id.tv_cash_coupon_item_page_content);

        return view;
    }

    /**
     * 清空資料
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext = null;
        tv_title = null;
        tv_date = null;
       tv_description = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mContext == null){
            mContext = getContext();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null){
            mContext = getContext();
        }

        ViewControl.setPageName_id(mContext, R.string.page_cash_coupon_item);

        //取資料及顯示資料
        findViews();
    }
}
