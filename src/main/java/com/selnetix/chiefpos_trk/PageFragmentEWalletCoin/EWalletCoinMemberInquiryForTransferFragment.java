/*
 * Lets the user look up a member by phone number and then transfer coins to that member. The
 * search button runs the inquiry task, waits for its answer on a worker thread, fills the list on
 * the UI thread, and uses the handler to switch between the list panel and the "no results" text.
 * Tapping a result opens a dialog that collects a coin count and a pay password. connectApi then
 * runs the password check and starts the transfer only if that check returns "00". mContext,
 * mActivity and progressDialog are shared by both flows, and the password error receiver is
 * registered in onResume and unregistered in onStop.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWalletCoin;

import android.app.Activity;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.EWalletMemberInquiryForTransferListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.GAUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.GiveToFriendItem;
import com.selnetix.chiefpos_trk.PostAsync.CheckEWalletBalanceAsync;
import com.selnetix.chiefpos_trk.PostAsync.EWalletMemberInquiryForTransferAsync;
import com.selnetix.chiefpos_trk.PostAsync.EWalletTransferAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class EWalletCoinMemberInquiryForTransferFragment extends BaseFragment {

    public ListView lv_friendList;
    /**
     * ll_have_info and tv_none_info are alternate panels: the handler and onViewCreated keep
     * exactly one of them visible.
     */
    public LinearLayout ll_have_info;
    public TextView tv_deadline, tv_none_info, tv_point, tv_choose_month;

    //其他變數
    public String theChosenMonth = "";
    /**
     * mContext and mActivity are filled lazily in onViewCreated, onResume and the click listener,
     * and are cleared in onDestroy, so later callbacks must check them for null.
     */
    public Context mContext;
    public Activity mActivity;
    public Button bt_search;
    public EditText ed_to_friend_phone;
    /**
     * A single loading dialog is shared by the lookup and the transfer. It is created only when
     * null and reset to null only in onStop, so repeated calls reuse the same instance.
     */
    public ProgressDialog progressDialog;
    /**
     * Set true in onResume and false in onStop, so it is true only between those two callbacks.
     */
    public boolean isFragmentNotStop = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view;
        // Inflating with a null parent means the XML root's layout params are not resolved against
        // the container.
        view = inflater.inflate(R.layout.fragment_ewallet_coin_member_inquiry_for_transfer, null);
        lv_friendList = view.findViewById(R.id.lv_ewallet_friend_list);
        ll_have_info = view.findViewById(R.id.ll_ewallet_friend_list);
        tv_none_info = view.findViewById(R.id.tv_ewallet_friend_list);
        ed_to_friend_phone = view.findViewById(R.id.ed_to_friend_phone);
        bt_search = view.findViewById(R.id.bt_search);
        tv_choose_month = view.findViewById(R.id.tv_ewallet_obtain_history_choose_month);

        // Only the search button is wired here; list item clicks are attached later, once results
        // exist.
        bt_search.setOnClickListener(new MyOnClickListener());
        return view;
    }

    public class MyOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The context is filled on demand because showFriendListView builds dialogs with it.
            if (mContext == null) {
                mContext = getContext();
            }
            switch (v.getId()) {
                case R.id.bt_search:
                    showFriendListView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dropping view and context references here is why the lookup thread checks mActivity and
     * lv_friendList before using them.
     */
    public void onDestroy() {
        super.onDestroy();
        ll_have_info = null;
        tv_deadline = null;
        tv_none_info = null;
        tv_point = null;
        lv_friendList = null;
        mContext = null;
        mActivity = null;
        theChosenMonth = null;
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * messages sent from worker threads run there. Code 1 means no results and shows tv_none_info;
     * code 2 means results and shows the list. The null checks cover views already cleared by
     * onDestroy.
     */
    public Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (ll_have_info != null && ll_have_info.getVisibility() != View.GONE)
                        ll_have_info.setVisibility(View.GONE);

                    if (tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE)
                        tv_none_info.setVisibility(View.VISIBLE);

                    break;

                case 2:
                    if (tv_none_info != null && tv_none_info.getVisibility() != View.GONE)
                        tv_none_info.setVisibility(View.GONE);

                    if (ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE)
                        ll_have_info.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * The only caller passes the friend's member card number as email, the typed coin amount as
     * theChosenMonth, the literal "10" as discardPoint, and the typed pay password. The balance
     * check must answer "00" before EWalletTransferAsync is started at all.
     */
    private void connectApi(String email, String theChosenMonth, String discardPoint, String payPassword) {
        try {
            if (mContext == null) {
                return;
            }
            // mContext must be an Activity for this cast; the loading dialog is created only while
            // that activity is not finishing.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }
            // The stored card number and login password are read fresh on each call and sent
            // together with the typed pay password.
            String memberCardNumber = SharePreferencesUtility
                    .getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
            String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext,
                    SharedFunctions.mMemberLoginPw);
            // get() waits on a worker thread, not the click thread. The transfer starts only after
            // the pay password check answers "00", and its answer is shown on the UI thread.
            final CheckEWalletBalanceAsync checkEWalletBalanceAsync = new CheckEWalletBalanceAsync(mContext, memberCardNumber, memberLoginPw, payPassword);
            checkEWalletBalanceAsync.execute();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
            String result = checkEWalletBalanceAsync.get();

            // Any answer other than "00" ends the attempt after hiding the loader. This method
            // shows no message of its own in that case.
            if (!result.equals("00")) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                return;
            }

            // The transfer task is started and awaited on the same worker thread, so no UI work
            // happens until it answers.
            String apiResult = new EWalletTransferAsync(mContext, email, theChosenMonth, discardPoint).execute()
                    .get();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Dialog texts are looked up by resource name through SwitchLanguage at display time,
            // not taken from fixed resource ids.
            String congratulation = mContext.getResources().getString(
                    SwitchLanguage.SwitchLanguage(mContext, "string", "congratulation"));
            String give_success = mContext.getResources()
                    .getString(SwitchLanguage.SwitchLanguage(mContext, "string", "give_success"));
            String text_sure = mContext.getResources()
                    .getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure"));

            // Only the exact code "00" counts as success; every other value, including an empty
            // string, takes the back-stack branch.
            if (!apiResult.equals("") && apiResult.equals("00")) {
                GAUtils.sendGAEvent(mContext, "coin_share");
                new AlertDialog.Builder(mContext)
                        .setTitle(congratulation)
                        .setMessage(give_success)
                        .setPositiveButton(text_sure, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Popping first and then calling changeFragment swaps the screen
                                // to the coin fragment once the user confirms.
                                ViewControl.popBackFragment(0);
                                changeFragment(new EWalletCoinFragment(), null);
                            }
                        }).show();
            } else {
                // On failure, up to two back-stack entries are popped. With three entries two are
                // popped; with one entry only one is popped; with zero entries the loop does not
                // run.
                int numberOfFragmentsToPop = 2;
                if (GlobalData.fm.getBackStackEntryCount() < 2) {
                    numberOfFragmentsToPop = GlobalData.fm.getBackStackEntryCount();
                }
                for (int i = 0; i < numberOfFragmentsToPop; i++) {
                    GlobalData.fm.popBackStack();
                }
            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty phone field stops the search with a reminder dialog before any request is sent.
     */
    private void showFriendListView() {
        String to_phone = ed_to_friend_phone.getText().toString();
        if (to_phone == null || to_phone.equals("")) {
            new AlertDialog.Builder(mContext)
                    .setTitle("提醒")
                    .setMessage("請輸入對方手機號碼")
                    .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    }).show();
            return;
        }

        try {
            if (mContext == null) {
                return;
            }
            // The same Activity cast and finishing check as in connectApi guard the creation of
            // the shared loader.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            // get() waits on a worker thread, not the click thread; the list is set on the UI thread.
            final EWalletMemberInquiryForTransferAsync eWalletMemberInquiryForTransferAsync = new EWalletMemberInquiryForTransferAsync(mContext, to_phone);
            eWalletMemberInquiryForTransferAsync.execute();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
            // get() blocks only this worker thread. A null or empty list is treated as "no
            // results" and sends handler code 1.
            final ArrayList<GiveToFriendItem> items = eWalletMemberInquiryForTransferAsync.get();

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            if (items != null && items.size() > 0) {
                // If onDestroy has already cleared the activity, the results are dropped; the
                // loader has been dismissed just above.
                if (mActivity == null) {
                    return;
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list view may have been cleared by onDestroy between posting this
                        // runnable and running it.
                        if (lv_friendList == null) {
                            return;
                        }
                        // The adapter and the click listener receive the same list, so a clicked
                        // position indexes the item that row displays.
                        lv_friendList.setAdapter(new EWalletMemberInquiryForTransferListAdapter(mContext, items));
                        lv_friendList.setOnItemClickListener(new EWalletTransferOnItemClickListener(items));
                        // Switching panels only after the adapter is set means the list becomes
                        // visible already populated.
                        handler.sendEmptyMessage(2);
                    }
                });
            } else {
                handler.sendEmptyMessage(1);
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the result list so that onItemClick can map a row position back to its
     * GiveToFriendItem.
     */
    public class EWalletTransferOnItemClickListener implements AdapterView.OnItemClickListener {
        public ArrayList<GiveToFriendItem> items;

        public EWalletTransferOnItemClickListener(ArrayList<GiveToFriendItem> items) {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Phone, card number and name are captured as finals for the dialog's button
            // listeners; the gender value is read but not used below.
            GiveToFriendItem item = items.get(position);
            final String friendPhoneNumber = item.getFriendPhoneNbr();
            final String friendMemberNumber = item.getFriendMemberCardNbr();
            final String friendName = item.getFriendName();
            final String friendGender = item.getFriendGender();

            if (mContext == null) {
                return;
            }

            // The builder is made before the mActivity check, but nothing is shown if the activity
            // has been cleared.
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            if (mActivity == null) {
                return;
            }
            // The dialog's custom layout supplies its own text-view buttons, so positive and
            // negative actions are wired as plain click listeners rather than builder buttons.
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.item_ewallet_transfer, null);
            builder.setView(v);

            TextView tv_alertdialog_customview_havetitle_pos_btn, tv_alertdialog_customview_havetitle_neg_btn,
                    tv_msg1, tv_member_data, tv_title;
            final EditText ed_please_input_coin_number, ed_please_input_pay_password;
            tv_alertdialog_customview_havetitle_pos_btn = v.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
            tv_alertdialog_customview_havetitle_neg_btn = v.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
            tv_msg1 = v.findViewById(R.id.tv_msg1);
            tv_member_data = v.findViewById(R.id.tv_member_data);
            tv_title = v.findViewById(R.id.tv_title);
            ed_please_input_coin_number = v.findViewById(R.id.ed_please_input_coin_number);
            ed_please_input_pay_password = v.findViewById(R.id.ed_please_input_pay_password);

            // The dialog is created before the listeners are attached so that both listeners can
            // dismiss it.
            final AlertDialog ewalletTransferAlertDialog = builder.create();

            String text_remind = mContext.getResources().getString(
                    SwitchLanguage.SwitchLanguage(mContext, "string", "text_remind"));
            String text_transfer_to = mContext.getResources().getString(R.string.text_transfer_to);
            // The confirmation line shows the recipient as name, a space, then phone number.
            String transferToUserName = friendName + " " + friendPhoneNumber;

            tv_title.setText(text_remind);
            tv_msg1.setText(text_transfer_to);
            tv_member_data.setText(transferToUserName);

            tv_alertdialog_customview_havetitle_pos_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String coinNumber = ed_please_input_coin_number.getText().toString();
                    String payPassword = ed_please_input_pay_password.getText().toString();

                    // The password is checked before the coin count, and both are checked only for
                    // emptiness; the amount is passed on as text without being parsed.
                    if (payPassword == null || payPassword.equals("")) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("提醒")
                                .setMessage("請輸入支付密碼")
                                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        return;
                    }

                    if (coinNumber == null || coinNumber.equals("")) {
                        new AlertDialog.Builder(mContext)
                                .setTitle("提醒")
                                .setMessage("請輸入代幣數量")
                                .setPositiveButton("確定", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }
                                }).show();
                        return;
                    }

                    // The recipient's member card number travels in connectApi's email slot and
                    // the amount in its theChosenMonth slot.
                    connectApi(friendMemberNumber, coinNumber, "10", payPassword);
                    // The dialog closes as soon as the request starts; the outcome is reported
                    // later by connectApi's worker thread.
                    ewalletTransferAlertDialog.dismiss();
                }
            });

            tv_alertdialog_customview_havetitle_neg_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ewalletTransferAlertDialog.dismiss();
                }
            });

            ewalletTransferAlertDialog.show();
        }
    }

    /**
     * Context and activity are restored here as well, since onDestroy may have cleared them for an
     * earlier instance of the view.
     */
    public void onResume() {
        super.onResume();

        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
        // Registering on every resume is paired with unregistering on every stop, so the receiver
        // is active only while the fragment is resumed.
        BroadcastMSG.registerAppReceiver(mContext, getEWalletPasswordErrorCodeReturn, new IntentFilter("GET_EWALLET_PASSWORD_ERROR_CODE"));
        isFragmentNotStop = true;
    }

    public void onStop() {
        super.onStop();
        // Resetting the dialog to null makes the next lookup or transfer create a new loader.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (getEWalletPasswordErrorCodeReturn != null) {
            mContext.unregisterReceiver(getEWalletPasswordErrorCodeReturn);
        }
        isFragmentNotStop = false;
    }

    /**
     * Reads ApiResponseCode from the broadcast and ignores "00". Any other code is turned into
     * text by ErrorData.buildErrorMsg and shown in a dialog that cannot be cancelled. For code
     * "P1" the confirm button also broadcasts GOTO_EWALLET_PASSWORD_MODIFY; other codes only close
     * the dialog.
     */
    public BroadcastReceiver getEWalletPasswordErrorCodeReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Dialog errorDialog;
            String responseCode = intent.getStringExtra("ApiResponseCode");
            if (!responseCode.equals("00")) {
                String responseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                // A missing error message is normalised to an empty string before the text is
                // built.
                if (responseErrorMsg == null || responseErrorMsg.equals("")) {
                    responseErrorMsg = "";
                }
                String showErrorMsg = ErrorData.buildErrorMsg(responseCode, responseErrorMsg);
                if (responseCode.equals("P1")) {  //需要變更密碼
                    errorDialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.text_remind).setMessage(showErrorMsg).setCancelable(false)
                            .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                    Intent goToEWalletPasswordModifyIntent = new Intent();
                                    goToEWalletPasswordModifyIntent.setAction("GOTO_EWALLET_PASSWORD_MODIFY");
                                    context.sendBroadcast(goToEWalletPasswordModifyIntent);
                                }
                            }).create();
                } else {
                    errorDialog = new AlertDialog.Builder(context)
                            .setTitle(R.string.text_error_happen).setMessage(showErrorMsg).setCancelable(false)
                            .setPositiveButton(R.string.text_sure, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create();
                }

                // The receiving context must be an Activity; the dialog is shown only while that
                // activity is not finishing.
                if (!((Activity) context).isFinishing() && !errorDialog.isShowing()) {
                    errorDialog.show();
                }
            }
        }
    };

    /**
     * Each new view starts with the list panel visible and the "no results" text hidden, whatever
     * state a previous search left behind.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        if (ll_have_info.getVisibility() != View.VISIBLE) {
            ll_have_info.setVisibility(View.VISIBLE);
        }
        if (tv_none_info.getVisibility() != View.GONE) {
            tv_none_info.setVisibility(View.GONE);
        }
    }

}
