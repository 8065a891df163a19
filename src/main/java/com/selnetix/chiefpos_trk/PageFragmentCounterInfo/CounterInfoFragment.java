/*
 * Shows the member's counter list: once the view exists it fetches counter items for the stored
 * member card number on a worker thread, then fills the ListView through CounterInfoListAdapter or
 * shows the empty layout instead. The handler switches between those two views by message code.
 * The isFragmentNotStop flag and the mContext and mActivity fields, which the lifecycle methods
 * set and clear, let the worker skip or abandon its work. Tapping a row, or receiving one of the
 * two broadcasts, puts a CounterInfoItem in a Bundle under "CounterInfoItemBundle" and hands it to
 * changeFragment to open the map or the web page.
 */
package com.selnetix.chiefpos_trk.PageFragmentCounterInfo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.CounterInfoListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.CounterInfoItem;
import com.selnetix.chiefpos_trk.PageFragmentCouterMap.CounterMapFragment;
import com.selnetix.chiefpos_trk.PostAsync.GetCounterListAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

/**
 * <h1>Counter Info 頁面</h1>
 * CounterInfoFragment
 * Counter Info 頁面
 *
 */
public class CounterInfoFragment extends BaseFragment
{
    /**
     * Message codes for the handler's msg.what: 0 shows the list and hides the empty layout, 1
     * does the reverse.
     */
    public static final int SHOW_LIST_VIEW = 0;
    public static final int NOTHING_TO_SHOW = 1;

    /**
     * Fragment使用的內容
     */
    public Context mContext;

    /**
     * Fragment使用的Activity
     */
    public Activity mActivity;

    /**
     * Gate read once, at the start of the worker in initListView. onResume and onViewCreated set
     * it true, and onStop sets it false. The worker also sets it false after each load, so a load
     * runs only when the flag has been set true again since the last one.
     */
    public boolean isFragmentNotStop = true;

    public ListView lv_counter_info;
    public LinearLayout ll_none_info;

    /**
     * 進度環(Process dialog)
     */
    public ProgressDialog progressDialog;

    /**
     * 一個儲存多筆 Counter Info 資料的ArrayList
     */
    public ArrayList<CounterInfoItem> counterInfoItemArrayList;

    /**
     * Built in a field initializer with no Looper, so it binds to the looper of the thread that
     * constructs the fragment. Messages are queued, not run at once, which lets the worker and the
     * UI runnable request a view switch without touching the views themselves.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case SHOW_LIST_VIEW:
                {
                    // The views are nulled in onDestroy, so each branch checks for null before
                    // use. It also changes visibility only when the view is not already in the
                    // wanted state.
                    if (getNoInfoLayout(CounterInfoFragment.this) != null && getNoInfoLayout(CounterInfoFragment.this).getVisibility() != View.GONE)
                    {
                        getNoInfoLayout(CounterInfoFragment.this).setVisibility(View.GONE);
                    }

                    if (getCounterInfoListView(CounterInfoFragment.this) != null && getCounterInfoListView(CounterInfoFragment.this).getVisibility() != View.VISIBLE)
                    {
                        getCounterInfoListView(CounterInfoFragment.this).setVisibility(View.VISIBLE);
                    }

                    break;
                }

                case NOTHING_TO_SHOW:
                {
                    if (getNoInfoLayout(CounterInfoFragment.this) != null && getNoInfoLayout(CounterInfoFragment.this).getVisibility() != View.VISIBLE)
                    {
                        getNoInfoLayout(CounterInfoFragment.this).setVisibility(View.VISIBLE);
                    }

                    if (getCounterInfoListView(CounterInfoFragment.this) != null && getCounterInfoListView(CounterInfoFragment.this).getVisibility() != View.GONE)
                    {
                        getCounterInfoListView(CounterInfoFragment.this).setVisibility(View.GONE);
                    }

                    break;
                }

                // Any other code is ignored.
                default:
                {
                    break;
                }
            }
        }
    };

    /**
     * 指定R.layout對應的xml
     * @param inflater - layout inflater 對layout進行參照
     * @param container - 顯示物件的容器
     * @return View - 根據id回傳XML
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root. The framework attaches the returned view itself.
        View counterInfoView = inflater.inflate(R.layout.fragment_counter_info, null);

        lv_counter_info = counterInfoView.findViewById(R.id.lv_counter_info);
        ll_none_info = counterInfoView.findViewById(R.id.ll_none_info);

        return counterInfoView;
    }

    /**
     * 將全部變數初始化
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Clearing these lets the worker's null checks on mContext and mActivity end a load that
        // finishes after the fragment is gone.
        counterInfoItemArrayList = null;
        lv_counter_info = null;
        ll_none_info = null;

        mContext = null;
        mActivity = null;
    }

    /**
     * Fragment被顯示到視窗的onResume()函數<br/>
     * 1. 重新註冊 Broadcast Receiver
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Filled only when empty, because onDestroy clears them and onViewCreated may already have
        // set them.
        if (mContext == null)
        {
            mContext = getContext();
        }

        if (mActivity == null)
        {
            mActivity = getActivity();
        }

        isFragmentNotStop = true;

        // The two receivers are registered here and unregistered in onStop, so the navigation
        // broadcasts take effect only while the page is resumed.
        BroadcastMSG.registerAppReceiver(mContext, goToGuide, new IntentFilter("GO_TO_GUIDE_BS"));
        BroadcastMSG.registerAppReceiver(mContext, goToUrl, new IntentFilter("GO_TO_COUNTER_URL_BS"));
    }

    /**
     * Fragment 從原本顯示到視窗事件發生時的onStop()
     */
    @Override
    public void onStop()
    {
        super.onStop();

        isFragmentNotStop = false;

        // A loading dialog still open when the page stops is dismissed here rather than left over
        // the next page.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
        }

        if (goToGuide != null)
        {
            mContext.unregisterReceiver(goToGuide);
        }

        if (goToUrl != null)
        {
            mContext.unregisterReceiver(goToUrl);
        }
    }

    /**
     * 完成View的設定而被顯示時，此函數會被呼叫
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null)
        {
            mContext = getContext();
        }

        if (mActivity == null)
        {
            mActivity = getActivity();
        }

        // The string resource id is looked up by type and name through SwitchLanguage and then
        // resolved through the context's resources. The same pattern sets the empty-state text
        // below.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "page_counter_info")));

        // These are app-wide views held in GlobalData: this page hides the shared title text and
        // shows the small logo instead.
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        TextView tvNothing = view.findViewById(R.id.text_nothing_to_show);
        tvNothing.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_nothing_to_show")));

        // The list starts visible, so the empty layout appears only after a load returns nothing
        // or fails.
        handler.sendEmptyMessage(SHOW_LIST_VIEW);

        if (CheckUtils.checkInternetConnection(mContext))
        {
            // This cast assumes the fragment's context is an Activity. The isFinishing check
            // avoids opening a dialog on an activity that is closing.
            if (progressDialog == null && !((Activity) mContext).isFinishing())
            {
                /**
                 * 用來尚未取完資料時的顯示
                 * 進度環(Process dialog)
                 */
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            // Coming back to this page, onStop has cleared the flag; the list loads again.
            isFragmentNotStop = true;
            initListView();
        }
        else
        {
            /**
             * 此提示框主要用來提示沒有網路。
             */
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            // setMessage and the button label receive resource ids from SwitchLanguage. The dialog
            // cannot be cancelled, so the only way out is the button, which pops the back stack
            // through GlobalData.fm.
            builder.setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            /**
                             * 按下了解後返回上一頁
                             */
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * 從Server取得資料後放進listview中
     */
    private void initListView()
    {
        // The fetch blocks, so it runs on a plain thread. View work goes back to the UI thread
        // through runOnUiThread or the handler.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFragmentNotStop)
                {
                    try
                    {
                        /**
                         * 取得 Counter Info的資訊，並設定給 adapter
                         */

                        if (mContext == null)
                        {
                            return;
                        }

                        String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                        // execute().get() waits on this worker thread until the task returns its
                        // list. An exception thrown while waiting is caught below and turned into
                        // the empty state.
                        counterInfoItemArrayList = new GetCounterListAsync(mContext, cardNumber).execute().get();

                        // The fragment may have been destroyed while the fetch was waiting. In
                        // that case the result is dropped without touching the views.
                        if (mActivity == null)
                        {
                            return;
                        }

                        mActivity.runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                /**
                                 * 如果取得的資訊不為空
                                 * 且 webService 傳回來的資訊筆數大於0
                                 */
                                if (counterInfoItemArrayList != null && counterInfoItemArrayList.size() > 0)
                                {
                                    // Posted through the handler, so the visibility switch runs on
                                    // a later pass of its looper, after the adapter below has been
                                    // set.
                                    handler.sendEmptyMessage(SHOW_LIST_VIEW);

                                    if (getCounterInfoListView(CounterInfoFragment.this) != null)
                                    {
                                        /**
                                         * 建立adapter，並把 counterInfoItemArrayList 丟上去
                                         */
                                        CounterInfoListAdapter lvAdapter = new CounterInfoListAdapter(mContext, counterInfoItemArrayList);
                                        getCounterInfoListView(CounterInfoFragment.this).setAdapter(lvAdapter);

                                        MyOnItemClickListener listener = new MyOnItemClickListener();
                                        // The listener keeps its own reference to this list. If
                                        // the fragment later reassigns or clears its field, for
                                        // example in onDestroy, the list the rows were built from
                                        // stays available to the listener.
                                        listener.counterInfoItemArrayList = counterInfoItemArrayList;
                                        listener.counterInfoFragment = CounterInfoFragment.this;
                                        getCounterInfoListView(CounterInfoFragment.this).setOnItemClickListener(listener);
                                    }
                                }
                                else
                                {
                                    handler.sendEmptyMessage(NOTHING_TO_SHOW);
                                }
                            }
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();

                        handler.sendEmptyMessage(NOTHING_TO_SHOW);
                    }

                    // Reached after a success or a caught exception. The two early returns above
                    // skip both this reset and the dialog dismissal.
                    isFragmentNotStop = false;

                    if (getProgressDialog(CounterInfoFragment.this) != null)
                    {
                        getProgressDialog(CounterInfoFragment.this).dismiss();
                    }
                }
            }
        }).start();
    }














    /**
     * listview用的 ClickListener
     */
    public class MyOnItemClickListener implements AdapterView.OnItemClickListener
    {
        public ArrayList<CounterInfoItem> counterInfoItemArrayList;

        public CounterInfoFragment counterInfoFragment;

        @Override
        public void onItemClick(AdapterView<?> a, View v, int position, long id)
        {
            // position indexes the list captured when the adapter was set. The list and the
            // adapter are given the same list object, so row order and index match.
            CounterInfoItem selectedItem = counterInfoItemArrayList.get(position);
            Bundle bundle = new Bundle();
            bundle.putSerializable("CounterInfoItemBundle", selectedItem);

            // The map page receives the item under the same Bundle key that the goToGuide receiver
            // uses.
            counterInfoFragment.changeFragment(new CounterMapFragment(), bundle);
        }
    }

    public BroadcastReceiver goToGuide = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The extra is cast to CounterInfoItem. A missing extra yields null, which is still
            // put in the bundle, and an extra of another type fails the cast.
            CounterInfoItem item = (CounterInfoItem) intent.getSerializableExtra("CounterInfoGuide");

            Bundle bBundle = new Bundle();
            bBundle.putSerializable("CounterInfoItemBundle", item);

            changeFragment(new CounterMapFragment(), bBundle);
        }
    };

    public BroadcastReceiver goToUrl = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Same flow as goToGuide, but it reads the "CounterInfoUrl" extra and opens
            // CounterInfoWebViewFragment instead of the map.
            CounterInfoItem item = (CounterInfoItem) intent.getSerializableExtra("CounterInfoUrl");

            Bundle bBundle = new Bundle();
            bBundle.putSerializable("CounterInfoItemBundle", item);

            changeFragment(new CounterInfoWebViewFragment(), bBundle);
        }
    };









    /**
     * Static accessors read a given fragment's fields directly, with no null check on the
     * fragment. The worker and the handler use them to reach the current views and dialog.
     */
    public static LinearLayout getNoInfoLayout(CounterInfoFragment fragment)
    {
        return fragment.ll_none_info;
    }

    public static ListView getCounterInfoListView(CounterInfoFragment fragment)
    {
        return fragment.lv_counter_info;
    }

    public static boolean isFragmentNotStop(CounterInfoFragment fragment)
    {
        return fragment.isFragmentNotStop;
    }

    public static Context getCounterInfoContext(CounterInfoFragment fragment)
    {
        return fragment.mContext;
    }

    public static ArrayList getCounterInfoItems(CounterInfoFragment fragment)
    {
        return fragment.counterInfoItemArrayList;
    }

    public static Activity getCounterInfoActivity(CounterInfoFragment fragment)
    {
        return fragment.mActivity;
    }

    public static Handler getMessageHandler(CounterInfoFragment fragment)
    {
        return fragment.handler;
    }

    public static ProgressDialog getProgressDialog(CounterInfoFragment fragment)
    {
        return fragment.progressDialog;
    }

    /**
     * Assigns the argument to isFragmentNotStop and returns the value just assigned. Passing true
     * sets that flag to true.
     */
    public static boolean setFragmentNotStop(CounterInfoFragment fragment, boolean isStop)
    {
        return fragment.isFragmentNotStop = isStop;
    }

    /**
     * Takes a raw ArrayList, so element types are not checked here. The worker's check on the list
     * contents is the only guard against a wrong type.
     */
    public static ArrayList setCounterInfoItems(CounterInfoFragment fragment, ArrayList arrayList)
    {
        return fragment.counterInfoItemArrayList = arrayList;
    }
}
