/*
 * Runs a slot-machine lucky draw. A WebView shows the reels, and their position is set by
 * appending two three-character codes to a URL. Pulling the touch area down, or shaking the
 * device, calls gameStart. gameStart first refreshes app and member data in background tasks and
 * then calls itself again to check the remaining plays in LuckyGameItem and send the request
 * through GetLuckyGameInfoAsync. The outcome arrives as a broadcast in getApiSuccessReturn, which
 * starts the spin timers, counts the play and reloads the WebView. SlotCDTimer then shows the
 * result dialog and lets the user pull again. slotRunningOrNot keeps plays from overlapping, and
 * the lifecycle methods pair up the receiver, the sensor listener and the service binding.
 */
package com.selnetix.chiefpos_trk.PageFragmentLuckyGame;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.BroadcastMSG;
import com.selnetix.chiefpos_trk.GlobalUtils.CalendarData;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.InfoItem.LuckyGameItem;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.PostAsync.GetLuckyGameInfoAsync;
import com.selnetix.chiefpos_trk.PostAsync.MemberLoginAsync;
import com.selnetix.chiefpos_trk.R;
import com.selnetix.chiefpos_trk.ShakeDetector.ShakeDetector;
import com.selnetix.chiefpos_trk.ShakeDetector.ShakeService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import pl.droidsonroids.gif.GifImageView;

/**
 * The view fields are set to null in onDestroy, and timers, worker threads, the broadcast and the
 * shake listener can fire after that, so most steps check the views and mContext/mActivity for
 * null before using them.
 */
public class LuckyGameItemFragment extends BaseFragment {
    public AbsoluteLayout abs;
    public TextView tv_count;
    public GifImageView giv_light;
    public ImageView iv_bar;
    public LinearLayout ll_scroll_area;
    public WebView wv_slot;
    public Context mContext;
    public Activity mActivity;

    public boolean isBind;
    /**
     * lastTime and currentTime are three-character reel codes, and the page URL is url + lastTime
     * + currentTime. After each load currentTime is copied into lastTime, so the next spin starts
     * where the last one stopped.
     */
    public String lastTime = "";
    public String currentTime = "";
    public String url;
    /**
     * Set to true from the start of a data refresh or a spin and cleared when SlotCDTimer
     * finishes; while it is true gameStart does nothing, which absorbs repeated drag and shake
     * events.
     */
    public Boolean slotRunningOrNot = false;
    /**
     * Splits each play into two gameStart calls: the first refreshes data and sets this flag, and
     * the second sees the flag, resets it to false and runs the count check.
     */
    private boolean isMemberDataRefreshed = false;
    /**
     * Cleared in onStop so that a spin which ends after the fragment has stopped skips its result
     * dialog.
     */
    public boolean isFragmentNotStop = true;
    public SensorManager mSensorManager;
    public Sensor mAccelerometer;
    public ShakeDetector mShakeDetector;

    /**
     * Turns the finger's Y position inside the scroll area, in view pixels, into bar images. For
     * example, a move at y=120 shows bar 1, y=200 shows bar 2, and anything at 280 or more pulls
     * the lever by calling gameStart.
     */
    public class MyOnTouchListener implements View.OnTouchListener {
        public float touchY;

        private MyOnTouchListener() {}

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Down and up events fall through to return true, which consumes the gesture so
                // the later move events keep coming to this listener; move events themselves
                // return false.
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    touchY = event.getY();
                    if(iv_bar != null) {
                        if(touchY < 170) {
                            if(iv_bar == null) return false;
                            iv_bar.setImageResource(R.drawable.ic_game_slot_bar_1);
                        }else if(touchY >= 170 && touchY < 280){
                            if(iv_bar == null) return false;
                            iv_bar.setImageResource(R.drawable.ic_game_slot_bar_2);
                        }else if(touchY >= 280) {
                            // A drag past 280 sends many move events, and each one calls
                            // gameStart; slotRunningOrNot and the removal of this listener during
                            // a spin keep them from starting more plays.
                            gameStart();
                        }
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    /**
     * Plays the bar sound and puts the bar back up when finished.
     */
    public class SlotBarUpCDTimer extends CountDownTimer {
        public MediaPlayer mediaPlayer;

        /**
         * The sound starts as soon as the timer is constructed, not when start() is called; the
         * countdown only delays putting the bar back. Callers use 500 ms after a server result and
         * 100 ms when no plays remain.
         */
        public SlotBarUpCDTimer(long start, long interval) {
            super(start, interval);
            if(mediaPlayer == null && mContext != null) {
                mediaPlayer = MediaPlayer.create(mContext, R.raw.game_slot_bar_sound);
            }
            mediaPlayer.start();
        }

        @Override
        public void onFinish() {
            // The bar returns to its resting image only if the view still exists.
            if(iv_bar == null) return;
            iv_bar.setImageResource(R.drawable.ic_game_slot_bar_1);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    /**
     * Plays the slot music while the slot rolls, then shows the result dialog.
     */
    public class SlotCDTimer extends CountDownTimer {
        public String errorMsg;
        public MediaPlayer mediaPlayer;
        public Map<String, String> resultMap;
        public Boolean isWinning;

        /**
         * The music begins at construction, so it plays from the moment the broadcast handler
         * builds the timer.
         */
        public SlotCDTimer(long start, long interval, Boolean isWinning, Map<String, String> resultMap, String errorMsg) {
            super(start, interval);
            this.isWinning = isWinning;
            this.resultMap = resultMap;
            this.errorMsg = errorMsg;
            if(mediaPlayer == null && mContext != null) {
                mediaPlayer = MediaPlayer.create(mContext, R.raw.game_slot_music);
            }
            mediaPlayer.start();
        }

        @Override
        public void onFinish() {
            // The music is stopped and released only if it is still playing when the countdown
            // ends.
            if(mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Clearing this lets the next drag or shake start a play; the touch listener itself is
            // attached again further down.
            slotRunningOrNot = false;

            if(giv_light != null && giv_light.getVisibility() != GifImageView.INVISIBLE) {
                giv_light.setVisibility(GifImageView.INVISIBLE);
            }

            //當定時器結束麼, 開啟一條子執行緒.

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The worker thread only checks the stop flag and reads the counts; all view
                    // and dialog work is posted back to the UI thread.
                    if(isFragmentNotStop) {
                        // The played count was already raised when the broadcast arrived, so with
                        // a total of 3 and this being the first play, the label shows 3 - 1 = 2.
                        final int theRestCount = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();

                        if(mActivity == null) return;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(tv_count == null) return;
                                tv_count.setText("今天還有 " + theRestCount + " 次機會");

                                if(ll_scroll_area == null) return;
                                // Puts back the listener that gameStart removed when the spin
                                // began, so the user can pull again.
                                ll_scroll_area.setOnTouchListener(new MyOnTouchListener());

                                if(mContext == null) return;
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                if(mActivity == null) return;
                                LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View view;
                                view = inflater.inflate(R.layout.item_lucky_game_item_after_play_dialog, null);
                                builder.setView(view);

                                TextView tv_text1 = (TextView) view.findViewById(R.id.tv_lucky_game_item_dialog_text1);
                                TextView tv_text2 = (TextView) view.findViewById(R.id.tv_lucky_game_item_dialog_text2);
                                TextView tv_text3 = (TextView) view.findViewById(R.id.tv_lucky_game_item_dialog_text3);

                                TextView tv_position_bt = view.findViewById(R.id.tv_lucky_game_item_dialog_position_bt);

                                final AlertDialog dialog = builder.create();

                                //Process the wording on the dialog.
                                if(!isWinning) {
                                    tv_text2.setText(errorMsg);
                                }else{
                                    String tmpText = "";
                                    // Each result tag has its own keys for the description and the
                                    // amount. A points result adds the formatted points with the
                                    // point label unless the value is empty or formats to "0". A
                                    // money result adds the formatted amount with the currency
                                    // label under the same rule. The third known tag shows only
                                    // its text, and an unknown tag leaves the middle line empty.
                                    switch(resultMap.get("tag")) {
                                        case "T5532":
                                            //Point.
                                            tmpText = resultMap.get("T553206");
                                            String point = resultMap.get("T553202");
                                            if(!(point == null || point.equals(""))) {
                                                point = StringParser.formatTheNumber(point);
                                                if(!point.equals("0")) {
                                                    tmpText += (" " + point + " " + mContext.getResources().getString(R.string.text_point));
                                                }
                                            }
                                            break;
                                        case "T5538":
                                            tmpText = resultMap.get("T553814");
                                            String amount = StringParser.formatTheNumber(resultMap.get("T553805"));
                                            if(amount != null && !amount.equals("") && !amount.equals("0")) {
                                                tmpText += (" " + amount + " " + mContext.getResources().getString(R.string.text_dollor));
                                            }
                                            break;
                                        case "T5549":
                                            tmpText = resultMap.get("T554913");
                                            break;
                                        default:
                                            break;
                                    }

                                    // Only the winning case changes the first and third lines; a
                                    // losing result keeps whatever the layout already holds there
                                    // and puts the error message in the middle.
                                    tv_text1.setText(R.string.lucky_game_alert_winning_text_1);
                                    tv_text3.setText(R.string.lucky_game_alert_winning_text_2);
                                    tv_text2.setText(tmpText);
                                }

                                // The button only closes the dialog; the touch listener was
                                // already attached again before the dialog was built.
                                tv_position_bt.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });

                                dialog.show();
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }
    }

    /**
     * Handles the "API_RESPONSE_CODE_SUCCESS" broadcast registered in onResume. A missing or empty
     * GetLuckyGameResult map counts as a loss that shows ApiResponseErrorMsg; otherwise the map's
     * "tag" picks the reel code.
     */
    public BroadcastReceiver getApiSuccessReturn = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String errorMsg = intent.getStringExtra("ApiResponseErrorMsg");
            final HashMap resultMap = (HashMap) intent.getSerializableExtra("GetLuckyGameResult");

            if(mActivity == null) return;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(resultMap == null || resultMap.size() <= 0) {
                        // 7200 ms with 200 ms ticks. onTick is empty, so only the finish at 7.2 s
                        // matters, and by then the WebView animation and the music have run.
                        new SlotCDTimer(7200, 200, false, null, errorMsg).start();
                        // On a loss the reels land on one of the fixed codes from
                        // getRandomCurrentTime, so the shown combination changes from play to
                        // play.
                        currentTime = getRandomCurrentTime();
                    }else{
                        new SlotCDTimer(7200, 200, true, resultMap, errorMsg).start();

                        //設置當前的表情.
                        String tag = (String) resultMap.get("tag");
                        // Each known tag maps to one fixed reel code; an unknown tag leaves
                        // currentTime unchanged, so the page gets the previous code again.
                        switch (tag) {
                            case "T5532":
                                //Point.
                                currentTime = "000";
                                break;
                            case "T5538":
                                currentTime = "333";
                                break;
                            case "T5549":
                                currentTime = "111";
                                break;
                            default:
                                break;
                        }
                    }

                    //Bar up.
                    SlotBarUpCDTimer slotBarUpCDTimer = new SlotBarUpCDTimer(500, 500);
                    slotBarUpCDTimer.start();

                    //Add 1 in the login responsed data.
                    int gameCount = LuckyGameItem.getDidPlayedCount();
                    gameCount++;
                    LuckyGameItem.setDidPlayedCount(gameCount);
                    // Update the last played date in the SharedPreferences, plus one as LuckyGameFragment reads it.
                    SharePreferencesUtility.setLastPlayedTime(context, SharedFunctions.mLastPlayedTime, Integer.valueOf(CalendarData.getCurrentDate()) + 1);

                    if(wv_slot == null) return;
                    // For example, with lastTime "000" and a tag that sets "333", this loads url +
                    // "000333"; the next line then makes "333" the starting code of the next spin.
                    wv_slot.loadUrl(url + lastTime + currentTime);

                    lastTime = currentTime;
                }
            });
        }
    };

    /**
     * Only casts the binder and asks it for the service; bindShakeService and unbindShakeService
     * pass this same object to the system.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ShakeService.ServiceBinder mBinder = (ShakeService.ServiceBinder) service;
            mBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Sets the starting state once the network check passes. The URL gets "?slots=" appended, and
     * the first load is url + "000xxx". It then shows the remaining plays, hides the LED and
     * attaches the drag listener. Each null check returns early, which skips every step after it.
     */
    private void findViews() {
        if(mContext == null) return;
        url = mContext.getResources().getString(R.string.url_lucky_game_slot) + "?slots=";
        lastTime = "000";
        currentTime = "xxx";

        if(wv_slot == null) return;
        wv_slot.loadUrl(url + lastTime + currentTime);

        int cTmp = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();

        if(tv_count == null) return;
        tv_count.setText("今天還有 " + cTmp + " 次機會");

        if(giv_light == null) return;
        giv_light.setImageResource(R.drawable.game_slot_led);
        if (giv_light != null && giv_light.getVisibility() != GifImageView.INVISIBLE) {
            giv_light.setVisibility(GifImageView.INVISIBLE);
        }

        if(ll_scroll_area == null) return;
        ll_scroll_area.setOnTouchListener(new MyOnTouchListener());
    }

    /**
     * Works in two passes. When data has not been refreshed, it starts the app-data and login
     * tasks and returns; a worker thread waits for both and then calls gameStart again on the UI
     * thread. On that second call the flag is consumed and the remaining count decides between
     * spinning and the no-plays dialog. The bar shows image 3 on every call, even one that gets
     * ignored.
     */
    private void gameStart() {
        if(iv_bar == null) return;
        iv_bar.setImageResource(R.drawable.ic_game_slot_bar_3);
        if(!slotRunningOrNot) {

            //Refresh the member data, then come back here.
            if(!isMemberDataRefreshed) {
                try {
                    if(mContext == null) return;
                    String mMemberIdNumber = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                    String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                    final GetAppDataAsync appDataTask = new GetAppDataAsync(mContext , false);
                    appDataTask.execute();
                    final MemberLoginAsync memberLoginTask = new MemberLoginAsync(mContext, mMemberIdNumber, mMemberLoginPw, "");
                    memberLoginTask.execute();
                    // Blocks drag and shake from starting another refresh while the two tasks run.
                    slotRunningOrNot = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // get() blocks this worker thread, not the UI thread. An interrupt
                                // or task failure is only printed, and the game goes on with the
                                // data it already has.
                                appDataTask.get();
                                memberLoginTask.get();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                            }
                            if(mActivity == null) return;
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Must be cleared before the recursive call, or that call
                                    // would take the whole body as an already running play.
                                    slotRunningOrNot = false;
                                    isMemberDataRefreshed = true;
                                    gameStart();
                                }
                            });
                        }
                    }).start();
                    // Leaves the count check to the re-entrant call made after the refresh.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reset so that the next pull refreshes the data again.
            isMemberDataRefreshed = false;

            int mGetTotalGameCount = LuckyGameItem.getTotalPlayCount();
            int mGetDidPlayedCount = LuckyGameItem.getDidPlayedCount();
            int tmpCount = mGetTotalGameCount - mGetDidPlayedCount;

            // For example, a total of 3 with 3 played gives 0 and shows the no-plays dialog; a
            // negative result matches neither branch, so nothing happens and the bar stays at
            // image 3.
            if(tmpCount > 0) {
                slotRunningOrNot = true;

                if(ll_scroll_area == null) return;
                // No drags during the spin; SlotCDTimer.onFinish attaches a new listener.
                ll_scroll_area.setOnTouchListener(null);
                if(giv_light != null && giv_light.getVisibility() != GifImageView.VISIBLE) {
                    giv_light.setVisibility(GifImageView.VISIBLE);
                }
                runTheSlot();
            }else if(tmpCount == 0){
                // Puts the bar back after 100 ms, because there is no spin to do it.
                SlotBarUpCDTimer slotBarUpCDTimer = new SlotBarUpCDTimer(100, 100);
                slotBarUpCDTimer.start(); //Reset once again.

                if(ll_scroll_area == null) return;
                ll_scroll_area.setOnTouchListener(null);

                if(mContext != null && mActivity != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view;
                    view = inflater.inflate(R.layout.item_lucky_game_item_block_play_dialog, null);
                    builder.setView(view);

                    TextView tv_position_bt = view.findViewById(R.id.tv_lucky_game_item_block_dialog_position_bt);

                    final AlertDialog dialog = builder.create();

                    // Closing the no-plays dialog brings back the drag listener removed above.
                    tv_position_bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            if(ll_scroll_area == null) return;
                            ll_scroll_area.setOnTouchListener(new MyOnTouchListener());
                        }
                    });
                    dialog.show();
                }
            }
        }
    }

    /**
     * Sends the stored card number and login password to ask for a draw. Nothing is read back
     * here; the fragment goes on only when getApiSuccessReturn gets the GetLuckyGameResult
     * broadcast, and any exception is swallowed, which leaves slotRunningOrNot set and the drag
     * listener detached.
     */
    private void runTheSlot() {
        try {
            if(mContext == null) return;
            String mMemberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
            String mMemberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
            new GetLuckyGameInfoAsync(mContext, mMemberCardNumber, mMemberLoginPw).execute();
        }catch (Exception e) {
        }
    }

    /**
     * Builds the sensor manager, the accelerometer and the detector, whose shake callback calls
     * gameStart just like a full pull. onViewCreated calls it before onResume registers the
     * detector, and onPause takes it off.
     */
    public void initShakeDetector() {
        if(mActivity == null) return;
        mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mShakeDetector = new ShakeDetector();
        mShakeDetector.setOnShakeListener(new ShakeDetector.OnShakeListener() {
            @Override
            public void onShake(int count) {
                gameStart();
            }
        });
    }

    /**
     * Get a random value when any errors occurred.
     */
    private String getRandomCurrentTime() {
        int randomValue = (int)(Math.random() * 10);
        switch(randomValue) {
            case 1:
                return "012";
            case 2:
                return "021";
            case 3:
                return "022";
            case 4:
                return "131";
            case 5:
                return "134";
            case 6:
                return "242";
            case 7:
                return "323";
            case 8:
                return "344";
            case 9:
                return "400";
            case 10:
                return "432";
            default:
                return "123";
        }
    }

    /**
     * Get the screen height and width.
     */
    private void getScreenSize() {
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int height= metrics.heightPixels;
        float density = metrics.density;
        int width = metrics.widthPixels;

        GlobalData.dpHeight = height / density;
        GlobalData.dpWidth = width / density;
        GlobalData.pxHeight = height;
        GlobalData.pxWidth = width;
    }

    /**
     * Scales the whole layout evenly so its declared width fills the given size. For example, a
     * layout width of 720 and a screen 1080 px wide give 1.5. It needs a fixed positive width in
     * the layout params.
     */
    private void resizeViewScale(AbsoluteLayout absoluteLayout, float size) {
        float tmpZoom = size / absoluteLayout.getLayoutParams().width;
        absoluteLayout.setScaleX(tmpZoom);
        absoluteLayout.setScaleY(tmpZoom);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_lucky_game_item, null);
        abs = v.findViewById(R.id.abl_whole_view);
        tv_count = v.findViewById(R.id.tv_lucky_game_item_count);
        giv_light = v.findViewById(R.id.giv_lucky_game_item_light);
        iv_bar = v.findViewById(R.id.iv_lucky_game_item_bar);
        ll_scroll_area = v.findViewById(R.id.ll_lucky_game_item_scroll);
        wv_slot = v.findViewById(R.id.wv_lucky_game_item);

        wv_slot.getSettings().setJavaScriptEnabled(true);
        wv_slot.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wv_slot.getSettings().setDomStorageEnabled(true);
        wv_slot.getSettings().setDisplayZoomControls(false);         //不需要顯示縮放工具
        wv_slot.getSettings().setBuiltInZoomControls(false);          //不要縮放功能
        wv_slot.getSettings().setLoadWithOverviewMode(true);         //縮放至螢幕的大小
        wv_slot.getSettings().setUseWideViewPort(true);

        wv_slot.getSettings().setTextSize(WebSettings.TextSize.NORMAL);

        wv_slot.setWebChromeClient(new WebChromeClient());
        wv_slot.setWebViewClient(new WebViewClient());

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindShakeService();
        mContext = null;
        mActivity = null;
        abs = null;
        iv_bar = null;
        ll_scroll_area = null;
        wv_slot = null;
        giv_light = null;
        tv_count = null;
        lastTime = null;
        currentTime = null;
        url = null;
        mShakeDetector = null;

        url = null;
        lastTime = null;
        currentTime = null;
        giv_light = null;
        tv_count = null;
        mSensorManager = null;
        mAccelerometer = null;
    }

    @Override
    public void onPause() {
        // Stops shake detection while the fragment is not in the foreground; onResume registers it
        // again.
        super.onPause();
        //手機暫停震動偵測.
        mSensorManager.unregisterListener(mShakeDetector);
    }

    @Override
    public void onResume() {
        // The screen size must be read first because resizeViewScale uses GlobalData.pxWidth. The
        // receiver registered here on every resume is taken off in onStop. An exception skips the
        // steps after it, including the registrations.
        super.onResume();
        try {
            getScreenSize();
            resizeViewScale(abs, GlobalData.pxWidth);

            if(mContext == null) mContext = getContext();
            if(mActivity == null) mActivity = getActivity();

            isFragmentNotStop = true;
            mSensorManager.registerListener(mShakeDetector, mAccelerometer,	SensorManager.SENSOR_DELAY_UI);
            BroadcastMSG.registerAppReceiver(mContext, getApiSuccessReturn, new IntentFilter("API_RESPONSE_CODE_SUCCESS"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // Pairs with the registration in onResume and lets a pending SlotCDTimer skip its dialog.
        super.onStop();
        isFragmentNotStop = false;
        if (getApiSuccessReturn != null) { mContext.unregisterReceiver(getApiSuccessReturn); }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // mContext and mActivity are filled in first because the shake setup, the binding and the
        // network check use them. Without a connection, a dialog that cannot be cancelled pops two
        // entries off the GlobalData.fm back stack.
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null) mContext = getContext();
        if(mActivity == null) mActivity = getActivity();

        initShakeDetector();
        bindShakeService();

        //Check the user't Internet connection.
        if(CheckUtils.checkInternetConnection(mContext)) {
            findViews();
        }else{
            new AlertDialog.Builder(mContext)
                    .setMessage(R.string.dialog_not_connect_network_msg)
                    .setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                            GlobalData.fm.popBackStack();
                        }})
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * isBind keeps the service from being bound twice; nothing is bound until mContext is set.
     */
    public void bindShakeService() {
        if(!isBind && mContext != null) {
            mContext.bindService(new Intent().setClass(mContext, ShakeService.class), serviceConnection, 1);
            isBind = true;
        }
    }

    /**
     * Unbinds only when a binding was made and mActivity is still known, and then clears isBind so
     * a later bind can happen.
     */
    public void unbindShakeService() {
        if (isBind && mActivity != null) {
            mActivity.unbindService(serviceConnection);
            isBind = false;
        }
    }
}
