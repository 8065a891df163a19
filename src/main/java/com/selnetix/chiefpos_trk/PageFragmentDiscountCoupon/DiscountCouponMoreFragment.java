/*
 * Shows a member's discount coupons in two tabs, free and not free; the not-free tab first offers
 * a grid of point ranges and then lists the coupons for the chosen range. A tab button or grid
 * click clears both lists, sets a start flag and starts a background thread. That thread fetches
 * the first page with GetGeneralGiftListAsync and installs an adapter on the UI thread. The
 * handler switches which panel is visible, and batch listeners append further pages until the
 * CountItem total and sent counts match. The start flags, exhausted flags and the
 * startPoint/closePoint range are fields shared between the UI thread and these worker threads.
 */
package com.selnetix.chiefpos_trk.PageFragmentDiscountCoupon;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.Adapter.ChooseNotFreeDiscountCouponGridAdapter;
import com.selnetix.chiefpos_trk.Adapter.MoreCouponBatchListAdapter;
import com.selnetix.chiefpos_trk.BaseView.BaseFragment;
import com.selnetix.chiefpos_trk.BaseView.BatchListView;
import com.selnetix.chiefpos_trk.GlobalUtils.CheckUtils;
import com.selnetix.chiefpos_trk.GlobalUtils.GlobalData;
import com.selnetix.chiefpos_trk.GlobalUtils.SharePreferencesUtility;
import com.selnetix.chiefpos_trk.GlobalUtils.SharedFunctions;
import com.selnetix.chiefpos_trk.GlobalUtils.SwitchLanguage;
import com.selnetix.chiefpos_trk.GlobalUtils.ViewControl;
import com.selnetix.chiefpos_trk.InfoItem.CountItem;
import com.selnetix.chiefpos_trk.ListenerUtils.MoreCouponOnItemClickListener;
import com.selnetix.chiefpos_trk.PostAsync.GetGeneralGiftListAsync;
import com.selnetix.chiefpos_trk.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

public class DiscountCouponMoreFragment extends BaseFragment {

	public TextView text_nothing_to_show;
	public Button bt_free_discount_coupon, bt_not_free_discount_coupon;
	public LinearLayout ll_more_nothing_to_show, ll_show_free_list, ll_show_choose_not_free_more;
	public LinearLayout ll_show_not_free_list;
	/**
	 * Each list holds only the most recent page returned by GetGeneralGiftListAsync: the
	 * first-page fetch and every paging fetch replace the field rather than append to it, and
	 * appending happens inside the BatchListView.
	 */
	public ArrayList freeDiscountCouponArrayList, notFreeDiscountCouponArrayList;
	public MoreCouponBatchListAdapter moreCouponBatchListAdapter;
	public BatchListView lv_free_discount_coupon;
	public BatchListView lv_not_free_discount_coupon;
	public GridView gv_choose_not_free_discount_coupon;
	public Context mContext;
	public Activity mActivity;
	public ProgressDialog progressDialog1, progressDialog2;
	/**
	 * Gate the first-page worker threads: a thread that starts while its flag is false does
	 * nothing, and each thread clears its flag when it ends, on success or exception, so every
	 * click must set the flag again before fetching.
	 */
	public boolean isInitFreeListThreadNotStop = true, isInitNotFreeListThreadNotStop = false;

	/**
	 * Message codes for the handler; each one makes exactly one of the four panels visible and
	 * hides the other three.
	 */
	public static final int NOTHING_TO_SHOW = 1;
	public static final int FREE_DISCOUNT_COUPON_SHOW = 2;
	public static final int CHOOSE_NOT_FREE_COUPON_SHOW = 3;
	public static final int NOT_FREE_DISCOUNT_COUPON_SHOW = 4;
	/**
	 * Point range chosen in the not-free grid; stays null until a grid item at position 0–11 is
	 * clicked. Both the first-page fetch and every later page of the not-free list read these
	 * fields when they run.
	 */
	public String startPoint, closePoint;

	// Switches which of the four panels is visible
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Each panel is null-checked because onDestroy clears the layout fields, and a late
			// message must not crash. A view is only touched when its visibility actually needs to
			// change.
			switch (msg.what) {
				case NOTHING_TO_SHOW:
					if (ll_show_choose_not_free_more != null && ll_show_choose_not_free_more.getVisibility() != View.GONE) {
						ll_show_choose_not_free_more.setVisibility(View.GONE);
					}
					if (ll_show_free_list != null && ll_show_free_list.getVisibility() != View.GONE) {
						ll_show_free_list.setVisibility(View.GONE);
					}
					if (ll_more_nothing_to_show != null && ll_more_nothing_to_show.getVisibility() != View.VISIBLE) {
						ll_more_nothing_to_show.setVisibility(View.VISIBLE);
					}
					if (ll_show_not_free_list != null && ll_show_not_free_list.getVisibility() != View.GONE) {
						ll_show_not_free_list.setVisibility(View.GONE);
					}
					break;
				case FREE_DISCOUNT_COUPON_SHOW:
					if (ll_show_choose_not_free_more != null && ll_show_choose_not_free_more.getVisibility() != View.GONE) {
						ll_show_choose_not_free_more.setVisibility(View.GONE);
					}
					if (ll_more_nothing_to_show != null && ll_more_nothing_to_show.getVisibility() != View.GONE) {
						ll_more_nothing_to_show.setVisibility(View.GONE);
					}
					if (ll_show_free_list != null && ll_show_free_list.getVisibility() != View.VISIBLE) {
						ll_show_free_list.setVisibility(View.VISIBLE);
					}
					if (ll_show_not_free_list != null && ll_show_not_free_list.getVisibility() != View.GONE) {
						ll_show_not_free_list.setVisibility(View.GONE);
					}
					break;
				case CHOOSE_NOT_FREE_COUPON_SHOW:
					if (ll_more_nothing_to_show != null && ll_more_nothing_to_show.getVisibility() != View.GONE) {
						ll_more_nothing_to_show.setVisibility(View.GONE);
					}
					if (ll_show_free_list != null && ll_show_free_list.getVisibility() != View.GONE) {
						ll_show_free_list.setVisibility(View.GONE);
					}
					if (ll_show_choose_not_free_more != null && ll_show_choose_not_free_more.getVisibility() != View.VISIBLE) {
						ll_show_choose_not_free_more.setVisibility(View.VISIBLE);
					}
					if (ll_show_not_free_list != null && ll_show_not_free_list.getVisibility() != View.GONE) {
						ll_show_not_free_list.setVisibility(View.GONE);
					}
					break;
				case NOT_FREE_DISCOUNT_COUPON_SHOW:
					if (ll_more_nothing_to_show != null && ll_more_nothing_to_show.getVisibility() != View.GONE) {
						ll_more_nothing_to_show.setVisibility(View.GONE);
					}
					if (ll_show_free_list != null && ll_show_free_list.getVisibility() != View.GONE) {
						ll_show_free_list.setVisibility(View.GONE);
					}
					if (ll_show_choose_not_free_more != null && ll_show_choose_not_free_more.getVisibility() != View.GONE) {
						ll_show_choose_not_free_more.setVisibility(View.GONE);
					}
					if (ll_show_not_free_list != null && ll_show_not_free_list.getVisibility() != View.VISIBLE) {
						ll_show_not_free_list.setVisibility(View.VISIBLE);
					}
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout holds the four panels, the two tab buttons, the two paged lists and the range
		// grid; all are looked up once here and kept in fields.
		View view = inflater.inflate(R.layout.fragment_discount_coupon_more, null);
		if (mContext == null) {
			mContext = getContext();
		}
		if (mActivity == null) {
			mActivity = getActivity();
		}
		text_nothing_to_show = (TextView) view.findViewById(R.id.text_nothing_to_show);
		bt_free_discount_coupon = (Button) view.findViewById(R.id.bt_free_discount_coupon);
		bt_not_free_discount_coupon = (Button) view.findViewById(R.id.bt_not_free_discount_coupon);
		ll_more_nothing_to_show = (LinearLayout) view.findViewById(R.id.ll_discount_coupon_more_nothing_to_show);
		ll_show_free_list = (LinearLayout) view.findViewById(R.id.ll_free_discount_coupon_list);
		ll_show_choose_not_free_more = (LinearLayout) view.findViewById(R.id.ll_choose_not_free_discount_coupon);
		ll_show_not_free_list = (LinearLayout) view.findViewById(R.id.ll_not_free_discount_coupon_list);
		lv_free_discount_coupon = (BatchListView) view.findViewById(R.id.lv_free_discount_coupon);
		lv_not_free_discount_coupon = (BatchListView) view.findViewById(R.id.lv_not_free_discount_coupon);
		gv_choose_not_free_discount_coupon = (GridView) view.findViewById(R.id.gv_choose_not_free_discount_coupon);
		// Captions are picked at runtime: SwitchLanguage returns a resource id for the given type
		// and name, which getString then resolves.
		bt_free_discount_coupon.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_free_discount_coupon")));
		bt_not_free_discount_coupon.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_not_free_discount_coupon")));
		text_nothing_to_show.setText(mContext.getResources().getString(SwitchLanguage.SwitchLanguage(mContext, "string", "text_nothing_to_show")));
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// References are cleared so that worker threads finishing after destruction hit their null
		// checks and return instead of touching dead views.
		mContext = null;
		mActivity = null;
		lv_free_discount_coupon = null;
		gv_choose_not_free_discount_coupon = null;
		bt_free_discount_coupon = null;
		bt_not_free_discount_coupon = null;
		ll_more_nothing_to_show = null;
		freeDiscountCouponArrayList = null;
		ll_show_choose_not_free_more = null;
		ll_show_free_list = null;
		ll_show_not_free_list = null;
		moreCouponBatchListAdapter = null;
		lv_not_free_discount_coupon = null;
		// Resets the remembered tab, so the next instance of this fragment opens on the not-free
		// tab.
		ViewControl.setIsFreeDiscountCoupon(false);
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
	public void onStop() {
		super.onStop();
		// Loading dialogs are dismissed when the fragment stops, so they do not stay on screen
		// over another page.
		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}
		if (progressDialog2 != null) {
			progressDialog2.dismiss();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (mContext == null) {
			mContext = getContext();
		}
		if (mActivity == null) {
			mActivity = getActivity();
		}
		// Listeners must be attached before performClick below, because performClick dispatches to
		// them to run the first load.
		bt_free_discount_coupon.setOnClickListener(new MyOnClickListener());
		bt_not_free_discount_coupon.setOnClickListener(new MyOnClickListener());
		boolean isConnectNetwork = CheckUtils.checkInternetConnection(mContext);
		if (isConnectNetwork) {
			// Reopens the tab that was last selected; MyOnClickListener records the choice in
			// ViewControl on every click.
			if (ViewControl.getIsFreeDiscountCoupon()) {
				bt_free_discount_coupon.performClick();
			} else {
				bt_not_free_discount_coupon.performClick();
			}
		} else {
			// Without a connection nothing is loaded; the dialog cannot be cancelled, and its only
			// button pops the back stack through GlobalData.fm.
			new AlertDialog.Builder(mContext)
					.setMessage(SwitchLanguage.SwitchLanguage(mContext, "string", "dialog_not_connect_network_msg"))
					.setPositiveButton(SwitchLanguage.SwitchLanguage(mContext, "string", "text_understand"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							GlobalData.fm.popBackStack();
						}
					})
					.setCancelable(false)
					.show();
		}
	}

	/**
	 * Handles both tab buttons: it marks the pressed one selected, clears both lists and starts
	 * the load that matches the button.
	 */
	public class MyOnClickListener implements View.OnClickListener {
		private MyOnClickListener() {}

		/**
		 * Clears the selected state on both buttons and then sets it on the clicked one; does
		 * nothing once onDestroy has nulled the buttons.
		 */
		private void setBtnSelected(View clickedView) {
			if (bt_free_discount_coupon != null && bt_not_free_discount_coupon != null) {
				bt_free_discount_coupon.setSelected(false);
				bt_not_free_discount_coupon.setSelected(false);
				clickedView.setSelected(true);
			}
		}

		@Override
		public void onClick(View view) {
			setBtnSelected(view);
			// onClick runs on the UI thread, so this block runs right away. It empties both lists
			// and resets both exhausted flags, so paging can start again on the new content.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					freeListExhausted = false;
					lv_free_discount_coupon.removeAllViewsInLayout();
					notFreeListExhausted = false;
					lv_not_free_discount_coupon.removeAllViewsInLayout();
				}
			});
			switch (view.getId()) {
				case R.id.bt_free_discount_coupon:
					// The flag has to be true before the call, or the worker thread in
					// getFreeDiscountCouponView returns without fetching.
					isInitFreeListThreadNotStop = true;
					getFreeDiscountCouponView();
					ViewControl.setPageName_string(
							mContext.getResources().getString(
									SwitchLanguage.SwitchLanguage(mContext, "string", "text_free_discount_coupon")
							)
					);
					// Records the choice for onViewCreated and sets the page title to the tab
					// caption.
					ViewControl.setIsFreeDiscountCoupon(true);
					break;
				case R.id.bt_not_free_discount_coupon:
					isInitNotFreeListThreadNotStop = true;
					// The not-free tab does not fetch straight away; it shows the range grid, and
					// the fetch waits for a grid item click.
					initChooseNotFreeList();
					ViewControl.setPageName_string(
							mContext.getResources().getString(
									SwitchLanguage.SwitchLanguage(mContext, "string", "text_not_free_discount_coupon")
							)
					);
					ViewControl.setIsFreeDiscountCoupon(false);
					break;
			}
		}
	}

	/**
	 * Installs a fresh grid adapter and item listener on the UI thread, then shows the grid panel.
	 * It stops early if the context or activity is gone, and the grid itself is null-checked in
	 * case the view was destroyed.
	 */
	private void initChooseNotFreeList() {
		if (mContext == null) {
			return;
		}
		final ChooseNotFreeDiscountCouponGridAdapter adapter = new ChooseNotFreeDiscountCouponGridAdapter(mContext);
		if (mActivity == null) {
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (gv_choose_not_free_discount_coupon == null) {
					return;
				}
				gv_choose_not_free_discount_coupon.setAdapter(adapter);
				gv_choose_not_free_discount_coupon.setOnItemClickListener(new MyOnItemClickListener());
			}
		});
		handler.sendEmptyMessage(CHOOSE_NOT_FREE_COUPON_SHOW);
	}

	public class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		/**
		 * Captions are loaded when the listener is built, indexed by grid position, and used as
		 * the page title for the chosen range.
		 */
		public String[] chooseLabels = mContext.getResources().getStringArray(SwitchLanguage.SwitchLanguage(mContext, "array", "choose_not_free_discount_coupon_array"));

		private MyOnItemClickListener() {}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The title is set before the range check. A position above 11 therefore still changes
			// the title but runs no query, because the switch below only maps positions 0 to 11.
			ViewControl.setPageName_string(chooseLabels[position]);
			if (position > 11) {
				return;
			}
			isInitNotFreeListThreadNotStop = true;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					freeListExhausted = false;
					lv_free_discount_coupon.removeAllViewsInLayout();
					notFreeListExhausted = false;
					lv_not_free_discount_coupon.removeAllViewsInLayout();
				}
			});
			// Each grid item selects a point range for the coupon query
			switch (position) {
				// Ranges are 50 points wide up to 299, then 100 wide up to 599, then 200 wide. For
				// example, position 9 sets "600" to "799", and position 11 covers 1000 up to its
				// large upper bound.
				case 0:
					startPoint = "1";
					closePoint = "49";
					break;
				case 1:
					startPoint = "50";
					closePoint = "99";
					break;
				case 2:
					startPoint = "100";
					closePoint = "149";
					break;
				case 3:
					startPoint = "150";
					closePoint = "199";
					break;
				case 4:
					startPoint = "200";
					closePoint = "249";
					break;
				case 5:
					startPoint = "250";
					closePoint = "299";
					break;
				case 6:
					startPoint = "300";
					closePoint = "399";
					break;
				case 7:
					startPoint = "400";
					closePoint = "499";
					break;
				case 8:
					startPoint = "500";
					closePoint = "599";
					break;
				case 9:
					startPoint = "600";
					closePoint = "799";
					break;
				case 10:
					startPoint = "800";
					closePoint = "999";
					break;
				case 11:
					startPoint = "1000";
					closePoint = "99999999";
					break;
			}
			// The worker thread reads startPoint and closePoint from the fields, so they must be
			// assigned before this call, as done just above.
			getNotFreeDiscountCouponView();
		}
	}

	/**
	 * Set once paging finds the total and sent counts equal; later loadData calls then fetch
	 * nothing until a tab or grid click resets it.
	 */
	public boolean freeListExhausted = false;

	/**
	 * Shows the free list panel first, then loads the first page off the UI thread.
	 */
	private void getFreeDiscountCouponView() {
		handler.sendEmptyMessage(FREE_DISCOUNT_COUPON_SHOW);
		if (mContext == null) {
			return;
		}
		// Assumes the context is an Activity. The dialog is built only once and kept in the field,
		// and it is skipped if the activity is already finishing.
		if (progressDialog1 == null && !((Activity) mContext).isFinishing()) {
			progressDialog1 = ViewControl.setLoadingDialog(mContext);
		}
		// execute().get() blocks the calling thread until the AsyncTask returns its result, so the
		// call runs on a separate thread and never on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (isInitFreeListThreadNotStop) {
					try {
						if (mContext == null) {
							return;
						}
						String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
						String memberCardNUmber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
						// First page: both count arguments are empty and both points are "0".
						// Paging later passes the CountItem counts in place of the empty strings.
						freeDiscountCouponArrayList = new GetGeneralGiftListAsync(mContext, memberCardNUmber, memberLoginPw, "", "", "0", "0").execute().get();
						// A null or empty result shows the nothing-to-show panel instead of the
						// list, even though the list panel was shown a moment before.
						if (freeDiscountCouponArrayList == null || freeDiscountCouponArrayList.size() <= 0) {
							handler.sendEmptyMessage(NOTHING_TO_SHOW);
						} else {
							if (mActivity == null) {
								return;
							}
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// A new adapter replaces any earlier one. isloading is reset
									// and a loading footer is set from the sent count, so the
									// BatchListView can ask the batch listener for more rows.
									moreCouponBatchListAdapter = new MoreCouponBatchListAdapter(mContext, freeDiscountCouponArrayList, R.layout.item_discount_coupon_more_row);
									if (lv_free_discount_coupon != null) {
										lv_free_discount_coupon.isloading = false;
										lv_free_discount_coupon.setLoadingView(R.layout.item_loading_row, CountItem.getSent_count());
										lv_free_discount_coupon.setAdapter(moreCouponBatchListAdapter);
										lv_free_discount_coupon.setListener(new FreeDiscountCouponBatchListListener());
										lv_free_discount_coupon.setOnItemClickListener(new MoreCouponOnItemClickListener());
									}
								}
							});
						}
						// The loading dialog closes once the result has been handled, for both the
						// empty and the non-empty case.
						if (progressDialog1 != null) {
							progressDialog1.dismiss();
						}
						isInitFreeListThreadNotStop = false;
					} catch (InterruptedException | ExecutionException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					isInitFreeListThreadNotStop = false;
				}
			}
		}).start();
	}

	public boolean notFreeListExhausted = false;

	/**
	 * Same flow as getFreeDiscountCouponView, except that the query carries the
	 * startPoint/closePoint range chosen in the grid.
	 */
	private void getNotFreeDiscountCouponView() {
		handler.sendEmptyMessage(NOT_FREE_DISCOUNT_COUPON_SHOW);
		if (mContext == null) {
			return;
		}
		if (progressDialog1 == null && !((Activity) mContext).isFinishing()) {
			progressDialog1 = ViewControl.setLoadingDialog(mContext);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (isInitNotFreeListThreadNotStop) {
					try {
						if (mContext == null) {
							return;
						}
						String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
						String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
						// The range strings are read here on the worker thread. A grid click that
						// changes them while this thread waits does not affect the request already
						// sent.
						notFreeDiscountCouponArrayList = new GetGeneralGiftListAsync(mContext, memberCardNumber, memberLoginPw, "", "", startPoint, closePoint).execute().get();
						if (notFreeDiscountCouponArrayList == null || notFreeDiscountCouponArrayList.size() <= 0) {
							handler.sendEmptyMessage(NOTHING_TO_SHOW);
						} else {
							if (mActivity == null) {
								return;
							}
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									moreCouponBatchListAdapter = new MoreCouponBatchListAdapter(mContext, notFreeDiscountCouponArrayList, R.layout.item_discount_coupon_more_row);
									if (lv_not_free_discount_coupon != null) {
										lv_not_free_discount_coupon.isloading = false;
										lv_not_free_discount_coupon.setLoadingView(R.layout.item_loading_row, CountItem.getSent_count());
										lv_not_free_discount_coupon.setAdapter(moreCouponBatchListAdapter);
										lv_not_free_discount_coupon.setListener(new NotFreeDiscountCouponBatchListListener());
										lv_not_free_discount_coupon.setOnItemClickListener(new MoreCouponOnItemClickListener());
									}
								}
							});
						}
						if (progressDialog1 != null) {
							progressDialog1.dismiss();
						}
						isInitNotFreeListThreadNotStop = false;
					} catch (InterruptedException | ExecutionException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					isInitNotFreeListThreadNotStop = false;
				}
			}
		}).start();
	}

	/**
	 * Loads later pages of the free list when the BatchListView calls loadData. Each call runs on
	 * its own thread because the fetch blocks.
	 */
	public class FreeDiscountCouponBatchListListener implements BatchListView.BatchListListener {
		private FreeDiscountCouponBatchListListener() {}

		@Override
		public void loadData() {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					if (!freeListExhausted) {
						try {
							// The counts are compared as strings. With a total of 45 and a sent
							// count of 20, they differ, so "45" and "20" are passed to the query;
							// with both at 45, the list is marked exhausted and the loading footer
							// is removed.
							String originCountText = String.valueOf(CountItem.getTotal_count());
							String newCountText = String.valueOf(CountItem.getSent_count());
							if (!originCountText.equals(newCountText)) {
								if (mContext == null) {
									return;
								}
								String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
								String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
								freeDiscountCouponArrayList = new GetGeneralGiftListAsync(mContext, memberCardNumber, memberLoginPw, originCountText, newCountText, "0", "0").execute().get();
								if (mActivity == null) {
									return;
								}
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (lv_free_discount_coupon == null) {
											return;
										}
										// Appends the newly fetched page to the rows already in
										// the list; the field holds only that page.
										lv_free_discount_coupon.addNewData(freeDiscountCouponArrayList);
									}
								});
							} else {
								// Set before the footer removal, so any loadData call that follows
								// returns at once without a network query.
								freeListExhausted = true;
								if (mActivity == null) {
									return;
								}
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (lv_free_discount_coupon == null) {
											return;
										}
										lv_free_discount_coupon.removeLastFooter();
									}
								});
							}
						} catch (InterruptedException | ExecutionException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			})).start();
		}
	}

	/**
	 * Pages the not-free list in the same way, but the query carries the current point range.
	 */
	public class NotFreeDiscountCouponBatchListListener implements BatchListView.BatchListListener {
		private NotFreeDiscountCouponBatchListListener() {}

		@Override
		public void loadData() {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					if (!notFreeListExhausted) {
						try {
							String originCountText = String.valueOf(CountItem.getTotal_count());
							String newCountText = String.valueOf(CountItem.getSent_count());
							if (!originCountText.equals(newCountText)) {
								if (mContext == null) {
									return;
								}
								String memberLoginPw = SharePreferencesUtility.getMemberLoginPw(mContext, SharedFunctions.mMemberLoginPw);
								String memberCardNumber = SharePreferencesUtility.getMemberCardNumber(mContext, SharedFunctions.mMemberCardNumber);
								// startPoint and closePoint are read at call time; a grid click
								// clears the list and resets notFreeListExhausted, so pages for an
								// old range are not requested for the new list.
								notFreeDiscountCouponArrayList = new GetGeneralGiftListAsync(mContext, memberCardNumber, memberLoginPw, originCountText, newCountText, startPoint, closePoint).execute().get();
								if (mActivity == null) {
									return;
								}
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (lv_not_free_discount_coupon == null) {
											return;
										}
										lv_not_free_discount_coupon.addNewData(notFreeDiscountCouponArrayList);
									}
								});
							} else {
								// Once this is set, later loadData calls skip the query, until a
								// tab or grid click clears the flag again.
								notFreeListExhausted = true;
								if (mActivity == null) {
									return;
								}
								mActivity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (lv_not_free_discount_coupon == null) {
											return;
										}
										lv_not_free_discount_coupon.removeLastFooter();
									}
								});
							}
						} catch (InterruptedException | ExecutionException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			})).start();
		}
	}
}
