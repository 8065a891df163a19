/*
 * Loads a merchant list for the stored member card number and shows it in a ListView, or an
 * empty-state layout when there is nothing to show. onViewCreated checks the network, then starts
 * initListView, whose worker thread waits on GetMerchantListAsync and hands the result back to the
 * UI thread. A Handler switches between the list and the empty layout. onResume registers two
 * broadcast receivers and onStop unregisters them; each receiver opens a map or web page fragment
 * for the merchant in its intent.
 */
package com.selnetix.chiefpos_trk.PageFragmentMerchantInfo;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.MerchantInfoListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.MerchantInfoItem;
import com.selnetix.chiefpos_trk.PostAsync.GetMerchantListAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

/**
 * 此頁面要使用Listview
 * BaseFragment
 */

public class MerchantInfoFragment extends BaseFragment {
    /**
     * Created in onViewCreated only while still null and the activity is not finishing; dismissed
     * in onStop and at the end of the loader thread.
     */
    public ProgressDialog progressDialog;
    public ListView lv_merchant_info;//聲明ListView
    public LinearLayout ll_none_info;
    public Context mContext;
    public Activity mActivity;
    /**
     * Written by the loader thread and read in the UI-thread runnable it posts; onDestroy sets it
     * to null.
     */
    public ArrayList<MerchantInfoItem> merchantInfoItemArrayList;
    /**
     * Handler message codes: SHOW_LIST_VIEW shows the list and hides the empty layout,
     * NOTHING_TO_SHOW does the reverse.
     */
    public static final int SHOW_LIST_VIEW = 0;
    public static final int NOTHING_TO_SHOW = 1;
     //preventing using after fragment has stop
    public boolean isFragmentNotStop = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, the root view's layout_* attributes from the XML are not applied.
        View view = inflater.inflate(R.layout.fragment_merchant_info, null);
        lv_merchant_info = view.findViewById(R.id.lv_merchant_info);
        ll_none_info = view.findViewById(R.id.ll_none_info);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these makes a loader thread that outlives the fragment hit its null checks and
        // skip its UI work.
        merchantInfoItemArrayList = null;
        lv_merchant_info = null;
        ll_none_info = null;
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fills the cached references only when null, so those set in onViewCreated are kept.
        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // Resets the flag cleared by onStop; this does not reload the list, since only
        // onViewCreated calls initListView.
        isFragmentNotStop = true;

        //註冊廣播
        BroadcastMSG.registerAppReceiver(mContext, goToGuide, new IntentFilter("GO_TO_GUIDE_BS"));
        // Registered here and unregistered in onStop, so both receivers act only while the
        // fragment is between onResume and onStop.
        BroadcastMSG.registerAppReceiver(mContext, goToUrl, new IntentFilter("GO_TO_MERCHANT_URL_BS"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // The loader thread reads this flag only when it starts, so a load already past that check
        // still runs to the end.
        isFragmentNotStop = false;

        if(progressDialog != null){
            progressDialog.dismiss();
        }

        //解註冊廣播
        if (goToGuide != null) {
            mContext.unregisterReceiver(goToGuide);
        }
        if (goToUrl != null) {
            mContext.unregisterReceiver(goToUrl);
        }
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

        //先變動page Name
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","page_brand_info")));
        // The title view and logo are global views shared across pages; this page hides the title
        // and shows the small logo instead.
        GlobalData.tv_page_name.setVisibility(View.GONE);

        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        //設置(none)ui
        final TextView none_info_str = view.findViewById(R.id.text_nothing_to_show);
        none_info_str.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_nothing_to_show")));

        //先顯示ListView
        handler.sendEmptyMessage(SHOW_LIST_VIEW);

        // Without a connection no load starts, and a non-cancelable dialog leaves this page when
        // its button is pressed.
        if(CheckUtils.checkInternetConnection(mContext)){
            // Casts the context to Activity, so the fragment must be attached to an Activity here.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            // Coming back to this page, onStop has cleared the flag; the list loads again.
            isFragmentNotStop = true;
            // Runs the load in the background; the dialog created above is dismissed when that
            // thread finishes.
            initListView();
        } else {
            //非網路可用狀態
            new AlertDialog.Builder(mContext).setMessage(SwitchLanguage.SwitchLanguage(mContext, "string","dialog_not_connect_network_msg")).setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"), new DialogInterface.OnClickListener() {
                // The only button pops this fragment off the shared fragment manager's back stack.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //pop掉此fragment
                    GlobalData.fm.popBackStack();
                }
            }).setCancelable(false).show();
        }
    }

    //根據數據初始化ListView
    private void initListView(){
        // A worker thread is used because execute().get() waits for the task's result, which would
        // otherwise block the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!isFragmentNotStop) {
                    return;
                }

                try {
                    // A null context means onDestroy has already run, so the load is abandoned.
                    if (getFragmentContext() == null) {
                        return;
                    }

                    // Reads the member card number from shared preferences, passing
                    // SharedFunctions.mMemberCardNumber, and sends it to the merchant list
                    // request.
                    String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(getFragmentContext(),SharedFunctions.mMemberCardNumber);

                    //送異步
                    setMerchantInfoItemArrayList(new GetMerchantListAsync(getFragmentContext(),memberCardNumber).execute().get());

                    if (getFragmentActivity() == null) {
                        return;
                    }
                    // Adapter and visibility changes are made on the UI thread, because views must
                    // not be touched from the worker thread.
                    getFragmentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null or empty result shows the empty layout; for example 0 items
                            // gives NOTHING_TO_SHOW, while 3 items give SHOW_LIST_VIEW plus an
                            // adapter over those 3.
                            if(getMerchantInfoItemList() != null && getMerchantInfoItemList().size() > 0) {
                                getHandler().sendEmptyMessage(SHOW_LIST_VIEW);

                                //Desc: fill in the data to the various controls in the listview
                                if(getListView() != null) {
                                    getListView().setAdapter(new MerchantInfoListAdapter(getFragmentContext(), getMerchantInfoItemList()));
                                }
                            } else {
                                getHandler().sendEmptyMessage(NOTHING_TO_SHOW);
                            }
                        }
                    });
                } catch (Exception e){
                    e.printStackTrace();
                    // Any failure in the request or its wait shows the empty layout instead of the
                    // list.
                    getHandler().sendEmptyMessage(NOTHING_TO_SHOW);
                }

                // Reached after both the success and exception paths, but not after the early
                // returns above, which also skip the dismiss below.
                setFragmentNotStop(false);
                if (getProgressDialog() != null) {
                    getProgressDialog().dismiss();
                }
            }
        }).start();
    }

    //Handler
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Each case shows one view and hides the other, changing visibility only when it
            // differs and skipping views already cleared by onDestroy.
            switch (msg.what) {
                //Show merchant info page
                case SHOW_LIST_VIEW: {
                    if (getListView() != null) {
                        if (getListView().getVisibility() != View.VISIBLE) {
                            getListView().setVisibility(View.VISIBLE);
                        }
                    }

                    if (getNoInfoLayout() != null) {
                        if (getNoInfoLayout().getVisibility() != View.GONE) {
                            getNoInfoLayout().setVisibility(View.GONE);
                        }
                    }
                }
                break;

                //Show nothing to show
                case NOTHING_TO_SHOW: {
                    if (getNoInfoLayout() != null) {
                        if (getNoInfoLayout().getVisibility() != View.VISIBLE) {
                            getNoInfoLayout().setVisibility(View.VISIBLE);
                        }
                    }

                    if (getListView() != null) {
                        if (getListView().getVisibility() != View.GONE) {
                            getListView().setVisibility(View.GONE);
                        }
                    }

                }
                break;
            }
        }
    };

    //廣播：商店地圖
    public BroadcastReceiver goToGuide = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The merchant arrives under "MerchantInfoGuide" and is passed on under
            // "MerchantInfoItemBundle", the same key goToUrl uses, so both target fragments read
            // one key.
            MerchantInfoItem merchantInfoItem = (MerchantInfoItem) intent.getSerializableExtra("MerchantInfoGuide");

            Bundle bundle = new Bundle();
            bundle.putSerializable("MerchantInfoItemBundle", merchantInfoItem);

            // Passes the bundle with a new MerchantMapFragment to changeFragment.
            changeFragment(new MerchantMapFragment(), bundle);
        }
    };

    //廣播：要去商店的頁面
    public BroadcastReceiver goToUrl = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same flow as goToGuide, but the merchant arrives under "MerchantInfoUrl" and opens a
            // web view fragment.
            MerchantInfoItem merchantInfoItem = (MerchantInfoItem) intent.getSerializableExtra("MerchantInfoUrl");

            Bundle bundle = new Bundle();
            bundle.putSerializable("MerchantInfoItemBundle", merchantInfoItem);

            changeFragment(new MerchantInfoWebViewFragment(), bundle);
        }
    };

    /**
     * Get Method
     */
    private ProgressDialog getProgressDialog() { return progressDialog; }
    private ListView getListView(){ return lv_merchant_info; }
    private LinearLayout getNoInfoLayout(){ return ll_none_info; }
    private Context getFragmentContext(){ return mContext; }
    private Activity getFragmentActivity(){ return mActivity; }
    /**
     * Returns a raw ArrayList, so callers get Object elements and only use size() and the list
     * itself.
     */
    private ArrayList getMerchantInfoItemList(){ return merchantInfoItemArrayList; }
    private Handler getHandler(){ return handler; }

    /**
     * Set Method
     */
    private boolean setFragmentNotStop(boolean isOrNot) { isFragmentNotStop = isOrNot; return isOrNot; }
    /**
     * Stores and returns the same list; a null result from the request is kept as null and handled
     * as nothing to show.
     */
    private ArrayList setMerchantInfoItemArrayList(ArrayList arrayList){ merchantInfoItemArrayList = arrayList; return arrayList; }
}
