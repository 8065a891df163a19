/*
 * Shows and edits the logged-in member's profile: name, birthday, phone, address, email, a
 * password change, up to three children and up to three consumption preferences. onCreateView
 * binds and labels the views, and onViewCreated calls setViews to fill them from SharedPreferences
 * and attach the send, reset and upload listeners. On send, sendModifyMemberData validates the
 * form, removes the send listener and starts ModifyMemberInfoAsync. A "00" code on the
 * API_RESPONSE_CODE_SUCCESS broadcast starts MemberLoginAsync with the new or stored password. A
 * LOGIN_STATUS broadcast re-attaches the send listener and, after a submit, shows a success toast
 * and pops the back stack.
 */
package com.selnetix.chiefpos_trk.PageFragmentModifyMemberInfo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selnetix.chiefpos_trk.BaseView.BaseDatePicker;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CalendarData;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.ChildDataItem;
import com.selnetix.chiefpos_trk.PageFragmentMemberProfileUpload.MemberProfileUploadFragment;
import com.selnetix.chiefpos_trk.PostAsync.MemberLoginAsync;
import com.selnetix.chiefpos_trk.PostAsync.ModifyMemberInfoAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class ModifyMemberInfoFragment extends BaseFragment {
    /**
     * Context for preferences, resources, toasts and dialogs. onCreateView, onResume and
     * onViewCreated fill it from getContext() only when it is null, and onDestroy clears it.
     */
    public Context mContext;
    /**
     * Filled from getActivity() in onResume and onViewCreated. Here it is read only to resolve the
     * page-name string in onViewCreated.
     */
    public Activity mActivity;
    public EditText ed_username, ed_phoneNumber, ed_address, ed_email, ed_old_pw, ed_new_pw, ed_confirm_new_pw;
    /**
     * Seven preference check boxes. Each one maps to a fixed two-digit code ("09" to "15" in
     * order) that sendModifyMemberData sends and setViews reads back from the stored preference
     * list.
     */
    public CheckedTextView ctv_play_prefer_1, ctv_play_prefer_2, ctv_play_prefer_3, ctv_play_prefer_4,
                            ctv_play_prefer_5, ctv_play_prefer_6, ctv_play_prefer_7;
    /**
     * Hidden in onCreateView. setViews fills them from the first field of each stored child
     * record, and sendModifyMemberData sends their text, so each child's stored id goes back with
     * the update without being shown.
     */
    public EditText ed_member_id_child_1, ed_member_id_child_2, ed_member_id_child_3;
    /**
     * The member's own gender buttons get no click listener, and setViews makes them unclickable.
     * They only show the stored gender through their selected state.
     */
    public Button bt_gender_male, bt_gender_female, bt_send, bt_reset, bt_profile_upload;
    public Button bt_gender_male_child_1, bt_gender_female_child_1,
                    bt_gender_male_child_2, bt_gender_female_child_2,
                    bt_gender_male_child_3, bt_gender_female_child_3;
    /**
     * Set true only after ModifyMemberInfoAsync has been started. reloginResponse checks it, so
     * the success toast and the back navigation happen only once a submit from this screen has
     * gone out.
     */
    public boolean modifySent = false;
    /**
     * sendBirthday holds the member birthday in send format and is written only by the date
     * picker's confirm button. setViews fills just the display text, so the value stays null until
     * the picker is confirmed. newOriginPw holds the new password of a matching change, for the
     * re-login in apiResponseCodeSuccess.
     */
    public String sendBirthday, newOriginPw;
    public EditText ed_birthday;
    /**
     * The first character of its text drives the child sections through the TextWatcher in
     * onCreateView. sendModifyMemberData parses the whole text as the child count.
     */
    public EditText ed_child_number;
    public EditText ed_name_child_1, ed_name_child_2, ed_name_child_3;
    public EditText ed_birthday_child_1, ed_birthday_child_2, ed_birthday_child_3;
    public TextView tv_child_1, tv_child_2, tv_child_3, tv_name, tv_gender,
                    tv_phone, tv_address, tv_email, tv_child, tv_old_password, tv_password, tv_confirm_password,
                    tv_play_prefer_title;
    public String selectedZipCode, selectedCity, selectedDistrict;
    /**
     * Containers for the input rows of children 1 to 3. Only the TextWatcher on ed_child_number
     * shows and hides them, except that setViews also shows the third one directly.
     */
    public LinearLayout ll_child_1, ll_child_2, ll_child_3;
    /**
     * Gender text sent for each child (setT029803). It is set from the English gender string
     * resources by the child gender buttons or by setViews, and it stays null if no gender was
     * picked or stored.
     */
    public String sw_gender_string_child_1, sw_gender_string_child_2, sw_gender_string_child_3;
    /**
     * Child birthdays in the same send format as sendBirthday, set by the picker or from the
     * fourth field of a stored child record. sendModifyMemberData reads these fields, not the
     * EditText text, to decide whether a counted child has a birthday.
     */
    public String sendBirthday_child_1, sendBirthday_child_2, sendBirthday_child_3;

    /**
     * Reacts to API_RESPONSE_CODE_SUCCESS, registered in onResume. Only a "00" code continues. It
     * then logs in again through MemberLoginAsync, using the stored account number and the
     * password chosen below.
     */
    public BroadcastReceiver apiResponseCodeSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String resultCode = intent.getStringExtra("ApiResponseCode");
            if (resultCode.equals("00")) {
                // Both values come from SharedPreferences. The second argument of each getter is
                // the key constant from SharedFunctions.
                String accountNumber = SharePreferencesUtility.getMemberIdNumber(context, SharedFunctions.mMemberIdNumber); // 申登碼\帳號
                String loginPw = SharePreferencesUtility.getMemberLoginPw(context, SharedFunctions.mMemberLoginPw); // 登入密碼

                // With no new password recorded, the stored login password is used. It is also
                // written into newOriginPw, so later calls see that value.
                if (newOriginPw == null || newOriginPw.equals("")) { // 如果沒有重新設定密碼的話，使用原本的登入密碼
                    newOriginPw = loginPw;
                }

                new MemberLoginAsync(context, accountNumber,
                                            newOriginPw,
                                            "")
                        .execute();

            }
        }
    };

    /**
     * Reacts to LOGIN_STATUS. The send listener was removed when the update was submitted, and it
     * is restored here before the result code is checked, so the button works again after a failed
     * login too.
     */
    public BroadcastReceiver reloginResponse = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // bt_send is null after onDestroy, so a broadcast arriving then does nothing.
            if (bt_send != null) {
                bt_send.setOnClickListener(new MyOnClickListener(mContext));

                String resultCode = intent.getStringExtra("ApiResponseCode");
                // Only code "00" together with modifySent leads to the success toast and leaving
                // the screen. Any other code just leaves the re-enabled form in place.
                if (resultCode.equals("00")) {
                    if (modifySent == true) {
                        Toast.makeText(context,
                                R.string.modify_member_info_success_msg,
                                Toast.LENGTH_LONG)
                                .show();

                        // Leaves this screen through the shared FragmentManager in GlobalData.
                        GlobalData.fm.popBackStack();
                    }
                }
            }
        }
    };

    /**
     * Inflates the form, binds every view field, sets the localized hints and labels, and attaches
     * the child-gender, birthday and preference listeners plus the child-count watcher. The send,
     * reset and upload listeners are attached later, in setViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_modify_member_info, null);

        // Keeps a context that is already set, otherwise takes the host context. Every resource
        // lookup below needs it to be non-null.
        if (mContext == null) {
            mContext = getContext();
        }

        ed_username = (EditText) v.findViewById(R.id.ed_modify_member_info_name);
        ed_phoneNumber = (EditText) v.findViewById(R.id.ed_modify_member_info_phone);
        ed_address = (EditText) v.findViewById(R.id.ed_modify_member_info_address);
        ed_email = (EditText) v.findViewById(R.id.ed_modify_member_info_email);
        ed_old_pw = (EditText) v.findViewById(R.id.ed_modify_member_info_old_pw);
        ed_new_pw = (EditText) v.findViewById(R.id.ed_modify_member_info_new_pw);
        ed_confirm_new_pw = (EditText) v.findViewById(R.id.ed_modify_member_info_confirm_new_pw);
        ed_birthday = (EditText) v.findViewById(R.id.ed_modify_member_birthday);
        ed_child_number = (EditText) v.findViewById(R.id.ed_modify_member_info_child_number);
        ll_child_1 = (LinearLayout) v.findViewById(R.id.ll_modify_member_info_child_1);
        ll_child_2 = (LinearLayout) v.findViewById(R.id.ll_modify_member_info_child_2);
        ll_child_3 = (LinearLayout) v.findViewById(R.id.ll_modify_member_info_child_3);
        ed_name_child_1 = (EditText) v.findViewById(R.id.ed_modify_member_info_name_child_1);
        ed_name_child_2 = (EditText) v.findViewById(R.id.ed_modify_member_info_name_child_2);
        ed_name_child_3 = (EditText) v.findViewById(R.id.ed_modify_member_info_name_child_3);
        ed_birthday_child_1 = (EditText) v.findViewById(R.id.ed_modify_member_info_birthday_child_1);
        ed_birthday_child_2 = (EditText) v.findViewById(R.id.ed_modify_member_info_birthday_child_2);
        ed_birthday_child_3 = (EditText) v.findViewById(R.id.ed_modify_member_info_birthday_child_3);
        tv_child_1 = (TextView) v.findViewById(R.id.tv_modify_member_info_child_1);
        tv_child_2 = (TextView) v.findViewById(R.id.tv_modify_member_info_child_2);
        tv_child_3 = (TextView) v.findViewById(R.id.tv_modify_member_info_child_3);
        tv_play_prefer_title = (TextView) v.findViewById(R.id.tv_modify_member_info_play_prefer_title);
        ctv_play_prefer_1 = (CheckedTextView) v.findViewById(R.id.ctv_modify_member_info_play_prefer_1);
        ctv_play_prefer_2 = (CheckedTextView) v.findViewById(R.id.ctv_modify_member_info_play_prefer_2);
        ctv_play_prefer_3 = (CheckedTextView) v.findViewById(R.id.ctv_modify_member_info_play_prefer_3);
        ctv_play_prefer_4 = (CheckedTextView) v.findViewById(R.id.ctv_modify_member_info_play_prefer_4);
        ctv_play_prefer_5 = (CheckedTextView) v.findViewById(R.id.ctv_modify_member_info_play_prefer_5);
        ctv_play_prefer_6 = (CheckedTextView) v.findViewById(R.id.ctv_modify_member_info_play_prefer_6);
        ctv_play_prefer_7 = (CheckedTextView) v.findViewById(R.id.ctv_modify_member_info_play_prefer_7);
        ed_member_id_child_1 = (EditText) v.findViewById(R.id.ed_modify_member_info_member_id_child_1);
        ed_member_id_child_2 = (EditText) v.findViewById(R.id.ed_modify_member_info_member_id_child_2);
        ed_member_id_child_3 = (EditText) v.findViewById(R.id.ed_modify_member_info_member_id_child_3);
        // The child member-id fields stay hidden for the whole life of the screen, but their text
        // is still read on submit.
        ed_member_id_child_1.setVisibility(View.GONE);
        ed_member_id_child_2.setVisibility(View.GONE);
        ed_member_id_child_3.setVisibility(View.GONE);
        bt_gender_female = (Button) v.findViewById(R.id.bt_modify_member_gender_female); // 會員注册資料修改 - 性別(女)
        bt_gender_male = (Button) v.findViewById(R.id.bt_modify_member_gender_male); //會員注册資料修改 - 性別(男)

        bt_gender_female_child_1 = (Button) v.findViewById(R.id.bt_modify_member_info_gender_female_child_1);
        bt_gender_male_child_1 = (Button) v.findViewById(R.id.bt_modify_member_info_gender_male_child_1);
        bt_gender_female_child_2 = (Button) v.findViewById(R.id.bt_modify_member_info_gender_female_child_2);
        bt_gender_male_child_2 = (Button) v.findViewById(R.id.bt_modify_member_info_gender_male_child_2);
        bt_gender_female_child_3 = (Button) v.findViewById(R.id.bt_modify_member_info_gender_female_child_3);
        bt_gender_male_child_3 = (Button) v.findViewById(R.id.bt_modify_member_info_gender_male_child_3);
        tv_name = (TextView) v.findViewById(R.id.tv_modify_member_info_name);
        tv_gender = (TextView) v.findViewById(R.id.tv_modify_member_info_gender);
        tv_phone = (TextView) v.findViewById(R.id.tv_modify_member_info_phone);
        tv_address = (TextView) v.findViewById(R.id.tv_modify_member_info_address);
        tv_email = (TextView) v.findViewById(R.id.tv_modify_member_info_email);
        tv_child = (TextView) v.findViewById(R.id.tv_modify_member_info_child);
        tv_old_password = (TextView) v.findViewById(R.id.tv_modify_member_info_old_password);
        tv_password = (TextView) v.findViewById(R.id.tv_modify_member_info_password);
        tv_confirm_password = (TextView) v.findViewById(R.id.tv_modify_member_info_confirm_password);


        /** 設置性別、生日的監聽事件 */
        MyOnClickListener clickListener = new MyOnClickListener(mContext);

        // One MyOnClickListener instance serves all of these views. It tells them apart by view
        // id.
        bt_gender_female_child_1.setOnClickListener(clickListener);
        bt_gender_male_child_1.setOnClickListener(clickListener);
        bt_gender_female_child_2.setOnClickListener(clickListener);
        bt_gender_male_child_2.setOnClickListener(clickListener);
        bt_gender_female_child_3.setOnClickListener(clickListener);
        bt_gender_male_child_3.setOnClickListener(clickListener);

        ed_birthday.setOnClickListener(clickListener);
        ed_birthday_child_1.setOnClickListener(clickListener);
        ed_birthday_child_2.setOnClickListener(clickListener);
        ed_birthday_child_3.setOnClickListener(clickListener);

        bt_send = (Button) v.findViewById(R.id.bt_modify_member_info_send); // 送出
        bt_reset = (Button) v.findViewById(R.id.bt_modify_member_info_reset); // 未更動
        bt_profile_upload = (Button) v.findViewById(R.id.bt_profile_upload);

        /** 多國語系 */
        ed_username.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "hint_typing_name"));
        // SwitchLanguage.SwitchLanguage returns a string resource id looked up by type and name.
        // setHint takes that id directly, while setText resolves it through
        // getResources().getString first.
        bt_gender_male.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_gender_male")));
        bt_gender_female.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_gender_female")));
        ed_phoneNumber.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "hint_typing_phone")); // 請輸入手機號碼/市內電話
        ed_address.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "text_address"));
        ed_email.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "hint_typing_email")); // 請輸入電子郵件
        ed_child_number.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "hint_child_number")); // 子女數(0表示無小孩,依此類推)

        ed_name_child_1.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "hint_typing_name"));
        ed_name_child_2.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "hint_typing_name"));
        ed_name_child_3.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "hint_typing_name"));

        bt_gender_male_child_1.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_gender_male")));
        bt_gender_male_child_2.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_gender_male")));
        bt_gender_male_child_3.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_gender_male")));
        bt_gender_female_child_1.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_gender_female")));
        bt_gender_female_child_2.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_gender_female")));
        bt_gender_female_child_3.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_gender_female")));

        // All four birthday fields show the same prompt until a date is picked or setViews fills
        // them.
        ed_birthday.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "send_modify_member_birthday_is_null")); // 請選擇生日
        ed_birthday_child_1.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "send_modify_member_birthday_is_null")); // 請選擇生日
        ed_birthday_child_2.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "send_modify_member_birthday_is_null")); // 請選擇生日
        ed_birthday_child_3.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "send_modify_member_birthday_is_null")); // 請選擇生日

        tv_child_1.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_child_1")));
        tv_child_2.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_child_2")));
        tv_child_3.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_child_3")));

        tv_play_prefer_title.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_play_prefer"))); // 消費偏好
        tv_name.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_name"))); // 姓名
        tv_gender.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_gender"))); // 性別
        tv_phone.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_phone"))); // 手機號碼
        tv_address.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_address"))); // 住址
        tv_email.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_email_en"))); // 電子郵件信箱
        tv_child.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_child"))); // 是否有小孩?
        tv_old_password.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_old_pw"))); // 原密碼
        tv_password.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_password"))); // 密碼
        tv_confirm_password.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_confirm_pw"))); // 確認密碼

        // The warning shown here is the same string resource that sendModifyMemberData shows as a
        // toast when only some password fields are filled.
        TextView tv_modify_member_modify_warning = (TextView) v.findViewById(R.id.modify_member_modify_warning);
        tv_modify_member_modify_warning.setText(SwitchLanguage.SwitchLanguage(mContext, "string", "modify_member_modify_warning"));

        ed_old_pw.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "text_enter_the_current_password")); // 輸入目前使用的密碼
        ed_new_pw.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "text_enter_the_new_password")); // 修改密碼，請輸入新的密碼
        ed_confirm_new_pw.setHint(SwitchLanguage.SwitchLanguage(mContext, "string", "text_confirm_the_new_password")); // 修改密碼，請確認新的密碼
        bt_send.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure_to_send"))); // 確定送出
        ctv_play_prefer_1.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_play_prefer_1")));
        ctv_play_prefer_2.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_play_prefer_2")));
        ctv_play_prefer_3.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_play_prefer_3")));
        ctv_play_prefer_4.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_play_prefer_4")));
        ctv_play_prefer_5.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_play_prefer_5")));
        ctv_play_prefer_6.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_play_prefer_6")));
        ctv_play_prefer_7.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_play_prefer_7")));

        // Clicking only toggles the box. The limit of three checked preferences is enforced at
        // submit time, not at click time.
        CheckedTextViewOnClickListener checkListener = new CheckedTextViewOnClickListener(mContext);
        ctv_play_prefer_1.setOnClickListener(checkListener);
        ctv_play_prefer_2.setOnClickListener(checkListener);
        ctv_play_prefer_3.setOnClickListener(checkListener);
        ctv_play_prefer_4.setOnClickListener(checkListener);
        ctv_play_prefer_5.setOnClickListener(checkListener);
        ctv_play_prefer_6.setOnClickListener(checkListener);
        ctv_play_prefer_7.setOnClickListener(checkListener);

        /** 設定小孩的監聽 */
        ed_child_number.addTextChangedListener(new TextWatcher() {
            // Not needed, because the visibility only depends on the final text, which
            // onTextChanged sees.
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Only the first character decides how many child sections are visible: "0" hides all,
            // "1" shows the first, "2" the first two and "3" all three.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if ((charSequence.equals("") == false) && (charSequence.length() > 0)) { // 如果有輸入字串的話：
                    // For example, typing "2" makes ll_child_1 and ll_child_2 visible and hides
                    // ll_child_3.
                    switch (charSequence.charAt(0)) {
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
                        // Any other first character shows the 0 to 3 range toast and clears the
                        // field. Clearing calls this watcher again with empty text, which also
                        // ends in hiding all sections.
                        default:
                            Toast.makeText(mContext,
                                    SwitchLanguage.SwitchLanguage(mContext, "string", "hint_max_child_number"), // 子女數只能介於0~3之間
                                    Toast.LENGTH_SHORT)
                                    .show();
                            ed_child_number.setText("");
                            ll_child_1.setVisibility(View.GONE);
                            ll_child_2.setVisibility(View.GONE);
                            ll_child_3.setVisibility(View.GONE);
                            break;
                    }
                }
                else {
                    ll_child_1.setVisibility(View.GONE);
                    ll_child_2.setVisibility(View.GONE);
                    ll_child_3.setVisibility(View.GONE);
                }
            }

            // Not needed, see beforeTextChanged.
            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        return v;
    }

    /**
     * Drops the references to the context, many views and the stored strings. The null guards in
     * the listeners, the receivers, setViews and sendModifyMemberData then return early for
     * callbacks that arrive afterwards.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // onResume and onViewCreated fill mContext again from getContext() if the fragment is
        // shown once more.
        mContext = null;
        mActivity = null;
        ed_username = null;
        ed_phoneNumber = null;
        ed_address = null;
        ed_email = null;
        ed_old_pw = null;
        ed_new_pw = null;
        ed_confirm_new_pw = null;
        bt_gender_male = null;
        bt_gender_female = null;
        bt_send = null;
        bt_reset = null;
        bt_profile_upload = null;

        sendBirthday = null;
        newOriginPw = null;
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
        tv_phone = null;
        tv_address = null;
        tv_email = null;
        tv_child = null;
        tv_old_password = null;
        tv_password = null;
        tv_confirm_password = null;
    }

    /** 監聽【送出】、【未更動】、【照片】、小孩性別與生日 */
    public class MyOnClickListener implements View.OnClickListener {
        /**
         * Context given at construction. It is used for the date picker and the SharedPreferences
         * reads in the reset branch. The instances built in setViews and reloginResponse get
         * mContext as it was at that moment.
         */
        public Context context;
        public MyOnClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(View view) {
            // Dispatches on the id of the clicked view. Ids with no case fall through the switch
            // without effect.
            int id = view.getId();
            switch (id) {
                // Child gender cases: the clicked button becomes the selected one of its
                // male/female pair, and the English gender string resource is stored for that
                // child.
                case R.id.bt_modify_member_info_gender_male_child_1:
                    setGenderBtnSelected(view, bt_gender_male_child_1, bt_gender_female_child_1);
                    sw_gender_string_child_1 = getResources().getString(R.string.text_gender_male_en); // male
                    break;
                case R.id.bt_modify_member_info_gender_male_child_2:
                    setGenderBtnSelected(view, bt_gender_male_child_2, bt_gender_female_child_2);
                    sw_gender_string_child_2 = getResources().getString(R.string.text_gender_male_en); // male
                    break;
                case R.id.bt_modify_member_info_gender_male_child_3:
                    setGenderBtnSelected(view, bt_gender_male_child_3, bt_gender_female_child_3);
                    sw_gender_string_child_3 = getResources().getString(R.string.text_gender_male_en); // male
                    break;
                case R.id.bt_modify_member_info_gender_female_child_1:
                    setGenderBtnSelected(view, bt_gender_male_child_1, bt_gender_female_child_1);
                    sw_gender_string_child_1 = getResources().getString(R.string.text_gender_female_en); // female
                    break;
                case R.id.bt_modify_member_info_gender_female_child_2:
                    setGenderBtnSelected(view, bt_gender_male_child_2, bt_gender_female_child_2);
                    sw_gender_string_child_2 = getResources().getString(R.string.text_gender_female_en); // female
                    break;
                case R.id.bt_modify_member_info_gender_female_child_3:
                    setGenderBtnSelected(view, bt_gender_male_child_3, bt_gender_female_child_3);
                    sw_gender_string_child_3 = getResources().getString(R.string.text_gender_female_en); // female
                    break;

                // The index string tells alertDatePicker which send field to fill: "0" is the
                // member, and "1" to "3" are the children.
                case R.id.ed_modify_member_birthday:
                    alertDatePicker(context, ed_birthday, "0");
                    break;
                case R.id.ed_modify_member_info_birthday_child_1:
                    alertDatePicker(context, ed_birthday_child_1, "1");
                    break;
                case R.id.ed_modify_member_info_birthday_child_2:
                    alertDatePicker(context, ed_birthday_child_2, "2");
                    break;
                case R.id.ed_modify_member_info_birthday_child_3:
                    alertDatePicker(context, ed_birthday_child_3, "3");
                    break;

                // Validation and the network request both happen in sendModifyMemberData.
                case R.id.bt_modify_member_info_send:
                    sendModifyMemberData();
                    break;
                // Reset restores only address and email from SharedPreferences and empties the
                // three password fields. The other fields keep any edits.
                case R.id.bt_modify_member_info_reset:

                    // The context may be null if the listener was built while mContext was null.
                    if (context == null) {
                        return;
                    }
                    String zipcode = SharePreferencesUtility.getMemberZipcode(context, SharedFunctions.mMemberZipcode); // 郵遞區號\Zipcode
                    String address = SharePreferencesUtility.getMemberAddress(context, SharedFunctions.mMemberAddress); // 住址
                    String email = SharePreferencesUtility.getMemberEmail(context, SharedFunctions.mMemberEmail); // 電子信箱
                    String sponsor_phone = SharePreferencesUtility.getMemberRecommendPhone(context, SharedFunctions.mMemberRecommendPhone); // 推薦人手機號碼

                    if (ed_address == null) {
                        return;
                    }
                    if (ed_email == null) {
                        return;
                    }

                    ed_address.setText(address);
                    ed_email.setText(email);

                    if (context == null) {
                        return;
                    }
                    String subscription = SharePreferencesUtility.getMemberSubscription(context, SharedFunctions.mMemberSubscription); // 訂閱設定

                    /** 密碼 */
                    if (ed_old_pw == null) {
                        return;
                    }
                    if (ed_new_pw == null) {
                        return;
                    }
                    if (ed_confirm_new_pw == null) {
                        return;
                    }
                    // Clearing all three password fields leads sendModifyMemberData to the path
                    // that keeps the stored password.
                    ed_old_pw.setText("");
                    ed_new_pw.setText("");
                    ed_confirm_new_pw.setText("");

                    break;
                case R.id.bt_profile_upload:
                    // Opens the profile upload screen through BaseFragment.changeFragment, with no
                    // second argument.
                    changeFragment(new MemberProfileUploadFragment(), null);
                    break;
            }
        }

        /**
         * Clears both buttons of the pair and then selects the clicked view, which is one of the
         * two. Exactly one of them ends up selected. If either button was cleared by onDestroy,
         * nothing changes.
         */
        private void setGenderBtnSelected(View v, Button male, Button female) {
            if ((male == null) || (female == null)) {
                return;
            }

            male.setSelected(false);
            female.setSelected(false);
            v.setSelected(true);
        }
    }

    /**
     * Flips a preference check box on each click. The constructor argument is not kept.
     */
    public class CheckedTextViewOnClickListener implements View.OnClickListener {
        public CheckedTextViewOnClickListener (Context context) {

        }

        @Override
        public void onClick(View view) {
            int id = view.getId();
            // View.findViewById checks the view's own id first, so this lookup returns the clicked
            // view itself.
            CheckedTextView ctv_target = (CheckedTextView) view.findViewById(id);
            ctv_target.toggle();
        }
    }

    /** 送出修改的會員資料給後台 */
    private void sendModifyMemberData() {
        // Returns silently if onDestroy already cleared these fields, so no request is made.
        if (ed_address == null) {
            return;
        }
        if (ed_email == null) {
            return;
        }
        if (ed_old_pw == null) {
            return;
        }
        if (ed_new_pw == null) {
            return;
        }
        if (ed_confirm_new_pw == null) {
            return;
        }

        String address = ed_address.getText().toString(); // 修改地址\Address
        address = address.replace(" ", "").replace("　", ""); // 把所有空格拿掉
        String name = ed_username.getText().toString(); // 新的姓名\Name
        String email = ed_email.getText().toString(); // 新的 Email
        String old_pw = ed_old_pw.getText().toString(); // 修改密碼：舊密碼\Password
        String new_pw = ed_new_pw.getText().toString(); // 修改密碼：新密碼\Password
        String confirm_pw = ed_confirm_new_pw.getText().toString(); // 修改密碼：確認新密碼\Password
        // Shadows the field with the birthday picked in this session, which is null if the member
        // picker was never confirmed.
        String sendBirthday = this.sendBirthday;

        // getText().toString() does not return null, so in practice the empty check fires. An
        // empty name shows a toast and sends nothing.
        if (name == null || name.equals("")) {
            Toast.makeText(mContext, R.string.text_name_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // The child count as typed. The watcher only keeps text that starts with 0 to 3.
        String child_number = ed_child_number.getText().toString(); // 子女數(0表示無小孩,依此類推)
        /** 子女數設定 以及小孩的資料 */
        ArrayList<ChildDataItem> childDataItem_chd = new ArrayList<>();

        // An empty count skips child validation, and an empty child list is sent.
        if ((child_number == null) ||
            (child_number.equals(""))) {

        }
        else {
            // The whole text is parsed, not just the first character that the watcher looked at.
            int childNumber = Integer.valueOf(child_number);

            // The checks add up: a count of 2 validates child 1 and then child 2. For example, if
            // child 1 is complete but child 2 has no birthday, the birthday toast appears and
            // nothing is sent. Gender is not checked.
            if (childNumber >= 1) { // 檢查第1個小孩的資料是否OK
                String childName = ed_name_child_1.getText().toString();
                if ((childName == null) ||
                        (childName.equals(""))) {
                    Toast.makeText(mContext,
                                   SwitchLanguage.SwitchLanguage(mContext, "string", "hint_typing_name"),
                                   Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // Birthday presence is judged by the send field, which the picker or setViews
                // fills, not by the visible text.
                if ((sendBirthday_child_1 == null) ||
                    (sendBirthday_child_1.equals(""))) {
                    Toast.makeText(mContext,
                                   SwitchLanguage.SwitchLanguage(mContext, "string", "send_modify_member_birthday_is_null"), // 請選擇生日
                                   Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }

            if (childNumber >= 2) { // 檢查第2個小孩的資料是否OK
                String childName = ed_name_child_2.getText().toString();
                if ((childName == null) ||
                        (childName.equals(""))) {
                    Toast.makeText(mContext,
                                   SwitchLanguage.SwitchLanguage(mContext, "string", "hint_typing_name"),
                                   Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if ((sendBirthday_child_2 == null) ||
                    (sendBirthday_child_2.equals(""))) {
                    Toast.makeText(mContext,
                            SwitchLanguage.SwitchLanguage(mContext, "string", "send_modify_member_birthday_is_null"), // 請選擇生日
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }

            if (childNumber >= 3) { // 檢查第3個小孩的資料是否OK
                String childName = ed_name_child_3.getText().toString();
                if ((childName == null) ||
                        (childName.equals(""))) {
                    Toast.makeText(mContext,
                            SwitchLanguage.SwitchLanguage(mContext, "string", "hint_typing_name"),
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                if ((sendBirthday_child_3 == null) ||
                    (sendBirthday_child_3.equals(""))) {
                    Toast.makeText(mContext,
                            SwitchLanguage.SwitchLanguage(mContext, "string", "send_modify_member_birthday_is_null"), // 請選擇生日
                            Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }

            /** 把所有的小孩的資料放到array裡 */
            ChildDataItem ch1 = new ChildDataItem();
            // All three items are built whatever the count: trimmed member-id text, trimmed name,
            // gender string and send-format birthday. The switch below decides which of them go
            // into the list.
            ch1.setT029801(ed_member_id_child_1.getText().toString().trim());
            ch1.setT029802(ed_name_child_1.getText().toString().trim());
            ch1.setT029803(sw_gender_string_child_1);
            ch1.setT029806(sendBirthday_child_1);

            ChildDataItem ch2 = new ChildDataItem();
            ch2.setT029801(ed_member_id_child_2.getText().toString().trim());
            ch2.setT029802(ed_name_child_2.getText().toString().trim());
            ch2.setT029803(sw_gender_string_child_2);
            ch2.setT029806(sendBirthday_child_2);

            ChildDataItem ch3 = new ChildDataItem();
            ch3.setT029801(ed_member_id_child_3.getText().toString().trim());
            ch3.setT029802(ed_name_child_3.getText().toString().trim());
            ch3.setT029803(sw_gender_string_child_3);
            ch3.setT029806(sendBirthday_child_3);

            // Matches the raw text. "1" sends ch1, "2" sends ch1 and ch2, "3" sends all three, and
            // "0" or any other text leaves the list empty.
            switch (child_number) {
                case "0":

                    break;

                case "1":
                    childDataItem_chd.add(ch1);
                    break;

                case "2":
                    childDataItem_chd.add(ch1);
                    childDataItem_chd.add(ch2);
                    break;

                case "3":
                    childDataItem_chd.add(ch1);
                    childDataItem_chd.add(ch2);
                    childDataItem_chd.add(ch3);
                    break;
            }


        }
        /** 子女數設定 以及小孩的資料 */

        /** 消費偏好 (最多可選三項) */
        ArrayList<String> playPreferList = new ArrayList<>();
        // Each checked box adds its fixed code in box order. Ticking boxes 1 and 4 gives ["09",
        // "12"].
        if (ctv_play_prefer_1.isChecked()) {
            playPreferList.add("09");
        }
        if (ctv_play_prefer_2.isChecked()) {
            playPreferList.add("10");
        }
        if (ctv_play_prefer_3.isChecked()) {
            playPreferList.add("11");
        }
        if (ctv_play_prefer_4.isChecked()) {
            playPreferList.add("12");
        }
        if (ctv_play_prefer_5.isChecked()) {
            playPreferList.add("13");
        }
        if (ctv_play_prefer_6.isChecked()) {
            playPreferList.add("14");
        }
        if (ctv_play_prefer_7.isChecked()) {
            playPreferList.add("15");
        }
        // Four or more checked boxes, for example 1, 2, 3 and 5, show the at-most-three toast and
        // stop the submit.
        if (playPreferList.size() > 3) {
            Toast.makeText(mContext,
                           SwitchLanguage.SwitchLanguage(mContext, "string", "text_hint_play_prefer"), // 最多可選三項喜好
                           Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        /** 消費偏好 (最多可選三項) */

        if ((!email.equals("")) && ((!email.contains("@")) || (email.equals("@")))) { // 如果email不為空白，再去檢查格式是否正確
            // Reached when the email is non-empty and either lacks "@" or is exactly "@", for
            // example "abc". Then only a toast is shown and nothing is sent. "a@b" and an empty
            // email pass on to the password checks.
            if (mContext == null) {
                return;
            }
            Toast.makeText(mContext, R.string.send_add_member_email_not_correct, Toast.LENGTH_SHORT).show();
        }
        else { // 如果有輸入新密碼，就要跟確認密碼互相比較
            // Entered when at least one of the three password fields is empty. Both outcomes
            // inside return.
            if (old_pw.equals("") || new_pw.equals("") || confirm_pw.equals("")) { // 先把只填寫部分密碼的情況擋下來

                // With all three fields empty, the stored login password is sent as the old
                // password and new_pw stays empty.
                if ((old_pw.equals("")) && (new_pw.equals("")) && (confirm_pw.equals(""))) { // 如果都沒有填寫的話， 就是使用舊密碼
                    if (mContext == null) {
                        return;
                    }
                    // Member and card numbers come from SharedPreferences, not from the form.
                    String memberNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                    String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    old_pw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);

                    if (bt_send == null) {
                        return;
                    }
                    // Removing the listener stops a second submit while the request is running.
                    // reloginResponse attaches a new one when a LOGIN_STATUS broadcast arrives.
                    bt_send.setOnClickListener(null);
                    // The three empty-string arguments are passed in the same positions in both
                    // submit paths.
                    new ModifyMemberInfoAsync(mContext, cardNumber, memberNumber, old_pw, email, address,
                                              "", "", "", new_pw, playPreferList, childDataItem_chd, sendBirthday, name)
                            .execute();
                    // Set only after the request has started, so validation failures never arm the
                    // success handling in reloginResponse.
                    modifySent = true;
                }
                else {
                    // Some but not all password fields are filled, for example only the new and
                    // confirm fields. The warning toast is shown and nothing is sent.
                    Toast.makeText(mContext, R.string.modify_member_modify_warning, Toast.LENGTH_SHORT).show(); // 提醒要同時填寫所有密碼欄位
                }
                return;
            }
            else { // 如果密碼都有輸入的話，比較新密碼跟確認密碼
                // All three fields are filled. The old password is sent as typed, and only the new
                // password and its confirmation are compared here.
                if (new_pw.equals(confirm_pw)) {
                    // Recorded before the request so apiResponseCodeSuccess logs in with the new
                    // password once the server answers "00".
                    newOriginPw = new_pw;
                    if (mContext == null) {
                        return;
                    }
                    String memberNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                    String cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    if (bt_send == null) {
                        return;
                    }
                    bt_send.setOnClickListener(null);
                    new ModifyMemberInfoAsync(mContext, cardNumber, memberNumber, old_pw, email, address,
                                              "", "", "", new_pw, playPreferList, childDataItem_chd, sendBirthday, name)
                            .execute();
                    modifySent = true;
                }
                else { // 如果密碼 != confirm password
                    // The new password and its confirmation differ. All three fields are cleared,
                    // a toast is shown and nothing is sent.
                    if (ed_old_pw == null) {
                        return;
                    }
                    if (ed_new_pw == null) {
                        return;
                    }
                    if (ed_confirm_new_pw == null) {
                        return;
                    }
                    if (mContext == null) {
                        return;
                    }
                    ed_old_pw.setText("");
                    ed_new_pw.setText("");
                    ed_confirm_new_pw.setText("");
                    Toast.makeText(mContext, R.string.modify_member_info_new_pw_n_confirm_not_the_same_msg, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    /**
     * Fills the form from SharedPreferences, locks gender and phone, checks the stored
     * preferences, restores up to three children, sets the child count and attaches the send,
     * reset and upload listeners. Each null guard returns at once and skips every later step,
     * including the listener setup.
     */
    private void setViews() {
        if (mContext == null) {
            return;
        }
        // Every value comes from SharedPreferences under the matching SharedFunctions key.
        String name = SharePreferencesUtility.getMemberUsername(mContext, SharedFunctions.mMemberUsername);
        String birthdayString = SharePreferencesUtility.getMemberBirthday(mContext, SharedFunctions.mMemberBirthday);
        String phoneNumber = SharePreferencesUtility.getMemberPhoneNumber(mContext, SharedFunctions.mMemberPhoneNumber);
        String address = SharePreferencesUtility.getMemberAddress(mContext, SharedFunctions.mMemberAddress);
        String email = SharePreferencesUtility.getMemberEmail(mContext, SharedFunctions.mMemberEmail);
        /** 把各個EditText裡設上從SharedPreferences裡面拿出來的各項資料 */
        if (ed_username == null) {
            return;
        }
        ed_username.setText(name);
        if (ed_birthday == null) {
            return;
        }
        // StringParser turns the stored birthday into display text. sendBirthday is not set here.
        ed_birthday.setText(StringParser.rebuildTheBirthdayString(birthdayString));
        if (ed_phoneNumber == null) {
            return;
        }
        ed_phoneNumber.setText(phoneNumber);
        if (ed_address == null) {
            return;
        }
        ed_address.setText(address);
        if (ed_email == null) {
            return;
        }
        ed_email.setText(email);
        // The member's gender cannot be changed here. The phone field can still be clicked but
        // cannot take focus, so the keyboard cannot edit it.
        bt_gender_male.setClickable(false);
        bt_gender_female.setClickable(false);
        ed_phoneNumber.setFocusable(false);
        ed_phoneNumber.setClickable(true);

        // Stored gender strings are compared with this English "male" resource. Any other value
        // counts as female.
        String male = mContext.getResources().getString(R.string.text_gender_male_en);

        // Stored preferences are comma-separated codes. For example, "09,12" checks boxes 1 and 4.
        // Unknown codes are ignored, and an empty stored string splits to [""], which checks
        // nothing.
        String[] preferStringArr = SharePreferencesUtility.getPlayPrefer(mContext, SharedFunctions.mPlayPrefer).split(",");
        for (int i = 0; i < preferStringArr.length; i++) {
            switch (preferStringArr[i]) {
                case "09":
                    ctv_play_prefer_1.setChecked(true);
                    break;
                case "10":
                    ctv_play_prefer_2.setChecked(true);
                    break;
                case "11":
                    ctv_play_prefer_3.setChecked(true);
                    break;
                case "12":
                    ctv_play_prefer_4.setChecked(true);
                    break;
                case "13":
                    ctv_play_prefer_5.setChecked(true);
                    break;
                case "14":
                    ctv_play_prefer_6.setChecked(true);
                    break;
                case "15":
                    ctv_play_prefer_7.setChecked(true);
                    break;
            }
        }
        /** 設定小孩的資料(如果有的話，直接設定) */
        int childNumber = 0;

        // A stored child record is comma-separated: [0] member id, [1] name, [2] gender string,
        // [3] birthday in send format. An empty record leaves that child's fields untouched.
        String child_1 = SharePreferencesUtility.getChild1(mContext, SharedFunctions.mChild1);
        if (child_1.equals("") == false) {
            ed_member_id_child_1.setText(child_1.split(",")[0]);
            ed_name_child_1.setText(child_1.split(",")[1]);
            // Field [2] equal to the male string selects the male button, and any other value
            // selects female. The matching English string is stored for the submit.
            if (child_1.split(",")[2].equals(male)) {
                if (bt_gender_male_child_1 == null) {
                    return;
                }
                sw_gender_string_child_1 = getResources().getString(R.string.text_gender_male_en);
                bt_gender_male_child_1.setSelected(true);
            }
            else {
                if (bt_gender_female_child_1 == null) {
                    return;
                }
                sw_gender_string_child_1 = getResources().getString(R.string.text_gender_female_en);
                bt_gender_female_child_1.setSelected(true);
            }
            if (ed_birthday_child_1 == null) {
                return;
            }
            // The stored birthday is already in send format, so it is kept as is and only
            // reformatted for display.
            sendBirthday_child_1 = child_1.split(",")[3];
            ed_birthday_child_1.setText(StringParser.rebuildTheBirthdayString(child_1.split(",")[3]));
            // Each non-empty stored record adds one to the count, whatever its position.
            childNumber++;
        }

        String child_2 = SharePreferencesUtility.getChild2(mContext, SharedFunctions.mChild2);
        if (child_2.equals("") == false) {
            ed_member_id_child_2.setText(child_2.split(",")[0]);
            // Counted the same way as child 1, only earlier in the block.
            childNumber++;
            ed_name_child_2.setText(child_2.split(",")[1]);
            if (child_2.split(",")[2].equals(male)) {
                if (bt_gender_male_child_2 == null) {
                    return;
                }
                sw_gender_string_child_2 = getResources().getString(R.string.text_gender_male_en);
                bt_gender_male_child_2.setSelected(true);
            }
            else {
                if (bt_gender_female_child_2 == null) {
                    return;
                }
                sw_gender_string_child_2 = getResources().getString(R.string.text_gender_female_en);
                bt_gender_female_child_2.setSelected(true);
            }
            if (ed_birthday_child_2 == null) {
                return;
            }
            sendBirthday_child_2 = child_2.split(",")[3];
            ed_birthday_child_2.setText(StringParser.rebuildTheBirthdayString(child_2.split(",")[3]));

        }

        String child_3 = SharePreferencesUtility.getChild3(mContext, SharedFunctions.mChild3);
        if (child_3.equals("") == false) {
            ed_member_id_child_3.setText(child_3.split(",")[0]);
            childNumber++;
            // The third section is shown directly. The count set below shows it too when three
            // records exist.
            ll_child_3.setVisibility(View.VISIBLE);
            ed_name_child_3.setText(child_3.split(",")[1]);
            if (child_3.split(",")[2].equals(male)) {
                if (bt_gender_male_child_3 == null) {
                    return;
                }
                sw_gender_string_child_3 = getResources().getString(R.string.text_gender_male_en);
                bt_gender_male_child_3.setSelected(true);
            }
            else {
                if (bt_gender_female_child_3 == null) {
                    return;
                }
                sw_gender_string_child_3 = getResources().getString(R.string.text_gender_female_en);
                bt_gender_female_child_3.setSelected(true);
            }
            if (ed_birthday_child_3 == null) {
                return;
            }
            sendBirthday_child_3 = child_3.split(",")[3];
            ed_birthday_child_3.setText(StringParser.rebuildTheBirthdayString(child_3.split(",")[3]));
        }

        // Setting the text fires the TextWatcher, which shows the matching child sections. Two
        // stored children give "2", so the first two sections become visible.
        ed_child_number.setText(String.valueOf(childNumber));

        /** 監聽【送出】、【未更動】、【照片】 */
        if (bt_send == null) {
            return;
        }
        // A new MyOnClickListener is created for each of the three buttons, holding the current
        // mContext.
        bt_send.setOnClickListener(new MyOnClickListener(mContext)); // 【送出】

        if (bt_reset == null) {
            return;
        }
        bt_reset.setOnClickListener(new MyOnClickListener(mContext)); // 【未更動】

        if (bt_profile_upload == null) {
            return;
        }
        bt_profile_upload.setOnClickListener(new MyOnClickListener(mContext)); // 【照片】

        /** 偵測會員的性別，打勾其中一方 */
        if (mContext == null) {
            return;
        }
        // Exactly one member gender button is selected. A stored value other than the male string,
        // including an empty one, selects female.
        String sex = SharePreferencesUtility.getMemberGender(mContext, SharedFunctions.mMemberGender); // 會員性別(male, female)
        if (sex.equals(male)) {
            if (bt_gender_male == null) {
                return;
            }
            bt_gender_male.setSelected(true); // 性別：男
        }
        else {
            if (bt_gender_female == null) {
                return;
            }
            bt_gender_female.setSelected(true); // 性別：女
        }
    }

    /**
     * Shows a spinner-only date picker in a dialog. On confirm, it writes the chosen date in send
     * format to the field picked by childIndex and writes the display text to editText.
     */
    private void alertDatePicker(final Context context, final EditText editText, final String childIndex) {
        /** 彈出日期選取器 */

        LayoutInflater lif = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = lif.inflate(R.layout.item_add_member_date_picker, null, false);

        // The current date string is read by position: characters 0 to 4, 4 to 6 and 6 to 8, so it
        // must be at least eight characters long.
        String currentDate = CalendarData.getCurrentDate();
        String currentYear = currentDate.substring(0, 4);
        String currentMonth = currentDate.substring(4, 6);
        String currentDay = currentDate.substring(6, 8);
        final BaseDatePicker datePicker = (BaseDatePicker) view.findViewById(R.id.picker_add_member_date_picker);
        // The latest selectable date is today's month and day at 00:00:00 in the year returned by
        // getAddMemberMinYearChild.
        long max_date = CalendarData.formatDateToMillisSec(CalendarData.getAddMemberMinYearChild(), currentMonth, currentDay, "00", "00", "00");
        datePicker.setMaxDate(max_date);
        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);
        // Blocking descendant focus keeps the spinners' text fields from taking focus, so the
        // keyboard does not open and a date can only be set by scrolling.
        datePicker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        new AlertDialog.Builder(context)
                .setView(view)
                .setTitle(SwitchLanguage.SwitchLanguage(context, "string", "add_member_birthday_date_picker_title"))
                .setPositiveButton(SwitchLanguage.SwitchLanguage(context, "string", "text_complete"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // DatePicker months start at 0, so 1 is added before formatting.
                                int month = datePicker.getMonth() + 1;
                                int day = datePicker.getDayOfMonth();
                                int year = datePicker.getYear();
                                CalendarData aa = new CalendarData();
                                // Removes the " / " separators from the cutDate result. Characters
                                // 0 to 4 are then treated as the year part and characters 4 to 8
                                // as the month-and-day part.
                                String date = aa.cutDate(month, day, year).replace(" / ", "");
                                String dateYear = date.substring(0, 4);
                                String dateMonthNDay = date.substring(4, 8);

                                Log.d("###", "partA = " + dateYear +
                                            "/partB = " + dateMonthNDay);
                                // An unknown index leaves -1, so no send field is written,
                                // although the display text is still set below.
                                int childINT = -1;

                                switch (childIndex) {
                                    case "0":
                                        childINT = 0;
                                        break;
                                    case "1":
                                        childINT = 1;
                                        break;
                                    case "2":
                                        childINT = 2;
                                        break;
                                    case "3":
                                        childINT = 3;
                                        break;
                                }
                                switch (childINT) {
                                    case 0:
                                        // The send format puts the last four characters first: a
                                        // compact date ABCDEFGH is stored as EFGHABCD. The child
                                        // cases below use the same format.
                                        sendBirthday = dateMonthNDay + dateYear;
                                        Log.d("###", "sendBirthday = " + sendBirthday);
                                        break;
                                    case 1:
                                        sendBirthday_child_1 = dateMonthNDay + dateYear;
                                        Log.d("###", "sendBirthday_child_1 = " + sendBirthday_child_1);
                                        break;
                                    case 2:
                                        sendBirthday_child_2 = dateMonthNDay + dateYear;
                                        Log.d("###", "sendBirthday_child_2 = " + sendBirthday_child_2);
                                        break;
                                    case 3:
                                        sendBirthday_child_3 = dateMonthNDay + dateYear;
                                        Log.d("###", "sendBirthday_child_3 = " + sendBirthday_child_3);
                                        break;
                                }

                                // Splits dateYear into its first and last two characters for the
                                // display text.
                                String day_2 = dateYear.substring(0, 2);
                                String month_2 = dateYear.substring(2, 4);

                                if (editText == null) {
                                    return;
                                }
                                // A compact date ABCDEFGH is shown as "EFGH / AB / CD".
                                editText.setText(dateMonthNDay + " / " + day_2 + " / " + month_2);

                                // Closes the dialog after the values are stored.
                                dialog.cancel();
                            }
                        })
                .create()
                .show();
    }

    /**
     * Fills mContext and mActivity if they are null, then registers both receivers through
     * BroadcastMSG each time the fragment resumes. This is paired with the unregistering in
     * onStop.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        // A server result for the update arrives here as API_RESPONSE_CODE_SUCCESS and continues
        // in apiResponseCodeSuccess.
        BroadcastMSG.registerAppReceiver(mContext,
                apiResponseCodeSuccess,
                new IntentFilter("API_RESPONSE_CODE_SUCCESS"));

        BroadcastMSG.registerAppReceiver(mContext,
                reloginResponse,
                new IntentFilter("LOGIN_STATUS"));
    }

    /**
     * Unregisters both receivers from mContext, matching the two registrations in onResume.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (apiResponseCodeSuccess != null) {
            mContext.unregisterReceiver(apiResponseCodeSuccess);
        }

        if (reloginResponse != null) {
            mContext.unregisterReceiver(reloginResponse);
        }

    }

    /**
     * Runs after onCreateView has bound the views. It sets the page name through ViewControl,
     * hides the shared page-name text, shows the small logo, and then fills the form.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) {
            mContext = getContext();
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }

        // The page name is resolved through SwitchLanguage with mActivity and then read through
        // mContext's resources.
        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mActivity, "string", "page_modify_info")));

        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        // setViews must come after the view binding because it writes into the bound fields and
        // attaches the send, reset and upload listeners.
        setViews();
    }
}
