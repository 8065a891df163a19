/*
 * Shows one receipt's detail page and lets the user rate it with five heart buttons. onViewCreated
 * calls findViews, which reads the ReceiptDetailItem from the fragment arguments on a worker
 * thread, then on the UI thread fills the header, a two-section product/consumer list and a points
 * footer. A heart click removes every button listener, redraws the hearts at once and sends the
 * rating through SendSatisficationDegreeAsync. A broadcast received between onResume and onStop
 * puts the listeners back and, for code "00", shows a completion dialog. mContext, mActivity,
 * receiptNo and the buttons are shared by these paths and cleared in onDestroy.
 */
package com.selnetix.chiefpos_trk.PageFragmentReceiptDetail;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.Adapter.ReceiptDetailItemListAdapter;
import com.selnetix.chiefpos_trk.Adapter.ReceiptDetailItemSeparentedListAdapter;
import com.selnetix.chiefpos_trk.InfoItem.ReceiptDetailItem;
import com.selnetix.chiefpos_trk.PostAsync.SendSatisficationDegreeAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReceiptDetailItemFragment extends BaseFragment {


    /**
     * Cached from getContext/getActivity in onViewCreated and onResume and set to null in
     * onDestroy; the repeated null checks in the click and worker-thread paths stop work once the
     * fragment is destroyed.
     */
    private Activity mActivity;
    private Context mContext;
    /**
     * Set true on onViewCreated and onResume, false on onStop and after the worker thread posts
     * its UI work; the worker thread reads it once, before loading.
     */
    private boolean isFragmentNotStop = true;
    /**
     * Filled by the worker thread in findViews from the receipt item, then read by every heart
     * click to build the rating string, so it is null until that thread has run.
     */
    private String receiptNo;

    /**
     * Heart buttons for ratings 1 to 5; a rating of n paints buttons 1 through n pink in
     * setSatisficationDegree.
     */
    private Button
          bt_sd_1
        , bt_sd_2
        , bt_sd_3
        , bt_sd_4
        , bt_sd_5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so nothing is attached here; the framework adds the returned
        // view to the container.
        View view = inflater.inflate( R.layout.fragment_receipt_detail_item,null );


        //初始化滿意度愛心按鈕
        bt_sd_1 = view.findViewById(R.id.bt_receipt_detail_item_sd_1);
        bt_sd_2 = view.findViewById(R.id.bt_receipt_detail_item_sd_2);
        bt_sd_3 = view.findViewById(R.id.bt_receipt_detail_item_sd_3);
        bt_sd_4 = view.findViewById(R.id.bt_receipt_detail_item_sd_4);
        bt_sd_5 = view.findViewById(R.id.bt_receipt_detail_item_sd_5);

        // Each button gets its own listener instance, but all of them switch on the clicked view's
        // id, so any instance handles any of the five buttons.
        bt_sd_1.setOnClickListener( new MyOnClickListener() );
        bt_sd_2.setOnClickListener( new MyOnClickListener() );
        bt_sd_3.setOnClickListener( new MyOnClickListener() );
        bt_sd_4.setOnClickListener( new MyOnClickListener() );
        bt_sd_5.setOnClickListener( new MyOnClickListener() );
        return view;
    }

    /**
     * Registered in onResume and unregistered in onStop, so a rating result that arrives while the
     * fragment is stopped is not seen here.
     */
    public BroadcastReceiver mApiResponseCodeSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ApiResponseCode = intent.getStringExtra( "ApiResponseCode");

            //重新啟用滿意度按鈕
            bt_sd_1.setOnClickListener( new MyOnClickListener() );
            bt_sd_2.setOnClickListener( new MyOnClickListener() );
            bt_sd_3.setOnClickListener( new MyOnClickListener() );
            bt_sd_4.setOnClickListener( new MyOnClickListener() );
            bt_sd_5.setOnClickListener( new MyOnClickListener() );

            // Only "00" leads to the dialog; a null, empty or other code just re-enables the
            // buttons.
            if( ApiResponseCode != null && !ApiResponseCode.equals( "" ) ){
                if( ApiResponseCode.equals( "00" ) ){

                    //顯示滿意度設定完成對話框
                    String complete = context.getResources().getString( R.string.text_complete );
                    String satisfication_degree_msg = context.getResources().getString( R.string.satisfication_degree_msg );

                    AlertDialog.Builder builder = new AlertDialog.Builder( context );
                    LayoutInflater inflater2 = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                    final View view = inflater2.inflate( R.layout.item_alertdialog_customvitw_havetitle, null );
                    builder.setView( view );

                    TextView tv_alertdialog_customview_havetitle_pos_btn = ( TextView ) view.findViewById( R.id.tv_alertdialog_customview_havetitle_pos_btn );
                    TextView tv_alertdialog_customview_havetitle_msg1 = ( TextView ) view.findViewById( R.id.tv_alertdialog_customview_havetitle_msg1 );
                    TextView tv_alertdialog_customview_havetitle_title = ( TextView ) view.findViewById( R.id.tv_alertdialog_customview_havetitle_title );

                    // The dialog is built from the builder after the custom view was set, so the
                    // texts and click handler set on that view below still show in the dialog.
                    final AlertDialog dialog = builder.create();

                    tv_alertdialog_customview_havetitle_title.setText( complete );
                    tv_alertdialog_customview_havetitle_msg1.setText( satisfication_degree_msg );

                    tv_alertdialog_customview_havetitle_pos_btn.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialog.dismiss();
                        }
                    } );

                    //點對話框旁邊 AlertDialog不會消失
                    dialog.setCancelable( false );

                    dialog.show();
                }
            }
        }
    };


    //滿意度按鈕點擊：停用所有按鈕並送出選擇的滿意度
    private class MyOnClickListener implements View.OnClickListener{

        /**
         * Holds the payload for the last click on this instance; it is rebuilt on every click from
         * receiptNo and the chosen rating.
         */
        private String degreeString = "";


        @Override
        public void onClick(View v) {

            // All five listeners go away first so a second tap cannot send another rating while
            // the request runs; the broadcast receiver sets them again.
            bt_sd_1.setOnClickListener( null );
            bt_sd_2.setOnClickListener( null );
            bt_sd_3.setOnClickListener( null );
            bt_sd_4.setOnClickListener( null );
            bt_sd_5.setOnClickListener( null );

            // Each case does the same thing with its own digit, e.g. tapping the third heart
            // builds the string from receiptNo and "3", fills hearts 1–3, then sends.
            switch ( v.getId() ){
                case R.id.bt_receipt_detail_item_sd_1:
                    degreeString = StringParser.setSatisficationDegreeString( receiptNo,"1" );
                    // Hearts are redrawn before the request is sent, so the chosen rating shows
                    // even if no success code ever comes back.
                    setSatisficationDegree( "1" );
                    // When the fragment has been destroyed nothing is sent, and the buttons keep
                    // no listeners until a later broadcast restores them.
                    if( mContext == null ){
                        return;
                    }
                    new SendSatisficationDegreeAsync(mContext,degreeString).execute();
                    break;
                case R.id.bt_receipt_detail_item_sd_2:
                    degreeString = StringParser.setSatisficationDegreeString( receiptNo,"2" );
                    setSatisficationDegree( "2" );
                    if( mContext == null ){
                        return;
                    }
                    new SendSatisficationDegreeAsync(mContext,degreeString).execute();
                    break;
                case R.id.bt_receipt_detail_item_sd_3:
                    degreeString = StringParser.setSatisficationDegreeString( receiptNo,"3" );
                    setSatisficationDegree( "3" );
                    if( mContext == null ){
                        return;
                    }
                    new SendSatisficationDegreeAsync(mContext,degreeString).execute();
                    break;
                case R.id.bt_receipt_detail_item_sd_4:
                    degreeString = StringParser.setSatisficationDegreeString( receiptNo,"4" );
                    setSatisficationDegree( "4" );
                    if( mContext == null ){
                        return;
                    }
                    new SendSatisficationDegreeAsync(mContext,degreeString).execute();
                    break;
                case R.id.bt_receipt_detail_item_sd_5:
                    degreeString = StringParser.setSatisficationDegreeString( receiptNo,"5" );
                    setSatisficationDegree( "5" );
                    if( mContext == null ){
                        return;
                    }
                    new SendSatisficationDegreeAsync(mContext,degreeString).execute();
                    break;
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // References are dropped here, so any worker-thread or click code that runs afterwards
        // finds mContext null and stops at its checks.
        receiptNo = null;
        bt_sd_1 = null;
        bt_sd_2 = null;
        bt_sd_3 = null;
        bt_sd_4 = null;
        bt_sd_5 = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the cached references if onViewCreated did not, because the receiver registration
        // below needs a context.
        if( mContext == null ){
            mContext = getContext();
        }
        if( mActivity == null ){
            mActivity = getActivity();
        }
        isFragmentNotStop = true;
        // Paired with the unregisterReceiver call in onStop; each resume registers once and each
        // stop removes it.
        BroadcastMSG.registerAppReceiver(mContext, mApiResponseCodeSuccess,new IntentFilter( "API_RESPONSE_CODE_SUCCESS" ) );
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the flag stops a worker thread that has not yet started loading from posting
        // any UI work.
        isFragmentNotStop = false;
        if( mApiResponseCodeSuccess != null ){
            mContext.unregisterReceiver( mApiResponseCodeSuccess );
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The context is needed right away for the page-name string and for the labels in
        // findViews.
        if( mContext == null ){
            mContext = getContext();
        }
        if( mActivity == null ){
            mActivity = getActivity();
        }
        // Sets the shared page title through ViewControl to the receipt detail name.
        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_receipt_detail));
        isFragmentNotStop = true;
        findViews();
    }

    private void findViews() {

        // Header views and the list are looked up through the activity's view tree, so there is
        // nothing to fill without an activity.
        if( mActivity == null ){
            return;
        }


        TextView tv_receipt_detail_item_period = mActivity.findViewById( R.id.tv_receipt_detail_item_period );
        TextView tv_receipt_detail_item_invoice_number = mActivity.findViewById( R.id.tv_receipt_detail_item_invoice_number );
        ListView lv_receipt_detail_item = mActivity.findViewById( R.id.lv_receipt_detail_item );

        if( mActivity == null ){
            return;
        }
        LayoutInflater inflater2 = (LayoutInflater) mActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // The points footer is built here on the UI thread but is only added to the list after the
        // adapter is set in the posted runnable.
        View view_add_lv_receipt_detail_item_bottom = inflater2.inflate( R.layout.item_receipt_detail_item_add_bottom_view, null );
        TextView tv_receipt_detail_item_gain_point = view_add_lv_receipt_detail_item_bottom.findViewById( R.id.tv_receipt_detail_item_gain_point );//獲得點數
        TextView tv_receipt_detail_item_discount_point = view_add_lv_receipt_detail_item_bottom.findViewById( R.id.tv_receipt_detail_item_discount_point );//折扣點數
        TextView tv_receipt_detail_item_total_point = view_add_lv_receipt_detail_item_bottom.findViewById( R.id.tv_receipt_detail_item_total_point );//總點數
        if( mContext == null ){
            return;
        }
        TextView receipt_detail_item_gain_point = view_add_lv_receipt_detail_item_bottom.findViewById( R.id.receipt_detail_item_gain_point );//獲得點數
        TextView receipt_detail_item_discount_point = view_add_lv_receipt_detail_item_bottom.findViewById( R.id.receipt_detail_item_discount_point );//折扣點數
        TextView receipt_detail_item_total_point = view_add_lv_receipt_detail_item_bottom.findViewById( R.id.receipt_detail_item_total_point );//總點數

        // SwitchLanguage returns a resource id from the resource type "string" and the given name;
        // getString turns that id into the label text.
        receipt_detail_item_gain_point.setText(
                mContext.getResources().getString(
                        SwitchLanguage.SwitchLanguage( mContext,"string","receipt_detail_item_gain_point" )));

        receipt_detail_item_discount_point.setText(
                mContext.getResources().getString(
                        SwitchLanguage.SwitchLanguage( mContext,"string","receipt_detail_item_discount_point" )));

        receipt_detail_item_total_point.setText(
                mContext.getResources().getString(
                        SwitchLanguage.SwitchLanguage( mContext,"string","receipt_detail_item_total_point" )));

        // Reading and unpacking the receipt runs off the UI thread; every view change is posted
        // back through runOnUiThread.
        new Thread( new Runnable() {
            @Override
            public void run() {

                if( isFragmentNotStop ){

                    // Without arguments there is no receipt, so the page stays empty and the flag
                    // is not cleared.
                    if( getArguments() == null ){
                        return;
                    }

                    // A missing "ReceiptItemBundle" entry gives null, and each field below then
                    // falls back to "" or to a null list.
                    ReceiptDetailItem receiptDetailItem = ( ReceiptDetailItem ) getArguments().getSerializable( "ReceiptItemBundle" );

                    //發票號碼
                    String tvReceiptInvoiceNumber = receiptDetailItem != null ? receiptDetailItem.getT554209() : "";
                    //付完款時間
                    String tvReceiptTradeTime_start = receiptDetailItem != null ? receiptDetailItem.getT554202() : "";
                    String tvReceiptTradeTime_end = receiptDetailItem != null ? receiptDetailItem.getT554203(): "";
                    //滿意度設定
                    final String tvSatisficationDegree = receiptDetailItem != null ? receiptDetailItem.getT554226() : "";

                    //產品資訊主體
                    ArrayList<String> t554212 = receiptDetailItem != null ? receiptDetailItem.getT554212() : null;

                    //消費者類型
                    ArrayList<String> t554211 = receiptDetailItem != null ? receiptDetailItem.getT554211() : null;

                    String memberType = receiptDetailItem != null ? receiptDetailItem.getT554210() : "";
                    //點數資訊
                    String T554218 = receiptDetailItem != null ? receiptDetailItem.getT554218() : "";

                    //收據編碼
                    receiptNo = receiptDetailItem != null ? receiptDetailItem.getT5542() : "";

                    if( mActivity == null ){
                        return;
                    }
                    // Everything below touches views, so it must run on the main thread; the
                    // locals it uses were captured above.
                    mActivity.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {

                            //設定滿意度愛心
                            setSatisficationDegree( tvSatisficationDegree );

                            if( mContext == null ){
                                return;
                            }
                            // Splits the points field into a map read below under the keys
                            // "gain_point", "discount_point" and "total_point".
                            Map<String,String> pointMap = StringParser.getPointInfoMap( T554218 );

                            if( mContext == null ){
                                return;
                            }
                            List<Map<String,String>> productList = StringParser.getBuyInfoContentList( mContext,t554212 );
                            if( mContext == null ){
                                return;
                            }
                            List<Map<String,String>> consumerList = StringParser.getConsumeTypeContentList( mContext, t554211, memberType );

                            String tvGainPoint = pointMap.get( "gain_point" );
                            String tvDiscountPoint = pointMap.get( "discount_point" );
                            String tvTotalPoint =pointMap.get( "total_point" );

                            // The start and end trade times are joined into one string that the
                            // sectioned adapter shows.
                            String tvReceiptTradeTime = StringParser.getDateTime( tvReceiptTradeTime_start,tvReceiptTradeTime_end );

                            if( mContext == null ){
                                return;
                            }
                            // Wraps two list adapters under the section keys "1" and "2", with the
                            // trade time passed to the sectioned adapter.
                            ReceiptDetailItemSeparentedListAdapter mSeparentedAdapter = new ReceiptDetailItemSeparentedListAdapter( mContext,tvReceiptTradeTime );

                            //讓Adapter對應(產品資訊)#1部分
                            if( mContext == null ){
                                return;
                            }
                            // Section "1" lists the products parsed from t554212; section "2"
                            // lists the consumer types from t554211 and memberType.
                            mSeparentedAdapter.addSection(
                                    "1",
                                    new ReceiptDetailItemListAdapter(
                                            mContext,productList )
                            );

                            if( mContext == null ){
                                return;
                            }
                            //讓Adapter對應(消費者類型)#2部分
                            mSeparentedAdapter.addSection(
                                    "2",
                                    new ReceiptDetailItemListAdapter(
                                            mContext,consumerList )
                            );

                            lv_receipt_detail_item.setAdapter( mSeparentedAdapter );
                            // Added as a footer that cannot be selected, with no data object, so
                            // it sits under both sections and does not take list clicks.
                            lv_receipt_detail_item.addFooterView( view_add_lv_receipt_detail_item_bottom,null,false );

                            if( mContext == null ){
                                return;
                            }
                            // The period text comes from the trade start time, while the invoice
                            // number is shown as read from the receipt.
                            tv_receipt_detail_item_period.setText( StringParser.getCurrentPeriod( mContext,tvReceiptTradeTime_start ) );
                            tv_receipt_detail_item_invoice_number.setText( tvReceiptInvoiceNumber );//內容填入
                            tv_receipt_detail_item_gain_point.setText( StringParser.getFormatPoint( mContext,tvGainPoint ) );//內容填入
                            tv_receipt_detail_item_discount_point.setText( StringParser.getFormatPoint( mContext,tvDiscountPoint ) );//內容填入
                            tv_receipt_detail_item_total_point.setText( StringParser.getFormatPoint( mContext,tvTotalPoint ) );//內容填入
                        }
                    } );
                    // Cleared right after posting; at that point the runnable may not have run
                    // yet.
                    isFragmentNotStop = false;
                }
            }
        } ).start();
    }

    /**
     * Maps "1"–"5" to indexes 0–4 and paints that many hearts plus one: for "4" the index is 3,
     * hearts 1–4 turn pink and heart 5 stays unselected.
     */
    private void setSatisficationDegree(String tvSatisficationDegree) {

        // A null or empty value leaves every heart as it is, so an unrated receipt keeps the
        // layout's default look.
        if( tvSatisficationDegree != null && !tvSatisficationDegree.equals( "" ) ){
            bt_sd_1.setBackgroundResource( R.drawable.icon_favorite_unselected );
            bt_sd_2.setBackgroundResource( R.drawable.icon_favorite_unselected );
            bt_sd_3.setBackgroundResource( R.drawable.icon_favorite_unselected );
            bt_sd_4.setBackgroundResource( R.drawable.icon_favorite_unselected );
            bt_sd_5.setBackgroundResource( R.drawable.icon_favorite_unselected );
            // Starts at -1 so any value outside "1"–"5", such as "7", matches no case below and
            // leaves all five hearts unselected.
            int tvSatisficationDegreeInt = -1;
            switch ( tvSatisficationDegree ){
                case "1":
                    tvSatisficationDegreeInt = 0;
                    break;
                case "2":
                    tvSatisficationDegreeInt = 1;
                    break;
                case "3":
                    tvSatisficationDegreeInt = 2;
                    break;
                case "4":
                    tvSatisficationDegreeInt = 3;
                    break;
                case "5":
                    tvSatisficationDegreeInt = 4;
                    break;
            }
            // The cases add one pink heart each, filling from the first button up, so the hearts
            // always form a run with no gaps.
            switch ( tvSatisficationDegreeInt ){
                case 0:
                    bt_sd_1.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    break;
                case 1:
                    bt_sd_1.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    bt_sd_2.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    break;
                case 2:
                    bt_sd_1.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    bt_sd_2.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    bt_sd_3.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    break;
                case 3:
                    bt_sd_1.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    bt_sd_2.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    bt_sd_3.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    bt_sd_4.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    break;
                case 4:
                    bt_sd_1.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    bt_sd_2.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    bt_sd_3.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    bt_sd_4.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    bt_sd_5.setBackgroundResource( R.drawable.icon_favorite_selected_pink );
                    break;
            }
        }
    }
}
