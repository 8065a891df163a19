/*
 * Hosts the lucky game page: a WebView showing the page at AppData.app04 and a play button whose
 * click behaviour depends on the game's date window and remaining plays. onCreateView wires the
 * views. When online, onViewCreated starts checkSharePrefData on a background thread. That thread
 * loads the page and, when the stored last-played value differs from the current date value,
 * refreshes app and member data through blocking async calls. It then gives bt_play one of three
 * listeners: open LuckyGameItemFragment, show the no-plays-left message, or show the deadline
 * message. Fields are nulled in onDestroy and checked before use, because that thread can outlive
 * the view.
 */
package com.selnetix.chiefpos_trk.PageFragmentLuckyGame;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.AlertDialogUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.AppData;
import com.selnetix.chiefpos_trk.GlobalUtils.CalendarData;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.TimeParser;
import com.selnetix.chiefpos_trk.InfoItem.LuckyGameItem;
import com.selnetix.chiefpos_trk.PostAsync.GetAppDataAsync;
import com.selnetix.chiefpos_trk.PostAsync.MemberLoginAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.concurrent.ExecutionException;

public class LuckyGameFragment extends BaseFragment {

    public Context mContext;
    public Activity mActivity;
    /**
     * Its click listener is set only by checkSharePrefData and setPlayButtonToDeadline.
     */
    public Button bt_play;
    public WebView webView;
    /**
     * Set to false in onStop and to true in onViewCreated and onResume. checkSharePrefData reads
     * it only once, when its thread starts.
     */
    public boolean isFragmentNotStop = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layoutView = inflater.inflate(R.layout.fragment_lucky_game, null);
        if( mContext == null)
            mContext = getContext();
        if( mActivity == null)
            mActivity = getActivity();
        bt_play = (Button) layoutView.findViewById(R.id.bt_lucky_game_play);


        webView = (WebView) layoutView.findViewById(R.id.wv_lucky_game);
        // 0 is a fully transparent ARGB colour, so the layout behind the WebView shows through
        // wherever the page does not paint.
        webView.setBackgroundColor(0);
        // These are the same settings as the other WebView pages: JavaScript, fit-to-width
        // scaling, in-view navigation and pinch zoom without buttons.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event)
            {
                // Back steps to the previous web page while there is history, and returning true
                // consumes the key so the fragment is not popped. With no history the method
                // returns false and normal back handling applies.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
                {
                    // Posted to the handler instead of calling goBack directly; the handler checks
                    // webView for null before going back.
                    handler.sendEmptyMessage(1);
                    return true;
                }
                return false;
            }
        });
        return layoutView;
    }

    /**
     * Created with no Looper argument, so it runs on the Looper of the thread that constructs the
     * fragment. Message 1 steps the WebView back, and other codes are ignored.
     */
    public Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                {
                    if( webView == null)
                        return;
                    webView.goBack();
                    break;
                }
            }
        }
    };

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mContext = null;
        mActivity = null;
        webView = null;
        // Nulling these makes the running checkSharePrefData thread and late callbacks stop at
        // their next null check instead of touching a destroyed view.
        bt_play = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if( mContext == null)
            mContext = getContext();
        if( mActivity == null)
            mActivity = getActivity();
        isFragmentNotStop = true;
    }

    @Override
    public void onStop()
    {
        super.onStop();
        isFragmentNotStop = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if( mContext == null)
            mContext = getContext();

        if( mActivity == null)
            mActivity = getActivity();


        // checkSharePrefData starts only when online; offline, the non-cancelable dialog's button
        // pops the back stack.
        if (CheckUtils.checkInternetConnection(mContext))
        {
            // Reset here because onStop may have cleared it before the view was recreated.
            isFragmentNotStop = true;
            checkSharePrefData();
        }
        else
        {
            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            ad.setMessage(R.string.dialog_not_connect_network_msg).setPositiveButton(
                    R.string.text_understand, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            GlobalData.fm.popBackStack();
                        }
                    }).setCancelable(false).show();
        }
    }

    private void checkSharePrefData()
    {
        // A background thread is needed because GetAppDataAsync and MemberLoginAsync are awaited
        // with get(), which blocks until each task finishes.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // If onStop ran before the thread started, the whole check is skipped and bt_play
                // gets no listener from this run.
                if (isFragmentNotStop)
                {
                    try
                    {
                        // A known page address is loaded at once on the UI thread, where WebView
                        // calls must run. Otherwise app data is fetched synchronously, and the
                        // page is loaded only when the result is "00".
                        if (AppData.app04 != null && !AppData.app04.equals(""))
                        {
                            // Each return in this thread ends the whole check, so the play button
                            // gets no new listener.
                            if( mActivity == null)
                                return;
                            mActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        if( webView != null)
                                            webView.loadUrl(AppData.app04);
                                    } catch (Exception e)
                                    {
                                        // This runs on the UI thread apart from the background
                                        // thread, so a failure here is only logged and the checks
                                        // below still run.
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        else
                        {
                            if( mContext == null)
                                return;
                            // Blocks this thread until the fetch completes; any other result, null
                            // included, skips loading the page, but the button checks below still
                            // run.
                            String result = new GetAppDataAsync(mContext, false).execute().get();
                            if (result != null && result.equals("00"))
                            {
                                if( mActivity == null)
                                    return;
                                mActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            if( webView != null)
                                                webView.loadUrl(AppData.app04);
                                        } catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }

                        // onDestroy may have run during the fetch, and the preference reads below
                        // need a context.
                        if( mContext == null)
                            return;

                        // The window bounds are read here, before the refresh in the else branch,
                        // so that branch checks against the values held before its refresh.
                        int lucky_game_start_date = LuckyGameItem.getStartDate(); //取得活動開始日期
                        int lucky_game_end_date = LuckyGameItem.getEndDate(); //取得活動結束日期

                        int last_played_time = SharePreferencesUtility.getLastPlayedTime(
                                mContext, SharedFunctions.mLastPlayedTime); //最後一次遊玩時間
                        // The value is parsed as an int and incremented by one; it is compared
                        // with the stored last-played time and passed to the window check.
                        int current_date = Integer.valueOf(CalendarData.getCurrentDate()) + 1;

                        // An equal value takes the branch that uses the cached game data; any
                        // other value first refreshes app and member data.
                        if (last_played_time == current_date)
                        {
                            //最後一次登入時間為今日
                            //檢查伺服器時間是否在活動DEADLINE內
                            boolean is_server_date_between = TimeParser.isTodayInDuration(
                                    lucky_game_start_date, lucky_game_end_date, current_date);

                            // isTodayInDuration decides whether current_date lies between the
                            // start and end values; outside that window only the deadline message
                            // is reachable.
                            if (is_server_date_between)
                            {
                                //檢查遊玩次數
                                int play_count = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();

                                // onDestroy may have nulled the button while the thread ran;
                                // returning leaves the button's earlier listener in place.
                                if (bt_play == null)
                                    return;

                                // play_count is the total minus the plays used; for example, a
                                // total of 3 with 3 played gives 0 and selects the no-plays-left
                                // listener, and a negative difference does the same.
                                // setOnClickListener replaces any earlier listener.
                                if (play_count > 0)
                                {
                                    //可以玩遊戲
                                    bt_play.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            changeFragment(new LuckyGameItemFragment(), null);
                                        }
                                    });
                                }
                                else
                                {
                                    //不可以玩遊戲-提示玩遊戲機會已經使用完畢
                                    bt_play.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            if( mActivity == null)
                                                return;
                                            mActivity.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    String response_string =
                                                            mContext.getString(R.string.text_response_over_play_today_count);
                                                    String confirm_text = mContext.getString(R.string.text_sure);
                                                    // The no-plays-left message is shown through
                                                    // AlertDialogUtils with an empty title and one
                                                    // confirm button.
                                                    AlertDialogUtils.alertDialogNotCustomView(mContext, "",
                                                            response_string, confirm_text);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                            else
                            {
                                //活動已截止-不能參加遊戲
                                setPlayButtonToDeadline();
                            }
                        }
                        else
                        {
                            if( mContext == null)
                                return;
                            //最後一次登入時間不為今日
                            String idMember = SharePreferencesUtility.getMemberIdNumber(mContext, SharedFunctions.mMemberIdNumber);
                            // The stored member ID and password feed the MemberLoginAsync refresh,
                            // which runs after the app data refresh; both results are ignored, and
                            // the play counts are read only after both calls return.
                            String pwMember = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);

                            //先執行APP資料更新
                            new GetAppDataAsync(mContext, false).execute().get();

                            //再執行會員資料更新
                            new MemberLoginAsync(mContext, idMember, pwMember, "").execute().get();

                            //檢查伺服器時間是否在活動DEADLINE內
                            boolean is_server_date_between =
                                    TimeParser.isTodayInDuration(lucky_game_start_date, lucky_game_end_date, current_date);

                            // From here the logic matches the equal-date branch: inside the window
                            // the remaining play count picks the listener, otherwise the deadline
                            // listener is set.
                            if (is_server_date_between)
                            {
                                //檢查遊玩次數
                                int play_count = LuckyGameItem.getTotalPlayCount() - LuckyGameItem.getDidPlayedCount();

                                if (bt_play == null)
                                    return;

                                if (play_count > 0)
                                {
                                    //可以玩遊戲
                                    bt_play.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            changeFragment(new LuckyGameItemFragment(), null);
                                        }
                                    });
                                }
                                else
                                {
                                    //不可以玩遊戲-提示玩遊戲機會已經使用完畢
                                    bt_play.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v)
                                        {
                                            if( mActivity == null)
                                                return;
                                            mActivity.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    String response_string =
                                                            mContext.getString(R.string.text_response_over_play_today_count);
                                                    String confirm_text = mContext.getString(R.string.text_sure);
                                                    AlertDialogUtils.alertDialogNotCustomView(mContext, "",
                                                            response_string, confirm_text);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                            else
                            {
                                //活動已截止-不能參加遊戲
                                setPlayButtonToDeadline();
                            }
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // InterruptedException and ExecutionException come from the get() calls,
                        // and the last catch takes any other failure. Each only prints the stack
                        // trace, so a failure before the listener step leaves bt_play with its
                        // earlier listener.
                        e.printStackTrace();
                    }
                    catch (ExecutionException e)
                    {
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /** 活動已截止-不能參加遊戲: bt_play only shows the deadline message. */
    private void setPlayButtonToDeadline()
    {
        // Called from the background thread, which may still run after onDestroy cleared the
        // button.
        if( bt_play == null)
            return;
        bt_play.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if( mActivity == null)
                    return;
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Same dialog form as the no-plays-left case, with the deadline message
                        // instead.
                        String response_string = mContext.getString(R.string.text_response_over_deadline);
                        String confirm_text = mContext.getString(R.string.text_sure);
                        AlertDialogUtils.alertDialogNotCustomView(mContext, "",
                                response_string, confirm_text);
                    }
                });
            }
        });
    }
}
