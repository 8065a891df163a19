/*
 * Shows a full-screen ZBar camera view, reads barcodes and QR codes, and routes each decoded text
 * to one of four actions chosen by flags copied from ViewControl when the view is created.
 * handleResult plays a sound and posts the text to the handler with code 2 (QR flag), 3
 * (ScanActivity flag), 4 (cheque write-off flag) or 1 (no flag), in that priority. Codes 1, 2 and
 * 4 start background posts, while code 3 hands the text to MainActivity. Two broadcast receivers,
 * registered in onResume and unregistered in onPause, show results in dialogs. Dialogs opened by
 * showMessageDialog share one tag so onPause can close them, and confirming one resumes the camera
 * preview.
 */
package com.selnetix.chiefpos_trk.ScannerUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Activity.MainActivity;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.ChequeScanWriteOffAsync;
import com.selnetix.chiefpos_trk.PostAsync.ReceiptDetailUpdateAsync;
import com.selnetix.chiefpos_trk.PostAsync.SendQRCodeAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class FullScannerFragment extends BaseFragment implements ZBarScannerView.ResultHandler {
    /**
     * Bundle keys read back in onCreateView to restore flash, focus, format and camera choices.
     */
    public static final String FLASH_STATE = "FLASH_STATE";
    public static final String AUTO_FOCUS_STATE = "AUTO_FOCUS_STATE";
    public static final String SELECTED_FORMATS = "SELECTED_FOEMATS";
    public static final String CAMERA_ID = "CAMERA_ID";

    public Context mContext;
    public Activity mActivity;

    public TextView tv_scanner_remind_text;

    public ZBarScannerView mScannerView;
    public boolean mFlash;
    public boolean mAutoFocus;
    /**
     * Positions into BarcodeFormat.ALL_FORMATS, not format objects; null means every format once
     * setupFormats has run.
     */
    public ArrayList<Integer> mSelectedIndices;
    /**
     * Value given to startCamera in onResume; -1 is used whenever no saved state exists.
     */
    public int mCameraId = -1;

    /**
     * These three flags are copied once in onCreateView and decide which handler code a scan is
     * sent with, checked in this field order.
     */
    public boolean scanFromQRCode;//是否為QR CODE回來
    public boolean scanFromScanActivity;//是否為ScanActivity回來
    public boolean scanComeFromChequeWriteOff;//是否為cheque的writeOff回來

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * created the fragment; msg.what is the routing code set in handleResult and msg.obj is the
     * scanned text.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String receiptDetailSettleBarCode = (String) msg.obj;
                    // The context is cleared in onDestroy, so a message that arrives afterwards is
                    // dropped here.
                    if (mContext == null) break;
                    String accountID = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String accountPW = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    ReceiptDetailUpdateAsync receiptDetailUpdateAsync = new ReceiptDetailUpdateAsync(mContext, accountPW, accountID, receiptDetailSettleBarCode);
                    receiptDetailUpdateAsync.execute();
                    break;
                case 2:
                    String QRBarCodeString = (String) msg.obj;
                        // Only text that starts with "QR" after trimming and holds a comma is sent
                        // to the server; anything else is shown in a dialog.
                        if(QRBarCodeString.trim().startsWith("QR") && QRBarCodeString.contains(",")){
                            String QRCodeString = QRBarCodeString.trim();
                            // Drops the two-letter prefix; for "QR3,abc" this leaves "3,abc".
                            String QRCodeString2 = QRCodeString.substring(2, QRCodeString.length());
                            // The -1 limit keeps trailing empty parts, so "3,abc" gives
                            // ["3","abc"] and "3," gives ["3",""]; the comma check above
                            // guarantees index 1 exists, and with "3,a,b" only "a" becomes the
                            // link.
                            String[] QRCodeString3 = QRCodeString2.split(",", -1);
                            String extraTimes = QRCodeString3[0];
                            String QRLink = QRCodeString3[1];

                            if (mContext == null) break;
                            String accountID2 = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                            String accountPW2 = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                            SendQRCodeAsync sendQRCodeAsync = new SendQRCodeAsync(mContext, accountPW2, accountID2, extraTimes, QRLink);
                            sendQRCodeAsync.execute();
                        }else {
                            // The empty error code makes showMessageDialog pick the failure title.
                            showMessageDialog(scanFromQRCode, QRBarCodeString,"", "", null);
                        }
                    break;
                case 3:
                    String receiptDetailSettleBarCode2 = (String) msg.obj;
                    // No server call and no dialog here: the text goes to MainActivity as an extra
                    // and this activity closes.
                    Intent settleCashIntent = new Intent(mActivity, MainActivity.class);
                    settleCashIntent.putExtra("ScanActivity",1);
                    settleCashIntent.putExtra("ScanActivityURL",receiptDetailSettleBarCode2);
                    startActivity(settleCashIntent);
                    mActivity.finish();
                    break;
                case 4:
                    String chequeWriteOffResult = (String) msg.obj;
                    if (mContext == null) break;
                    String accountID3 = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    String accountPW3 = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
                    // The write-off target comes from the host activity's launch intent, so that
                    // activity must carry this extra.
                    String receiveGUID = mActivity.getIntent().getStringExtra("T5549");
                    ChequeScanWriteOffAsync chequeScanWriteOffAsync = new ChequeScanWriteOffAsync(mContext,receiveGUID,chequeWriteOffResult);
                    chequeScanWriteOffAsync.execute();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives RECEIPT_UPDATE_RESULT broadcasts; the QR flag decides whether the intent is read as
     * a QR result map or as a receipt result with points.
     */
    public BroadcastReceiver getReceiptUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(scanFromQRCode) {
                String apiResponseCode = intent.getStringExtra("ApiResponseCode");
                HashMap<String, String> QRCodeScanResult = (HashMap<String, String>) intent.getSerializableExtra("QRCodeScanResult");

                // A non-empty result map counts as success regardless of the response code.
                if (QRCodeScanResult != null && QRCodeScanResult.size() > 0) {

                    Bundle dialogData = new Bundle();
                    dialogData.putString("ApiResponseCode", apiResponseCode);
                    dialogData.putSerializable("QRCodeScanResult",QRCodeScanResult);

                    showMessageDialog(scanFromQRCode,"", apiResponseCode, "", dialogData);//QR Code成功傳送


                } else {
                    String apiResponseErrorMessage = intent.getStringExtra("ApiResponseErrorMsg");
                    // Normalises a null message to "" before it is passed to
                    // ErrorData.buildErrorMsg.
                    if (apiResponseErrorMessage == null || apiResponseErrorMessage.equals("")) {
                        apiResponseErrorMessage = "";
                    }
                    String receiptTitleText = getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_error_happen"));
                    String buttonText = getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_sure"));
                    String errorMsg = ErrorData.buildErrorMsg(apiResponseCode, apiResponseErrorMessage );

                    // Uses a plain AlertDialog rather than showMessageDialog, so it has no tag, is
                    // not closed in onPause, and its button closes the activity instead of
                    // resuming the camera.
                    new AlertDialog.Builder(mContext)
                            .setTitle(receiptTitleText)
                            .setMessage(errorMsg)
                            .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The activity reference is nulled in onDestroy, so the button
                                    // may be pressed after it is gone.
                                    if(mActivity == null ) return;
                                    mActivity.finish();
                                }
                            })
                            .show();

                }
            } else {

                String apiResponseCode = intent.getStringExtra("ApiResponseCode");
                String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");

                String myReceiveScanResult = intent.getStringExtra("ReceiptScanResult");
                String myReceiveScanGainPoint = intent.getStringExtra("ReceiptScanGainPoint");
                // Only code "00" counts as success; the dialog bundle then carries the result text
                // and gained points for MessageDialogFragment.
                if (apiResponseCode.equals("00")) {

                    Bundle dialogData = new Bundle();
                    dialogData.putString("ApiResponseCode", apiResponseCode);
                    dialogData.putString("ReceiptScanResult", myReceiveScanResult);
                    dialogData.putString("ReceiptScanGainPoint", myReceiveScanGainPoint);

                    showMessageDialog(scanFromQRCode,myReceiveScanResult, apiResponseCode, "", dialogData);
                } else {

                    showMessageDialog(scanFromQRCode, myReceiveScanResult, apiResponseCode, apiResponseErrorMsg, null);

                    // On failure the reminder text view also shows the built error message, when
                    // onResume has fetched it.
                    if(tv_scanner_remind_text == null ) return;
                    tv_scanner_remind_text.setText(ErrorData.buildErrorMsg(apiResponseCode, apiResponseErrorMsg));
                }
            }
        }
    };

    /**
     * Receives GET_CHEQUE_WRITEOFF_RESULT broadcasts; on both success and failure the dialog's
     * button closes the host activity.
     */
    public BroadcastReceiver chequeWriteOff = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            if(apiResponseCode.equals("00")){
                String confirmText = getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_remind"));
                String buttonText = getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_sure"));

                new AlertDialog.Builder(mContext)
                        .setTitle(confirmText)
                        .setMessage("核銷成功")
                        .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if(mActivity == null ) return;
                                mActivity.finish();
                            }
                        })
                        .show();

            } else {
                String apiResponseErrorMessage = intent.getStringExtra("ApiResponseErrorMsg");
                if (apiResponseErrorMessage == null || apiResponseErrorMessage.equals("")) {
                    apiResponseErrorMessage = "";
                }

                String receiptTitleText = getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_error_happen"));
                String buttonText = getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_sure"));
                String errorMsg = ErrorData.buildErrorMsg(apiResponseCode, apiResponseErrorMessage );

                new AlertDialog.Builder(mContext)
                        .setTitle(receiptTitleText)
                        .setMessage(errorMsg)
                        .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                if(mActivity == null ) return;
                                mActivity.finish();
                            }
                        })
                        .show();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        if (mContext == null)
            mContext = getContext();
        if (mActivity == null)
            mActivity = getActivity();

        // Flags are read at view creation, so ViewControl must be set before this fragment is
        // created.
        scanFromQRCode = ViewControl.scanComeFromQRcodeOrNot;
        scanFromScanActivity = ViewControl.scanComeFromScanActivity;
        scanComeFromChequeWriteOff = ViewControl.scanComeFromChequeWriteOff;

        mScannerView = new ZBarScannerView(mContext);

        // Restores earlier choices when saved state exists; otherwise starts with flash off,
        // autofocus on, all formats and camera -1.
        if (savedInstanceState != null) {
            mFlash = savedInstanceState.getBoolean(FLASH_STATE, false);
            mAutoFocus = savedInstanceState.getBoolean(AUTO_FOCUS_STATE, true);
            mSelectedIndices = savedInstanceState.getIntegerArrayList(SELECTED_FORMATS);
            mCameraId = savedInstanceState.getInt(CAMERA_ID, -1);
        } else {
            mFlash = false;
            mAutoFocus = true;
            mSelectedIndices = null;
            mCameraId = -1;
        }
        // Must run after mScannerView exists and after mSelectedIndices is set, since it reads the
        // indices and pushes formats to the view.
        setupFormats();
        return mScannerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // References are cleared so later handler messages, receivers and dialog callbacks see
        // null and stop.
        mActivity = null;
        mContext = null;
        mScannerView = null;
        mSelectedIndices = null;
        mCameraId=0;
        tv_scanner_remind_text = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The reminder text view and switch button belong to the host layout and are fetched from
        // ViewControl, so they must be set there before resume.
        tv_scanner_remind_text = ViewControl.tv_scanner_remind_text;
        ViewControl.bt_scanner_switch.setOnClickListener(new MyOnClickListener());

        // Receivers are registered on each resume and unregistered in onPause, keeping them active
        // only while visible.
        BroadcastMSG.registerAppReceiver(mContext, getReceiptUpdate, new IntentFilter("RECEIPT_UPDATE_RESULT"));
        BroadcastMSG.registerAppReceiver(mContext, chequeWriteOff, new IntentFilter("GET_CHEQUE_WRITEOFF_RESULT"));
        // The result handler is set before the camera starts so the first decoded frame reaches
        // handleResult.
        mScannerView.setResultHandler(this);
        // Flash and focus are applied after startCamera, each resume, using the values kept in the
        // fields.
        mScannerView.startCamera(mCameraId);
        mScannerView.setFlash(mFlash);
        mScannerView.setAutoFocus(mAutoFocus);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getReceiptUpdate != null)
            mContext.unregisterReceiver(getReceiptUpdate);
        if(chequeWriteOff != null)
            mContext.unregisterReceiver(chequeWriteOff);
        if(mScannerView != null)
            mScannerView.stopCamera();
        // Dismisses any scan dialog still open under the shared tag.
        closeMessageDialog();
    }

    /**
     * Turns the stored index list into BarcodeFormat objects; a null or empty list is first filled
     * with every index, so with N known formats it becomes 0 to N-1.
     */
    public void setupFormats() {
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        if(mSelectedIndices == null || mSelectedIndices.isEmpty()) {
            mSelectedIndices = new ArrayList<Integer>();
            for(int i = 0; i < BarcodeFormat.ALL_FORMATS.size(); i++) {
                mSelectedIndices.add(i);
            }
        }

        for(int index : mSelectedIndices) {
            formats.add(BarcodeFormat.ALL_FORMATS.get(index));
        }
        // Formats are applied only when the view exists; the index list is kept either way.
        if(mScannerView != null) {
            mScannerView.setFormats(formats);
        }
    }

    @Override
    public void handleResult(Result rawResult) {
        try {
            // This return leaves handleResult entirely, not just the try block, so a scan arriving
            // after onDestroy is never dispatched.
            if (mContext == null) return;
            // Failures while playing the default notification sound are caught and logged so the
            // scan is still routed.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(mContext,notification);
            r.play();
        } catch (Exception e){
            e.printStackTrace();
        }

        Log.d("###", "result.getText() = " + rawResult.getContents());

        // The order of these checks sets priority when more than one flag is true: QR, then
        // ScanActivity, then cheque write-off, then receipt update as the default.
        if (scanFromQRCode) {
            Message qrCodeMsg = handler.obtainMessage(2,rawResult.getContents());
            handler.sendMessage(qrCodeMsg);
        } else if (scanFromScanActivity){
            Message scanActivityMsg = handler.obtainMessage(3,rawResult.getContents());
            handler.sendMessage(scanActivityMsg);
        } else if(scanComeFromChequeWriteOff){
            Message chequeMsg = handler.obtainMessage(4,rawResult.getContents());
            handler.sendMessage(chequeMsg);
        } else {
            Message message = handler.obtainMessage(1,rawResult.getContents());
            handler.sendMessage(message);
        }
    }

    /**
     * Uses the same tag that showMessageDialog passes to show, so only those dialogs are found.
     */
    public void closeMessageDialog() {
        closeDialog(FullScannerFragment.class.getName());
    }

    public void closeDialog(String dialogName) {
        // Looks up the dialog by tag in the activity's support fragment manager and does nothing
        // when none is showing.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(dialogName);
        if(fragment != null) {
            fragment.dismiss();
        }
    }

    /**
     * The title depends only on errorMsg: "00" gives the result title, any other value, including
     * "", gives the failure title.
     */
    public void showMessageDialog(boolean scanFromQRCode, String message, String errorMsg, String errorMsg2, Bundle dialogData) {
        String ruleTitle = getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_error_happen"));
        ruleTitle = getResources().getString(SwitchLanguage.SwitchLanguage(mContext,"string","text_error_happen"));
        String title = "";
        if(errorMsg.equals("00"))
            title = "掃描結果";
        else
            title = "掃描失敗";
        // Gets a ScannerMessageDialogListener so confirming the dialog restarts the scanner
        // preview.
        DialogFragment fragment = MessageDialogFragment.newInstance(scanFromQRCode, title, message, errorMsg, errorMsg2, dialogData, new ScannerMessageDialogListener());
        fragment.show(getActivity().getSupportFragmentManager(), FullScannerFragment.class.getName());
    }

    /**
     * Callback from MessageDialogFragment; resuming the preview with this fragment as handler lets
     * the next code be read.
     */
    public class ScannerMessageDialogListener implements MessageDialogFragment.MessageDialogListener {
        private ScannerMessageDialogListener() {}

        @Override
        public void onDialogPositionClick(DialogFragment dialog) {
            if(mScannerView == null ) return;
            mScannerView.resumeCameraPreview(FullScannerFragment.this);
        }
    }

    /**按鈕事件*/
    public class MyOnClickListener implements View.OnClickListener {
        private MyOnClickListener() {}

        @Override
        public void onClick(View v) {
            // Only the flash switch button is handled; other ids do nothing.
            int id = v.getId();
            if (id == R.id.bt_scanner_switch) {
                // The flash state toggles even when the view is gone, and onResume applies the
                // stored value next time the camera starts.
                mFlash = !mFlash;
                if(mScannerView == null ) return;
                mScannerView.setFlash(mFlash);
            }
        }
    }
}
