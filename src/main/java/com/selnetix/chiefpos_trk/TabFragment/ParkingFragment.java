/*
 * Shows car parks as bitmap markers on a Google map and opens dialogs with a web page per car park
 * and a promotion page. Once the map is ready and a location permission is held, messageHandler
 * reads the stored card number and password and runs ParkingCarInfoAsync. It waits for the list on
 * a worker thread, then on the UI thread attaches the list to the promotion button, adds markers
 * after a delay and moves the camera to a fixed point. markerList and extramarkerData hold the
 * markers, their default z-indexes and the item behind each marker, and the marker click listener
 * reads them. onDestroy nulls the shared fields, so each deferred step checks mContext before
 * touching views.
 */
package com.selnetix.chiefpos_trk.TabFragment;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.GPSTracker;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.ParkingInfoItem;
import com.selnetix.chiefpos_trk.PostAsync.ParkingCarInfoAsync;
import com.selnetix.chiefpos_trk.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Receives the map through onMapReady because onCreateView registers this fragment with
 * getMapAsync; mMap is null until that callback runs.
 */
public class ParkingFragment extends BaseFragment implements OnMapReadyCallback {
    /**
     * Request code matched in onRequestPermissionsResult; any other code goes to the superclass.
     */
    public static final int REQUEST_LOCATION_CODE = 100;
    /**
     * Both are requested together, and holding either one is enough for the map to load car parks.
     */
    public static String[] LOCATION_PERMISSIONS = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Handler bound to the looper of the thread that constructs the fragment; only message 1 is
     * handled, and onMapReady and onRequestPermissionsResult send it.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // onDestroy nulls mContext, so a message delivered after the fragment is
                    // destroyed stops here.
                    if (mContext == null) {
                        return;
                    }

                    // The permission is checked again here, so a message sent after a denial does
                    // nothing.
                    if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mMap.setMyLocationEnabled(true);

                        // The built-in button is hidden; the ll_parking_navigation view centres
                        // the camera on the GPSTracker position instead.
                        mMap.getUiSettings().setMyLocationButtonEnabled(false);

                        final String loginPW,
                                cardNumber;
                        final ParkingCarInfoAsync parkingCarInfoAsync;
                        try {
                            // The card number and password come from stored preferences and are
                            // passed to the task below.
                            loginPW = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
                            cardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);

                            if (mContext == null) {
                                return;
                            }

                            parkingCarInfoAsync = new ParkingCarInfoAsync(mContext, cardNumber, loginPW);
                            parkingCarInfoAsync.execute();
                            // get() waits for the car parks on a worker thread, not the UI thread,
                            // and the map is set up with them on the UI thread.
                            final Activity activity = mActivity;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                            // Blocks this worker thread until the task finishes; a failure inside
                            // the task arrives as ExecutionException, caught below, and then
                            // nothing on the map is set up.
                            final ArrayList<ParkingInfoItem> parkingInfoItems = parkingCarInfoAsync.get();
                            // activity was captured before the thread started, so onDestroy
                            // clearing mActivity does not affect this call.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (mContext == null) {
                                            return;
                                        }

                            // A null or empty list skips the promotion button and the markers, but
                            // the marker listener and the camera move below still run.
                            if (parkingInfoItems != null && parkingInfoItems.size() > 0) {
                                // The promotion button gets its listener only here, so it does
                                // nothing until the list arrives.
                                tv_preferential.setOnClickListener(new MyOnClickListener(parkingInfoItems));

                                final ArrayList<ParkingInfoItem> finalParkingInfoItems = parkingInfoItems;
                                // Markers are added 800 ms later through a Handler on the UI
                                // thread, and mContext is checked again because the fragment may
                                // be destroyed in the meantime.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (mContext == null) {
                                                return;
                                            }

                                            addMarkersToMap(mContext, finalParkingInfoItems);
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }, 800);
                            }

                            // Set even when there are no items; the listener reads markerList and
                            // extramarkerData only when a marker is clicked.
                            mMap.setOnMarkerClickListener(new MyOnMarkerClickListener());

                            // The camera goes to a fixed coordinate, not to the device location.
                            initMapCamera();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                                    } catch (InterruptedException | ExecutionException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Filled in onViewCreated and onResume and cleared in onDestroy; deferred callbacks test these
     * for null to detect a destroyed fragment.
     */
    public Activity mActivity;
    public Context mContext;
    /**
     * Created in onViewCreated; onPause calls stopUsingGPS on it, and the navigation and
     * directions buttons read its latitude and longitude.
     */
    public GPSTracker gps;
    /**
     * Set in onMapReady; null before that callback and after onDestroy.
     */
    public GoogleMap mMap;
    /**
     * Each not-show view comes from whichever marker or promotion dialog was opened last, and the
     * web client classes below change its visibility.
     */
    public TextView tv_page_not_show,
            tv_preferential,
            tv_preferential_page_not_show;
    /**
     * Also dismissed in onStop so it does not stay on screen after the fragment stops.
     */
    public ProgressDialog progressDialog;
    /**
     * Maps a marker id to the item the marker was built from; addMarkersToMap replaces it with a
     * new map on each call.
     */
    public HashMap<String, ParkingInfoItem> extramarkerData;
    /**
     * Markers in the order they were added, each tagged with its default z-index as a Float, which
     * onMarkerClick restores.
     */
    public List<Marker> markerList;
    /**
     * Zoom level used by every camera move in moveMap.
     */
    public static final int CAMERA_ZOOM = 17;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null root, the layout params declared on the root element of fragment_parking are
        // ignored.
        View view = inflater.inflate(R.layout.fragment_parking, null);

        // The map is a child fragment declared in the layout; getMapAsync calls onMapReady later
        // on the main thread.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map_parking);
        mapFragment.getMapAsync(this);

        LinearLayout navigation_layout = (LinearLayout) view.findViewById(R.id.ll_parking_navigation);
        // Null items are fine here because the navigation branch of onClick never reads items.
        navigation_layout.setOnClickListener(new MyOnClickListener(null));

        // No listener yet; messageHandler attaches one once the car-park list arrives.
        tv_preferential = (TextView) view.findViewById(R.id.tv_parking_preferential);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Filled only when null; onResume repeats the same check.
        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }

        ViewControl.setPageName_string(mContext.getResources().getString(R.string.page_parking));
        gps = new GPSTracker(mContext);
        gps.canGetLocation();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Hides the map toolbar that would otherwise appear when a marker is selected.
        mMap.getUiSettings().setMapToolbarEnabled(false);

        // When neither permission is held, API 23 and above ask at runtime and continue in
        // onRequestPermissionsResult; below that, permissions are granted at install time, so
        // message 1 is sent directly.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_CODE);
            } else {
                messageHandler.sendEmptyMessage(1);
            }
        } else {
            // At least one permission is held, so the car parks are loaded at once.
            messageHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mContext == null) {
            mContext = getContext();
        }

        if (mActivity == null) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (gps != null) {
            // Location updates stop whenever the fragment pauses.
            gps.stopUsingGPS();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_LOCATION_CODE) {
            // Both outcomes send message 1; the handler checks the permission again and does
            // nothing if it was denied.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                messageHandler.sendEmptyMessage(1);
            } else {
                messageHandler.sendEmptyMessage(1);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null checks in posted work and listeners depend on these being cleared, so they stop
        // after destruction.
        mContext = null;
        mActivity = null;
        mMap = null;
        gps = null;
        tv_page_not_show = null;
        tv_preferential = null;
        tv_preferential_page_not_show = null;
        extramarkerData = null;
        markerList = null;
    }

    private void initMapCamera() {
        // Fixed start coordinate; moveMap animates to it at CAMERA_ZOOM.
        LatLng latLng = new LatLng(24.1522029, 120.6849268);
        moveMap(latLng);
    }

    private void addMarkersToMap(Context context, ArrayList<ParkingInfoItem> items) {
        // Default z-index of the first marker added; each later one is 0.001 lower, so every
        // default stays below 1, the value a clicked marker gets.
        float zIndex = 0.9f;
        Bitmap bitmap;
        // A new map on each call, while markerList is cleared and reused.
        extramarkerData = new HashMap<String, ParkingInfoItem>();
        if (markerList == null) {
            markerList = new ArrayList<>();
        } else {
            markerList.clear();
        }

        // Walks the list from the end: with three items, index 2 gets z-index 0.9, index 1 gets
        // 0.899 and index 0 gets 0.898, so the first item is drawn lowest.
        for (int i = items.size() - 1; i >= 0; i--) {
            ParkingInfoItem parkingInfoItem = items.get(i);

            String parking_geo = parkingInfoItem.getT421211(),
                    parking_title = parkingInfoItem.getT421203(),
                    car_space = parkingInfoItem.getT421208(),
                    moto_space = parkingInfoItem.getT421209();
            Marker marker;

            // The position value must be "lat,lng" with both parts readable by Double.valueOf; for
            // example "1.5,2.5" gives latitude 1.5 and longitude 2.5.
            String[] latlngs = parking_geo.split(",");
            Double lat = Double.valueOf(latlngs[0]);
            Double lng = Double.valueOf(latlngs[1]);
            LatLng parking_latlng = new LatLng(lat, lng);

            // The snippet joins the car and motorcycle counts with a comma.
            String snippet = car_space + "," + moto_space;

            bitmap = DrawMyMarker(context, parkingInfoItem);

            // A map cleared by onDestroy stops the loop, and markers already added stay on the
            // map.
            if (mMap == null) {
                return;
            }

            marker = mMap.addMarker(new MarkerOptions().zIndex(zIndex).position(parking_latlng).title(parking_title).snippet(snippet).icon(BitmapDescriptorFactory.fromBitmap(bitmap)));

            // The tag keeps the default z-index as a boxed Float, which onMarkerClick casts back
            // when resetting.
            marker.setTag(zIndex);

            if (markerList == null) {
                return;
            }
            markerList.add(marker);

            // The compound assignment narrows the float minus double result back to float.
            zIndex -= 0.001;

            if (extramarkerData == null) {
                return;
            }
            // Keyed by the map-assigned marker id so the click listener can find the item behind a
            // marker.
            extramarkerData.put(marker.getId(), parkingInfoItem);
        }
    }

    /**
     * Renders the info layout off-screen into a bitmap that serves as the marker icon; returns
     * null when mActivity has been cleared.
     */
    public Bitmap DrawMyMarker(Context context, ParkingInfoItem parkingInfoItem) {
        String car_space = parkingInfoItem.getT421208(),
                parking_title = parkingInfoItem.getT421203(),
                moto_space = parkingInfoItem.getT421209(),
                car_space_string = context.getResources().getString(R.string.parking_item_car_number),
                moto_space_string = context.getResources().getString(R.string.parking_item_moto_number);

        if (mActivity == null) {
            return null;
        }

        FrameLayout mLayout = (FrameLayout) mActivity.getLayoutInflater().inflate(R.layout.item_parking_info_window, null, false);

        TextView tv_parking_name = (TextView) mLayout.findViewById(R.id.tv_parking_item_title),
                tv_car_space = (TextView) mLayout.findViewById(R.id.tv_parking_item_car_number),
                tv_moto_space = (TextView) mLayout.findViewById(R.id.tv_parking_item_moto_number);

        tv_parking_name.setText(parking_title);
        // Labels from string resources are joined with the raw counts.
        tv_car_space.setText(car_space_string + car_space);
        tv_moto_space.setText(moto_space_string + moto_space);

        // UNSPECIFIED specs let the layout take its natural size, and layout() gives it that size
        // at the origin before the drawing cache is built.
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        mLayout.measure(widthMeasureSpec, heightMeasureSpec);
        mLayout.layout(0, 0, mLayout.getMeasuredWidth(), mLayout.getMeasuredHeight());
        mLayout.setDrawingCacheEnabled(true);
        mLayout.buildDrawingCache();

        // Returns the cached bitmap of the laid-out view; the layout itself has no parent and is
        // never shown.
        return mLayout.getDrawingCache();
    }

    private void moveMap(LatLng latLng) {
        // Does nothing before onMapReady or after onDestroy.
        if (mMap == null) {
            return;
        }

        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(CAMERA_ZOOM).build();
        // Animates rather than jumps, always at CAMERA_ZOOM.
        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * One listener class serves two views and dispatches on the view id; items matter only for the
     * promotion button.
     */
    public class MyOnClickListener implements View.OnClickListener {

        public ArrayList<ParkingInfoItem> items;

        public MyOnClickListener(ArrayList<ParkingInfoItem> items) {
            this.items = items;
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();

            switch (id) {
                case R.id.tv_parking_preferential:
                    // With no items the click does nothing.
                    if (items != null && items.size() > 0) {
                        if (mContext == null) {
                            return;
                        }

                        // progressDialog is never set back to null, so a dialog is created only on
                        // the first click that finds none. onPageFinished, onStop and the
                        // empty-content branch below dismiss it.
                        if (progressDialog == null && !((Activity) mContext).isFinishing()) {
                            progressDialog = ViewControl.setLoadingDialog(mContext);
                        }

                        // Only the first item's promotion value is used, and it is loaded as a
                        // URL.
                        String preferential_content = items.get(0).getT421214();

                        AlertDialog dialog;
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
                        LayoutInflater mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View dialogView = mLayoutInflater.inflate(R.layout.item_parking_preferential_dialog, null);

                        dialogBuilder.setView(dialogView);

                        TextView title_textview,
                                sure_button;
                        WebView preferential_webview;

                        title_textview = (TextView) dialogView.findViewById(R.id.tv_parking_preferential_dialog_title);
                        tv_preferential_page_not_show = (TextView) dialogView.findViewById(R.id.tv_parking_preferential_dialog_wv_not_show);
                        preferential_webview = (WebView) dialogView.findViewById(R.id.wv_parking_preferential_dialog);
                        sure_button = (TextView) dialogView.findViewById(R.id.tv_parking_preferential_dialog_pos_btn);

                        dialog = dialogBuilder.create();

                        title_textview.setText("");

                        // With null or empty content the WebView is hidden, the not-show text is
                        // shown and the loading dialog is dismissed, because no page load will
                        // finish to dismiss it.
                        if (preferential_content == null || preferential_content.equals("")) {
                            if (preferential_webview != null && preferential_webview.getVisibility() != View.GONE) {
                                preferential_webview.setVisibility(View.GONE);
                            }

                            if (tv_preferential_page_not_show != null && tv_preferential_page_not_show.getVisibility() != View.VISIBLE) {
                                tv_preferential_page_not_show.setVisibility(View.VISIBLE);
                            }

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } else {
                            if (preferential_webview != null && preferential_webview.getVisibility() != View.VISIBLE) {
                                preferential_webview.setVisibility(View.VISIBLE);
                            }

                            if (tv_preferential_page_not_show != null && tv_preferential_page_not_show.getVisibility() != View.GONE) {
                                tv_preferential_page_not_show.setVisibility(View.GONE);
                            }

                            // JavaScript is turned on, the page is fitted to the view width, and
                            // pinch zoom works without on-screen zoom buttons.
                            preferential_webview.getSettings().setJavaScriptEnabled(true);
                            preferential_webview.getSettings().setLoadWithOverviewMode(true);
                            preferential_webview.getSettings().setUseWideViewPort(true);
                            // MyWebViewClient dismisses the loading dialog when the page finishes
                            // and hides the view on load errors.
                            preferential_webview.setWebViewClient(new ParkingFragment.MyWebViewClient());
                            preferential_webview.setWebChromeClient(new ParkingFragment.MyWebChromeClient());
                            preferential_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                            preferential_webview.getSettings().setBuiltInZoomControls(true);
                            preferential_webview.getSettings().setDisplayZoomControls(false);
                            preferential_webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
                            preferential_webview.getSettings().setAllowFileAccessFromFileURLs(false);

                            preferential_webview.loadUrl(preferential_content);
                        }

                        final AlertDialog finalDialog = dialog;
                        // The dialog is closed only through its own button; the final local lets
                        // the listener reach it.
                        sure_button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finalDialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                    break;
                case R.id.ll_parking_navigation:
                    // Centres the camera on the last GPSTracker position and does nothing once gps
                    // is cleared.
                    if (gps == null) {
                        return;
                    }
                    LatLng latLng = new LatLng(gps.getLatitude(), gps.getLongitude());
                    moveMap(latLng);
                    break;
            }
        }
    }

    /**
     * Private constructor, so only this fragment creates it.
     */
    public class MyWebViewClient extends WebViewClient {

        private MyWebViewClient() {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Also runs for pages in the marker dialog, where it dismisses the same progressDialog
            // if one exists.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            Log.d("###", "Oh no! " + description);
            Log.d("###", "errorCode = " + String.valueOf(errorCode));

            // An unsupported scheme calls popBackStack on GlobalData.fm.
            if (errorCode == ERROR_UNSUPPORTED_SCHEME) {
                GlobalData.fm.popBackStack();
            }

            // WebViewClient error constants are negative, so the < 100 test matches them and the
            // >= 400 test matches HTTP-style codes; either way the view is hidden and both
            // not-show texts are shown.
            if (errorCode >= 400 || errorCode < 100) {
                view.stopLoading();

                if (view != null && view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                }

                if (tv_page_not_show != null && tv_page_not_show.getVisibility() != View.VISIBLE) {
                    tv_page_not_show.setVisibility(View.VISIBLE);
                }

                if (tv_preferential_page_not_show != null && tv_preferential_page_not_show.getVisibility() != View.VISIBLE) {
                    tv_preferential_page_not_show.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Every link opens in the same WebView, and returning true stops the system from passing
         * the URL to another app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Private constructor, so only this fragment's dialogs create it.
     */
    public class MyWebChromeClient extends WebChromeClient {

        private MyWebChromeClient() {
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Activities and WebViews measure progress with different scales.
            if (mActivity != null) {
                mActivity.setProgress(newProgress * 1000);
            }
        }

        // 依網頁標題判斷是否為錯誤頁面
        @Override
        public void onReceivedTitle(WebView view, String title) {
            // A title containing one of these phrases or "404" marks the page as missing; only the
            // marker dialog's not-show text is shown, not the promotion one.
            super.onReceivedTitle(view, title);

            //找不到網頁內容
            if (title.contains("The page cannot be found")
                    // 或是網頁無法使用
                    || title.contains("網頁無法使用") || title.contains("Not Found") || title.contains("404")) {
                view.stopLoading();

                if (view != null && view.getVisibility() != View.GONE) {
                    view.setVisibility(View.GONE);
                }

                if (tv_page_not_show != null && tv_page_not_show.getVisibility() != View.VISIBLE) {
                    tv_page_not_show.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Raises the clicked marker above the others and opens a dialog with its counts, its page and
     * a directions button.
     */
    public class MyOnMarkerClickListener implements GoogleMap.OnMarkerClickListener {

        private MyOnMarkerClickListener() {
        }

        @Override
        public boolean onMarkerClick(final Marker marker) {
            // Returning false lets the map apply its default click behaviour.
            if (markerList == null) {
                return false;
            }
            List<Marker> allMarker = markerList;

            // 將所有標記的層級還原為建立時的值
            Iterator listIterator = allMarker.iterator();
            // Restores each marker's default z-index from its tag, so only one marker is raised at
            // a time.
            while (listIterator.hasNext()) {
                Marker resetMarker = (Marker) listIterator.next();
                float defaultZIndex = (Float) resetMarker.getTag();
                resetMarker.setZIndex(defaultZIndex);
            }

            // 1 is above every default z-index, which start at 0.9 and go down.
            marker.setZIndex(1);

            if (extramarkerData == null) {
                return false;
            }

            // Looked up by marker id, as stored in addMarkersToMap.
            ParkingInfoItem mParkingInfoItem = extramarkerData.get(marker.getId());
            String car_space = mParkingInfoItem.getT421208(),
                    moto_space = mParkingInfoItem.getT421209(),
                    info_page = mParkingInfoItem.getT421207();
            String car_space_string,
                    moto_space_string,
                    car_space_value,
                    moto_space_value;

            if (mContext == null) {
                return false;
            }

            car_space_string = mContext.getResources().getString(R.string.parking_item_dialog_car_number);
            moto_space_string = mContext.getResources().getString(R.string.parking_item_dialog_moto_number);

            car_space_value = car_space_string + car_space;
            moto_space_value = moto_space_string + moto_space;

            if (mContext == null) {
                return false;
            }

            TextView title_textview_car_space,
                    title_textview_moto_space,
                    close_button,
                    google_map_button;
            WebView page_content_webview;

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // This dialog's not-show view replaces the shared tv_page_not_show field, so the web
            // client callbacks act on the newest dialog.
            View layout = inflater.inflate(R.layout.item_parking_window_dialog, null);

            builder.setView(layout);

            title_textview_car_space = (TextView) layout.findViewById(R.id.tv_parking_window_dialog_car_number);
            title_textview_moto_space = (TextView) layout.findViewById(R.id.tv_parking_window_dialog_moto_number);
            tv_page_not_show = (TextView) layout.findViewById(R.id.tv_parking_dialog_wv_not_show);
            page_content_webview = (WebView) layout.findViewById(R.id.wv_parking_dialog);
            close_button = (TextView) layout.findViewById(R.id.tv_parking_dialog_pos_btn);
            google_map_button = (TextView) layout.findViewById(R.id.tv_parking_dialog_google_map_btn);

            final AlertDialog dialog = builder.create();

            title_textview_car_space.setText(car_space_value);
            title_textview_moto_space.setText(moto_space_value);

            // With a null or empty info page the WebView is hidden and the not-show text is shown.
            if (info_page == null || info_page.equals("")) {
                if (page_content_webview != null && page_content_webview.getVisibility() != View.GONE) {
                    page_content_webview.setVisibility(View.GONE);
                }

                if (tv_page_not_show != null && tv_page_not_show.getVisibility() != View.VISIBLE) {
                    tv_page_not_show.setVisibility(View.VISIBLE);
                }
            } else {
                if (page_content_webview.getVisibility() != View.VISIBLE) {
                    page_content_webview.setVisibility(View.VISIBLE);
                }

                if (tv_page_not_show.getVisibility() != View.GONE) {
                    tv_page_not_show.setVisibility(View.GONE);
                }

                page_content_webview.getSettings().setJavaScriptEnabled(true);
                page_content_webview.getSettings().setLoadWithOverviewMode(true);
                page_content_webview.getSettings().setUseWideViewPort(true);
                page_content_webview.setWebViewClient(new MyWebViewClient());
                page_content_webview.setWebChromeClient(new MyWebChromeClient());
                page_content_webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                page_content_webview.getSettings().setBuiltInZoomControls(true);
                page_content_webview.getSettings().setDisplayZoomControls(false);
                page_content_webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
                page_content_webview.getSettings().setAllowFileAccessFromFileURLs(false);

                // The item's page is loaded with the same settings and clients as the promotion
                // dialog.
                page_content_webview.loadUrl(info_page);
            }

            close_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            google_map_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LatLng appLatLng, markerLatLng;

                    markerLatLng = marker.getPosition();

                    if (gps == null) {
                        return;
                    }
                    appLatLng = new LatLng(gps.getLatitude(), gps.getLongitude());

                    // Locale.US forces a dot as the decimal separator, and %f prints six decimals,
                    // so 1.5 becomes 1.500000.
                    String url = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", appLatLng.latitude, appLatLng.longitude, markerLatLng.latitude, markerLatLng.longitude);
                    Intent intent = new Intent();
                    // Targets the Maps app activity by name, and startActivity throws
                    // ActivityNotFoundException if that component is not installed.
                    intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));

                    startActivity(intent);
                }
            });

            dialog.getWindow().setLayout(152, 75);
            dialog.show();

            // Returning true consumes the click, so the map adds no info window or camera move of
            // its own.
            return true;
        }
    }

}
