/*
 * Shows today's and tomorrow's weather fetched through GetWeatherAsync. onCreateView binds the
 * views and sets the localized titles. onViewCreated checks the connection, shows a loading dialog
 * and starts initListView. On a background thread, initListView waits for the fetch, copies the
 * item dated today into weatherDataItemToday and every other item into weatherDataItemTomorrow,
 * then clicks bt_today on the UI thread. MyOnClickListener marks the tapped button as selected and
 * copies that day's fields into the value views, hiding optional rows whose field is empty. The
 * loader thread and the lifecycle callbacks share isFragmentNotStop, progressDialog and the two
 * data items.
 */
package com.selnetix.chiefpos_trk.PageFragmentWeather;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.WeatherDataItem;
import com.selnetix.chiefpos_trk.PostAsync.GetWeatherAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;

public class WeatherFragment extends BaseFragment {

    /**
     * Filled lazily because onDestroy sets them to null; the loader thread checks each one for
     * null before using it.
     */
    public Context mContext;
    public Activity mActivity;

    /**
     * Gate for the loader thread. onViewCreated and onResume set it true and onStop sets it false. The thread
     * checks it once at start and sets it false when finished, whether or not loading succeeded.
     */
    public boolean isFragmentNotStop = true;

    /**
     * Title labels get text only once, in onCreateView; the value views below are rewritten on
     * every day switch.
     */
    public TextView tv_temperature_title;//溫度
    public TextView tv_body_temperature_title;//體感溫度
    public TextView tv_probability_of_precipitation_title;//降雨機率
    public TextView tv_situation_title;//天氣現象
    public TextView tv_relative_humidity_title;//濕度
    public TextView tv_comfort_index_title;//舒適度指數
    public TextView tv_wind_speed_title;//風速
    public TextView tv_wind_title;//風
    public TextView tv_wind_direction_title;//風向

    public TextView tv_temperature;//溫度
    public TextView tv_body_temperature;//體感溫度
    public TextView tv_probability_of_precipitation;//降雨機率
    public TextView tv_situation;//天氣現象
    public TextView tv_relative_humidity;//濕度
    public TextView tv_comfort_index;//舒適度指數
    public TextView tv_wind_speed;//風速
    public TextView tv_wind;//風
    public TextView tv_wind_direction;//風向

    /**
     * Both buttons share one MyOnClickListener, and the selected state marks which day is
     * currently shown.
     */
    public Button bt_today;//今天
    public Button bt_tomorrow;//明天

    /**
     * onClick switches the humidity row's background per day and hides the other three rows when
     * their field is empty.
     */
    public LinearLayout ll_relative_humidity;//今明兩天視覺上切換的地方，濕度的外部Layout
    public LinearLayout ll_situation;//天氣現象的外部Layout
    public LinearLayout ll_comfort_index;//舒適度指數的外部Layout
    public LinearLayout ll_wind_direction;//風向的外部Layout

    /**
     * Assigned only in onViewCreated while still null and never reset to null, so at most one
     * dialog is created per fragment instance; it is dismissed by onStop or by the loader thread.
     */
    public ProgressDialog progressDialog;

    /**
     * The loader thread writes these and the UI thread reads them. Both exist from construction,
     * so a click before loading shows empty or null fields rather than failing.
     */
    public WeatherDataItem weatherDataItemToday = new WeatherDataItem();
    public WeatherDataItem weatherDataItemTomorrow = new WeatherDataItem();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_weather, null);

        // The context is needed here already, because the title lookups below run before
        // onViewCreated.
        if (mContext == null) mContext = getContext();

        tv_temperature_title = view.findViewById(R.id.tv_weather_temperature_title);//溫度
        tv_body_temperature_title = view.findViewById(R.id.tv_weather_body_temperature_title);//體感溫度
        tv_probability_of_precipitation_title = view.findViewById(R.id.tv_weather_probability_of_precipitation_title);//降雨機率
        tv_situation_title = view.findViewById(R.id.tv_weather_situation_title);//天氣現象
        tv_relative_humidity_title = view.findViewById(R.id.tv_weather_relative_humidity_title);//濕度
        tv_comfort_index_title = view.findViewById(R.id.tv_weather_comfort_index_title);//舒適度指數
        tv_wind_speed_title = view.findViewById(R.id.tv_weather_wind_speed_title);//風速
        tv_wind_title = view.findViewById(R.id.tv_weather_wind_title);//風
        tv_wind_direction_title = view.findViewById(R.id.tv_weather_wind_direction_title);//風向

        tv_temperature = view.findViewById(R.id.tv_weather_temperature);//溫度
        tv_body_temperature = view.findViewById(R.id.tv_weather_body_temperature);//體感溫度
        tv_probability_of_precipitation = view.findViewById(R.id.tv_weather_probability_of_precipitation);//降雨機率
        tv_situation = view.findViewById(R.id.tv_weather_situation);//天氣現象
        tv_relative_humidity = view.findViewById(R.id.tv_weather_relative_humidity);//濕度
        tv_comfort_index = view.findViewById(R.id.tv_weather_comfort_index);//舒適度指數
        tv_wind_speed = view.findViewById(R.id.tv_weather_wind_speed);//風速
        tv_wind = view.findViewById(R.id.tv_weather_wind);//風
        tv_wind_direction = view.findViewById(R.id.tv_weather_wind_direction);//風向

        bt_today = view.findViewById(R.id.bt_weather_today);//今天
        bt_tomorrow = view.findViewById(R.id.bt_weather_tomorrow);//明天

        ll_relative_humidity = view.findViewById(R.id.ll_weather_relative_humidity);//今明兩天視覺上切換的地方，濕度的外部Layout
        ll_situation = view.findViewById(R.id.ll_weather_situation);//天氣現象的外部Layout
        ll_comfort_index = view.findViewById(R.id.ll_weather_comfort_index);//舒適度指數的外部Layout
        ll_wind_direction = view.findViewById(R.id.ll_weather_wind_direction);//風向的外部Layout

        //Title
        tv_temperature_title.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_temperature")));//溫度
        tv_body_temperature_title.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_body_temperature")));//體感溫度
        tv_probability_of_precipitation_title.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_probability_of_precipitation")));//降雨機率
        tv_situation_title.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_situation")));//天氣現象
        tv_relative_humidity_title.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_relative_humidity")));//濕度
        tv_comfort_index_title.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_comfort_index")));//舒適度指數
        tv_wind_speed_title.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_wind_speed")));//風速
        tv_wind_title.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_wind")));//風
        tv_wind_direction_title.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_wind_direction_title")));//風向

        bt_today.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_today")));//今天
        bt_tomorrow.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_tomorrow")));//明天

        // A single listener serves both buttons and tells them apart by view id.
        MyOnClickListener myOnClickListener = new MyOnClickListener();
        bt_today.setOnClickListener(myOnClickListener);
        bt_tomorrow.setOnClickListener(myOnClickListener);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        tv_temperature_title = null;//溫度
        tv_body_temperature_title = null;//體感溫度
        tv_probability_of_precipitation_title = null;//降雨機率
        tv_situation_title = null;//天氣現象
        tv_relative_humidity_title = null;//濕度
        tv_comfort_index_title = null;//舒適度指數
        tv_wind_speed_title = null;//風速
        tv_wind_title = null;//風
        tv_wind_direction_title = null;//風向

        tv_temperature = null;//溫度
        tv_body_temperature = null;//體感溫度
        tv_probability_of_precipitation = null;//降雨機率
        tv_situation = null;//天氣現象
        tv_relative_humidity = null;//濕度
        tv_comfort_index = null;//舒適度指數
        tv_wind_speed = null;//風速
        tv_wind = null;//風
        tv_wind_direction = null;//風向

        // Once these are cleared, a loader thread that is still running returns at its null checks
        // instead of touching a gone activity.
        mContext = null;
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        // This re-arms the gate, but only onViewCreated starts a load, so resuming by itself does
        // not fetch again.
        isFragmentNotStop = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // A loader thread that has not yet reached its gate check skips loading entirely; one
        // already past the check keeps running.
        isFragmentNotStop = false;

        if (progressDialog != null) progressDialog.dismiss();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mContext == null) mContext = getContext();
        if (mActivity == null) mActivity = getActivity();

        ViewControl.setPageName_string(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mActivity, "string", "page_weather")));
        GlobalData.tv_page_name.setVisibility(View.GONE);
        GlobalData.iv_ic_little_logo.setVisibility(View.VISIBLE);

        if (CheckUtils.checkInternetConnection(mContext)) {

            // The cast requires the fragment's context to be its hosting Activity; no dialog is
            // made while that activity is finishing.
            if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                progressDialog = ViewControl.setLoadingDialog(mContext);
            }

            // The gate is set again right before starting, so the new thread passes its check even
            // if an earlier load left it false.
            isFragmentNotStop = true;
            initListView();

        } else {
            // Without a connection nothing is fetched; the dialog cannot be cancelled, and its
            // button pops GlobalData.fm's back stack.
            new AlertDialog.Builder(mContext)
                    .setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
                    .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GlobalData.fm.popBackStack();
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    //載入今明兩天的天氣資料
    private void initListView() {
        // The fetch runs off the UI thread because execute().get() blocks until the task's result
        // is ready.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This is checked only once, at thread start; later changes to the gate do not
                // stop a load already under way.
                if (isFragmentNotStop) {

                    try {

                        if (mContext == null) return;

                        // Any exception from the fetch or from the loop below is caught. That
                        // skips the click on today but still clears the gate and dismisses the
                        // dialog, leaving the value views unfilled.
                        ArrayList<WeatherDataItem> list = new GetWeatherAsync(mContext).execute().get();

                        for (int i = 0; i < list.size(); i++) {

                            WeatherDataItem weatherDataItem = list.get(i);

                            // An item whose T55B210 equals the current date string fills today.
                            // Every other item fills tomorrow, so when several items do not match,
                            // the last one wins. A null T55B210 throws and ends the loop in the
                            // catch.
                            if (weatherDataItem.getT55B210().equals(ConnectData.getCurrentDateString())) {

                                // Today's values take units appended as they come, for example
                                // "28" becomes "28 °C". T55B204, T55B206, T55B208, T55B209 and
                                // T55B210 are copied unchanged.
                                weatherDataItemToday.setT55B201(weatherDataItem.getT55B201() + " °C");//溫度
                                weatherDataItemToday.setT55B202(weatherDataItem.getT55B202() + " °C");//體感溫度
                                weatherDataItemToday.setT55B203(weatherDataItem.getT55B203() + " %");//降雨機率
                                weatherDataItemToday.setT55B204(weatherDataItem.getT55B204());//天氣現象
                                weatherDataItemToday.setT55B205(weatherDataItem.getT55B205() + " %");//濕度
                                weatherDataItemToday.setT55B206(weatherDataItem.getT55B206());//舒適度指數
                                weatherDataItemToday.setT55B207(weatherDataItem.getT55B207() + " m/s");//風速
                                weatherDataItemToday.setT55B208(weatherDataItem.getT55B208());
                                weatherDataItemToday.setT55B209(weatherDataItem.getT55B209());
                                weatherDataItemToday.setT55B210(weatherDataItem.getT55B210());

                            } else {

                                // Empty defaults mean that any field without at least two
                                // comma-separated parts shows as blank for tomorrow.
                                String T55B201 = "";//溫度
                                String T55B202 = "";//體感溫度
                                String T55B203 = "";//降雨機率
                                String T55B205 = "";//濕度
                                String T55B207 = "";//風速
                                String T55B208 = "";

                                //以逗號分隔的前兩個值組成範圍
                                if (weatherDataItem.getT55B201().split(",").length > 1) {
                                    // For example, "24,30" becomes "24 °C ~ 30 °C". A third value
                                    // is ignored. "24" alone, or "24," (split drops trailing empty
                                    // strings), stays "".
                                    T55B201 = weatherDataItem.getT55B201().split(",")[0] + " °C ~ " + weatherDataItem.getT55B201().split(",")[1] + " °C";
                                }

                                if (weatherDataItem.getT55B202().split(",").length > 1) {
                                    T55B202 = weatherDataItem.getT55B202().split(",")[0] + " °C ~ " + weatherDataItem.getT55B202().split(",")[1] + " °C";
                                }

                                if (weatherDataItem.getT55B203().split(",").length > 1) {
                                    // For example, "10,20" becomes "10 % ~ 20 %"; humidity below
                                    // follows the same pattern.
                                    T55B203 = weatherDataItem.getT55B203().split(",")[0] + " % ~ " + weatherDataItem.getT55B203().split(",")[1] + " %";
                                }
                                if (weatherDataItem.getT55B205().split(",").length > 1) {
                                    T55B205 = weatherDataItem.getT55B205().split(",")[0] + " % ~ " + weatherDataItem.getT55B205().split(",")[1] + " %";
                                }
                                if (weatherDataItem.getT55B207().split(",").length > 1) {
                                    // For example, "2,5" becomes "2 m/s ~ 5 m/s".
                                    T55B207 = weatherDataItem.getT55B207().split(",")[0] + " m/s ~ " + weatherDataItem.getT55B207().split(",")[1] + " m/s";
                                }

                                if (weatherDataItem.getT55B208().split(",").length > 1) {
                                    // The two parts are joined with no separator, so "a,b" becomes
                                    // "ab".
                                    T55B208 = weatherDataItem.getT55B208().split(",")[0] + weatherDataItem.getT55B208().split(",")[1];
                                }

                                weatherDataItemTomorrow.setT55B201(T55B201);//溫度
                                weatherDataItemTomorrow.setT55B202(T55B202);//體感溫度
                                weatherDataItemTomorrow.setT55B203(T55B203);//降雨機率
                                // Blanking T55B204, T55B206 and T55B209 makes onClick hide the
                                // situation, comfort index and wind direction rows for tomorrow;
                                // T55B210 is left untouched.
                                weatherDataItemTomorrow.setT55B204("");//天氣現象
                                weatherDataItemTomorrow.setT55B205(T55B205);//濕度
                                weatherDataItemTomorrow.setT55B206("");//舒適度指數
                                weatherDataItemTomorrow.setT55B207(T55B207);//風速
                                weatherDataItemTomorrow.setT55B208(T55B208);
                                weatherDataItemTomorrow.setT55B209("");

                            }

                        }

                        // After a successful loop, a cleared activity ends the thread here, before
                        // the gate is cleared and the dialog dismissed.
                        if (mActivity == null) return;

                        // Clicking goes through MyOnClickListener, so the first render uses the
                        // same path as a user tap; it must run on the UI thread because it touches
                        // views.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bt_today.performClick();//模擬點擊今天
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Reached after a successful load or a caught exception, but not after either
                    // early return, which leave run before this point.
                    isFragmentNotStop = false;

                    //Dismiss progressDialog
                    if (progressDialog != null) progressDialog.dismiss();
                }
            }
        }).start();
    }

    //今天明天切換
    public class MyOnClickListener implements View.OnClickListener {

        /**
         * A private constructor limits creation to this fragment, which makes one in onCreateView;
         * as an inner class, it reads the fragment's views and data items directly.
         */
        private MyOnClickListener() {}

        /**
         * Both buttons are cleared and then only the tapped one is selected, so exactly one is
         * marked; nothing changes once the buttons are gone.
         */
        private void setBtnSelected(View view) {

            if (bt_today == null || bt_tomorrow == null) return;

            bt_today.setSelected(false);
            bt_tomorrow.setSelected(false);

            view.setSelected(true);
        }

        @Override
        public void onClick(final View view) {

            setBtnSelected(view);

            // A user tap already arrives on the UI thread, where runOnUiThread runs the action
            // immediately; the thread-posted first click arrives the same way.
            if (mActivity == null) return;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WeatherDataItem weatherDataItem = new WeatherDataItem();

                    // An id other than the two buttons leaves a fresh, empty WeatherDataItem, so
                    // the views receive its unset fields.
                    switch (view.getId()) {
                        case R.id.bt_weather_today:
                            weatherDataItem = weatherDataItemToday;
                            // Today's humidity row uses R.color._1 as its background, and
                            // tomorrow's uses white.
                            ll_relative_humidity.setBackground(getResources().getDrawable(R.color._1));
                            break;

                        case R.id.bt_weather_tomorrow:
                            weatherDataItem = weatherDataItemTomorrow;
                            ll_relative_humidity.setBackground(getResources().getDrawable(R.color.color_white));
                            break;
                    }

                    if (weatherDataItem == null) return;

                    tv_temperature.setText(weatherDataItem.getT55B201());//溫度
                    tv_body_temperature.setText(weatherDataItem.getT55B202());//體感溫度
                    tv_probability_of_precipitation.setText(weatherDataItem.getT55B203());//降雨機率

                    // A null or empty situation hides the whole row; tomorrow always hides it
                    // because the loader sets this field to "".
                    if (weatherDataItem.getT55B204() == null || weatherDataItem.getT55B204().equals("")) {
                        ll_situation.setVisibility(View.GONE);//天氣現象的外部Layout
                    } else {
                        tv_situation.setText(weatherDataItem.getT55B204());
                        ll_situation.setVisibility(View.VISIBLE);//天氣現象的外部Layout
                    }

                    tv_relative_humidity.setText(weatherDataItem.getT55B205());//濕度

                    // Same rule for the comfort index: the row is shown only when the field has
                    // text.
                    if (weatherDataItem.getT55B206() == null || weatherDataItem.getT55B206().equals("")) {
                        ll_comfort_index.setVisibility(View.GONE);//舒適度指數的外部Layout
                    } else {
                        ll_comfort_index.setVisibility(View.VISIBLE);//舒適度指數的外部Layout
                        tv_comfort_index.setText(weatherDataItem.getT55B206());
                    }

                    tv_wind_speed.setText(weatherDataItem.getT55B207());//風速
                    // tv_wind shows T55B208 as stored: copied unchanged for today, and the joined
                    // pair for tomorrow.
                    tv_wind.setText(weatherDataItem.getT55B208());//風

                    // Wind direction follows the same hide-when-empty rule and is always hidden
                    // for tomorrow.
                    if (weatherDataItem.getT55B209() == null || weatherDataItem.getT55B209().equals("")) {
                        ll_wind_direction.setVisibility(View.GONE);//風向的外部Layout
                    } else {
                        ll_wind_direction.setVisibility(View.VISIBLE);//風向的外部Layout
                        tv_wind_direction.setText(weatherDataItem.getT55B209());//風向
                    }
                }
            });
        }
    }
}
