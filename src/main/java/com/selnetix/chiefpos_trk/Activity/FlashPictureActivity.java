/*
 * Splash screen that checks the app version, makes sure a push register id is stored, and then
 * either goes straight to MainActivity or signs the member in with saved credentials. On each
 * resume it registers four broadcast receivers, checks connectivity, and starts a background
 * thread that blocks on GetAppDataAsync to read the server version. A differing version shows a
 * forced-update dialog; otherwise doNormalWork runs on the UI thread. That step either starts a
 * short timer or fetches a Firebase token, then afterGetRegisterId chooses between opening
 * MainActivity and starting MemberLoginAsync. The login result comes back through the LOGIN_STATUS
 * and API_RESPONSE_CODE_FAILED receivers, which dismiss the shared progressDialog and move on.
 */
package com.selnetix.chiefpos_trk.Activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.ConnectUtils.ErrorData;
import com.selnetix.chiefpos_trk.GlobalUtils.AlarmData;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.MemberInfoData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.VersionParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.PostAsync.MemberLoginAsync;
import com.selnetix.chiefpos_trk.R;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.ExecutionException;

/*
 * 閃屏
 */

public class FlashPictureActivity extends AppCompatActivity {

    /**
     * Shared loading dialog, created only while it is null and the activity is not finishing.
     * Dismissing it leaves the reference in place, so a dismissed dialog is not built again;
     * receivers, the timer and onStop all dismiss it through getProgressDialog.
     */
    public ProgressDialog progressDialog;
    /**
     * getRegIdReceiver ignores register-id broadcasts whenever this is null, and onDestroy sets it
     * to null.
     */
    public GcmTimeOut gcmTimeOut;  //GCM逾時器
    public boolean gcmRegistered;  //是否取得GCM Register id成功
    /**
     * Set to true once a version-check thread ends, even after a caught exception, so threads
     * started by later onResume calls return at once.
     */
    public boolean isCheckVersionThreadStop = false;

    //註冊監聽alertBroadCast
    public BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any ALERT_INTENT broadcast leads straight into the login decision, with no check
            // that a register id was stored.
            runAfterGetRegisterId(FlashPictureActivity.this);
        }
    };

    //拿取Register id成功會廣播回來...取得後再進APP
    public BroadcastReceiver getRegIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String regid;
            Bundle bundle = intent.getExtras();
            regid = bundle.getString("regId");

            // The timer is cancelled before the id is saved; with no timer the broadcast is
            // dropped and nothing is stored.
            if(getGcmTimeOut( FlashPictureActivity.this) != null)
                FlashPictureActivity.this.getGcmTimeOut( FlashPictureActivity.this).cancel();
            else
                return;

            gcmRegistered = true;
            //設置GCM
            SharePreferencesUtility.setGcmRegisterid( context,SharedFunctions.mGcmRegisterid, regid);
            runAfterGetRegisterId(FlashPictureActivity.this);
        }
    };

    //會員登入成功
    public BroadcastReceiver mLoginSuccessReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(getProgressDialog( FlashPictureActivity.this) != null)
                FlashPictureActivity.this.getProgressDialog( FlashPictureActivity.this).dismiss();

            // finish() removes the splash from the back stack, so pressing back in MainActivity
            // does not return here.
            Intent startMain = new Intent(context, MainActivity.class);
            startActivity(startMain);
            finish();
        }
    };

    //會員登入失敗
    public BroadcastReceiver getLoginFailed = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(getProgressDialog( FlashPictureActivity.this) != null)
                FlashPictureActivity.this.getProgressDialog( FlashPictureActivity.this).dismiss();

            String apiResponseCode = intent.getStringExtra("ApiResponseCode");
            String apiResponseErrorMsg = intent.getStringExtra("ApiResponseErrorMsg");

            String title = FlashPictureActivity.this.getResources().
                    getString(R.string.text_error_happen);

            // A null or empty server message is passed on as "", leaving ErrorData to build the
            // text from the code alone.
            String errorMsg = ErrorData.buildErrorMsg(apiResponseCode,
                    ((apiResponseErrorMsg != null)&&!apiResponseErrorMsg.equals(""))
                            ? apiResponseErrorMsg:"");

            String sureText = FlashPictureActivity.this.getResources().getString(R.string.text_sure);
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(errorMsg)
                    .setPositiveButton(sureText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Code "14", or any code containing "N" such as "N01", clears the
                            // saved login flag and opens MemberLoginActivity. Any other code, for
                            // example "03", only closes the dialog and this screen.
                            if (apiResponseCode.equals("14")){
                                //錯誤代碼14 , 登出後切回會員登入畫面重新登入
                                SharePreferencesUtility.setLoginStatus(FlashPictureActivity.this, SharedFunctions.mLoginStatus, false);
                                Intent startMain =
                                        new Intent(FlashPictureActivity.this, MemberLoginActivity.class);
                                startActivity(startMain);
                                finish();
                            }else if (apiResponseCode.contains("N")){
                                //若錯誤代碼包含N , 登出 切回會員登入畫面
                                SharePreferencesUtility.setLoginStatus(FlashPictureActivity.this, SharedFunctions.mLoginStatus, false);
                                Intent startMain =
                                        new Intent(FlashPictureActivity.this, MemberLoginActivity.class);
                                startActivity(startMain);
                                finish();
                            }else{
                                dialog.dismiss();
                                finish();
                            }
                        }
                    })
                    .show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash_picture);
        // Both merchant index preferences are reset to 0 on every creation of the splash.
        SharePreferencesUtility.setMemberMerchantIDIndex(this,SharedFunctions.mMemberMerchantIDIndex, 0);
        SharePreferencesUtility.setShowMerchantIDIndex(this,SharedFunctions.mShowMerchantIDIndex, 0);
        //印出目前連接的url
        getUrl();
        //檢查Activity是否收到GCM(鎖定狀態下)
        receivingGCM();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        gcmTimeOut = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        //BroadCast註冊區
        registerAppReceiver(getRegIdReceiver, new IntentFilter("gcmGetRegIdBroadCast"));
        registerAppReceiver(alarmReceiver, new IntentFilter("ALERT_INTENT"));
        registerAppReceiver(mLoginSuccessReceiver, new IntentFilter("LOGIN_STATUS"));
        registerAppReceiver(getLoginFailed, new IntentFilter("API_RESPONSE_CODE_FAILED"));

        // Runs on every resume, so returning from another app repeats this check; the version
        // thread then stops early because of isCheckVersionThreadStop.
        if(CheckUtils.checkInternetConnection(FlashPictureActivity.this)){
            //網路連線正常之後進行檢查更新
            constraintUpdateVersion();
        }else{
            //網路連線不正常時提示使用者後直接關閉app
            new AlertDialog.Builder(FlashPictureActivity.this)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 this keeps these in-app broadcast actions from being delivered by other
        // apps (BroadcastMSG.registerAppReceiver).
        BroadcastMSG.registerAppReceiver(this, receiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismissing here keeps the dialog window from outliving the screen when another activity
        // is started over it.
        if(getProgressDialog( this) != null)
            getProgressDialog( FlashPictureActivity.this).dismiss();

        //BroadCast註銷區
        if(getLoginFailed != null)
            unregisterReceiver(getLoginFailed);

        if(alarmReceiver != null)
            unregisterReceiver(alarmReceiver);

        if(mLoginSuccessReceiver != null)
            unregisterReceiver(mLoginSuccessReceiver);

        if(getRegIdReceiver != null)
            unregisterReceiver(getRegIdReceiver);
    }

    //註冊GCM時間計數器
    public class GcmTimeOut extends CountDownTimer{
        /**
         * Must be assigned before onFinish runs, since onFinish dereferences it with no null
         * check.
         */
        public FlashPictureActivity activity;
        protected GcmTimeOut() {
            // With a zero duration and interval, a started timer finishes without ticking.
            super(0L, 0L);
        }
        @Override
        public void onTick(long millisUntilFinished) {}

        @Override
        public void onFinish() {
            if(getProgressDialog( activity) != null)
                getProgressDialog( activity).dismiss();

            //註冊如果在這結束前都沒結束就彈出提示
            String regId = SharePreferencesUtility.
                    getGcmRegisterid(activity, SharedFunctions.mGcmRegisterid);
            // The error dialog appears when the stored id is null or empty, or when the activity
            // is finishing. Example: stored id "" shows the dialog, while a non-empty id on a live
            // activity goes straight to the login decision.
            if(!((regId != null)&&!regId.equals("")&&!activity.isFinishing())){
                new AlertDialog.Builder(activity).setCancelable(false)
                        .setTitle(R.string.text_error_happen)
                        .setMessage(R.string.text_get_register_id_failed)
                        .setPositiveButton(R.string.text_understand,
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The OK button recreates a loading dialog only when none is
                                // stored, then continues to the login decision even though no id
                                // was obtained.
                                if(getProgressDialog( activity) == null && !activity.isFinishing())
                                    setProgressDialog( activity,ViewControl.setLoadingDialog( activity));
                                runAfterGetRegisterId(activity);
                            }
                        }).show();
            } else {
                runAfterGetRegisterId(activity);
            }
        }
    }


    //啟動APP以後 , 成功取得Register id後的動作
    private void afterGetRegisterId() {
        SharePreferencesUtility.getGetInFirstTime(this, SharedFunctions.mGetInFirstTime);

        Boolean loginStatus = SharePreferencesUtility.getLoginStatus(this, SharedFunctions.mLoginStatus);
        // Only a saved login flag of true leads to an automatic sign-in; false goes straight to
        // MainActivity.
        if (loginStatus){
            String id = SharePreferencesUtility.getMemberIdNumber(this, SharedFunctions.mMemberIdNumber);
            String pw = SharePreferencesUtility.getMemberLoginPw(this, SharedFunctions.mMemberLoginPw);

            // A missing id or password clears the login flag, and the member enters MainActivity
            // logged out instead of making a login call that cannot succeed.
            if((id == null || id.equals("")) || (pw == null || pw.equals(""))){
                SharePreferencesUtility.setLoginStatus(this, SharedFunctions.mLoginStatus, false);
                Intent startMain = new Intent(this, MainActivity.class);
                startActivity(startMain);
                finish();
            } else {
                //有選記住帳密在線上登入
                MemberLoginAsync memberLoginAsync = new MemberLoginAsync(this, id, pw,"");
                // This branch neither starts an activity nor finishes, so leaving the splash
                // depends on the LOGIN_STATUS and API_RESPONSE_CODE_FAILED receivers registered in
                // onResume.
                memberLoginAsync.execute();
            }
        }else {
            //未有登入進入MainActivity
            Intent startMain = new Intent(this, MainActivity.class);
            startActivity(startMain);
            finish();
        }
    }



    private void constraintUpdateVersion(){

        // The dialog stays up through the version check and is dismissed by the update dialog,
        // doNormalWork or the later login receivers.
        if(progressDialog == null && !this.isFinishing())
            progressDialog = ViewControl.setLoadingDialog(this);

        //強制使用者更新版本
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Guards against a second run when onResume fires again after an earlier check has
                // finished.
                if (getCheckVersionThreadStop(FlashPictureActivity.this))
                    return;

                GetAppDataAsync getAppDataAsync = new
                        GetAppDataAsync(FlashPictureActivity.this, true);
                try {
                    // execute().get() blocks this worker thread until the task ends, which is why
                    // the check runs off the UI thread.
                    String serverVersion = (String) getAppDataAsync.execute().get();
                    //檢查搜尋的資料是否一樣
                    String localVersion = VersionParser.getVersionCode(FlashPictureActivity.this);
                    Log.d("###","localVersion = " + localVersion + " /serverVersion = " + serverVersion);

                    // A server value of "96" is treated as having no version, so it falls through
                    // to normal startup just like null or empty.
                    if ("96".equals(serverVersion)){
                        serverVersion = "";
                    }

                    // An update is forced only when a server version exists and VersionParser
                    // reports it differs from the local one. Example: a null server version goes
                    // to runDoNormalWork.
                    if (((serverVersion != null)&&!serverVersion.equals(""))
                            && !VersionParser.getCompareTheSame(localVersion, serverVersion)) {
                        // The dialog is built via runOnUiThread because views may only be touched
                        // on the main thread, not on this worker.
                        FlashPictureActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(FlashPictureActivity.this);
                                LayoutInflater factory = (LayoutInflater) FlashPictureActivity.this.
                                        getSystemService(LAYOUT_INFLATER_SERVICE);
                                View view = factory.inflate(R.layout.item_version_not_the_same_dialog, null);
                                builder.setView(view);
                                final TextView positionBt = (TextView) view.findViewById(R.id.tv_version_not_the_same_position_bt);
                                final TextView negativeBt = (TextView) view.findViewById(R.id.tv_version_not_the_same_negative_bt);
                                negativeBt.setText(R.string.text_constraint_update_version_cancel);
                                final AlertDialog dialog = builder.create();
                                // Opens app_update_url with ACTION_VIEW without finishing. On
                                // return, onResume starts a new thread that exits at once because
                                // the stop flag is already true.
                                positionBt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        String appUrl = FlashPictureActivity.this.getString(R.string.app_update_url);
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
                                        dialog.dismiss();
                                    }
                                });

                                negativeBt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        //直接關Activity
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                                // Not cancelable, so the user must choose between updating and
                                // closing.
                                dialog.setCancelable(false);
                                if(getProgressDialog( FlashPictureActivity.this) != null)
                                    FlashPictureActivity.this.getProgressDialog( FlashPictureActivity.this).dismiss();

                                dialog.show();
                            }
                        });
                    } else {
                        //當APP版本相同時
                        FlashPictureActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                runDoNormalWork(FlashPictureActivity.this);
                            }
                        });
                    }

                } catch (InterruptedException | ExecutionException e) {
                    // After an exception neither branch runs, so no dialog is changed, yet the
                    // stop flag below is still set.
                    e.printStackTrace();
                }
                // Written from the worker thread after either branch has been posted to the UI
                // thread.
                setCheckVersionThreadStop(FlashPictureActivity.this, true);
            }
        }).start();
    }


    private void doNormalWork() {
        //尚未進來刪除去得禮數的狀態
        MemberInfoData.loginGetPresent = false;
        if (CheckUtils.checkInternetConnection(this)) {
            //檢查有沒有GCM ID, 沒有 => 要求取得GCM Reg ID
            String regId = SharePreferencesUtility.
                    getGcmRegisterid(this, SharedFunctions.mGcmRegisterid);
            // When an id exists, AlarmData's timer takes over with this activity, and this branch
            // does not dismiss progressDialog itself.
            if ((regId != null)&&!regId.equals("")) {
                //1.5秒後進入
                AlarmData.FlashPictureCDTimer alertCDTimer = new AlarmData.FlashPictureCDTimer(FlashPictureActivity.this, 1500, 500);
                alertCDTimer.start();
            }else{
                //沒有Reg id, 取得後直接進入登入動作
                setGCM();
                if (progressDialog != null){
                    progressDialog.dismiss();
                }
                afterGetRegisterId();
            }

        } else {
            // Without a connection the dialog is dismissed before the blocking alert, and
            // confirming it closes the splash.
            if (progressDialog != null){
                progressDialog.dismiss();
            }
            new AlertDialog.Builder(FlashPictureActivity.this).setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            })
                    .setCancelable(false)
                    .show();
        }
    }


    //依ConnectData.isFormat印出連接的url
    public static void getUrl() {
        // Only logs which endpoint ConnectData.isFormat selects; the connection itself is
        // unchanged.
        boolean isFormat;

        isFormat = ConnectData.isFormat;

        if (isFormat) {
            Log.d("###","ConnectData.urlConnect = " + "https://app.example");
        } else {
            Log.d("###","ConnectData.urlTestConnect = " + "http://test.example:7080/AppWebService/");
        }
    }

    //檢查Activity是否收到GCM(鎖定狀態下)
    private void receivingGCM(){
        Intent intent = getIntent();
        if(intent != null){
            String gcmIntentString = intent.getStringExtra("GcmIntentExtras");
            // A non-empty GcmIntentExtras on the launch intent marks that a push message opened
            // the app, so ViewControl can route to news.
            if((gcmIntentString != null)&&!gcmIntentString.equals("")){
                ViewControl.setReceivingGCMToNews(true);
            }
        }
    }

    //設定GCM token
    private void setGCM(){
        // FirebaseInstanceId.getToken returns null when no token has been generated yet. The value
        // is stored as is, so a later launch may again find no usable id.
        String token = FirebaseInstanceId.getInstance().getToken();
        //設置GCM
        SharePreferencesUtility.setGcmRegisterid(this,SharedFunctions.mGcmRegisterid, token);
    }

    /**
     * These static accessors let anonymous classes, the inner timer and worker threads reach
     * instance state through an explicit activity reference.
     */
    public static boolean getCheckVersionThreadStop(FlashPictureActivity flashPictureActivity) {
        return flashPictureActivity.isCheckVersionThreadStop;
    }

    public static boolean setCheckVersionThreadStop(FlashPictureActivity flashPictureActivity, boolean isCheckVersionThreadStop) {
        flashPictureActivity.isCheckVersionThreadStop = isCheckVersionThreadStop;
        return isCheckVersionThreadStop;
    }

    public static ProgressDialog getProgressDialog(FlashPictureActivity flashPictureActivity) {
        return flashPictureActivity.progressDialog;
    }

    /**
     * Returns the value it stored, so a caller can assign and use the dialog in one expression.
     */
    public static ProgressDialog setProgressDialog(FlashPictureActivity flashPictureActivity, ProgressDialog progressDialog) {
        flashPictureActivity.progressDialog = progressDialog;
        return progressDialog;
    }

    public static GcmTimeOut getGcmTimeOut(FlashPictureActivity flashPictureActivity) {
        return flashPictureActivity.gcmTimeOut;
    }

    /**
     * Called from a runOnUiThread runnable, so doNormalWork and its dialogs run on the main
     * thread.
     */
    public static void runDoNormalWork(FlashPictureActivity flashPictureActivity) {
        flashPictureActivity.doNormalWork();
    }

    /**
     * Single entry into the login decision, shared by the alarm receiver, the register-id receiver
     * and both GcmTimeOut paths.
     */
    public static void runAfterGetRegisterId(FlashPictureActivity flashPictureActivity) {
        flashPictureActivity.afterGetRegisterId();
    }
}
