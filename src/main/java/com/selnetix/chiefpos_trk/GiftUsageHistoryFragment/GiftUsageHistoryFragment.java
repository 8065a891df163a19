/*
 * Shows the gift-voucher usage records of the stored member card, one month at a time, in a
 * sectioned list. When the view is created it checks the network, then either starts a load for
 * the chosen month or shows a dialog that pops the back stack. Each load runs on a new thread that
 * reads the stored card number and password, blocks on GiftUsageHistoryAsync for the records,
 * turns them into rows of date, time, name and quantity, and posts the adapter to the UI thread.
 * The handler switches between the list layout and the no-data text. The two month buttons shift
 * theChosenMonth and start a new load.
 */
package com.selnetix.chiefpos_trk.GiftUsageHistoryFragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.GiftUsageHistoryListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.GiftUsageHistoryItem;
import com.selnetix.chiefpos_trk.PageFragmentReceiptDetail.PeriodType;
import com.selnetix.chiefpos_trk.PostAsync.GiftUsageHistoryAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/*
 *  抵用券使用履歷的Fragment
 */

public class GiftUsageHistoryFragment extends BaseFragment {

    public ListView mListView;       // 抵用券使用履歷的list
    public Context mContext;         // 此Fragment中Context
    public Activity mActivity;       // 此Fragment中Activity

    public LinearLayout ll_have_info;
    public TextView tv_deadline;
    public TextView tv_none_info; // 無資料時需顯示的訊息
    public TextView tv_point;
    public TextView tv_choose_month; // 顯示使用者選取的月份(ex：108年02月)

    /**
     * Created lazily in onViewCreated and again on the UI thread by each load. It is dismissed and
     * set to null by onStop and at the end of every load, so a later load can create a fresh one.
     */
    public ProgressDialog progressDialog; // 讀取條
    /**
     * Holds the month exactly as shown in tv_choose_month. The load thread compares it with its
     * own snapshot to tell whether its result is still wanted.
     */
    public String theChosenMonth = ""; // 使用者選取的月份

    /**
     * Read by the load thread before it starts any work. It is set back to true by onResume,
     * onViewCreated, the month buttons and the end of every load.
     */
    public boolean isFragmentNotStop = true; // Fragment在onStop後置為false

    /********************************** Fragment之生命周期 ************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so no container layout parameters are applied
        // to the root here.
        View view = inflater.inflate(R.layout.fragment_gift_usage_history, null); // 抵用券使用履歷頁xml
        // listview與layout之物件映射
        mListView = (ListView) view.findViewById(R.id.lv_gift_usage_history_separented);
        ll_have_info = (LinearLayout) view.findViewById(R.id.ll_gift_usage_history_have_info);
        tv_none_info = (TextView) view.findViewById(R.id.tv_gift_usage_history_none_info);
        tv_choose_month = (TextView) view.findViewById(R.id.tv_gift_usage_history_choose_month);

        // button與layout之物件映射
        Button btForwardMonth = (Button) view.findViewById(R.id.bt_gift_usage_history_forward_month);
        Button btBackwardMonth = (Button) view.findViewById(R.id.bt_gift_usage_history_backward_month);

        // buttom與listener之連結
        btForwardMonth.setOnClickListener(new MyOnClickListener());
        // Both buttons share one listener class, which tells them apart by view id.
        btBackwardMonth.setOnClickListener(new MyOnClickListener());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these views lets the load thread, the handler and the month buttons see null
        // and stop instead of touching a destroyed layout.
        ll_have_info = null; // 有資料時需顯示的訊息
        tv_deadline = null; // 期限的顯示
        tv_none_info = null; // 無資料時需顯示的訊息
        tv_point = null; // 點數的顯示
        mListView = null;  // 抵用券使用履歷的list
        mContext = null; // 此Fragment中Context
        mActivity = null; // 此Fragment中Activity
        theChosenMonth = null; // 使用者選取的月份
    }

    @Override
    public void onResume() {
        super.onResume();
        // The context and activity are filled on resume only if they are missing, since onDestroy
        // clears them.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Closing the dialog here keeps it from outliving the visible fragment. Clearing the flag
        // makes a load thread that has not yet begun return at once.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // 1. 確認Layout是否需要更新
        if (ll_have_info.getVisibility() != View.VISIBLE) {
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if (tv_none_info.getVisibility() != View.GONE) {
            tv_none_info.setVisibility(View.GONE);
        }

        // 2. 創建讀取條，並開始更新List
        if (CheckUtils.checkInternetConnection(mContext)) {
            // mContext is cast to Activity to check isFinishing, so no dialog is attached to a
            // finishing activity.
            if (progressDialog == null && ! ((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            isFragmentNotStop = true;
            initListData();
        } else {
            // Without a connection no load starts. The dialog cannot be cancelled, so its only
            // exit is the button that leaves this page.
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }
    }

    /******************************************* 函式庫 ***********************************************/

    /**
     *  初始化List資料
     */
    private void initListData() {
        if (mContext == null) mContext = getContext();
        // DO_NOTHING asks getChooseMonth for the current value without shifting it. On the first
        // load theChosenMonth is still the empty initial value.
        theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.DO_NOTHING.getValue());
        if (tv_choose_month == null) { // 元件可能已被回收
            return;
        }
        tv_choose_month.setText(theChosenMonth);
        // The shown month text is first reduced to a bare month and then converted from the ROC
        // calendar form. The result is the period sent to the server.
        String periodPrevious = StringParser.getPureCurrentMonth(mContext, theChosenMonth);
        String periodAfter = StringParser.transferMonthROCToDC(periodPrevious);
        loadListData(periodAfter);
    }

    /**
     *  向伺服器索取list資料, 並以List呈現
     */
    private void loadListData(final String periodAfter) {
        // The snapshot taken at start lets the UI step and the no-data branch detect a month
        // change made while the request was running.
        final String chosenMonth = theChosenMonth;
        // 若耗時作業時間過長，使用者已不在GiftUsageHistoryFragment時，不進行耗時作業
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                // A load begun after onStop does nothing.
                if (isFragmentNotStop == false)
                    return;
                try {
                    if (mContext == null) return;
                    // The dialog can only be created on the UI thread, so it is posted there while
                    // this thread goes on to fetch the data.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog == null && ! ((Activity) mContext).isFinishing()) {
                                progressDialog = ViewControl.setLoadingDialog(mContext);
                            }
                        }
                    });

                    // 1. 取得會員卡登入密碼及卡號
                    String pwd = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                    // 2. 向伺服器索取抵用券使用履歷資料
                    GiftUsageHistoryAsync mTask = new GiftUsageHistoryAsync(mContext, memberCardNumber,  pwd, periodAfter);
                    // get() blocks this worker thread until the async task returns its list. An
                    // interrupt or task failure lands in the first catch block.
                    ArrayList<GiftUsageHistoryItem> list = mTask.execute().get();

                    // 3. 依結果計算list顯示狀況
                    if (list != null && list.size() > 0) {
                        GiftUsageHistoryListAdapter adapter = new GiftUsageHistoryListAdapter(mContext);
                        // 判斷是否取到資料
                        if (list.size() > 0) {

                            List<Map<String, String>> giftList = new ArrayList<Map<String, String>>();

                            for (int i=0; i < list.size(); i++) {
                                Map<String, String> item = new HashMap<>();

                                // 前8碼為日期, 第9~14碼為時間
                                String num = list.get(i).getT557909();

                                // Zero-filled defaults are passed on when the timestamp is null,
                                // empty or shorter than 14 characters.
                                String d = "00000000";
                                String t = "000000";

                                if (num != null && !num.equals("") && num.length() >= 14) {
                                    d = num.substring(0, 8);
                                    t = num.substring(8, 14);
                                }

                                String date = StringParser.getDateFormatOnlyMMDD(d); // 取得月/日,存入ArrayList提供ListView顯示
                                String time = StringParser.getTimeFormat(t); // 取得時分,存入ArrayList提供ListView顯示

                                String giftName = list.get(i).getT557904();
                                // The quantity is passed through getThousandCount before display.
                                String giftQty = StringParser.getThousandCount(list.get(i).getT557903());

                                // 加入items
                                item.put("trans_date", date);
                                item.put("trans_time", time);
                                item.put("gift_name", giftName);
                                item.put("gift_qty", giftQty);

                                giftList.add(item);

                            }

                            // 來源欄位取自List
                            String[] from = {"trans_date", "trans_time", "gift_name", "gift_qty"};
                            // 對應填充欄位ID
                            int[] to = {R.id.tv_gift_usage_history_trans_date, R.id.tv_gift_usage_history_trans_time, R.id.tv_gift_usage_history_gift_name, R.id.tv_gift_usage_history_gift_qty};

                            // 加入分段Adapter
                            adapter.addSection("", new SimpleAdapter(mContext, giftList, R.layout.item_gift_usage_history_content, from, to));

                            // 顯示list資料在ListView上
                            if (mActivity == null) return;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The adapter is dropped if the view is gone or the user has
                                    // moved to another month since this load began. In that case
                                    // the newer load fills the list.
                                    if (mListView  == null || !chosenMonth.equals(theChosenMonth)) return;
                                    // ListView設定Adapter
                                    mListView.setAdapter(adapter);
                                    // Message 2 is sent only after the adapter is set, so the list
                                    // layout becomes visible with its rows already in place.
                                    handler.sendEmptyMessage(2);
                                }
                            });

                        } else if (list.size() == 0) {
                            handler.sendEmptyMessage(1);
                        }
                        // The dialog is dismissed from this worker thread right after the UI
                        // runnable is posted, without waiting for that runnable to run.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                    } else {
                        // An empty or null result shows the no-data text only if the month is
                        // still the one requested, so a stale load cannot hide a newer month's
                        // list.
                        if (chosenMonth.equals(theChosenMonth)) handler.sendEmptyMessage(1);
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                } catch (InterruptedException | ExecutionException e) {
                    // Failures are logged, the no-data text is shown and the loading dialog is closed.
                    e.printStackTrace();
                    // Unlike the no-data branch above, the error path does not compare months, so
                    // any failure shows the no-data text.
                    handler.sendEmptyMessage(1);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(1);
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }
                // The flag is set back to true when every load finishes, whatever its result.
                isFragmentNotStop = true;
            }
        });
        thread.start();
    }

    // Handler讀取執行緒發送的訊息，更新UI控制項
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 無抵用券使用履歷
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.GONE) {
                        ll_have_info.setVisibility(View.GONE);
                    }
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE) {
                        tv_none_info.setVisibility(View.VISIBLE);
                    }
                    break;
                case 2: // 有抵用券使用履歷
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.GONE) {
                        tv_none_info.setVisibility(View.GONE);
                    }
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE) {
                        ll_have_info.setVisibility(View.VISIBLE);
                    }

                    break;
            }
        }
    };

    /************************************* 內部類別 *****************************************/

    /**
     *  Button的OnClickListener實作
     */
    public class MyOnClickListener implements View.OnClickListener {
        /**
         * With only a private constructor, this listener can be created only by the fragment
         * itself.
         */
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_gift_usage_history_forward_month: // 向後一個月
                    // A button press sets the flag back to true so the new load is not skipped.
                    isFragmentNotStop = true;
                    // GET_FORWARD_PERIOD shifts the shown month by one step. The label is updated
                    // before loading, so the new value of theChosenMonth makes any load still
                    // running treat its result as stale.
                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());

                    // If the view has been cleared, the month has already changed but no load is
                    // started.
                    if (tv_choose_month == null) return; // 元件可能已被回收
                    tv_choose_month.setText(theChosenMonth);

                    String periodPrevious1 = StringParser.getPureCurrentMonth(mContext, theChosenMonth);
                    String periodAfter1 = StringParser.transferMonthROCToDC(periodPrevious1);

                    loadListData(periodAfter1);
                    break;

                case R.id.bt_gift_usage_history_backward_month: // 向前一個月
                    isFragmentNotStop = true;
                    // This mirrors the forward case but uses GET_BACKWARD_PERIOD to shift the
                    // month the other way.
                    theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());

                    if (tv_choose_month == null) return; // 元件可能已被回收
                    tv_choose_month.setText(theChosenMonth);

                    String periodPrevious2 = StringParser.getPureCurrentMonth(mContext, theChosenMonth);
                    String periodAfter2 = StringParser.transferMonthROCToDC(periodPrevious2);

                    loadListData(periodAfter2);
                    break;

                default:
                    break;
            }
        }
    }
}
