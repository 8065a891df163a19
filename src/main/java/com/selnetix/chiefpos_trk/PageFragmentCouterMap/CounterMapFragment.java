/*
 * Shows one counter's location on a map and offers a button that opens driving directions to it in
 * the Maps app. onCreateView asks for the map asynchronously. onMapReady then either requests
 * location permission or posts message 1 to messageHandler. Message 1 sets up the map and calls
 * initMapView, which reads the CounterInfoItem from the arguments, parses its coordinates, centres
 * the camera and adds a marker with an info window. Unusable coordinates post message 2, which
 * shows an alert. The context, activity and map references are cleared in onDestroy, so every
 * later callback checks them for null first.
 */
package com.selnetix.chiefpos_trk.PageFragmentCouterMap;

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
import com.selnetix.chiefpos_trk.InfoItem.CounterInfoItem;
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

public class CounterMapFragment extends BaseFragment implements OnMapReadyCallback {

	//zoom等級(1~20)數字越大地圖會越放大，但拿到的經緯度不會有變化
	public static final int CAMERA_ZOOM = 16;
	/**
	 * Checked by initMapView, which skips all setup while it is true; onStop clears it.
	 */
	public boolean isMapInitReady = false;

	//定義常數，要求使用者授權GPS
	public static String[] LOCATION_PERMISSIONS = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Matched in onRequestPermissionsResult to tell this request apart from others.
	 */
	public static final int REQUEST_LOCATION_CODE = 100;

	/**
	 * Filled lazily in onCreateView, onViewCreated and onResume, and nulled in onDestroy.
	 */
	public Context mContext;
	public Activity mActivity;

	/**
	 * Created in onViewCreated; the guide dialog reads its latitude and longitude as the route's
	 * start point.
	 */
	public GPSTracker gps;
	public GoogleMap mMap;
	public Button btn_guide;
	public Marker currentMarker;
	/**
	 * What 1 configures the map once the permission step is done; what 2 shows the "cannot get
	 * location" alert. The Handler has no Looper argument, so it runs on the looper of the thread
	 * that constructs the fragment.
	 */
	public Handler messageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1:
					if(mContext==null){
						return;
					}
					// Stops only when both fine and coarse location are denied; either one is
					// enough to go on.
					if(!(ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED) && !(ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED)){
						return;
					}
					if(mMap==null){
						return;
					}
					mMap.getUiSettings().setMyLocationButtonEnabled(false);
					mMap.setOnMapClickListener(new MyOnMapClickListener());
					initMapView();
					break;
				case 2:
					if(mContext==null){
						return;
					}
					// Resets the button label before the alert appears.
					btn_guide.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "string_guide")));
					new AlertDialog.Builder(mContext).setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "string_cannot_get_latlng")).setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setCancelable(false).show();
					break;
			}
		}
	};

	public CounterMapFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_counter_map,null);
		if(mContext==null){
			mContext = getContext();
		}
		// The map fragment is nested in this layout, so it is found through the child fragment
		// manager; getMapAsync later calls onMapReady.
		SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map_counter);
		mapFragment.getMapAsync(this);
		btn_guide = view.findViewById(R.id.btn_guide);
		btn_guide.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "string_guide")));
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Late callbacks such as handler messages, the delayed marker runnable or dialog clicks
		// then hit their null checks and return.
		mContext = null;
		mActivity = null;
		gps = null;
		mMap = null;
		btn_guide = null;
		currentMarker = null;
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		// Runs before the context check, so the toolbar is disabled even when setup stops early.
		mMap.getUiSettings().setMapToolbarEnabled(false);
		if(mContext==null){
			return;
		}
		// Permissions already granted, or an API level below 23, go straight to setup. Otherwise
		// the runtime request is made and setup waits for onRequestPermissionsResult.
		if(ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION)== PackageManager.PERMISSION_GRANTED){
			messageHandler.sendEmptyMessage(1);
		}else if(Build.VERSION.SDK_INT>=23){
			requestPermissions(LOCATION_PERMISSIONS, REQUEST_LOCATION_CODE);
		}else{
			messageHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if(gps!=null){
			gps.stopUsingGPS();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		switch (requestCode){
			case REQUEST_LOCATION_CODE:
				// Both outcomes post message 1; the handler re-checks the permissions and stops
				// there if neither was granted.
				if(PermissionSettings.verifyAllPermissions(grantResults)){
					//權限允許
					messageHandler.sendEmptyMessage(1);
				}else{
					//權限拒絕
					messageHandler.sendEmptyMessage(1);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(mContext==null){
			mContext = getContext();
		}
		if(mActivity==null){
			mActivity = getActivity();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing the flag lets initMapView run again the next time message 1 arrives.
		isMapInitReady = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(mContext==null){
			mContext = getContext();
		}
		if(mActivity==null){
			mActivity = getActivity();
		}
		// A new tracker is created each time the view is created; onPause stops it.
		gps = new GPSTracker(mContext);
	}

	private void initMapView(){
		// The background thread only checks the flag and the activity. All map and view work is
		// handed back to the UI thread, where those objects must be used.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(isMapInitReady){
					return;
				}
				if(mActivity==null){
					return;
				}
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run(){
						if(getArguments()==null){
							return;
						}
						// A missing "CounterInfoItemBundle" argument gives a null item. The button
						// is still wired, so its dialog shows the nothing-to-show text, and then
						// message 2 fires.
						final CounterInfoItem counterInfoItem = getArguments().getSerializable("CounterInfoItemBundle")==null?null:(CounterInfoItem)getArguments().getSerializable("CounterInfoItemBundle");

						if(btn_guide==null){
							return;
						}
						btn_guide.setOnClickListener(new MyOnClickListener(counterInfoItem));

						// Expected as "lat,lng". A null item, null value or empty string all lead
						// to the alert.
						String t421418 = counterInfoItem==null?null:counterInfoItem.getT421418();

						if(t421418==null || t421418.equals("")){
							//沒資料
							messageHandler.sendEmptyMessage(2);
						}else{
							// Spaces are stripped anywhere before splitting; for example " 25.03,
							// 121.56" becomes ["25.03","121.56"]. Fields after the second are
							// ignored, and both parts must pass StringCheck.isIntegerOrNot before
							// parseDouble.
							String latit = t421418.replace(" ", "");
							String[] latitSplited = latit.split(",");

							if(latitSplited.length<2 || !StringCheck.isIntegerOrNot(latitSplited[0]) || !StringCheck.isIntegerOrNot(latitSplited[1])){
								//沒資料
								messageHandler.sendEmptyMessage(2);
							}else{
								//有資料
								double lati = Double.parseDouble(latitSplited[0]);
								double longi = Double.parseDouble(latitSplited[1]);
								final LatLng latLng = new LatLng(lati, longi);
								// Centres the camera before the marker exists; moveMap returns on
								// its own if the map is gone.
								moveMap(latLng);

								if(mContext==null){
									return;
								}
								if(mMap==null){
									return;
								}
								// Set before the marker is added so that showInfoWindow uses the
								// custom contents.
								mMap.setInfoWindowAdapter(new MyInfoWindowAdapter(mContext, counterInfoItem));

								Handler timerHandler = new Handler();
								// The marker is added 800 ms later on the UI thread. mMap is
								// re-checked because the fragment may be destroyed in between, and
								// a NullPointerException from the map is caught and logged.
								timerHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										try{
											if(mMap==null){
												return;
											}
											currentMarker = mMap.addMarker(new MarkerOptions().position(latLng));
											currentMarker.showInfoWindow();
										}catch(NullPointerException e){
											e.printStackTrace();
										}
									}
								}, 800);
							}
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Jumps without animation to zoom level 16, centred on the given point.
	 */
	private void moveMap(LatLng currentLatLng){
		if(mMap==null){
			return;
		}
		CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLatLng).zoom(CAMERA_ZOOM).build();
		mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}


	/**
	 * getInfoWindow returns null, so the map keeps its default frame and asks getInfoContents for
	 * the body. That method inflates a fresh view on each call and shows getT421403 as the site
	 * name.
	 */
	public class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		public LayoutInflater inflater;
		public CounterInfoItem counterInfoItem;

		public MyInfoWindowAdapter(final Context context, CounterInfoItem counterInfoItem){
			inflater = LayoutInflater.from(context);
			this.counterInfoItem = counterInfoItem;
		}

		@Override
		public View getInfoContents(Marker marker) {
			View view = inflater.inflate(R.layout.item_counter_map_info_window, null);
			String sitename = counterInfoItem.getT421403();
			TextView tv_sitename = (TextView)view.findViewById(R.id.tv_site_name);
			tv_sitename.setText(sitename);
			return view;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}

	public class MyOnMapClickListener implements GoogleMap.OnMapClickListener{
		private MyOnMapClickListener() {}

		@Override
		public void onMapClick(LatLng latLng) {

		}
	}

	/**
	 * Holds the item read from the arguments, which may be null, and shows a confirmation dialog
	 * before starting navigation.
	 */
	public class MyOnClickListener implements View.OnClickListener{
		public CounterInfoItem counterInfoItem;

		public MyOnClickListener(CounterInfoItem counterInfoItem){
			this.counterInfoItem = counterInfoItem;
		}

		@Override
		public void onClick(View v) {
			if(v.getId()==R.id.btn_guide){
				if(mContext==null){
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				View contentView = ((LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_title_one_msg_two_btn, null);
				builder.setView(contentView);
				TextView pos_btn = (TextView)contentView.findViewById(R.id.tv_alertdialog_customview_havetitle_pos_btn);
				TextView neg_btn = (TextView)contentView.findViewById(R.id.tv_alertdialog_customview_havetitle_neg_btn);
				TextView tv_msg = (TextView)contentView.findViewById(R.id.tv_alertdialog_customview_havetitle_msg1);
				TextView tv_title = (TextView)contentView.findViewById(R.id.tv_alertdialog_customview_havetitle_title);
				// Created before the listeners are attached so the inner click handlers can
				// dismiss this same dialog.
				final AlertDialog dialog = builder.create();
				// With an item, the dialog offers confirm and cancel. Without one, it only shows
				// the nothing-to-show text and hides the cancel button.
				if(counterInfoItem!=null){
					pos_btn.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_sure")));
					neg_btn.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_cancel")));
					tv_title.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_remind")));
					tv_msg.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "string_is_need_to_open_guide")));
					pos_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							String t421418 = counterInfoItem.getT421418();
							// A comma is required before splitting; any failure here shows the
							// same alert as the map setup.
							if(t421418==null||t421418.equals("")||!t421418.contains(",")){
								//定位錯誤
								messageHandler.sendEmptyMessage(2);
							}else{
								String latit = t421418.replace(" ", "");
								String[] latitSplited = latit.split(",");
								if(latitSplited.length<2 || !StringCheck.isIntegerOrNot(latitSplited[0]) || !StringCheck.isIntegerOrNot(latitSplited[1])){
									//定位錯誤
									messageHandler.sendEmptyMessage(2);
									return;
								}
								double counterLat = Double.parseDouble(latitSplited[0]);
								double counterLng = Double.parseDouble(latitSplited[1]);
								final LatLng counterLatlng = new LatLng(counterLat, counterLng);
								// With no tracker the dialog is already dismissed and nothing else
								// happens.
								if(gps==null){
									return;
								}
								final LatLng currentLatLng = new LatLng(gps.getLatitude(), gps.getLongitude());
								// Locale.US keeps '.' as the decimal separator in the URI, and %f
								// gives six decimals, so 25.03 is written as 25.030000. saddr is
								// the current position and daddr is the counter.
								String uri = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", currentLatLng.latitude, currentLatLng.longitude, counterLatlng.latitude, counterLatlng.longitude);
								Intent intent = new Intent();
								// Names the Maps activity explicitly, so the intent goes to that
								// app rather than to a chooser.
								intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(uri));
								startActivity(intent);
							}
						}
					});
				}else{
					tv_msg.setText(SwitchLanguage.SwitchLanguage(mContext, "string", "text_nothing_to_show"));
					neg_btn.setVisibility(View.GONE);
				}
				neg_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				// Not cancelable, so the dialog can only be closed through its buttons.
				dialog.setCancelable(false);
				dialog.show();
			}
		}
	}
}
