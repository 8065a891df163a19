/*
 * Lists e-wallet voucher records for one chosen month, fetched from the server with the member's
 * stored card number and password. onViewCreated checks connectivity, shows a loading dialog and
 * calls initListData, which fills theChosenMonth and starts loadListData; the two month buttons
 * step theChosenMonth back or forward and reload. loadListData runs on a worker thread, waits for
 * the fetch, keeps only records of type "17", builds a sectioned adapter and posts it to the UI
 * thread, while handler messages 1 and 2 switch between the empty view and the list. On the normal
 * paths, a load drops its result when theChosenMonth has changed since it started, so quick taps
 * show only the latest month.
 */
package com.selnetix.chiefpos_trk.PageFragmentEWalletVoucher;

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
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.EWalletObtainHistoryListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.StringParser;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.RedeemUsageHistoryItem;
import com.selnetix.chiefpos_trk.PageFragmentReceiptDetail.PeriodType;
import com.selnetix.chiefpos_trk.PostAsync.EWalletObtainHistoryAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * 我的會員- 我的電子票卡領用的紀錄
 */
public class EWalletVoucherObtainHistoryFragment extends BaseFragment
{
	public LinearLayout ll_have_info;
	public TextView tv_deadline, tv_none_info, tv_point, tv_choose_month;
	public ListView mListView;
	
	public Context mContext;
	public Activity mActivity;
	/**
	 * Month label shown in tv_choose_month; it starts empty and is only changed through
	 * StringParser.getChooseMonth. Load threads compare against it to detect stale results.
	 */
	public String theChosenMonth = "";
	/**
	 * Shared by the UI thread and the load thread: it is created only while null, and it is
	 * dismissed and set back to null on stop, on completion or on error.
	 */
	public ProgressDialog progressDialog;
	/**
	 * False only between onStop and the next onViewCreated, onResume, button click or finished
	 * load. The load thread exits at once while it is false.
	 */
	public boolean isFragmentNotStop = true;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView= inflater.inflate(R.layout.fragment_ewallet_voucher_obtain_history, null);
		
		mListView = rootView.findViewById(R.id.lv_ewallet_obtain_history_separented);
		ll_have_info = rootView.findViewById(R.id.ll_ewallet_obtain_history_have_info);
		tv_none_info = rootView.findViewById(R.id.tv_ewallet_obtain_history_none_info);
		tv_choose_month = rootView.findViewById(R.id.tv_ewallet_obtain_history_choose_month);
		Button bt_foreward_month = rootView.findViewById(R.id.bt_ewallet_obtain_history_forward_month);
		Button bt_backward_month = rootView.findViewById(R.id.bt_ewallet_obtain_history_backward_month);
		
		// Both buttons share one listener class, which tells them apart by view id.
		bt_foreward_month.setOnClickListener(new MyOnClickListener());
		bt_backward_month.setOnClickListener(new MyOnClickListener());
		
		return rootView;
	}
	
	public class MyOnClickListener implements View.OnClickListener
	{
		private MyOnClickListener() {}

		@Override
		public void onClick(View v)
		{
			// getChooseMonth needs a context, which may be missing after onDestroy cleared it.
			if(mContext == null) mContext = getContext();
			switch (v.getId())
			{
				case R.id.bt_ewallet_obtain_history_forward_month: // 倒退上一個月
					// Re-enabled before loading so that a stop earlier in this view's life does
					// not make the new thread exit at once.
					isFragmentNotStop = true;
					theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_FORWARD_PERIOD.getValue());
					// If the view is gone, the month still changes but no load is started.
					if(tv_choose_month == null) break;
					tv_choose_month.setText(theChosenMonth);
					// The label is reduced to its bare month by getPureCurrentMonth, then passed
					// through transferMonthROCToDC to form the searchDate sent to the server.
					loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
					break;
				
				case R.id.bt_ewallet_obtain_history_backward_month: // 前進下一個月
					isFragmentNotStop = true;
					theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.GET_BACKWARD_PERIOD.getValue());
					if(tv_choose_month == null) break;
					tv_choose_month.setText(theChosenMonth);
					loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
					break;
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pending UI runnables and handler messages null-check these views, so after this point
		// they do nothing. A null theChosenMonth also makes every month comparison in a running
		// load fail.
		ll_have_info = null;
		tv_deadline = null;
		tv_none_info = null;
		tv_point = null;
		mListView = null;
		mContext = null;
		mActivity = null;
		theChosenMonth = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(mContext == null)
		{
			mContext = getContext();
		}
		if(mActivity == null)
		{
			mActivity = getActivity();
		}
		
		// A resumed fragment may start loads again.
		isFragmentNotStop = true;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Closed here so the next load creates a new dialog instead of reusing this one.
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		isFragmentNotStop = false;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		if(mContext == null)
		{
			mContext = getContext();
		}
		if(mActivity == null)
		{
			mActivity = getActivity();
		}
		//-------------------------------------------------
		if(ll_have_info.getVisibility() != View.VISIBLE)
		{
			ll_have_info.setVisibility(View.VISIBLE);
		}
		if(tv_none_info.getVisibility() != View.GONE)
		{
			tv_none_info.setVisibility(View.GONE);
		}
		boolean isNetWorkConnect = CheckUtils.checkInternetConnection(mContext);
		if(isNetWorkConnect)
		{
			// mContext is cast to Activity, and no dialog is created while that activity is
			// finishing.
			if(progressDialog == null && !((Activity) mContext).isFinishing())
			{
				progressDialog = ViewControl.setLoadingDialog(mContext);
			}
			isFragmentNotStop = true;
			initListData();

		}
		else
		{
			// The dialog cannot be cancelled; its only button pops the back stack and leaves the
			// page.
			AlertDialog.Builder builder= new AlertDialog.Builder(mContext).setMessage(R.string.dialog_not_connect_network_msg)
					.setPositiveButton(R.string.text_understand, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							GlobalData.fm.popBackStack();
						}
					}).setCancelable(false);
			builder.show();
		}
	}

	private void initListData()
	{
		// Unlike the button cases, the period type DO_NOTHING is passed here, so no step to
		// another month is requested.
		theChosenMonth = StringParser.getChooseMonth(mContext, theChosenMonth, PeriodType.DO_NOTHING.getValue());
		if(tv_choose_month == null) return;
		tv_choose_month.setText(theChosenMonth);
		loadListData(StringParser.transferMonthROCToDC(StringParser.getPureCurrentMonth(mContext, theChosenMonth)));
	}
	
	private void loadListData(final String searchDate)
	{
		// Captured for the stale check. Example: a load starts for month A, then the user taps to
		// month B before it returns; chosenMonth A no longer equals theChosenMonth B, so A's list
		// is not shown.
		final String chosenMonth = theChosenMonth;
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if(!isFragmentNotStop) return;
				try
				{
					//---------------------------------------------------
					if(mContext == null) return;
					
					// The dialog is created on the UI thread. The null check repeats because
					// onViewCreated may already have created one.
					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							//---------------------
							if(progressDialog == null && mContext != null && !((Activity) mContext).isFinishing())
							{
								progressDialog = ViewControl.setLoadingDialog(mContext);
							}
							//---------------------
						}
					});
					//---------------------------------------------------
					
					EWalletObtainHistoryAsync redeemUsageHistoryAsync;
					//setContent
					String[] fromKeyForContent;
					int[] toViewIDForContent;
					
					//取得 shared preferences 的登入密碼資料
					String mPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
					//取得 shared preferences 的會員卡號
					String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
					
					//-----------------------------------------
					//向 server 要資料
					redeemUsageHistoryAsync = new EWalletObtainHistoryAsync(mContext, memberCardNumber, mPw, searchDate);
					ArrayList<RedeemUsageHistoryItem> redeemUsageHistoryItemArrayList;
					
					try
					{
						// Blocks this worker thread until the fetch returns its record list; the
						// UI thread is not held.
						redeemUsageHistoryItemArrayList = redeemUsageHistoryAsync.execute().get();
						//-----------------------------
						// 只保留類型為 "17" 的紀錄
						ArrayList<RedeemUsageHistoryItem> items = new ArrayList<>();
						// Example: records of types "17", "12" and "17" leave two items; an empty
						// result falls through to the no-data branch.
						for (int s = 0; s < redeemUsageHistoryItemArrayList.size(); s++)
						{
							// A null list or a null getT556713() throws here. The catch at the
							// bottom handles it, so the empty view is shown and the dialog closed
							// for that month.
							if(redeemUsageHistoryItemArrayList.get(s).getT556713().equals("17"))
							{
								items.add(redeemUsageHistoryItemArrayList.get(s));
							}
						}
						redeemUsageHistoryItemArrayList = items;
						if(redeemUsageHistoryItemArrayList.size() > 0) // yes data
						{
							// Only one section is added, and its header key is the empty string.
							EWalletObtainHistoryListAdapter adapter = new EWalletObtainHistoryListAdapter(mContext);
							String mListKey = "";
							//=========================================================
							if (redeemUsageHistoryItemArrayList.size() > 0)
							{
								List<Map<String, String>> dataContent = new ArrayList<>();
								for (int i = 0; i < redeemUsageHistoryItemArrayList.size(); i++)
								{
									Map<String, String> map_0 = new HashMap<>();
									
									// Each row reads the record's date, time, counter name and
									// amount, formatting all but the counter name through
									// StringParser helpers.
									String mTransDate =StringParser.getDateFormatOnlyMMDD(redeemUsageHistoryItemArrayList.get(i).getT556702());
									String mTransTime =StringParser.getTimeFormat(redeemUsageHistoryItemArrayList.get(i).getT556703());
									String mCounterName = redeemUsageHistoryItemArrayList.get(i).getT556705();
									String mAmount=StringParser.getThousandCount(redeemUsageHistoryItemArrayList.get(i).getT556707());
									
									map_0.put("trans_date", mTransDate);
									map_0.put("trans_time", mTransTime);
									map_0.put("counter_name", mCounterName);
									map_0.put("amount", mAmount);
									dataContent.add(map_0);
								}
								// The keys pair by position with the view ids: counter_name goes
								// into the bank_type view and amount into the invoice_amount view.
								fromKeyForContent = new String[]{ "trans_date", "trans_time", "counter_name", "amount" };
								toViewIDForContent = new int[]
										{
												R.id.tv_ewallet_obtain_history_trans_date, R.id.tv_ewallet_obtain_history_trans_time,
												R.id.tv_ewallet_obtain_history_bank_type, R.id.tv_ewallet_obtain_history_invoice_amount
										};
								
								SimpleAdapter simpleAdapter = new SimpleAdapter(mContext, dataContent, R.layout.item_ewallet_obtain_history_content, fromKeyForContent, toViewIDForContent);
								adapter.addSection(mListKey, simpleAdapter);
								//============================================
								if (mActivity == null) return;
								mActivity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										//-------------------
										//設置 listView 來自 Adapter
										if(mListView == null || !chosenMonth.equals(theChosenMonth)) return;
										mListView.setAdapter(adapter);
										// Message 2 reveals the list section only after the
										// adapter is in place.
										handler.sendEmptyMessage(2);
										//-------------------
									}
								});
								//============================================
							}
							else if (redeemUsageHistoryItemArrayList.size() == 0)
							{
								//無任何資料，顯示無資訊畫面
								handler.sendEmptyMessage(1);
							}
							//---------------------------------------------------
							if(progressDialog != null)
							{
								progressDialog.dismiss();
								progressDialog = null;
							}
							//====================================================
						}
						else
						{
							//-----------------------------
							//無任何資料，顯示無資訊畫面
							if(chosenMonth.equals(theChosenMonth)) handler.sendEmptyMessage(1);
							//-----------------------------
							if(progressDialog != null)
							{
								progressDialog.dismiss();
								progressDialog = null;
							}
						}
					}
					catch (InterruptedException | ExecutionException e)
					{
						e.printStackTrace();
					}
					//-----------------------------------------
					
				}
				catch (Exception e)
				{
					e.printStackTrace();
					//無任何資料，顯示無資訊畫面
					handler.sendEmptyMessage(1);
					if(progressDialog != null)
					{
						progressDialog.dismiss();
						progressDialog = null;
					}
				}

				// Reset at the end of every path that reaches it, so later loads are not blocked.
				isFragmentNotStop = true;
			}
		});
		
		//-----------
		thread.start();
	}
	
	/**
	 * Created with no Looper, so it is bound to the thread that builds the fragment. Messages sent
	 * from the worker thread are therefore handled there.
	 */
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Message 1 hides the list section and shows the no-info text; message 2 does the
				// reverse.
				case 1:
					if(ll_have_info != null && ll_have_info.getVisibility() != View.GONE)
					{
						ll_have_info.setVisibility(View.GONE);
					}
					if(tv_none_info != null && tv_none_info.getVisibility() != View.VISIBLE)
					{
						tv_none_info.setVisibility(View.VISIBLE);
					}
					break;
				
				case 2:
					if(tv_none_info != null && tv_none_info.getVisibility() != View.GONE)
					{
						tv_none_info.setVisibility(View.GONE);
					}
					if(ll_have_info != null && ll_have_info.getVisibility() != View.VISIBLE)
					{
						ll_have_info.setVisibility(View.VISIBLE);
					}
					break;
			}
		}
	};
}
