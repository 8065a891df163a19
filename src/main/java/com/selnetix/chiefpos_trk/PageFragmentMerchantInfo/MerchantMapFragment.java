/*
 * Shows a merchant's location on a Google map and offers a button that opens driving directions to
 * it. onCreateView asks for the map asynchronously, and onMapReady checks location permission,
 * requesting it on API 23 and above. Every route then posts message 1 to mHandler, which checks
 * permission again and calls initMapView. initMapView reads the MerchantInfoItem from the
 * arguments, wires the guide button, parses a "lat,lng" string, moves the camera, installs an
 * info-window adapter and, 800 ms later, adds a marker. Unusable coordinates post message 2, which
 * shows a warning dialog. The guide button's dialog builds a directions URL from the GPSTracker
 * position to the merchant and opens it in the Google Maps app.
 */
package com.selnetix.chiefpos_trk.PageFragmentMerchantInfo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.GPSTracker;
import com.selnetix.chiefpos_trk.GlobalUtils.PermissionSettings;
import com.selnetix.chiefpos_trk.GlobalUtils.StringCheck;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.InfoItem.MerchantInfoItem;
import com.selnetix.chiefpos_trk.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Locale;

public class MerchantMapFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    public static final int REQUEST_LOCATION_CODE = 100;
    /**
     * Both permissions are requested together; onMapReady and message 1 proceed when either one is
     * granted.
     */
    public static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Zoom level that moveMap puts into the CameraPosition.
     */
    public static final int CAMERA_ZOOM = 16;
    /**
     * initMapView does its work only while this is false; onStop resets it to false.
     */
    public boolean isMapInitReady = false;
    /**
     * Created in onViewCreated, read for the directions origin, stopped in onPause and nulled in
     * onDestroy.
     */
    public GPSTracker gps;
    public Context mContext;
    public Activity mActivity;
    public GoogleMap mMap;
    public Button btn_guide;
    /**
     * Set by the delayed runnable in initMapView when the merchant marker is added.
     */
    public Marker currentMarker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_merchant_map,null);
        // onCreateView can run before onViewCreated and onResume, and the button label below needs
        // resources, so the context is fetched here as well.
        if(mContext == null){
            mContext = getContext();
        }

        // The map is a child fragment declared in the layout, so it is found through the child
        // fragment manager. getMapAsync later calls onMapReady on this fragment.
        SupportMapFragment mMapView = (SupportMapFragment) this.getChildFragmentManager()
                .findFragmentById(R.id.map_merchant);
        mMapView.getMapAsync(this);
        btn_guide = (Button) view.findViewById(R.id.btn_guide);
        btn_guide.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext , "string" , "string_guide")));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Many callbacks test these fields for null and return early, so clearing them stops late
        // callbacks from touching a destroyed view.
        mContext = null;
        mActivity = null;
        gps = null;
        mMap = null;
        btn_guide = null;
        currentMarker = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {       //  -- call Async first, then call here --
        // mMap is stored before the context check, so moveMap and message 1 can use it once the
        // context is available.
        mMap = googleMap;
        mMap.getUiSettings().setMapToolbarEnabled(false);   // -- hide the map toolbar --

        if(mContext == null){
            return;
        }

        // Either fine or coarse permission is enough to continue.
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mHandler.sendEmptyMessage(1);

        }else{
            // Runtime permission requests exist from API 23; the answer arrives in
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_CODE);
            }else {     // -- Android version < 23 --
                // Below API 23 permissions are granted at install time, so setup continues
                // directly.
                mHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * A background thread checks only the flag and mActivity. All argument, view and map work is
     * then posted to the UI thread through runOnUiThread, because GoogleMap and views must be used
     * on the main thread.
     */
    @SuppressWarnings("MissingPermission")  //  -- must have checkSelfPermission before this method --
    private void initMapView(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                if(!isMapInitReady){
                    if(mActivity == null){
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With no arguments, the guide button gets no listener and no marker
                            // is drawn.
                            Bundle bundle = getArguments();
                            if(bundle == null){
                                return;
                            }

                            final MerchantInfoItem merchantInfoItem = (MerchantInfoItem)bundle.getSerializable("MerchantInfoItemBundle");

                            // btn_guide is null after onDestroy, so a late run stops here.
                            if(btn_guide == null){
                                return;
                            }
                            //Set Button Listener
                            MyOnClickListener onClickBtnListener = new MyOnClickListener(merchantInfoItem);
                            // The listener receives the item even when it is null; its click then
                            // shows a "nothing to show" dialog.
                            btn_guide.setOnClickListener(onClickBtnListener);

                            String latlng = merchantInfoItem == null ? null : merchantInfoItem.getT421107();      //  -- info item latlng --

                            // A missing coordinate string posts message 2, the warning dialog.
                            if( (latlng == null) || (latlng.equals("")) ){
                                mHandler.sendEmptyMessage(2);

                            }else{
                                final LatLng infoItemLatlng;
                                // Removing the spaces means that "25.03, 121.56" becomes
                                // "25.03,121.56", which splits into "25.03" and "121.56".
                                String cutspace = latlng.replace(" ", "");       //  -- delete All the space --
                                if(!cutspace.contains(",")){
                                    mHandler.sendEmptyMessage(2);

                                }else{
                                    String [] latlngStrArray = cutspace.split(",");
                                    // Both parts must pass StringCheck.isIntegerOrNot before they
                                    // are parsed; otherwise message 2 is posted.
                                    if(!StringCheck.isIntegerOrNot(latlngStrArray[0]) || !StringCheck.isIntegerOrNot(latlngStrArray[1])){
                                        mHandler.sendEmptyMessage(2);       //  -- when info item no latlng --

                                    }else{
                                        // The first part is taken as latitude and the second as
                                        // longitude.
                                        infoItemLatlng = new LatLng(Double.parseDouble(latlngStrArray[0]), Double.parseDouble(latlngStrArray[1]));
                                        moveMap(infoItemLatlng);
                                        if(mContext == null || mMap == null){
                                            return;
                                        }
                                        // The adapter builds the contents of any info window
                                        // opened on this map, including the one shown for the
                                        // marker below.
                                        mMap.setInfoWindowAdapter(new MyInfoWindowAdapter(mContext, merchantInfoItem));     // -- add onWindowInfo Func --

                                        // This Handler is created inside the UI-thread runnable,
                                        // so the marker code runs on the main thread 800 ms later.
                                        // The mMap check covers a fragment destroyed in the
                                        // meantime.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if(mMap == null){
                                                        return;
                                                    }
                                                    currentMarker = mMap.addMarker( new MarkerOptions().position(infoItemLatlng));
                                                    // Opening the info window at once calls
                                                    // MyInfoWindowAdapter.getInfoContents for this
                                                    // marker.
                                                    currentMarker.showInfoWindow();
                                                }catch (NullPointerException e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        }, 800);
                                    }
                                }
                            }

                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(gps != null){
            // Stops location updates whenever the fragment leaves the foreground.
            gps.stopUsingGPS();     // -- stop using GPS --
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case REQUEST_LOCATION_CODE:
                // Both outcomes post message 1. Message 1 checks permission again and stops when
                // neither permission is granted, so a denial leaves the map without a marker or a
                // guide listener.
                if(PermissionSettings.verifyAllPermissions(grantResults)){
                    // -- Request Permission Pass --
                    mHandler.sendEmptyMessage(1);
                }else{
                    mHandler.sendEmptyMessage(1);
                }
                break;
            default:
                // Other request codes go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mContext == null){
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Resetting the flag lets the next setup run initMapView's body again.
        isMapInitReady = false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mContext == null){
            mContext = getContext();
        }

        if(mActivity == null){
            mActivity = getActivity();
        }

        // One tracker per created view; its latitude and longitude become the directions origin.
        gps = new GPSTracker(mContext);
    }

    /**
     * Jumps the camera, without animation, to latLng at CAMERA_ZOOM; it does nothing before the
     * map is ready.
     */
    private void moveMap(LatLng latLng){
        if(mMap == null){
            return;
        }

        CameraPosition cameraPosition = new CameraPosition.Builder().target(latLng).zoom(CAMERA_ZOOM).build();

        mMap.moveCamera( CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Installed by message 1 with an empty body, so taps on the map have no effect.
     */
    public class MyOnMapClickListener implements GoogleMap.OnMapClickListener{

        private MyOnMapClickListener(){}

        @Override
        public void onMapClick(LatLng latLng) {
        }
    }

    /**
     * getInfoWindow returns null, so the map keeps its default window frame and fills it with
     * getInfoContents, which shows the item's getT421102 value in tv_site_name.
     */
    public class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{

        public LayoutInflater inflater;
        public MerchantInfoItem merchantInfoItem;

        public MyInfoWindowAdapter(Context context , MerchantInfoItem merchantInfoItem){
            inflater = LayoutInflater.from(context);
            this.merchantInfoItem = merchantInfoItem;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            View view = inflater.inflate(R.layout.item_merchant_map_info_window,null);

            String siteName = merchantInfoItem.getT421102();
            TextView tv_site_name = (TextView) view.findViewById(R.id.tv_site_name);
            tv_site_name.setText(siteName);

            return view;
        }
    }


    /**
     * Handles the guide button: it shows a confirmation dialog and, on confirm, launches
     * directions.
     */
    public class MyOnClickListener implements View.OnClickListener{

        public MerchantInfoItem merchantInfoItem;

        public MyOnClickListener(MerchantInfoItem merchantInfoItem){
            this.merchantInfoItem = merchantInfoItem;
        }

        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.btn_guide){

                if(mContext == null){
                    return;
                }

                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.item_title_one_msg_two_btn, null);
                builder.setView(layout);

                final TextView tv_pos_btn = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
                final TextView tv_neg_btn = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
                final TextView tv_alert_msg = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
                TextView tv_alert_title = (TextView) layout.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
                // The dialog is created before the button listeners are set, so those listeners
                // can close it through this captured reference.
                final AlertDialog dialog = builder.create();

                if(merchantInfoItem != null){
                    tv_pos_btn.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext , "string" , "text_sure")));
                    tv_neg_btn.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext , "string" , "text_cancel")));
                    tv_alert_title.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext , "string" , "text_remind")));
                    tv_alert_msg.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext , "string" , "string_is_need_to_open_guide")));

                    tv_pos_btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();

                            // The coordinates are parsed again at click time with the same rules
                            // as in initMapView, and failures post message 2.
                            String latlng = merchantInfoItem.getT421107();      //  -- info item latlng --

                            if( (latlng == null) || (latlng.equals("")) ){
                                mHandler.sendEmptyMessage(2);

                            }else{
                                String cutspace = latlng.replace(" ", "");       //  -- delete All the space --
                                if(!cutspace.contains(",")){
                                    mHandler.sendEmptyMessage(2);

                                }else{
                                    String [] latlngStrArray = cutspace.split(",");
                                    if(!StringCheck.isIntegerOrNot(latlngStrArray[0]) || !StringCheck.isIntegerOrNot(latlngStrArray[1])){
                                        mHandler.sendEmptyMessage(2);       //  -- when info item no latlng --

                                    }else{
                                        final LatLng destination = new LatLng(Double.parseDouble(latlngStrArray[0]), Double.parseDouble(latlngStrArray[1]));

                                        // gps is null after onDestroy, so nothing is launched
                                        // then.
                                        if(gps == null){
                                            return;
                                        }
                                        // The URL is formatted with Locale.US so %f always uses a
                                        // dot. For example, an origin at (25.0, 121.5) and a
                                        // destination at (24.9, 121.2) give
                                        // saddr=25.000000,121.500000&daddr=24.900000,121.200000.
                                        final LatLng orgin = new LatLng(gps.getLatitude(),gps.getLongitude());
                                        // -- open Google Maps directions from the current location to the site location --
                                        final String url = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                                                orgin.latitude, orgin.longitude ,destination.latitude, destination.longitude);

                                        Intent intent = new Intent();
                                        // The intent names the Google Maps app's activity
                                        // explicitly instead of letting the system pick a handler
                                        // for the URL.
                                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        startActivity(intent);

                                    }
                                }
                            }
                        }
                    });
                }else{

                    // With no item, only the message changes and the cancel button is hidden.
                    tv_alert_msg.setText(SwitchLanguage.SwitchLanguage(mContext,"string","text_nothing_to_show"));
                    tv_neg_btn.setVisibility(View.GONE);
                }

                tv_neg_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Back presses and outside taps do not close this dialog; only its buttons do.
                dialog.setCancelable(false);
                dialog.show();

            }
        }
    }

    /**
     * Handler bound to the looper of the thread that builds the fragment. Message 1 checks
     * permission and runs map setup; message 2 shows the "cannot get coordinates" dialog.
     */
    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:
                    if(mContext == null){
                        return;
                    }
                    // When neither permission is granted, the message is dropped without setting
                    // up the map.
                    if( ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        break;
                    }

                    if(mMap == null){
                        return;
                    }
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    mMap.setOnMapClickListener(new MyOnMapClickListener());

                    // Runs only after the permission check and the mMap check above have passed.
                    initMapView();
                    break;

                case 2:     //  -- when info item no latlng --
                    if(mContext == null){
                        return;
                    }
                    // The guide label is set again before the warning dialog is shown.
                    btn_guide.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext , "string" , "string_guide")));
                    new AlertDialog.Builder(mContext)
                            .setMessage(SwitchLanguage.SwitchLanguage(mContext , "string" , "string_cannot_get_latlng"))
                            .setPositiveButton(SwitchLanguage.SwitchLanguage(mContext , "string" , "text_sure"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setCancelable(false).show();
                    break;

                default:
                    break;
            }
        }
    };

}
