/*
 * Runs the new-member registration form. It binds and localizes the form views and can prefill
 * contact data and the card number from an "OldMemberData" extra. On send it validates the input
 * and starts AddMemberCardAsync. MyOnClickListener routes the gender buttons, birthday fields,
 * send, back and policy link, and CheckedTextViewOnClickListener toggles the play-preference
 * items. Three receivers, registered in onResume and unregistered in onStop, carry the flow after
 * the request: success starts MemberLoginAsync with the password kept in originPw, LOGIN_STATUS
 * opens CompleteAddMemberActivity, and failure shows an error dialog. The send button loses its
 * listener while a request is in flight and gets it back from the success or failure receiver.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetix.chiefpos_trk.BaseView.BaseDatePicker;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.AddressData;
import com.selnetix.chiefpos_trk.GlobalUtils.AlertDialogUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CalendarData;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GAUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.ChildDataItem;
import com.selnetix.chiefpos_trk.PostAsync.AddMemberCardAsync;
import com.selnetix.chiefpos_trk.PostAsync.MemberLoginAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fields are public and are also reached through the static accessors below. The sw_ and send
 * strings hold the values that are actually submitted; clicks and the date picker set them, and
 * they are not read back from the views at send time.
 */
public class AddMemberCardActivity extends AppCompatActivity {

    /**
     * ed_birthday and the child birthday fields only display the picked date; the submitted value
     * is kept in the matching sendBirthday string.
     */
    public EditText ed_name,ed_phone, ed_address, ed_email, ed_pw, ed_confirm_pw, ed_birthday, ed_recommend, ed_child_number;
    public EditText ed_name_child_1,ed_name_child_2,ed_name_child_3, ed_birthday_child_1,ed_birthday_child_2,ed_birthday_child_3;
    /**
     * Gender buttons come in male/female pairs, one pair for the member and one per child;
     * setGenderBtnSelected keeps exactly one of each pair selected.
     */
    public Button bt_gender_male, bt_gender_female,bt_gender_male_child_1, bt_gender_female_child_1,bt_gender_male_child_2, bt_gender_female_child_2,
                    bt_gender_male_child_3, bt_gender_female_child_3,bt_send;
    /**
     * sp_merchant's selected position decides which merchant id string resource sendAddMemberData
     * sends.
     */
    public Spinner sp_district,sp_merchant;
    public CheckBox cb_already_read;
    /**
     * The gender strings start as the English male label because findViews clicks every male
     * button. The birthday strings stay null until a date is confirmed in the picker, and a null
     * or empty one blocks submission.
     */
    public String sw_gender_string,sw_gender_string_child_1,sw_gender_string_child_2,sw_gender_string_child_3,sw_subscription_string, sendBirthday, sendBirthday_child_1,sendBirthday_child_2,sendBirthday_child_3;
    /**
     * originPw is copied from the password field just before the request so that the success
     * receiver can log in with it.
     */
    public String selectedCity, selectedDistrict, selectedZipCode,
            originPw;
    /**
     * ruleSource and oldCardNbr are set only from the OldMemberData extra and stay null when the
     * activity starts without extras.
     */
    public String ruleSource,oldCardNbr;
    /**
     * Child sections that the child-count watcher shows or hides.
     */
    public LinearLayout ll_child_1,ll_child_2,ll_child_3;
    public TextView tv_child_1,tv_child_2,tv_child_3,tv_play_prefer_title,tv_name,tv_gender,tv_birthday,tv_phone,tv_address,tv_email,tv_child,tv_password,tv_confirm_password,tv_merchant_name;
    /**
     * Seven play-preference items; each checked one adds a fixed code to the hobby list sent to
     * the server, and at most three may be checked at submit.
     */
    public CheckedTextView ctv_play_prefer_1,ctv_play_prefer_2,ctv_play_prefer_3,ctv_play_prefer_4,ctv_play_prefer_5,ctv_play_prefer_6,ctv_play_prefer_7;
    public ArrayList<String> cityStringArray = new ArrayList<>(),
            districtStringArray = new ArrayList<>();
    /**
     * Loading dialog created on the first valid submit and dismissed by the login-success and
     * failure receivers.
     */
    public ProgressDialog progressDialog;

    /**
     * From API 33 the receivers are registered with the not-exported flag, so only broadcasts from
     * this app or the system reach them (BroadcastMSG.registerAppReceiver).
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        BroadcastMSG.registerAppReceiver(this, receiver, filter);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member_card);

        // findViews must run after setContentView, because every findViewById call in it reads the
        // inflated layout.
        findViews(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears view and state references. The receivers check bt_send and sendAddMemberData
        // checks its input fields for null, so after this point they return early instead of
        // touching views.
        ed_name = null;
        ed_phone = null;
        ed_address = null;
        ed_email = null;
        ed_pw = null;
        ed_confirm_pw = null;
        bt_gender_male = null;
        bt_gender_female = null;
        ed_birthday = null;
        sp_district = null;
        cityStringArray = null;
        districtStringArray = null;
        sw_gender_string = null;
        sw_subscription_string = null;
        sendBirthday = null;
        selectedCity = null;
        selectedDistrict = null;
        selectedZipCode = null;
        originPw = null;
        bt_send = null;
        cb_already_read = null;
        ed_child_number = null;
        bt_gender_male_child_1 = null;
        bt_gender_female_child_1 = null;
        bt_gender_male_child_2 = null;
        bt_gender_female_child_2 = null;
        bt_gender_male_child_3 = null;
        bt_gender_female_child_3 = null;
        ed_name_child_1 = null;
        ed_name_child_2 = null;
        ed_name_child_3 = null;
        sendBirthday_child_1 = null;
        sendBirthday_child_2 = null;
        sendBirthday_child_3 = null;
        sw_gender_string_child_1 = null;
        sw_gender_string_child_2 = null;
        sw_gender_string_child_3 = null;
        ll_child_1 = null;
        ll_child_2 = null;
        ll_child_3 = null;
        tv_child_1 = null;
        tv_child_2 = null;
        tv_child_3 = null;
        tv_name = null;
        tv_gender = null;
        tv_birthday = null;
        tv_phone = null;
        tv_address = null;
        tv_email = null;
        tv_child = null;
        tv_password = null;
        tv_confirm_password = null;
        ed_recommend = null;
        tv_merchant_name = null;
        sp_merchant = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on each resume and unregistered in onStop, so while the screen is
        // stopped none of the three receivers gets any broadcast.
        final IntentFilter addMemberSuccessFilter = new IntentFilter("API_RESPONSE_CODE_SUCCESS");
        registerAppReceiver(addMemberSuccess, addMemberSuccessFilter);

        // LOGIN_STATUS marks the end of the login that addMemberSuccess starts after the account
        // is created.
        final IntentFilter addMemberAndLoginSuccessFilter = new IntentFilter("LOGIN_STATUS");
        registerAppReceiver(addMemberAndLoginSuccess, addMemberAndLoginSuccessFilter);

        final IntentFilter apiResponseCodeFailedFilter = new IntentFilter("API_RESPONSE_CODE_FAILED");
        registerAppReceiver(apiResponseCodeFailed, apiResponseCodeFailedFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the same three receiver instances that onResume registered.
        if (addMemberSuccess != null) {
            this.unregisterReceiver(addMemberSuccess);
        }
        if (addMemberAndLoginSuccess != null) {
            this.unregisterReceiver(addMemberAndLoginSuccess);
        }
        if (apiResponseCodeFailed != null) {
            this.unregisterReceiver(apiResponseCodeFailed);
        }
    }

    /**
     * Runs after a successful add-member response: records the analytics event, re-enables send
     * and logs the new member in with the password just registered.
     */
    public BroadcastReceiver addMemberSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The analytics event is sent before the bt_send check, so it is recorded even when
            // the views were already cleared.
            GAUtils.sendGAEvent(AddMemberCardActivity.this, "new_user");

            if (bt_send == null) {
                return;
            }
            // Restores the click listener that sendAddMemberData removed, so the button works
            // again whatever the login outcome.
            bt_send.setOnClickListener(new MyOnClickListener(context));

            //登入
            final String idNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber);
            // The id number and recommend phone come from shared preferences rather than from the
            // form, while originPw is the password the user typed, saved when the request was
            // sent.
            final String recommendPhone = SharePreferencesUtility.getMemberRecommendPhone(context, SharedFunctions.mMemberRecommendPhone);

            // After this call the screen waits for a LOGIN_STATUS broadcast, which
            // addMemberAndLoginSuccess handles.
            new MemberLoginAsync(context, idNumber, originPw, recommendPhone)
                    .execute();
        }
    };

    /**
     * Last step of registration: closes the loading dialog, opens CompleteAddMemberActivity and
     * finishes this activity.
     */
    public BroadcastReceiver addMemberAndLoginSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //顯示註冊完成畫面
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            final Intent completePage = new Intent(context, CompleteAddMemberActivity.class);
            startActivity(completePage);

            // Finishing removes the form from the back stack, so pressing back on the completion
            // screen does not return to a filled-in form; the completion screen is started first
            // so it shows in its place.
            AddMemberCardActivity.this.finish();
        }
    };

    /**
     * Handles a failed API response: re-enables send, hides the loading dialog and shows the
     * response code and message in a dialog.
     */
    public BroadcastReceiver apiResponseCodeFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (bt_send == null) {
                return;
            }

            // Same listener restore as in addMemberSuccess; without it the send button would stay
            // inactive after a failure.
            bt_send.setOnClickListener(new MyOnClickListener(context));

            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // Either extra may be missing. A null or empty message becomes "" before it reaches
            // ErrorData.buildErrorMsg, while the code is passed exactly as received, which may be
            // null.
            final String ApiResponseCode = intent.getStringExtra("ApiResponseCode");
            final String ApiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            final String errorMsg = (ApiResponseErrorMsg == null || ApiResponseErrorMsg.equals("")) ? "" : ApiResponseErrorMsg;

            // The title and button text are language-switched string resources; only the body is
            // built from the response code and message.
            AlertDialogUtils.alertDialogNotCustomView(
                    context,
                    getResources().getString(SwitchLanguage.SwitchLanguage(context,
                            "string",
                            "text_error_happen")),
                    ErrorData.buildErrorMsg(ApiResponseCode, errorMsg),
                    getResources().getString(SwitchLanguage.SwitchLanguage(context,
                            "string",
                            "text_sure")));
        }
    };

    /**
     * Binds every view, attaches the listeners, sets default genders, localizes all texts, locks
     * the phone field when a phone is stored, sets up the merchant spinner and the child-count
     * watcher, then prefills from the OldMemberData extra. The order matters: the default-gender
     * clicks need listeners already attached, and spinner selections need the adapter set first.
     */
    private void findViews(Context context) {

        cb_already_read = findViewById(R.id.cb_already_read);
        ed_name = findViewById(R.id.ed_add_member_name);
        ed_phone = findViewById(R.id.ed_add_member_phone);
        ed_address = findViewById(R.id.ed_add_member_address);
        ed_email = findViewById(R.id.ed_add_member_email);
        ed_pw = findViewById(R.id.ed_add_member_pw);
        ed_confirm_pw = findViewById(R.id.ed_add_member_confirm_pw);
        ed_birthday = findViewById(R.id.ed_add_member_birthday);
        // tv_policy and bt_back are locals because they are only needed here, to attach listeners
        // and set their text.
        TextView tv_policy = findViewById(R.id.tv_add_member_policy);
        Button bt_back = findViewById(R.id.bt_add_member_back);
        bt_send = findViewById(R.id.bt_add_member_send);
        bt_gender_female = findViewById(R.id.bt_add_member_gender_female);
        bt_gender_male = findViewById(R.id.bt_add_member_gender_male);

        ed_child_number = findViewById(R.id.ed_add_member_child_number);
        ll_child_1 = findViewById(R.id.ll_add_member_child_1);
        ll_child_2 = findViewById(R.id.ll_add_member_child_2);
        ll_child_3 = findViewById(R.id.ll_add_member_child_3);
        ed_name_child_1 = findViewById(R.id.ed_add_member_name_child_1);
        ed_name_child_2 = findViewById(R.id.ed_add_member_name_child_2);
        ed_name_child_3 = findViewById(R.id.ed_add_member_name_child_3);
        ed_birthday_child_1 = findViewById(R.id.ed_add_member_birthday_child_1);
        ed_birthday_child_2 = findViewById(R.id.ed_add_member_birthday_child_2);
        ed_birthday_child_3 = findViewById(R.id.ed_add_member_birthday_child_3);
        bt_gender_female_child_1 = findViewById(R.id.bt_add_member_gender_female_child_1);
        bt_gender_male_child_1 = findViewById(R.id.bt_add_member_gender_male_child_1);
        bt_gender_female_child_2 = findViewById(R.id.bt_add_member_gender_female_child_2);
        bt_gender_male_child_2 = findViewById(R.id.bt_add_member_gender_male_child_2);
        bt_gender_female_child_3 = findViewById(R.id.bt_add_member_gender_female_child_3);
        bt_gender_male_child_3 = findViewById(R.id.bt_add_member_gender_male_child_3);
        tv_child_1 = findViewById(R.id.tv_add_member_child_1);
        tv_child_2 = findViewById(R.id.tv_add_member_child_2);
        tv_child_3 = findViewById(R.id.tv_add_member_child_3);
        tv_play_prefer_title = findViewById(R.id.tv_add_member_play_prefer_title);
        ctv_play_prefer_1 = findViewById(R.id.ctv_add_member_play_prefer_1);
        ctv_play_prefer_2 = findViewById(R.id.ctv_add_member_play_prefer_2);
        ctv_play_prefer_3 = findViewById(R.id.ctv_add_member_play_prefer_3);
        ctv_play_prefer_4 = findViewById(R.id.ctv_add_member_play_prefer_4);
        ctv_play_prefer_5 = findViewById(R.id.ctv_add_member_play_prefer_5);
        ctv_play_prefer_6 = findViewById(R.id.ctv_add_member_play_prefer_6);
        ctv_play_prefer_7 = findViewById(R.id.ctv_add_member_play_prefer_7);
        ed_recommend = findViewById(R.id.ed_add_member_phone_recommend);
        tv_name = findViewById(R.id.tv_add_member_name);
        tv_gender = findViewById(R.id.tv_add_member_gender);
        tv_birthday = findViewById(R.id.tv_add_member_birthday);
        tv_phone = findViewById(R.id.tv_add_member_phone);
        tv_address = findViewById(R.id.tv_add_member_address);
        tv_email = findViewById(R.id.tv_add_member_email);
        tv_child = findViewById(R.id.tv_add_member_child);
        tv_password = findViewById(R.id.tv_add_member_password);
        tv_confirm_password = findViewById(R.id.tv_add_member_confirm_password);
        tv_merchant_name = findViewById(R.id.tv_add_member_merchant);
        sp_merchant = findViewById(R.id.sp_merchant);
        final TextView page_name = findViewById(R.id.page_add_member);

        // One MyOnClickListener instance serves all buttons and birthday fields and dispatches on
        // view id; a separate listener toggles the preference items.
        final MyOnClickListener myOnClickListener = new MyOnClickListener(context);
        final CheckedTextViewOnClickListener checkedTextViewOnClickListener = new CheckedTextViewOnClickListener(context);
        bt_gender_female.setOnClickListener(myOnClickListener);
        bt_gender_male.setOnClickListener(myOnClickListener);

        bt_gender_female_child_1.setOnClickListener(myOnClickListener);
        bt_gender_male_child_1.setOnClickListener(myOnClickListener);
        bt_gender_female_child_2.setOnClickListener(myOnClickListener);
        bt_gender_male_child_2.setOnClickListener(myOnClickListener);
        bt_gender_female_child_3.setOnClickListener(myOnClickListener);
        bt_gender_male_child_3.setOnClickListener(myOnClickListener);

        if (bt_send != null) {
            bt_send.setOnClickListener(myOnClickListener);
        }
        if (bt_back != null) {
            bt_back.setOnClickListener(myOnClickListener);
        }
        if (tv_policy != null) {
            tv_policy.setOnClickListener(myOnClickListener);
        }
        // Birthday fields open the date picker on click instead of taking typed input; what is
        // sent comes from the picker, not from the field text.
        ed_birthday.setOnClickListener(myOnClickListener);

        ed_birthday_child_1.setOnClickListener(myOnClickListener);

        ed_birthday_child_2.setOnClickListener(myOnClickListener);

        ed_birthday_child_3.setOnClickListener(myOnClickListener);

        ctv_play_prefer_1.setOnClickListener(checkedTextViewOnClickListener);
        ctv_play_prefer_2.setOnClickListener(checkedTextViewOnClickListener);
        ctv_play_prefer_3.setOnClickListener(checkedTextViewOnClickListener);
        ctv_play_prefer_4.setOnClickListener(checkedTextViewOnClickListener);
        ctv_play_prefer_5.setOnClickListener(checkedTextViewOnClickListener);
        ctv_play_prefer_6.setOnClickListener(checkedTextViewOnClickListener);
        ctv_play_prefer_7.setOnClickListener(checkedTextViewOnClickListener);

        cityStringArray = AddressData.parserJsonToCityStringArray(context);
        final ArrayList<String> city_string_array = AddressData.parserJsonToCityStringArray(context);

        final ArrayAdapter<String> cityArrayAdapter = new ArrayAdapter<>(context,
                R.layout.item_add_member_sp_view,
                city_string_array);
        cityArrayAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);
        // Clicking each male button through its listener marks it selected and sets the matching
        // gender string, so every gender has a value before the user touches anything. These calls
        // must follow the setOnClickListener calls above, otherwise the clicks would do nothing.
        bt_gender_male.performClick();
        bt_gender_male_child_1.performClick();
        bt_gender_male_child_2.performClick();
        bt_gender_male_child_3.performClick();
        // Every label and hint is looked up through SwitchLanguage, which returns a resource id
        // for the given type and name. getString turns that id into text for setText, while
        // setHint takes the id directly.
        bt_back.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_login_1")));
        ed_name.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "hint_typing_name"));
        bt_gender_male.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_gender_male")));
        bt_gender_female.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_gender_female")));
        ed_phone.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "hint_typing_phone"));
        ed_address.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "text_address"));
        ed_email.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "hint_typing_email"));
        ed_pw.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "text_password_hint"));
        ed_confirm_pw.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "text_password_hint"));
        tv_policy.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "page_policy")));
        cb_already_read.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_already_read")));
        bt_send.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_sure_to_send")));
        page_name.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "page_add_member")));
        // The birthday hint reuses the message that sendAddMemberData shows as a toast when no
        // birthday has been picked.
        ed_birthday.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "send_modify_member_birthday_is_null"));
        ed_child_number.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "hint_child_number"));

        ed_name_child_1.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "hint_typing_name"));
        ed_name_child_2.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "hint_typing_name"));
        ed_name_child_3.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "hint_typing_name"));

        bt_gender_male_child_1.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_gender_male")));
        bt_gender_male_child_2.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_gender_male")));
        bt_gender_male_child_3.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_gender_male")));

        bt_gender_female_child_1.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_gender_female")));
        bt_gender_female_child_2.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_gender_female")));
        bt_gender_female_child_3.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_gender_female")));

        ed_birthday_child_1.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "send_modify_member_birthday_is_null"));
        ed_birthday_child_2.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "send_modify_member_birthday_is_null"));
        ed_birthday_child_3.setHint(SwitchLanguage.SwitchLanguage(context,
                "string",
                "send_modify_member_birthday_is_null"));

        tv_child_1.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_child_1")));
        tv_child_2.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_child_2")));
        tv_child_3.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_child_3")));

        ctv_play_prefer_1.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_play_prefer_1")));
        ctv_play_prefer_2.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_play_prefer_2")));
        ctv_play_prefer_3.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_play_prefer_3")));
        ctv_play_prefer_4.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_play_prefer_4")));
        ctv_play_prefer_5.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_play_prefer_5")));
        ctv_play_prefer_6.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_play_prefer_6")));
        ctv_play_prefer_7.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_play_prefer_7")));

        tv_name.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_name")));
        tv_gender.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_gender")));
        tv_birthday.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_birthday")));
        tv_phone.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_phone")));
        tv_address.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_address")));
        tv_email.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_email_en")));
        tv_child.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_child")));
        tv_password.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_password")));
        tv_confirm_password.setText(context.getResources().getString(
                SwitchLanguage.SwitchLanguage(context,
                        "string",
                        "text_confirm_pw")));


        // A phone number already stored in preferences is shown and locked against editing;
        // otherwise the field starts empty and editable.
        final String phoneNumber = SharePreferencesUtility.getMemberPhoneNumber(context,
                SharedFunctions.mMemberPhoneNumber);

        if (phoneNumber == null || phoneNumber.equals("")) {
            ed_phone.setText("");
            ed_phone.setEnabled(true);
        }else{
            ed_phone.setText(phoneNumber);
            ed_phone.setEnabled(false);
        }
        // Merchant names come from a language-switched string array. Their order must match the
        // merchant_id_0 to merchant_id_4 switch in sendAddMemberData, because only the spinner
        // position is used there.
        final String[] merchant_array = context.getResources().getStringArray(
                SwitchLanguage.SwitchLanguage(context,
                        "array",
                        "merchant_array"));

        final ArrayAdapter<String> merchantArrayAdapter = new ArrayAdapter<>(context,
                R.layout.item_add_member_sp_view,
                merchant_array);
        merchantArrayAdapter.setDropDownViewResource(R.layout.item_add_member_sp_view);

        if (sp_merchant != null) {
            sp_merchant.setAdapter(merchantArrayAdapter);
        }
        // Position 0 is the default; the OldMemberData branch below may move it to position 1 or
        // 3.
        sp_merchant.setSelection(0);

        // The child count decides how many child sections are visible; sendAddMemberData reads the
        // same field to decide which children to validate and send.
        ed_child_number.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.equals("")) {
                    return;
                } else {
                    // Only the first character is examined. '0' hides all three sections and '1'
                    // to '3' show that many. Any other first character shows the max-children
                    // toast, clears the field and hides every section.
                    if (s.length()>0){
                        switch (s.charAt(0)){
                            case '0':
                                ll_child_1.setVisibility(View.GONE);
                                ll_child_2.setVisibility(View.GONE);
                                ll_child_3.setVisibility(View.GONE);
                                break;
                            case '1':
                                ll_child_1.setVisibility(View.VISIBLE);
                                ll_child_2.setVisibility(View.GONE);
                                ll_child_3.setVisibility(View.GONE);
                                break;
                            case '2':
                                ll_child_1.setVisibility(View.VISIBLE);
                                ll_child_2.setVisibility(View.VISIBLE);
                                ll_child_3.setVisibility(View.GONE);
                                break;
                            case '3':
                                ll_child_1.setVisibility(View.VISIBLE);
                                ll_child_2.setVisibility(View.VISIBLE);
                                ll_child_3.setVisibility(View.VISIBLE);
                                break;
                            default:
                                Toast.makeText(context,
                                        SwitchLanguage.SwitchLanguage(context, "string", "hint_max_child_number"),
                                        Toast.LENGTH_SHORT).show();
                                // Clearing the field fires onTextChanged again with empty text,
                                // and the length check stops there, so this does not loop.
                                ed_child_number.setText("");
                                ll_child_1.setVisibility(View.GONE);
                                ll_child_2.setVisibility(View.GONE);
                                ll_child_3.setVisibility(View.GONE);
                                break;
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Whenever extras exist, the code expects the OldMemberData map with a SOURCE entry,
        // because SOURCE is compared right away.
        final Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            final HashMap<String, String> member = (HashMap<String, String>) bundle.getSerializable("OldMemberData");
            ruleSource = member.get("SOURCE");
            // SOURCE picks the merchant: TRK_BASEBALL selects spinner position 1, TRK_KART
            // position 3, and any other value keeps position 0.
            if (ruleSource.equals("TRK_BASEBALL")) {
                sp_merchant.setSelection(1);
            } else if (ruleSource.equals("TRK_KART")) {
                sp_merchant.setSelection(3);
            }
            final String name = member.get("name");
            final String cardNbr = member.get("cardNbr");
            final String phone = member.get("phone");
            final String address = member.get("address");
            final String email = member.get("email");

            // The old card number is kept for submission; it is the last argument given to
            // AddMemberCardAsync.
            oldCardNbr = cardNbr;

            // The handed-over phone replaces any phone set from preferences above, but the field
            // keeps whatever enabled state that step gave it.
            ed_name.setText(name);
            ed_phone.setText(phone);
            ed_address.setText(address);
            ed_email.setText(email);
        }
    }


    /**
     * Routes clicks by view id. Gender cases select one button of a pair and store the English
     * gender label. Birthday cases open the picker with a code naming which birthday to fill.
     * Send, back and policy start submission, leave the screen, or open the rules.
     */
    public class MyOnClickListener implements View.OnClickListener {

        /**
         * Context used for the picker, for submission and for starting the policy screen;
         * findViews and the receivers pass their own context here.
         */
        public Context context;

        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_add_member_gender_male:
                    // The gender value stored for sending is the English string resource, not the
                    // localized button text.
                    setGenderBtnSelected(v, bt_gender_male, bt_gender_female);

                    sw_gender_string = getResources().getString(R.string.text_gender_male_en);
                    break;
                case R.id.bt_add_member_gender_female:
                    setGenderBtnSelected(v, bt_gender_male, bt_gender_female);

                    sw_gender_string = getResources().getString(R.string.text_gender_female_en);
                    break;
                case R.id.bt_add_member_gender_male_child_1:
                    setGenderBtnSelected(v, bt_gender_male_child_1, bt_gender_female_child_1);
                    sw_gender_string_child_1 = getResources().getString(R.string.text_gender_male_en);
                    break;
                case R.id.bt_add_member_gender_female_child_1:
                    setGenderBtnSelected(v, bt_gender_male_child_1, bt_gender_female_child_1);
                    sw_gender_string_child_1 = getResources().getString(R.string.text_gender_female_en);
                    break;
                case R.id.bt_add_member_gender_male_child_2:
                    setGenderBtnSelected(v, bt_gender_male_child_2, bt_gender_female_child_2);
                    sw_gender_string_child_2 = getResources().getString(R.string.text_gender_male_en);
                    break;
                case R.id.bt_add_member_gender_female_child_2:
                    setGenderBtnSelected(v, bt_gender_male_child_2, bt_gender_female_child_2);
                    sw_gender_string_child_2 = getResources().getString(R.string.text_gender_female_en);
                    break;
                case R.id.bt_add_member_gender_male_child_3:
                    setGenderBtnSelected(v, bt_gender_male_child_3, bt_gender_female_child_3);
                    sw_gender_string_child_3 = getResources().getString(R.string.text_gender_male_en);
                    break;
                case R.id.bt_add_member_gender_female_child_3:
                    setGenderBtnSelected(v, bt_gender_male_child_3, bt_gender_female_child_3);
                    sw_gender_string_child_3 = getResources().getString(R.string.text_gender_female_en);
                    break;

                // The codes "0" for the member and "1" to "3" for the children tell
                // alertDatePicker which send string to set when the date is confirmed.
                case R.id.ed_add_member_birthday:
                    AddMemberCardActivity.openBirthdayPicker(
                            AddMemberCardActivity.this,
                            this.context,
                            getBirthdayField(AddMemberCardActivity.this),
                            "0");
                    break;

                case R.id.ed_add_member_birthday_child_1:
                    AddMemberCardActivity.openBirthdayPicker(
                            AddMemberCardActivity.this,
                            this.context,
                            getChild1BirthdayField(AddMemberCardActivity.this),
                            "1");
                    break;
                case R.id.ed_add_member_birthday_child_2:
                    AddMemberCardActivity.openBirthdayPicker(
                            AddMemberCardActivity.this,
                            this.context,
                            getChild2BirthdayField(AddMemberCardActivity.this),
                            "2");
                    break;
                case R.id.ed_add_member_birthday_child_3:
                    AddMemberCardActivity.openBirthdayPicker(
                            AddMemberCardActivity.this,
                            this.context,
                            getChild3BirthdayField(AddMemberCardActivity.this),
                            "3");
                    break;
                // Submission goes through the static wrapper to sendAddMemberData, which validates
                // the form and may start the request.
                case R.id.bt_add_member_send:
                    AddMemberCardActivity.submitAddMemberData(
                            AddMemberCardActivity.this,
                            this.context);
                    break;
                case R.id.bt_add_member_back:
                    AddMemberCardActivity.this.onBackPressed();
                    AddMemberCardActivity.this.finish();
                    break;
                case R.id.tv_add_member_policy:
                    // The policy screen receives ruleSource as SOURCE; the value is null unless
                    // OldMemberData was supplied.
                    final Intent intent = new Intent(this.context, PolicyRuleActivity.class);
                    intent.putExtra("SOURCE",
                            AddMemberCardActivity.getRuleSource(AddMemberCardActivity.this));
                    AddMemberCardActivity.this.startActivity(intent);
                    break;
            }
        }

        /**
         * Deselects both buttons of the pair and then selects the clicked view, so exactly one
         * button of the pair ends up selected. It returns without change if either button is gone.
         */
        private void setGenderBtnSelected(View v, Button btn_m, Button btn_g) {
            if (btn_m == null || btn_g == null) {
                return;
            }
            btn_m.setSelected(false);
            btn_g.setSelected(false);
            v.setSelected(true);
        }
    }

    /**
     * Toggles the checked state of the tapped preference item. The three-item limit is checked
     * only at submit, so more than three can be checked here. The constructor ignores its context
     * argument.
     */
    public class CheckedTextViewOnClickListener implements View.OnClickListener {

        public CheckedTextViewOnClickListener(Context context) {
        }

        @Override
        public void onClick(View v) {
            // findViewById on a view returns that view itself when the id matches, so ctv is the
            // clicked item.
            final CheckedTextView ctv = v.findViewById(v.getId());
            ctv.toggle();
        }
    }

    /**
     * The static accessors below read or write fields of the instance passed in; each setter
     * returns the value it just stored.
     */
    public static LinearLayout getChild1Layout(AddMemberCardActivity _this) {
        return _this.ll_child_1;
    }

    public static LinearLayout getChild2Layout(AddMemberCardActivity _this) {
        return _this.ll_child_2;
    }

    public static LinearLayout getChild3Layout(AddMemberCardActivity _this) {
        return _this.ll_child_3;
    }

    public static String getRuleSource(AddMemberCardActivity _this) {
        return _this.ruleSource;
    }

    public static Button getMaleButton(AddMemberCardActivity _this) {
        return _this.bt_gender_male;
    }

    public static Button getFemaleButton(AddMemberCardActivity _this) {
        return _this.bt_gender_female;
    }

    public static Button getChild1MaleButton(AddMemberCardActivity _this) {
        return _this.bt_gender_male_child_1;
    }

    public static Button getChild1FemaleButton(AddMemberCardActivity _this) {
        return _this.bt_gender_female_child_1;
    }

    public static Button getChild2MaleButton(AddMemberCardActivity _this) {
        return _this.bt_gender_male_child_2;
    }

    public static Button getChild2FemaleButton(AddMemberCardActivity _this) {
        return _this.bt_gender_female_child_2;
    }

    public static Button getChild3MaleButton(AddMemberCardActivity _this) {
        return _this.bt_gender_male_child_3;
    }

    public static Button getChild3FemaleButton(AddMemberCardActivity _this) {
        return _this.bt_gender_female_child_3;
    }

    public static String getSendBirthday(AddMemberCardActivity _this) {
        return _this.sendBirthday;
    }

    /**
     * Called from the date picker's confirm button with the compact year-month-day string.
     */
    public static String setSendBirthday(AddMemberCardActivity _this, String str) {
        _this.sendBirthday = str;
        return _this.sendBirthday;
    }

    public static String getSendBirthdayChild1(AddMemberCardActivity _this) {
        return _this.sendBirthday_child_1;
    }

    public static String setSendBirthdayChild1(AddMemberCardActivity _this, String str) {
        _this.sendBirthday_child_1 = str;
        return _this.sendBirthday_child_1;
    }

    public static String getSendBirthdayChild2(AddMemberCardActivity _this) {
        return _this.sendBirthday_child_2;
    }

    public static String setSendBirthdayChild2(AddMemberCardActivity _this, String str) {
        _this.sendBirthday_child_2 = str;
        return _this.sendBirthday_child_2;
    }

    public static String getSendBirthdayChild3(AddMemberCardActivity _this) {
        return _this.sendBirthday_child_3;
    }

    public static String setSendBirthdayChild3(AddMemberCardActivity _this, String str) {
        _this.sendBirthday_child_3 = str;
        return _this.sendBirthday_child_3;
    }

    public static Button getSendButton(AddMemberCardActivity _this) {
        return _this.bt_send;
    }

    public static String getOriginPw(AddMemberCardActivity _this) {
        return _this.originPw;
    }

    /**
     * These gender setters change only the submitted strings; the selected state of the buttons
     * stays as it was.
     */
    public static String setGenderString(AddMemberCardActivity _this, String str) {
        _this.sw_gender_string = str;
        return _this.sw_gender_string;
    }

    public static String setChild1Gender(AddMemberCardActivity _this, String str) {
        _this.sw_gender_string_child_1 = str;
        return _this.sw_gender_string_child_1;
    }

    public static String setChild2Gender(AddMemberCardActivity _this, String str) {
        _this.sw_gender_string_child_2 = str;
        return _this.sw_gender_string_child_2;
    }

    public static String setChild3Gender(AddMemberCardActivity _this, String str) {
        _this.sw_gender_string_child_3 = str;
        return _this.sw_gender_string_child_3;
    }

    public static ProgressDialog getProgressDialog(AddMemberCardActivity _this) {
        return _this.progressDialog;
    }

    /**
     * Static entry points used by MyOnClickListener; they forward to the private instance methods.
     */
    public static void submitAddMemberData(AddMemberCardActivity _this, Context context) {
        _this.sendAddMemberData(context);
    }

    public static void openBirthdayPicker(AddMemberCardActivity _this, Context context, EditText birthdayView, String where) {
        _this.alertDatePicker(context, birthdayView, where);
    }

    public static EditText getChildNumberField(AddMemberCardActivity _this) {
        return _this.ed_child_number;
    }

    public static EditText getBirthdayField(AddMemberCardActivity _this) {
        return _this.ed_birthday;
    }

    public static EditText getChild1BirthdayField(AddMemberCardActivity _this) {
        return _this.ed_birthday_child_1;
    }

    public static EditText getChild2BirthdayField(AddMemberCardActivity _this) {
        return _this.ed_birthday_child_2;
    }

    public static EditText getChild3BirthdayField(AddMemberCardActivity _this) {
        return _this.ed_birthday_child_3;
    }

    /**
     * Shows a spinner-only date picker in a dialog. On confirm it stores the date in the send
     * string chosen by where and writes a readable form into the given field.
     */
    private void alertDatePicker(Context context, EditText date, String where) {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = layoutInflater.inflate(R.layout.item_add_member_date_picker, null, false);
        // The current date is split by character position, so getCurrentDate must return year,
        // month and day as four, two and two characters.
        final String currentDate = CalendarData.getCurrentDate();

        final String currentYear = currentDate.substring(0, 4);
        final String currentMonth = currentDate.substring(4, 6);
        final String currentDay = currentDate.substring(6, 8);

        final BaseDatePicker addMemberDatePicker = view.findViewById(R.id.picker_add_member_date_picker);
        // The latest pickable date is today's month and day in the year returned by
        // getAddMemberMinYearChild; member and child birthdays share this limit.
        addMemberDatePicker.setMaxDate(CalendarData.formatDateToMillisSec(
                CalendarData.getAddMemberMinYearChild(),
                currentMonth,
                currentDay, "00", "00", "00"));
        addMemberDatePicker.setCalendarViewShown(false);
        addMemberDatePicker.setSpinnersShown(true);
        // Blocking descendant focus keeps the spinners' text fields from taking focus, so values
        // are chosen by scrolling.
        addMemberDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        final AlertDialog addMemberAlertDialog = new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(SwitchLanguage.SwitchLanguage(context, "string", "add_member_birthday_date_picker_title"))
                .setPositiveButton(SwitchLanguage.SwitchLanguage(context, "string", "text_complete"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // DatePicker months are 0-based, so the picker's month 0 becomes 1
                                // before formatting.
                                int monthOfYear = addMemberDatePicker.getMonth() + 1;
                                int dayOfMonth = addMemberDatePicker.getDayOfMonth();
                                int year = addMemberDatePicker.getYear();
                                CalendarData calendarData = new CalendarData();
                                // After the " / " separators are removed, the first four
                                // characters are taken as month and day and the next four as the
                                // year. cutDate must therefore produce month, day, year in that
                                // order.
                                String dateString = calendarData.cutDate(monthOfYear, dayOfMonth, year);
                                dateString = dateString.replace(" / ", "");
                                String dayStrPart = dateString.substring(0, 4); //月日
                                String yearStrPart = dateString.substring(4, 8); //年
                                Log.d("###", "partA = " + dayStrPart + "/" + "partB = " + yearStrPart);
                                // The stored value is the year part followed by the month-day part
                                // with no separators, the compact form sent to the server; any
                                // where other than "0" to "3" stores nothing.
                                switch(where){
                                    case "0":
                                        setSendBirthday(AddMemberCardActivity.this, yearStrPart + dayStrPart);
                                        Log.d("###", "sendBirthday = " + AddMemberCardActivity.getSendBirthday(AddMemberCardActivity.this));
                                        break;
                                    case "1":
                                        setSendBirthdayChild1(AddMemberCardActivity.this, yearStrPart + dayStrPart);
                                        Log.d("###", "sendBirthday_child_1 = " + AddMemberCardActivity.getSendBirthdayChild1(AddMemberCardActivity.this));
                                        break;
                                    case "2":
                                        setSendBirthdayChild2(AddMemberCardActivity.this, yearStrPart + dayStrPart);
                                        Log.d("###", "sendBirthday_child_2 = " + AddMemberCardActivity.getSendBirthdayChild2(AddMemberCardActivity.this));
                                        break;
                                    case "3":
                                        setSendBirthdayChild3(AddMemberCardActivity.this, yearStrPart + dayStrPart);
                                        Log.d("###", "sendBirthday_child_3 = " + AddMemberCardActivity.getSendBirthdayChild3(AddMemberCardActivity.this));
                                        break;
                                }

                                String monthStr = dayStrPart.substring(0, 2); //月
                                String dayStr = dayStrPart.substring(2, 4); //日

                                // When no field is passed, the display update is skipped, but the
                                // send string has already been set above.
                                if (date == null) {
                                    return;
                                }
                                // The displayed text reads year / month / day with spaced slashes,
                                // unlike the compact stored form.
                                date.setText(yearStrPart + " / " + monthStr + " / " + dayStr);

                                dialog.cancel();
                            }
                        }).create();
        addMemberAlertDialog.show();
    }

    /**
     * Validates in a fixed order and stops at the first problem with a toast: required views,
     * name, member birthday, agreement checkbox, both passwords, child names and birthdays, at
     * most three preferences, then network, password match, email form and phone length. Only when
     * everything passes does it remove the send listener and start AddMemberCardAsync.
     */
    private void sendAddMemberData(Context context) {

        // These guards return silently once onDestroy has cleared the fields.
        if (cb_already_read == null) {
            return;
        }
        if (ed_name == null) {
            return;
        }
        if (ed_phone == null) {
            return;
        }
        if (ed_address == null) {
            return;
        }
        if (ed_email == null) {
            return;
        }
        if (ed_pw == null) {
            return;
        }
        if (ed_confirm_pw == null) {
            return;
        }
        if (ed_recommend == null) {
            return;
        }
        String name = ed_name.getText().toString();
        // orderPhone and phone both come from ed_phone. orderPhone is upper-cased later into
        // phone_resend, which is the value checked for length and passed first to the request.
        String orderPhone = ed_phone.getText().toString();
        String gender = sw_gender_string;
        String birthday = sendBirthday;
        String phone = ed_phone.getText().toString();



        // The name only has to be non-empty; it is not trimmed, so a name of spaces passes.
        if (name == null || name.equals("")) {
            Toast.makeText(context,
                    (SwitchLanguage.SwitchLanguage(context,
                            "string",
                            "hint_typing_name")),
                    Toast.LENGTH_SHORT).show();


        } else if (birthday == null || birthday.equals("")) {
            Toast.makeText(context,
                    (SwitchLanguage.SwitchLanguage(context,
                            "string",
                            "send_modify_member_birthday_is_null")),
                    Toast.LENGTH_SHORT).show();


        } else {
            // Agreement to the policy must be checked before the remaining fields are read.
            if (!cb_already_read.isChecked()) {
                Toast.makeText(context,
                        SwitchLanguage.SwitchLanguage(context,
                                "string",
                                "send_add_member_alread_read_not_correct"),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The address loses every ASCII space and every full-width ideographic space, so
                // "A B" becomes "AB".
                final String address = ed_address.getText().toString().replace(" ", "")
                        .replace("　", "");

                final String email = ed_email.getText().toString();

                final String subscription = sw_subscription_string;

                final String pw = ed_pw.getText().toString();
                final String confirmPw = ed_confirm_pw.getText().toString();

                final String recommend = ed_recommend.getText().toString();

                final String phone_resend = orderPhone.toUpperCase();
                // Both empty-password cases show the same login-password hint; whether the two
                // match is checked later, after the network check.
                if (pw == null || pw.equals("")) {
                    Toast.makeText(context, R.string.hint_login_pw, Toast.LENGTH_SHORT).show();
                } else if (confirmPw == null || confirmPw.equals("")) {
                    Toast.makeText(context, R.string.hint_login_pw, Toast.LENGTH_SHORT).show();
                } else {
                    // An empty child count means no children are sent and no child checks run.
                    final String numberOfChildren = ed_child_number.getText().toString();
                    final ArrayList<ChildDataItem> numberChildrenData = new ArrayList<>() ;
                    if (numberOfChildren != null && !numberOfChildren.equals("")) {
                        // The checks are nested, so a count of 2 validates children 1 and 2 and a
                        // count of 3 validates all three. A missing name or birthday shows a toast
                        // and ends the submission.
                        if (Integer.valueOf(numberOfChildren)>=1){
                            if (ed_name_child_1.getText().toString()==null || ed_name_child_1.getText().toString().equals("")){
                                Toast.makeText(context,
                                        (SwitchLanguage.SwitchLanguage(context,
                                                "string",
                                                "hint_typing_name")),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }else if(sendBirthday_child_1 == null || sendBirthday_child_1.equals("")){
                                Toast.makeText(context,
                                        (SwitchLanguage.SwitchLanguage(context,
                                                "string",
                                                "send_modify_member_birthday_is_null")),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (Integer.valueOf(numberOfChildren)>=2){
                                if (ed_name_child_2.getText().toString()==null || ed_name_child_2.getText().toString().equals("")){
                                    Toast.makeText(context,
                                            (SwitchLanguage.SwitchLanguage(context,
                                                    "string",
                                                    "hint_typing_name")),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }else if(sendBirthday_child_2 == null || sendBirthday_child_2.equals("")){
                                    Toast.makeText(context,
                                            (SwitchLanguage.SwitchLanguage(context,
                                                    "string",
                                                    "send_modify_member_birthday_is_null")),
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (Integer.valueOf(numberOfChildren)>=3){
                                    if (ed_name_child_3.getText().toString()==null || ed_name_child_3.getText().toString().equals("")){
                                        Toast.makeText(context,
                                                (SwitchLanguage.SwitchLanguage(context,
                                                        "string",
                                                        "hint_typing_name")),
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }else if(sendBirthday_child_3 == null || sendBirthday_child_3.equals("")){
                                        Toast.makeText(context,
                                                (SwitchLanguage.SwitchLanguage(context,
                                                        "string",
                                                        "send_modify_member_birthday_is_null")),
                                                Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                }
                            }
                        }

                        // All three items are built regardless of the count: the trimmed name goes
                        // to setT029802, the gender string to setT029803 and the birthday to
                        // setT029806. The switch below then adds only the first ones; for example
                        // "2" adds items 1 and 2, and "0" adds none.
                        final ChildDataItem childDataItem_1 = new ChildDataItem();
                        childDataItem_1.setT029802(ed_name_child_1.getText().toString().trim()) ;
                        childDataItem_1.setT029803(sw_gender_string_child_1);
                        childDataItem_1.setT029806(sendBirthday_child_1);

                        final ChildDataItem childDataItem_2 = new ChildDataItem();
                        childDataItem_2.setT029802(ed_name_child_2.getText().toString().trim()) ;
                        childDataItem_2.setT029803(sw_gender_string_child_2);
                        childDataItem_2.setT029806(sendBirthday_child_2);

                        final ChildDataItem childDataItem_3 = new ChildDataItem();
                        childDataItem_3.setT029802(ed_name_child_3.getText().toString().trim()) ;
                        childDataItem_3.setT029803(sw_gender_string_child_3);
                        childDataItem_3.setT029806(sendBirthday_child_3);

                        switch (numberOfChildren){
                            case "0":
                            default:
                                break;
                            case "1":
                                numberChildrenData.add(childDataItem_1);
                                break;
                            case "2":
                                numberChildrenData.add(childDataItem_1);
                                numberChildrenData.add(childDataItem_2);
                                break;
                            case "3":
                                numberChildrenData.add(childDataItem_1);
                                numberChildrenData.add(childDataItem_2);
                                numberChildrenData.add(childDataItem_3);
                                break;
                        }
                    }

                    // Preference codes are added in item order, so checking items 2 and 5 gives
                    // ["10", "13"].
                    final ArrayList<String> hobby = new ArrayList<>();

                    if (ctv_play_prefer_1.isChecked()) {
                        hobby.add("09");
                    }
                    if (ctv_play_prefer_2.isChecked()) {
                        hobby.add("10");
                    }
                    if (ctv_play_prefer_3.isChecked()) {
                        hobby.add("11");
                    }
                    if (ctv_play_prefer_4.isChecked()) {
                        hobby.add("12");
                    }
                    if (ctv_play_prefer_5.isChecked()) {
                        hobby.add("13");
                    }
                    if (ctv_play_prefer_6.isChecked()) {
                        hobby.add("14");
                    }
                    if (ctv_play_prefer_7.isChecked()) {
                        hobby.add("15");
                    }

                    // With more than three checked items, for example four giving size 4, a toast
                    // is shown and nothing is sent until some are unchecked.
                    if (hobby.size()>3) {
                        Toast.makeText(context, SwitchLanguage.SwitchLanguage(context, "string", "text_hint_play_prefer"),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final String merchantId;
                    // The spinner position selects the merchant id resource; position 0 and any
                    // unexpected position both use merchant_id_0.
                    switch (sp_merchant.getSelectedItemPosition()) {
                        case 0:
                        default:
                            merchantId = context.getResources().getString(R.string.merchant_id_0);
                            break;
                        case 1:
                            merchantId = context.getResources().getString(R.string.merchant_id_1);
                            break;
                        case 2:
                            merchantId = context.getResources().getString(R.string.merchant_id_2);
                            break;
                        case 3:
                            merchantId = context.getResources().getString(R.string.merchant_id_3);
                            break;
                        case 4:
                            merchantId = context.getResources().getString(R.string.merchant_id_4);
                            break;
                    }

                    // The remaining checks and the request run only when there is a connection;
                    // without one a dialog is shown and nothing is sent.
                    if (CheckUtils.checkInternetConnection(context)) {
                        // On a mismatch both password fields are cleared, so they are entered
                        // again together.
                        if (!pw.equals(confirmPw)) {
                            Toast.makeText(this,
                                    SwitchLanguage.SwitchLanguage(context,
                                            "string",
                                            "send_add_member_pw_not_the_same_toast"),
                                    Toast.LENGTH_SHORT).show();
                            if (ed_pw == null || ed_confirm_pw == null) {
                                return;
                            }
                            ed_pw.setText("");
                            ed_confirm_pw.setText("");
                            return;
                        }

                        // Saved before the remaining checks so that addMemberSuccess can log in
                        // with this same password.
                        originPw = pw;
                        // Email is optional: empty passes, otherwise it must contain "@" and not
                        // be exactly "@". So "a@" passes and "ab" fails.
                        if (!email.equals("") && (!email.contains("@") || email.equals("@"))) {
                            Toast.makeText(this,
                                    SwitchLanguage.SwitchLanguage(context,
                                            "string",
                                            "send_add_member_email_not_correct"),
                                    Toast.LENGTH_SHORT).show();
                        } else if (phone_resend.length()>=9){
                            // Reached when the email passes and phone_resend has at least nine
                            // characters; eight or fewer takes the else branch and shows a toast
                            // instead. The stored certification code comes from preferences.
                            final String authCodeRecord = SharePreferencesUtility.getMemberCertificationCode(context,
                                    SharedFunctions.mMemberCertificationCode);

                            if (bt_send == null) {
                                return;
                            }

                            // Removing the listener stops a second submit while the request runs;
                            // addMemberSuccess and apiResponseCodeFailed attach a new one.
                            bt_send.setOnClickListener(null);

                            // The cast requires context to be an Activity; the listeners that
                            // reach this method pass this activity or a receiver context.
                            final Activity activity = ((Activity) context);

                            // The loading dialog is created at most once per activity instance,
                            // and not while the activity is finishing.
                            if (progressDialog == null
                                    && !activity.isFinishing()) {
                                progressDialog = ViewControl.setLoadingDialog(context);
                            }
                            // The argument order must match AddMemberCardAsync's constructor; an
                            // empty string fills the slot after recommend, and oldCardNbr may be
                            // null.
                            new AddMemberCardAsync(context, phone_resend, phone, birthday, authCodeRecord, name,
                                    gender, email, address, recommend, "", subscription, pw, hobby,numberChildrenData,merchantId,oldCardNbr).execute();
                        }else {
                            // Too short a phone ends the submission here, and the send listener is
                            // left attached so the user can fix the number and retry.
                            Toast.makeText(context,
                                    SwitchLanguage.SwitchLanguage(context,
                                            "string",
                                            "app_certification_send_null"),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                    } else {
                        // setCancelable(false) means the user must press the button to close the
                        // no-network dialog.
                        new AlertDialog.Builder(context).setMessage(SwitchLanguage.SwitchLanguage(context,
                                "string",
                                "dialog_not_connect_network_msg"))
                                .setPositiveButton(SwitchLanguage.SwitchLanguage(context,
                                        "string",
                                        "text_understand"),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                .setCancelable(false)
                                .show();
                    }
                }
            }
        }

    }
}
