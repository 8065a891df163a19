/*
 * Builds a non-cancelable alert dialog that reports the result of a receipt scan or a QR scan.
 * newInstance copies the caller's flag, texts, bundle and listener into public fields, not into
 * fragment arguments. onCreateDialog picks one of four layouts from QRCodeOrNot, mBundle and
 * mResultCode, and looks up localized strings by resource name through SwitchLanguage. Each
 * positive button first notifies the listener if one is set, then may leave the screen or send the
 * user to MainActivity. setRetainInstance keeps those fields alive across configuration changes,
 * and onDestroy drops them.
 */
package com.selnetix.chiefpos_trk.ScannerUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.selnetix.chiefpos_trk.Activity.MainActivity;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.R;

import java.util.HashMap;

public class MessageDialogFragment extends DialogFragment {

    /**
     * Dialog主要都靠這個Listener
     * 因為與fragment和activity之間有確定的關係，透過此Listener，可以使fragment與activity進行資訊傳遞
     */
    public interface MessageDialogListener {

        /**
         * Called from every positive button before any navigation, while the host activity is
         * still running; it gets this fragment so the listener can read its fields, for example
         * through getResultCode.
         */
        void onDialogPositionClick(DialogFragment dialog);
    }

    /**
     * Set only by newInstance and never saved in a Bundle, so it survives a configuration change
     * only because the instance is retained.
     */
    public MessageDialogListener mListener;

    /**
     * False selects the receipt-result layout; true selects one of the QR layouts.
     */
    public boolean QRCodeOrNot;

    /**
     * Must be non-null when the dialog is built or clicked, because onCreateDialog and the click
     * handlers call equals or contains on it.
     */
    public String mResultCode = "";

    /**
     * In the receipt layout onCreateDialog rewrites this field in place with a label prefix before
     * using it as the message head.
     */
    public String mResult;

    public String mTitle;

    /**
     * Only read when a receipt query fails, where ErrorData.buildErrorMsg combines it with
     * mResultCode.
     */
    public String errorMsg = "";

    /**
     * Receipt success reads "ReceiptScanGainPoint" from it; QR mode reads the serializable
     * "QRCodeScanResult", and a null bundle in QR mode selects the generic error dialog.
     */
    public Bundle mBundle;


    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public MessageDialogFragment() {
    }


    public static MessageDialogFragment newInstance(Boolean QRCodeOrNot, String mTitle, String result, String code, String errorMsg, Bundle bundle, MessageDialogListener listener) {
        MessageDialogFragment messageDialogFragment = new MessageDialogFragment();
        messageDialogFragment.QRCodeOrNot = QRCodeOrNot;
        messageDialogFragment.mTitle = mTitle;
        messageDialogFragment.mResult = result;
        messageDialogFragment.mResultCode = code;
        messageDialogFragment.errorMsg = errorMsg;
        messageDialogFragment.mBundle = bundle;
        messageDialogFragment.mListener = listener;
        return messageDialogFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, a recreated fragment would come back with default field values and no
        // listener, since newInstance never stores them as arguments.
        this.setRetainInstance(true);


    }

    @Override
    @SuppressWarnings("all")
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (!QRCodeOrNot) {
            // SwitchLanguage maps a resource type and name to an id, which is then resolved
            // against this context.
            String ScanCompleteTemp = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_scan_complete"));
            String SureTemp = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_sure"));

            builder.setTitle(ScanCompleteTemp)
                    .setCancelable(false)
                    .setPositiveButton(SureTemp, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (getListener(MessageDialogFragment.this) != null) {
                                getListener(MessageDialogFragment.this).onDialogPositionClick(MessageDialogFragment.this);
                            }

                            // The code is read at click time. With "00" the activity goes back
                            // once. With "14" it goes back, clears member data and restarts at
                            // MainActivity. Any other code only closes the dialog.
                            if (getResultCode(MessageDialogFragment.this).equals("00")) {
                                getActivity().onBackPressed();
                            } else if (getResultCode(MessageDialogFragment.this).equals("14")) {
                                getActivity().onBackPressed();

                                // Cleared before MainActivity starts, so the new screen does not
                                // see the old member info.
                                MemberInfoData.clearData(getActivity());

                                Intent intent = new Intent();
                                intent.setClass(getActivity(), MainActivity.class);
                                getActivity().startActivity(intent);
                                getActivity().finish();
                            }
                        }
                    });

            String scan_resultTemp = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_scan_result"));
            // For example, a label "Result" and a result "ABC" give "Result:ABC\n\n", and the
            // outcome text is appended below.
            mResult = scan_resultTemp + ":" + mResult + "\n\n";

            // 單據查詢結果
            if (mResultCode.equals("00")) { // 成功

                // Formatted into the success template as its argument; the bundle must be non-null
                // here or getString cannot be called.
                String ReceiptScanGainPoint = mBundle.getString("ReceiptScanGainPoint");

                String UpdateTemp = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_qrcode_update_success"),ReceiptScanGainPoint);
                builder.setMessage(mResult + UpdateTemp);


            } else {
                // 失敗
                builder.setMessage(mResult + ErrorData.buildErrorMsg(mResultCode, errorMsg));
            }


        } else {
            // With no bundle in QR mode, the fixed code "1001" sits between the rescan text and
            // the give-up text, and the button only goes back.
            if (mBundle == null) {
                String errorRescanTemp = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_qrcode_error_1"));
                String errorGiveUpTemp = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_qrcode_error_2"));
                String SureGiveUpTemp = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_sure_to_send"));
                String ErrorTitleTemp = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_error_happen"));
                builder.setTitle(ErrorTitleTemp)
                        .setCancelable(false)
                        .setMessage(errorRescanTemp + "1001" + "\n\n" + errorGiveUpTemp)
                        .setPositiveButton(SureGiveUpTemp, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                if (getListener(MessageDialogFragment.this) != null) {
                                    getListener(MessageDialogFragment.this).onDialogPositionClick(MessageDialogFragment.this);
                                }
                                getActivity().onBackPressed();
                            }
                        });
            } else {
                // If item is null or empty, nothing is set on the builder, so a blank dialog is
                // created without setCancelable(false).
                HashMap<String, String> item = (HashMap<String, String>) mBundle.getSerializable("QRCodeScanResult");
                if (mResultCode.equals("00")) { // 成功

                    if (item != null) {
                        if (item.size() > 0) {

                            String tag = item.get("tag");

                            // A non-empty tag such as "A1" gives "\n兌換成功！\n\n"; a null or empty
                            // tag leaves only the three line breaks.
                            String message = "\n" + (tag != null && !tag.equals("") ? "兌換成功！" : "") + "\n\n";

                            String close = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_close"));

                            // The title is a fixed resource id, not resolved through
                            // SwitchLanguage like the other texts.
                            builder.setTitle(R.string.lucky_game_alert_winning_text_1)
                                    .setMessage(message)
                                    .setCancelable(false)
                                    .setPositiveButton(close, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            if (getListener(MessageDialogFragment.this) != null) {
                                                getListener(MessageDialogFragment.this).onDialogPositionClick(MessageDialogFragment.this);
                                            }
                                            getActivity().onBackPressed();

                                        }
                                    });
                            if (tag != null) {
                                tag.equals("");
                            }
                        }
                    }

                } else { // 失敗


                    String ErrorTemp = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_qrcode_error_1"));
                    String GiveUpTemp = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_qrcode_error_2"));
                    String SureGiveUpTemp = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_sure_to_send"));
                    String ErrorTitleTemp = getContext().getResources().getString(SwitchLanguage.SwitchLanguage(getContext(),"string","text_error_happen"));

                    // The two localized texts become part of the format pattern, so a '%' in them
                    // would be read as a format specifier. For example, "Error " plus code "05"
                    // gives "Error 05\n\n" followed by the give-up text.
                    String message = String.format(ErrorTemp + "%s" + "\n\n" + GiveUpTemp, mResultCode);

                    builder.setTitle(ErrorTitleTemp)
                            .setMessage(message)
                            .setCancelable(false)
                            .setPositiveButton(SureGiveUpTemp, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (getListener(MessageDialogFragment.this) != null) {
                                        getListener(MessageDialogFragment.this).onDialogPositionClick(MessageDialogFragment.this);
                                    }

                                    // This uses contains, not equals, so a code such as "140" also
                                    // clears member data and restarts MainActivity.
                                    if (getResultCode(MessageDialogFragment.this).contains("14")) {
                                        dialog.dismiss();
                                        getActivity().onBackPressed();

                                        MemberInfoData.clearData(getActivity());

                                        Intent intent = new Intent();
                                        intent.setClass(getActivity(), MainActivity.class);
                                        getActivity().startActivity(intent);
                                        getActivity().finish();
                                    } else {
                                        getActivity().onBackPressed();
                                    }
                                }
                            });
                }
            }


        }
        return builder.create();
    }


    /**
     * Static accessors read the live fields, so click handlers see the values held at click time.
     */
    public static MessageDialogListener getListener(MessageDialogFragment dialog) {
        return dialog.mListener;
    }

    public static String getResultCode(MessageDialogFragment dialog) {
        return dialog.mResultCode;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // With a retained instance this runs only when the fragment is really destroyed, not on
        // rotation; dropping mListener releases whatever object the caller passed in.
        mTitle = null;
        mResult = null;
        mResultCode = null;
        errorMsg = null;
        mBundle = null;
        mListener = null;
    }


}
