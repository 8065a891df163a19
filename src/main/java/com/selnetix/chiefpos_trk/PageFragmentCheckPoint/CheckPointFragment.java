/*
 * Shows a member's shopping points for one month: the point balance, its deadline and a list of
 * that month's point records. onViewCreated checks the network, then initListData loads the
 * starting month; the forward and backward buttons move theChosenMonth and call loadListData
 * again. loadListData runs on a new thread, waits for the CheckShoppingPointAsync result, builds a
 * sectioned adapter and sends view changes back through runOnUiThread or handler. The lifecycle
 * callbacks and those threads share the view fields, theChosenMonth, progressDialog and
 * isFragmentNotStop, and onDestroy nulls most of them, so the background paths check for null
 * before touching views.
 */
package com.selnetix.chiefpos_trk.PageFragmentCheckPoint;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.ShoppingPointSeparatedListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.ShoppingPointData;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.PageFragmentReceiptDetail.PeriodType;
import com.selnetix.chiefpos_trk.PostAsync.CheckShoppingPointAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * 點數查詢的顯示頁面
 */
public class CheckPointFragment extends BaseFragment{

	public LinearLayout ll_have_info;
	public TextView tv_point;
	public TextView tv_deadline;
	public ListView mListView;
	public TextView tv_none_info;
	public Context mContext;
	public Activity mActivity;

	public SlidingDrawer slidingDrawer;
	public TextView tv_choose_month;
	/**
	 * Month text as shown in tv_choose_month. Worker threads compare their own copy against it to
	 * drop results for a month the user has already left.
	 */
	public String theChosenMonth = "";
	/**
	 * Set to false by onStop so that a thread started after the stop skips its load. A load that
	 * runs to the end of its try or catch sets it back to true.
	 */
	public boolean isFragmentNotStop = true;
	public ProgressDialog progressDialog;

	/**
	 * Message 1 shows the no-info text and hides the info layout, and message 2 does the reverse.
	 * Worker threads send these messages so the visibility changes run on the thread that owns
	 * this Handler.
	 */
	public Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what){
				case 1:
					if(ll_have_info != null && ll_have_info.getVisibility() != View.GONE)
						ll_have_info.setVisibility(View.GONE);
					if(tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE)
						tv_none_info.setVisibility(View.VISIBLE);
					break;
				case 2:
					if(tv_none_info != null && tv_none_info.getVisibility() != View.GONE)
						tv_none_info.setVisibility(View.GONE);
					if(ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE)
						ll_have_info.setVisibility(View.VISIBLE);
					break;
			}

		}
	};

	/**
	 * Loads the first month shown: DO_NOTHING keeps the period as it is and only normalises
	 * theChosenMonth before it is displayed and queried.
	 */
	private void initListData(){
		theChosenMonth = StringParser.getChooseMonth(mContext,theChosenMonth, PeriodType.DO_NOTHING.getValue());
		// Returns before any query if the view has not been created yet.
		if(tv_choose_month == null) return;
		tv_choose_month.setText(theChosenMonth);
		loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext,theChosenMonth)));
	}

	/**
	 * choosedMonth is the query form of the month, and chosenMonth captures the display text at
	 * call time. Every UI update checks that it still matches theChosenMonth, so a slow reply for
	 * an old month cannot overwrite a newer one.
	 */
	private void loadListData(final String choosedMonth){
		final String chosenMonth = theChosenMonth;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(isFragmentNotStop) {
					try {
						// This return also skips the reset of isFragmentNotStop at the end.
						if(mContext == null) return;
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(progressDialog == null && !((Activity)mContext).isFinishing())
									progressDialog = ViewControl.setLoadingDialog(mContext);
							}
						});
						String member_login_pw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
						String member_card_number = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
						ArrayList resultList;
						ArrayList headerArray;
						ArrayList infoArray;
						Map pointMap;
						// get() blocks this worker thread until the query finishes. Its failures
						// land in the catch blocks below.
						resultList = (ArrayList) new CheckShoppingPointAsync(mContext, member_card_number, member_login_pw,choosedMonth).execute(new String[0]).get();
						if (resultList != null && resultList.size() > 0) {
							pointMap = ShoppingPointData.getPointMap(resultList);
							infoArray = ShoppingPointData.getShoppingPointArray(resultList);
							headerArray = ShoppingPointData.getHeaderArray(resultList);
							// The T553204 value becomes the balance shown in tv_point, and the
							// T553205 value becomes the deadline shown in tv_deadline.
							final String trk_hold_point = StringParser.getFormatPoint(mContext,(String) pointMap.get("T553204"));
							final String dead_line = StringParser.rebuildDateString(mContext,(String) pointMap.get("T553205"), true);
							final ShoppingPointSeparatedListAdapter adapter = new ShoppingPointSeparatedListAdapter(mContext);
							SimpleAdapter simpleAdapter;
							if (headerArray.size() > 0) {
								// Duplicate records are dropped before flattening. Each remaining
								// entry holds its rows under the "info" key.
								ArrayList distinct = GetDistinctAarray(infoArray);
								List<Map<String,String>> listDatas = new ArrayList<Map<String, String>>();
								for(int x = 0 ;x < distinct.size(); x++){
									Map map = (Map)distinct.get(x);
									ArrayList temp = (ArrayList) map.get("info");
									for(int y = 0 ;y < temp.size() ; y++){
										Map<String,String> listData = new HashMap<>();
										String transDateString = (String) ((Map) temp.get(y)).get("T556702");
										transDateString = StringParser.getDateFormatOnlyMMDD(transDateString);
										String shopString = (String) ((Map) temp.get(y)).get("T556705");
										String amountString = (String) ((Map) temp.get(y)).get("T556701");
										String gainPointString = (String) ((Map)temp.get(y)).get("T556708");
										String discountPointString = (String) ((Map)temp.get(y)).get("T556707");
										amountString = StringParser.getThousandCount(amountString);
										// Gained points always get a leading "+". Discounts of
										// "000" or "0" are shown as "0", and any other value gets
										// a "-" in front of the thousands-formatted number.
										gainPointString = "+" + StringParser.getThousandCount(gainPointString);
										discountPointString = discountPointString.equals("000") ? "0" : discountPointString;
										discountPointString = discountPointString.equals("0") ? discountPointString : "-" + StringParser.getThousandCount(discountPointString);
										listData.put("trans_date",transDateString);
										listData.put("counter_name",shopString);
										listData.put("amount",amountString);
										listData.put("gain_point",gainPointString);
										listData.put("discount_point",discountPointString);
										listDatas.add(listData);
									}
								}

								String[] listKeys = {"trans_date","counter_name","amount","gain_point","discount_point"};
								int[] listViewIds = {R.id.tv_shopping_point_trans_date,R.id.tv_shopping_point_shop_name,R.id.tv_shopping_point_invoice_amount
										,R.id.tv_shopping_point_gain_point,R.id.tv_shopping_point_discount_point};
								// Only the first header becomes the section title, and every row
								// goes under that one section.
								String sectionTitle = StringParser.rebuildDateString(mContext,(String) headerArray.get(0), false);
								simpleAdapter = new SimpleAdapter(mContext,listDatas,R.layout.item_shopping_point_content,listKeys,listViewIds);
								adapter.addSection(sectionTitle,simpleAdapter);
								// If the activity is gone, the run ends here without updating the
								// point labels and without resetting isFragmentNotStop.
								if(mActivity == null) return;
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// A null list view means onDestroy has run. A changed
										// month means this reply is stale, so the adapter is not
										// applied.
										if(mListView == null || !chosenMonth.equals(theChosenMonth)) return;
										mListView.setAdapter(adapter);
										handler.sendEmptyMessage(2);
										if(progressDialog != null) {
											progressDialog.dismiss();
											progressDialog = null;
										}
									}
								});

							} else {
								// Empty headers mean the month has no records, so the no-info text
								// is shown, but only if the month is still current.
								if(headerArray.size() == 0) {
									if(chosenMonth.equals(theChosenMonth)) handler.sendEmptyMessage(1);
									if(progressDialog != null) {
										progressDialog.dismiss();
										progressDialog = null;
									}
								}
							}

							// Balance and deadline are updated whenever the point map has entries,
							// even when the month has no records.
							if(pointMap.size()>0){
								if(mActivity == null) return;
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (tv_deadline != null && tv_point != null) {
											tv_deadline.setText(dead_line);
											tv_point.setText(trk_hold_point);
										}
									}
								});
							}
							if(progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}

						} else {
							// An empty or null result is treated the same as no records for the
							// month.
							if(chosenMonth.equals(theChosenMonth)) handler.sendEmptyMessage(1);
							if(progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
						}
					} catch (InterruptedException | ExecutionException e) {
						e.printStackTrace();
						showLoadFailed();
					} catch (Exception e) {
						e.printStackTrace();
						showLoadFailed();
					}
					isFragmentNotStop = true;
				}
			}
		}).start();
	}

	/**
	 * Sends message 1 without checking which month is current, so a failure always shows the
	 * no-info text. Dismissing through handler.post runs the dismissal on the handler's thread
	 * rather than the worker thread.
	 */
	private void showLoadFailed(){
		handler.sendEmptyMessage(1);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}

	/**
	 * Keeps the first occurrence of each element in order, using equals through contains. For
	 * example, [A, B, A] becomes [A, B]. The cost grows with the square of the list size.
	 */
	public ArrayList GetDistinctAarray(ArrayList arrlist) {
		ArrayList newArray = new ArrayList();
		for (int i = 0; i < arrlist.size(); i++) {
			if (!newArray.contains(arrlist.get(i))) {
				newArray.add(arrlist.get(i));
			}
		}
		return newArray;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		// Inflated with a null parent, so layout parameters from the container are not applied.
		view = inflater.inflate(R.layout.fragment_check_point, null);
		if(mContext == null) mContext = getContext();
		mListView = (ListView) view.findViewById(R.id.lv_check_point_separented);
		tv_point = (TextView) view.findViewById(R.id.tv_check_point_volid_point);
		tv_deadline = (TextView) view.findViewById(R.id.tv_check_point_point_dead_line);
		ll_have_info = (LinearLayout) view.findViewById(R.id.ll_check_point_have_info);
		tv_none_info = (TextView)view.findViewById(R.id.tv_check_point_none_info);
		tv_none_info.setText(SwitchLanguage.SwitchLanguage(mContext,"string","text_no_month_info"));
		// The sliding drawer comes from the shared ViewControl field, not from this layout.
		// onResume and onStop hide it.
		slidingDrawer = ViewControl.mainSlidingDrawer;
		tv_choose_month = (TextView)view.findViewById(R.id.tv_check_point_choose_month);
		Button bt_forward = (Button)view.findViewById(R.id.bt_check_point_forward_month);
		Button bt_backward = (Button)view.findViewById(R.id.bt_check_point_backward_month);
		// Both buttons share one listener class, which tells them apart by view id.
		bt_forward.setOnClickListener(new MyOnClickListener());
		bt_backward.setOnClickListener(new MyOnClickListener());
		TextView tv_valid_point_hint = (TextView)view.findViewById(R.id.text_valid_point);
		tv_valid_point_hint.setText(SwitchLanguage.SwitchLanguage(mContext,"string","text_valid_point"));
		TextView tv_title = (TextView)view.findViewById(R.id.tv_check_point_title_name);
		tv_title.setText(SwitchLanguage.SwitchLanguage(mContext,"string","text_check_point_title_name"));
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Views, contexts and the dialog are dropped here. Running threads see these nulls and
		// skip their UI work.
		ll_have_info = null;
		tv_deadline = null;
		tv_none_info = null;
		tv_point = null;
		mListView = null;
		slidingDrawer = null;
		mContext = null;
		mActivity = null;
		theChosenMonth = null;
		progressDialog = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// These fields are filled again here because onDestroy may have cleared them.
		if(mContext == null) mContext = getContext();
		if(mActivity == null) mActivity = getActivity();
		slidingDrawer.setVisibility(View.GONE);
		isFragmentNotStop = true;
	}

	@Override
	public void onStop() {
		super.onStop();
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		slidingDrawer.setVisibility(View.GONE);
		// Stops any thread started after this point from loading. Threads already past the check
		// carry on and rely on the null and month checks.
		isFragmentNotStop = false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if(mContext == null) mContext = getContext();
		if(mActivity == null) mActivity = getActivity();
		// The info layout starts visible until a result says otherwise.
		if(ll_have_info.getVisibility() != View.VISIBLE)
			ll_have_info.setVisibility(View.VISIBLE);
		if(tv_none_info.getVisibility() != View.GONE)
			tv_none_info.setVisibility(View.GONE);
		if (CheckUtils.checkInternetConnection(mContext)) {
			// Casting mContext to Activity requires the fragment's context to be an Activity.
			if(progressDialog == null && !((Activity)mContext).isFinishing())
				progressDialog = ViewControl.setLoadingDialog(mContext);
			isFragmentNotStop = true;
			initListData();
		} else {
			// Without a network connection no load starts. The dialog cannot be dismissed by
			// tapping outside it, and its button pops the fragment back stack.
			new AlertDialog.Builder(mContext)
					.setMessage(R.string.dialog_not_connect_network_msg)
					.setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							GlobalData.fm.popBackStack();
						}
					})
					.setCancelable(false)
					.show();
		}
	}

	/**
	 * Each click moves theChosenMonth one period forward or backward, then repeats the
	 * display-and-load steps of initListData.
	 */
	public class MyOnClickListener implements View.OnClickListener{

		private MyOnClickListener() {}

		@Override
		public void onClick(View view) {

			switch(view.getId()){
				case R.id.bt_check_point_forward_month:
					// Re-enabled so that a click after onStop can still start a load.
					isFragmentNotStop = true;
					theChosenMonth = StringParser.getChooseMonth(mContext,theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
					if(tv_choose_month == null) return;
					tv_choose_month.setText(theChosenMonth);
					loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext,theChosenMonth)));
					break;
				case R.id.bt_check_point_backward_month:
					isFragmentNotStop = true;
					theChosenMonth = StringParser.getChooseMonth(mContext,theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
					if(tv_choose_month == null) return;
					tv_choose_month.setText(theChosenMonth);
					loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext,theChosenMonth)));
					break;
				default:
					break;
			}

		}
	}

}
