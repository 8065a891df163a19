/*
 * Shows the member's list of news messages and handles opening, reading and deleting them. When
 * the view is created, a worker thread fetches the list by member card number and blocks on the
 * async calls. It then switches to the UI thread to fill the ListView, or has the handler show the
 * empty panel instead. A tapped item sends a read tag and opens a web or text detail fragment.
 * Deletion runs through two broadcast receivers: one asks the user to confirm, the other reports
 * the result. onResume registers both receivers and onStop unregisters them.
 */
package com.selnetix.chiefpos_trk.PageFragmentNews;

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

import com.selnetix.chiefpos_trk.Activity.MainActivity;
import com.selnetix.chiefpos_trk.Adapter.NewsListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.DeleteMessageAsync;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.PostAsync.GetMessageListAsync;
import com.selnetix.chiefpos_trk.PostAsync.SendMessageReadTagAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class NewsFragment extends BaseFragment{
    /**
     * Written by the worker thread in initListView and read in the UI-thread runnable it posts;
     * null or empty means there is nothing to show.
     */
    public ArrayList<NewsItem> newsItemArrayList;
    public ListView listView;
    public LinearLayout ll_none_info;
    public ProgressDialog progressDialog;

    /**
     * Message codes for handler; 0 and 1 select which of listView and ll_none_info is visible.
     */
    public static final int SHOW_LIST_VIEW = 0x0000;
    public static final int NOTHING_TO_SHOW = 0x0001;

    /**
     * Gate checked once at the start of each load; onStop clears it, and a finished load clears it
     * too.
     */
    public boolean isFragmentNotStop = true;

    /**
     * Cached in onResume and onViewCreated and nulled in onDestroy; background code checks these
     * for null to stop early once the fragment is gone.
     */
    public Context mContext;
    public Activity mActivity;

    /**
     * Lets the worker thread change view visibility, because messages run on the Looper of the
     * thread that built the fragment, not on the sender's thread.
     */
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // The two cases mirror each other: one view is made VISIBLE and the other GONE, and
            // each is changed only if its state differs.
            switch (msg.what) {
                case SHOW_LIST_VIEW:
                    if(listView != null){
                        if(listView.getVisibility() != View.VISIBLE){
                            listView.setVisibility(View.VISIBLE);
                        }
                    }
                    if(ll_none_info != null){
                        if(ll_none_info.getVisibility() != View.GONE){
                            ll_none_info.setVisibility(View.GONE);
                        }
                    }
                    break;
                case NOTHING_TO_SHOW:
                    if(ll_none_info != null){
                        if(ll_none_info.getVisibility() != View.VISIBLE){
                            ll_none_info.setVisibility(View.VISIBLE);
                        }
                    }
                    if(listView != null){
                        if(listView.getVisibility() != View.GONE){
                            listView.setVisibility(View.GONE);
                        }
                    }
                    break;
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's root layout params are not applied against
        // container.
        View view = inflater.inflate(R.layout.fragment_news, null);

        listView = (ListView) view.findViewById(R.id.lv_news);
        ll_none_info = (LinearLayout) view.findViewById(R.id.ll_none_info);

        // getContext() is used only when nothing has been cached yet, so an existing mContext is
        // kept.
        if(mContext == null){
            mContext = getContext();
        }
        // text message
        final int text_nothing_to_show = SwitchLanguage.SwitchLanguage(mContext, "string", "text_nothing_to_show");
        ((TextView)view.findViewById(R.id.text_nothing_to_show)).setText(text_nothing_to_show);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 當Fragment被回收時，重新檢查有沒有未讀訊息
        // 把 TabBar 的 news 上面的 红點 設定是否顯示
        final Context context = mContext;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // get() blocks only this worker thread until the app data refresh ends; the
                    // broadcast after it then updates the news red point on the tab bar, and any
                    // failure is ignored.
                    new GetAppDataAsync(context, false).execute().get();
                    Intent intent = new Intent();
                    intent.setAction("SET_NEWS_TAB_BAR_RED_POINT");
                    context.sendBroadcast(intent);
                }catch (Exception e){}
            }
        }).start();

        // Drops view and context references so the later null checks in the worker and in the
        // listeners end their work early.
        newsItemArrayList = null;
        listView = null;
        ll_none_info = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }
        // 當Fragment 啟動時，把讀取資料的開關打開
        isFragmentNotStop = true;

        // 收到刪除訊息的 Broadcast
        BroadcastMSG.registerAppReceiver(mContext, getDeleteMessageResult, new IntentFilter("GET_DELETE_MESSAGE_RESULT_BS"));
        // 收到刪除請求的 Broadcast 顯示dialog決定是否要執行刪除
        BroadcastMSG.registerAppReceiver(mContext, getDeleteID, new IntentFilter("GET_DELETE_ID_BS"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // 當Fragment 被stop時，改寫讀取資料的開關，通知其他線程關閉
        isFragmentNotStop = false;

        // 關閉 ProgressDialog
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        // Unregisters through mContext, the same context that onResume passed to
        // registerAppReceiver.
        if(getDeleteMessageResult != null){
            mContext.unregisterReceiver(getDeleteMessageResult);
        }
        if(getDeleteID != null) {
            mContext.unregisterReceiver(getDeleteID);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mContext == null){
            mContext = getContext();
        }
        if(mActivity == null){
            mActivity = getActivity();
        }

        // The page name is set, but the text title is hidden and the small logo is shown in its
        // place.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mActivity, "string", "page_news")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        // 0 equals SHOW_LIST_VIEW, so the list starts visible and the empty panel hidden until the
        // load decides otherwise.
        handler.sendEmptyMessage(0);

        ViewControl.setMemberCardBtnShow();
        if (CheckUtils.checkInternetConnection( mContext )) {
            // The dialog is built only once and not while the activity is finishing; the cast
            // requires mContext to be an Activity.
            if (progressDialog == null && !(((Activity)mContext).isFinishing())) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            // Reset here because an earlier onStop, or an earlier finished load, may have left the
            // gate false.
            isFragmentNotStop = true;
            initListView();
        } else { // 沒有網路
            AlertDialog.Builder builder = new AlertDialog.Builder( mContext );
            final int dialog_not_connect_network_msg = SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg");
            final int text_understand = SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand");
            builder.setMessage(dialog_not_connect_network_msg)
                    .setPositiveButton(text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Without a network the only button leaves this page by popping the
                            // fragment back stack.
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void initListView() {
        Thread initListView_Thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // With the gate false, for example after onStop, the thread exits without loading
                // or dismissing the dialog.
                if(isFragmentNotStop){
                    try{
                        if(mContext == null) return;
                        String user_id = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                        // get() waits for the list on this worker thread, so the UI thread is not
                        // held while the request runs.
                        newsItemArrayList = new GetMessageListAsync(mContext, user_id).execute().get();
                        if(mActivity == null) return;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For example, a result of three items shows the list with an
                                // adapter over them, while a null or zero-size result shows the
                                // empty panel.
                                if(newsItemArrayList != null && newsItemArrayList.size() > 0){
                                    handler.sendEmptyMessage(SHOW_LIST_VIEW);
                                    if(listView != null){
                                        listView.setAdapter(new NewsListAdapter(mContext, newsItemArrayList));
                                        // The listener gets the same list as the adapter, so a
                                        // click position indexes the item that was shown.
                                        listView.setOnItemClickListener(new MyOnItemOnClickListener(newsItemArrayList));
                                    }
                                }
                                else{ // 沒有資料
                                    handler.sendEmptyMessage(NOTHING_TO_SHOW);
                                }
                            }
                        });
                        // After the list request, the app data is refreshed again and a broadcast
                        // passes the R.id.bt_tab_3 view id to whoever changes the tab bar
                        // background.
                        String response_id_0000 = new GetAppDataAsync(mContext, false).execute().get();
                        if(mContext == null) return;
                        Intent intent = new Intent();
                        intent.setAction("CHANGE_THE_TAB_BAR_BG_COLOR");
                        intent.putExtra("CHANGE_BG_COLOR_EXTRA_KEY", R.id.bt_tab_3);
                        mContext.sendBroadcast(intent);
                    }
                    catch (InterruptedException | ExecutionException e){
                        e.printStackTrace();
                        handler.sendEmptyMessage(NOTHING_TO_SHOW);
                    }
                    // Clearing the gate makes each load run once; a later load needs onViewCreated
                    // to set it again.
                    isFragmentNotStop = false;
                    if(progressDialog != null){
                        progressDialog.dismiss();
                    }
                }
            }
        });
        initListView_Thread.start();
    }

    public class MyOnItemOnClickListener implements AdapterView.OnItemClickListener {
        public ArrayList<NewsItem> newsItems;
        public MyOnItemOnClickListener(ArrayList<NewsItem> newsItems){
            this.newsItems = newsItems;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position comes straight from the ListView and is used as an index into the list
            // given at construction.
            NewsItem newsItem = newsItems.get(position);
            if(mContext == null) return;
            String user_id = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
            String t556201 = newsItem.getT556201();
            String t556206 = newsItem.getT556206();

            // Fired without get(), so the detail page opens without waiting for the read tag
            // request.
            new SendMessageReadTagAsync(mContext, user_id, t556201).execute();

            Bundle data = new Bundle();
            // The key "NewsItemBundle" is also the one getDeleteID reads from its intent.
            data.putSerializable("NewsItemBundle", newsItem);
            // A t556206 value of "1" opens the web detail page; any other value opens the text
            // detail page.
            if(t556206.equals("1"))
                changeFragment(new NewsDetailWebFragment(), data);
            else
                changeFragment(new NewsDetailTextFragment(), data);
        }
    }

    //  收到刪除訊息的 Broadcast
    public BroadcastReceiver getDeleteMessageResult = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Called on equals below, so the extra must be present in every result broadcast.
            String ApiResponseCode = intent.getStringExtra("ApiResponseCode");

            String msg_delete_complete = mContext.getResources().getString(
                    SwitchLanguage.SwitchLanguage(mContext, "string", "msg_delete_complete"));
            String text_sure = mContext.getResources().getString(
                    SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure"));
            // "00" is the success code; any other code shows an error dialog.
            if( ApiResponseCode.equals("00")){
                AlertDialog.Builder builder = new AlertDialog.Builder( context )
                        .setMessage(msg_delete_complete)
                        .setPositiveButton(text_sure, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // After a success, a fresh NewsFragment is pushed so the list is
                                // fetched again without the deleted message.
                                ViewControl.popBackFragment(0);
                                changeFragment(new NewsFragment(), null);
                            }
                        });
                builder.setCancelable(false);
                builder.show();
            }else{
                String ApiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                String error_message;
                // A missing or empty error message becomes "", so buildErrorMsg is given only the
                // code.
                if(ApiResponseErrorMsg == null || ApiResponseErrorMsg.equals(""))
                    error_message = ErrorData.buildErrorMsg(ApiResponseCode, "");
                else
                    error_message = ErrorData.buildErrorMsg(ApiResponseCode, ApiResponseErrorMsg);
                AlertDialog.Builder builder= new AlertDialog.Builder ( context );
                builder.setTitle( R.string.text_error_happen )
                        .setMessage( error_message )
                        .setCancelable( false )
                        .setPositiveButton( R.string.text_sure , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // After a failure, the user leaves this page, member data is
                                // cleared, MainActivity is started, and the current activity is
                                // finished if it is still referenced.
                                GlobalData.fm.popBackStack();
                                MemberInfoData.clearData(mContext);
                                Intent intent = new Intent();
                                intent.setClass( context, MainActivity.class );
                                context.startActivity(intent);
                                if(mActivity == null) return;
                                mActivity.finish();
                            }
                        } )
                        .show();
            }
        }
    };

    // 收到刪除請求的 Broadcast 顯示dialog決定是否要執行刪除
    public BroadcastReceiver getDeleteID = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // The item comes from the intent's serializable extra under "NewsItemBundle"; its
            // t556201 identifies the message to delete.
            final NewsItem newsItem = (NewsItem)intent.getSerializableExtra("NewsItemBundle");

            AlertDialog.Builder builder = new AlertDialog.Builder( context );
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            // A custom two-button layout is used, so the buttons are plain TextViews with their
            // own listeners, not the builder's buttons.
            View dialogView = inflater.inflate(R.layout.item_alertdialog_customvitw_havetitle_two_btn, null);
            builder.setView( dialogView );

            TextView pos_btn = (TextView) dialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
            TextView neg_btn = (TextView) dialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
            TextView msgTV1 = (TextView) dialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
            TextView msgTV2 = (TextView) dialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg2);
            TextView title_TV = (TextView) dialogView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);

            // The dialog is created before the listeners so both button handlers can dismiss this
            // same instance.
            final AlertDialog dialog = builder.create();

            final int text_warning = SwitchLanguage.SwitchLanguage(mContext, "string", "text_warning");
            final int alert_dialog_delete_msg = SwitchLanguage.SwitchLanguage(mContext, "string", "alert_dialog_delete_msg");
            final int text_sure = SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure");
            final int text_cancel = SwitchLanguage.SwitchLanguage(mContext, "string", "text_cancel");

            pos_btn.setText(text_sure);
            neg_btn.setText(text_cancel);

            title_TV.setText(text_warning);
            msgTV1.setText(alert_dialog_delete_msg);
            // Only the first message line is used, so the second line is set empty.
            msgTV2.setText("");

            neg_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            pos_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the request starts; the outcome shows up when
                    // getDeleteMessageResult receives a GET_DELETE_MESSAGE_RESULT_BS broadcast.
                    dialog.dismiss();
                    String t556201 = newsItem.getT556201();
                    String user_id = SharePreferencesUtility.getMemberCardNumber(context, SharedFunctions.mMemberCardNumber);
                    // The member card number is read through the receiver's context, not mContext,
                    // and is sent with the message id.
                    new DeleteMessageAsync(context, user_id, t556201).execute();
                }
            });
            dialog.show();
        }
    };
}
