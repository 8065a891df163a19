/*
 * Reads the app's versionName from PackageManager and splits it on dots: the first three parts
 * form the version number, and the fourth part is returned separately as the build date.
 * getCompareTheSame first pads both inputs through makeSafeVersionString, then compares the parts
 * numerically, most significant first.
 */
package com.selnetix.chiefpos_trk.GlobalUtils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class VersionParser {
	
	/**
	 * 比較 currentVersion 是否 >= serverVersion，只比較前三段版本號。
	 * @param currentVersion 目前的版本
	 * @param serverVersion Server 上最新的版本
	 * @return true for current Version >= server version, false for current Version < server version
	 */
	public static boolean getCompareTheSame(String currentVersion, String serverVersion) {
		int getDotN1 = StringCheck.countCharInString(currentVersion,".");
		int getDotN2 = StringCheck.countCharInString(serverVersion,".");
		// Padding must run before split, or inputs such as "2" or "2.1" would give arrays shorter
		// than three, and index [2] would fail. Parts past the third are ignored, and a
		// non-numeric part makes Integer.parseInt throw NumberFormatException.
		currentVersion = makeSafeVersionString(currentVersion, getDotN1);
		serverVersion = makeSafeVersionString(serverVersion, getDotN2);
		String[] currentVer = currentVersion.split("\\.");
		int cur1 = Integer.parseInt(currentVer[0]);
		String[] serverVer = serverVersion.split("\\.");
		int ser1 = Integer.parseInt(serverVer[0]);
		int cur2 = Integer.parseInt(currentVer[1]);
		int ser2 = Integer.parseInt(serverVer[1]);
		int cur3 = Integer.parseInt(currentVer[2]);
		int ser3 = Integer.parseInt(serverVer[2]);
		// Example: current "1.2.3" against server "1.3". The server value becomes "1.3.0", the
		// first parts tie, and 3 > 2, so the result is false. Equal versions reach the last test
		// and return true.
		if (ser1>cur1) {
			return false;
		} else if (ser1<cur1) {
			return true;
		} else {
			if (ser2>cur2) {
				return false;
			} else if (ser2<cur2) {
				return true;
			} else {
				if (ser3<=cur3) {
					return true;
				} else {
					return false;
				}
			}
		}
	}
	
	/**
	 * 取得 App versionName 的前三段版本號
	 * @param a Activity
	 * @return version code
	 */
	public static String getVersionCode(Activity a) {
		PackageInfo pInfo;
		String versionCode = "";
        try {
        	pInfo = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
			// Both getters need a versionName with at least four dot-separated parts, since index
			// 3 is read here too. If the package lookup fails, they return the empty string set
			// above.
			String[] getVersionName = pInfo.versionName.split("\\.");
			// Get version code.
			String getBuildCode1 = getVersionName[0];
			String getBuildCode2 = getVersionName[1];
			String getBuildCode3 = getVersionName[2];
			String getBuildDate = getVersionName[3];
			versionCode = getBuildCode1+"."+getBuildCode2+"."+getBuildCode3;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	/**
	 * 取得 App versionName 的第四段 (版本日期)
	 * @param a Activity
	 * @return version date
	 */
	public static String getVersionDate(Activity a) {
		PackageInfo pInfo;
		String versionDate = "";
        try {
        	pInfo = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
			String[] getVersionName = pInfo.versionName.split("\\.");
			// Get version date.
			String getBuildCode1 = getVersionName[0];
			String getBuildCode2 = getVersionName[1];
			String getBuildCode3 = getVersionName[2];
			String getBuildDate = getVersionName[3];
			versionDate = getBuildDate;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionDate;
	}
	
	/**
	 * 補齊版本字串至少三段，例如 "3." -> "3.0.0"
	 */
	public static String makeSafeVersionString(String versionName, int getDotN) {
		// Expects a non-empty string. Example: "3." ends in a dot, so it becomes "3.0", then ".0"
		// is appended to give "3.0.0". "5" becomes "5.0.0", and the dot count is recounted after
		// each append.
		String subStr = Character.toString(versionName.charAt(versionName.length()-1));
		if(subStr.equals(".")) {
			versionName = versionName + "0";
		}
		while(getDotN < 2) {
			versionName = versionName + ".0";
			getDotN = StringCheck.countCharInString(versionName,".");
		}
		return versionName;
	}
}
