/*
 * Collects phone, email and a birthday chosen from a date picker, then submits them with the
 * stored id number and username through MemberLoginByFBAsync. While the request runs, the send
 * button's listener is removed and a loading dialog is shown. A LOGIN_STATUS broadcast with code
 * "00" opens MainActivity. Any other code, or an API_RESPONSE_CODE_FAILED broadcast, restores the
 * button and shows a localized error built by ErrorData. Both receivers are registered in onCreate
 * and unregistered in onDestroy, which also nulls the fields the callbacks check.
 */
package com.selnetix.chiefpos_trk.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetix.chiefpos_trk.BaseView.BaseDatePicker;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.AlertDialogUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CalendarData;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.MemberLoginByFBAsync;
import com.selnetix.chiefpos_trk.R;

public class MemberInfoModifyForN3Activity extends AppCompatActivity {

    public EditText ed_birthday;
    public EditText ed_phone;
    public EditText ed_email;
    public TextView page_modify_info;
    public Button bt_send;
    /**
     * Birthday in the format sent to the server, set only by the date picker's positive button; it
     * stays null until a date is chosen, which blocks submission.
     */
    public String sendBirthday;
    /**
     * Created at most once by ViewControl and reused; both receivers dismiss it without clearing
     * the field.
     */
    public ProgressDialog progressDialog;
    /**
     * Set to the activity in onCreate and used by the receivers to resolve localized strings
     * through SwitchLanguage.
     */
    public Context mContext;

    /**
     * Handles the login result from the submit request. "00" is treated as success and leaves for
     * MainActivity; every other code re-enables sending and reports the error.
     */
    public BroadcastReceiver addMemberAndLoginSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (progressDialog != null){
                progressDialog.dismiss();
            }

            String apiResponseCode = intent.getStringExtra("ApiResponseCode");

            // The response code is compared with equals, so the extra must be present on every
            // LOGIN_STATUS broadcast.
            if (apiResponseCode.equals("00")){

                Intent intent2 = new Intent(context,MainActivity.class);
                startActivity(intent2);
                finish();
            } else {

                if (bt_send == null){
                    return;
                }

                // A new listener replaces the null one set in sendModifyMemberData, allowing the
                // user to retry after a failure.
                bt_send.setOnClickListener(new MyOnClickListener(context));

                if (progressDialog != null){
                    progressDialog.dismiss();
                }

                String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
                apiResponseErrorMsg = (apiResponseErrorMsg != null) && !(apiResponseErrorMsg.equals("")) ? apiResponseErrorMsg : "";

                AlertDialogUtils.alertDialogNotCustomView(context, getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_error_happen")), ErrorData.buildErrorMsg(apiResponseCode, apiResponseErrorMsg), getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_sure")));
            }
        }
    };

    /**
     * Same recovery as the failure branch above: restore the send listener, close the loading
     * dialog and show the error with its code.
     */
    public BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (bt_send == null){
                return;
            }

            bt_send.setOnClickListener(new MyOnClickListener(context));

            if (progressDialog != null){
                progressDialog.dismiss();
            }

            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");

            apiResponseErrorMsg = (apiResponseErrorMsg != null) && !(apiResponseErrorMsg.equals("")) ? apiResponseErrorMsg : "";

            AlertDialogUtils.alertDialogNotCustomView(context, getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_error_happen")), ErrorData.buildErrorMsg(apiResponseCode, apiResponseErrorMsg), getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_sure")));
        }
    };

    /**
     * Labels and hints come from SwitchLanguage by resource name. The birthday field opens the
     * date picker when clicked, so it is filled only by that dialog.
     */
    private void findViews(Context context){
        page_modify_info = (TextView) findViewById(R.id.page_modify_info);
        ed_birthday = (EditText)findViewById(R.id.ed_add_member_birthday_n3);
        ed_phone = (EditText)findViewById(R.id.ed_add_member_phone_n3);
        ed_email = (EditText)findViewById(R.id.ed_add_member_email_n3);
        bt_send = (Button) findViewById(R.id.bt_add_member_send_n3);

        page_modify_info.setText(context.getResources().getString(SwitchLanguage.SwitchLanguage(context,"string","page_modify_info")));
        ed_phone.setHint(SwitchLanguage.SwitchLanguage(context,"string","hint_typing_phone"));
        ed_birthday.setHint(SwitchLanguage.SwitchLanguage(context,"string","send_modify_member_birthday_is_null"));
        ed_email.setHint(SwitchLanguage.SwitchLanguage(context,"string","hint_typing_email"));
        bt_send.setText(context.getResources().getString(SwitchLanguage.SwitchLanguage(context,"string","text_sure_to_send")));

        MyOnClickListener myOnClickListener = new MyOnClickListener(context);
        if (bt_send != null){
            bt_send.setOnClickListener(myOnClickListener);
        }
        ed_birthday.setOnClickListener(myOnClickListener);

    }

    /**
     * Checks run in order: phone, then birthday, then network. Each failure shows its own message
     * and stops. Email is sent as typed, even when empty.
     */
    private void sendModifyMemberData(final Context context){

        if (ed_email == null){
            return;
        }

        if (ed_phone == null){
            return;
        }

        String modifyMemberBirthday = sendBirthday;
        String modifyMemberPhone = ed_phone.getText().toString();
        String modifyMemberEmail = ed_email.getText().toString();

        if ((modifyMemberPhone != null) && !(modifyMemberPhone.equals(""))){

            if ((modifyMemberBirthday != null) && !(modifyMemberBirthday.equals(""))){

                if (CheckUtils.checkInternetConnection(context)){

                    if (bt_send == null){
                        return;
                    }

                    // The listener is removed before the request so repeated taps cannot start
                    // parallel submissions; the receivers put it back on failure.
                    bt_send.setOnClickListener(null);

                    // The context is cast to Activity here, so this method must be called with an
                    // Activity. The dialog is skipped while the activity is finishing.
                    if ((progressDialog == null) && !((Activity)context).isFinishing()){
                        progressDialog = ViewControl.setLoadingDialog(context);
                    }

                    // Id number and username come from preferences saved earlier; only phone,
                    // email and birthday come from this screen.
                    String idNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
                    String userName = SharePreferencesUtility.getMemberUsername(context, SharedFunctions.mMemberUsername);

                    new MemberLoginByFBAsync(context, idNumber,userName, modifyMemberEmail, modifyMemberPhone, modifyMemberBirthday).execute();

                } else {
                    new AlertDialog.Builder(context)
                            .setMessage(SwitchLanguage.SwitchLanguage(context,"string","dialog_not_connect_network_msg"))
                            .setPositiveButton(SwitchLanguage.SwitchLanguage(context,"string","text_understand"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false).show();
                }

            } else {
                Toast.makeText(context, SwitchLanguage.SwitchLanguage(context,"string","send_modify_member_birthday_is_null"), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(context, SwitchLanguage.SwitchLanguage(context,"string","hint_typing_phone"), Toast.LENGTH_SHORT).show();
        }
    }

    public class MyOnClickListener implements View.OnClickListener {

        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){

                case R.id.bt_add_member_send_n3:
                    sendModifyMemberData(context);
                    break;

                case R.id.ed_add_member_birthday_n3:
                    MemberInfoModifyForN3Activity.this.alertDatePicker(context);

                    break;
            }
        }
    }

    /**
     * Shows a spinner-only date picker capped at a maximum date. On confirm it stores the
     * server-format birthday in sendBirthday and writes a spaced version into ed_birthday.
     */
    private void alertDatePicker(final Context context){

        final View dialogView = ((LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_add_member_date_picker, null, false);

        // The current date is cut by fixed positions, so it must have year, month and day in the
        // first eight characters as yyyyMMdd.
        final String currentDate = CalendarData.getCurrentDate();

        final String currentYear = currentDate.substring(0,4);
        final String currentMonth = currentDate.substring(4,6);
        final String currentDay = currentDate.substring(6,8);

        final BaseDatePicker datePicker = (BaseDatePicker) dialogView.findViewById(R.id.picker_add_member_date_picker);

        long maxDate;
        // The latest selectable date is today's month and day, at midnight, in the year given by
        // getAddMemberMinYearAdult, so later dates cannot be picked.
        maxDate = CalendarData.formatDateToMillisSec(CalendarData.getAddMemberMinYearAdult(), currentMonth, currentDay, "00", "00", "00");

        datePicker.setMaxDate(maxDate);
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        // Blocking descendant focus stops the spinners' text fields from taking focus and raising
        // the keyboard.
        datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        new AlertDialog.Builder(context).setView(dialogView)
                .setTitle(SwitchLanguage.SwitchLanguage(context, "string", "add_member_birthday_date_picker_title"))
                .setPositiveButton(SwitchLanguage.SwitchLanguage(context,"string","text_complete"), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String birthday;
                        // DatePicker months are zero-based, so one is added before formatting.
                        int chosenMonth = datePicker.getMonth() + 1;
                        int chosenDay = datePicker.getDayOfMonth();
                        int chosenYear = datePicker.getYear();
                        CalendarData calendarData = new CalendarData();
                        birthday = calendarData.cutDate(chosenMonth, chosenDay, chosenYear);
                        // With the separators removed, the first four characters become partA and
                        // the next four partB. If cutDate returned "03 / 15 / 1990", partA is
                        // "0315", partB is "1990", sendBirthday is "19900315" and the field shows
                        // "1990 / 03 / 15".
                        birthday = birthday.replace(" / ","");

                        String partA = birthday.substring(0,4);
                        String partB = birthday.substring(4,8);

                        Log.d("###", "partA = " + partA + "/partB = " + partB);

                        sendBirthday = partB + partA;

                        Log.d("###", "sendBirthday = " + sendBirthday);

                        birthday = partA.substring(0,2) + " / " + partA.substring(2,4);

                        // sendBirthday is already updated at this point even if the view was
                        // released; the dialog is then left open.
                        if (ed_birthday == null){
                            return;
                        }

                        String finalBirthday = partB + " / " + birthday;

                        ed_birthday.setText(finalBirthday);
                        dialog.cancel();
                    }
                }).create().show();
    }

    /**
     * Receivers are registered here rather than in onResume, so results still arrive while the
     * screen is paused; onDestroy undoes this.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_member_info_modify_for_n3);

        if (mContext == null){
            mContext = this;
        }

        findViews(this);

        BroadcastMSG.registerAppReceiver(this, addMemberAndLoginSuccess, new IntentFilter("LOGIN_STATUS"));
        BroadcastMSG.registerAppReceiver(this, apiResponseCodeFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"));
    }

    /**
     * Unregisters the receivers added in onCreate, then nulls the fields the callbacks check so
     * late events return early.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (addMemberAndLoginSuccess != null){
            unregisterReceiver(addMemberAndLoginSuccess);
        }
        if (apiResponseCodeFailed != null){
            unregisterReceiver(apiResponseCodeFailed);
        }
        ed_birthday = null;
        ed_phone = null;
        sendBirthday = null;
        bt_send = null;
    }
}
