/*
 * Holds app-wide state in static fields: navigation and coupon flags with plain static accessors,
 * and references to shared views that other code assigns and these helpers then change. The other
 * helpers show a non-cancelable loading dialog with a localized title and message, set the page
 * title on GlobalData.tv_page_name, swap the favorite button background and pop fragments from
 * GlobalData.fm. Because the fields are static, all callers share one copy of each flag and view
 * reference. The view helpers need those references assigned before they run.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.selnetix.chiefpos_trk.BaseView.RibbonMenuView;
import com.selnetix.chiefpos_trk.R;

public class ViewControl {
	
	/** 是否從 ScanActivity 進入 */
	public static Boolean scanComeFromScanActivity;
	
	/**
	 * The Boolean flags here are boxed and start as null. Unboxing one in a condition before any
	 * assignment throws NullPointerException.
	 */
	public static Boolean scanComeFromQRcodeOrNot;
	
	public static boolean isScanActivityWebview = false;
	
	/** 是否進入 News Detail 頁面 */
	public static boolean isInNewsDetail = false;
	
	/** 是否從 MainActivity 開啟 News */
	public static boolean openNewsFromMainActivity = false;

	/** 用來標記 Notification 點選時是從 Notification 進來的 */
	public static boolean receivingGCMToNews = false;
	
	public static boolean isMainActivityVisible = false;
	
	/** 是否要成為一個紙本發票交易 */
	public static Boolean scanComeFromChequeWriteOff;
	
	/**
	 * The discount flag starts true and the free-discount flag starts false until their setters
	 * run.
	 */
	public static boolean isDiscountCoupon = true;
	
	public static boolean isFreeDiscountCoupon = false;

	//====================================================
	public static Button bt_main_menu_member_card, bt_main_menu_favorite;
	/**
	 * These view references are assigned elsewhere. setMemberCardBtnShow and setMemberCardBtnHide
	 * dereference bt_main_menu_member_card directly, so it must be set before either is called.
	 */
	public static Button bt_scanner_switch;
	public static TextView tv_scanner_remind_text;
	public static SlidingDrawer mainSlidingDrawer;
	public static RibbonMenuView rbmView;
	//====================================================
	
	

	private void getScreenInfo(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		int screenHeight_dpi = dm.heightPixels;
		float density = dm.density;
		int screenWidth_dpi = dm.widthPixels;
	}
	
	//==============================================================
	
	/**
	 * 載入 ProgressDialog 使用方法 1 - 組合 Title 與 Msg。 (1)
	 * @return
	 * - loadingDialogSet = Dialog，context 為 null 時回傳 null
	 */
	public static ProgressDialog setLoadingDialog(Context context) {
		ProgressDialog loadingDialogSet = null;
		if(context != null) {
			// SwitchLanguage.SwitchLanguage supplies the resource id for each string, looked up by
			// type and name. Passing true, false to ProgressDialog.show makes the dialog
			// indeterminate and not cancelable by the user, so the caller must keep the returned
			// dialog and dismiss it.
			int progress_dialog_title_id = SwitchLanguage.SwitchLanguage(context, "string", "progress_dialog_title");
			String progress_dialog_title = context.getResources().getString(progress_dialog_title_id);
			int progress_dialog_msg_id = SwitchLanguage.SwitchLanguage(context, "string", "progress_dialog_msg");
			String progress_dialog_msg = context.getResources().getString(progress_dialog_msg_id);
			loadingDialogSet = ProgressDialog.show(context, progress_dialog_title, progress_dialog_msg, true, false);
		}
		
		return loadingDialogSet;
	}
	
	//==============================================================
	
	/**
	 * 以字串資源 id 設定頁面名稱
	 * @param PageName 字串資源 id
	 */
	public static void setPageName_id(Context c, int PageName) {
		// PageName is a string resource id, not the text itself, and GlobalData.tv_page_name must
		// already reference a TextView.
		String pageName = c.getResources().getString(PageName);
		GlobalData.tv_page_name.setText(pageName);
	}
	
	/**
	 * 以字串設定頁面名稱
	 * @param pageName
	 */
	public static void setPageName_string(String pageName) {
		GlobalData.tv_page_name.setText(pageName);
	}
	
	//==============================================================
	
	public static void set_main_menu_favorite_btn_selected(final Button selectBtn) {
		selectBtn.setBackgroundResource(R.drawable.icon_favorite_selected);
	}
	
	public static void set_main_menu_favorite_btn_unselected(final Button unSelectBtn) {
		unSelectBtn.setBackgroundResource(R.drawable.icon_favorite_unselected);
	}
	
	public static void setMemberCardBtnShow() {
		// Visibility is changed only when it differs, so repeated calls do nothing.
		if(bt_main_menu_member_card.getVisibility() != View.VISIBLE) {
			bt_main_menu_member_card.setVisibility(View.VISIBLE);
		}
	}
	
	public static void setMemberCardBtnHide() {
		if(bt_main_menu_member_card.getVisibility() != View.GONE) {
			bt_main_menu_member_card.setVisibility(View.GONE);
		}
	}
	
	//==============================================================
	
	/**
	 * 從 back stack 中 pop 至指定 index 的 Fragment
	 */
	public static void popBackFragment(int go_back_index) {
		// FragmentManager.popBackStack queues the pop instead of running it at once. The count
		// therefore stays the same through the loop, and count minus go_back_index pops are
		// queued. For example, 5 entries and index 2 give 3 pops, leaving 2. An index at or above
		// the count pops nothing.
		for (int i = go_back_index; i < GlobalData.fm.getBackStackEntryCount(); ++i) {
			GlobalData.fm.popBackStack();
		}
	}
	
	/**
	 * isMainActivityVisible 是個 GLOBAL。可得知目前 MainActivity 是否可見
	 * @return true for mainActivity is visible, false for other view is visible !!
	 */
	public static boolean isMainActivityVisible() {
		return isMainActivityVisible;
	}

	public static void setIsMainActivityVisible(boolean isMainActivityVisible) {
		ViewControl.isMainActivityVisible = isMainActivityVisible;
	}

	public static boolean isReceivingGCMToNews() {
		return receivingGCMToNews;
	}

	public static void setReceivingGCMToNews(boolean receivingGCMToNews) {
		ViewControl.receivingGCMToNews = receivingGCMToNews;
	}

	public static boolean isOpenNewsFromMainActivity() {
		return openNewsFromMainActivity;
	}

	public static void setOpenNewsFromMainActivity(boolean openNewsFromMainActivity) {
		ViewControl.openNewsFromMainActivity = openNewsFromMainActivity;
	}

	public static boolean getIsDiscountCoupon() {
		return isDiscountCoupon;
	}

	public static void setIsDiscountCoupon(boolean isDiscountCoupon) {
		ViewControl.isDiscountCoupon = isDiscountCoupon;
	}

	public static boolean getIsFreeDiscountCoupon() {
		return isFreeDiscountCoupon;
	}

	public static void setIsFreeDiscountCoupon(boolean isFreeDiscountCoupon) {
		ViewControl.isFreeDiscountCoupon = isFreeDiscountCoupon;
	}
	
}
