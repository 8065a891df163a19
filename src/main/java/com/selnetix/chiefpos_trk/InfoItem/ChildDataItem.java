/*
 * Serializable holder for four string values. getT0298 sends them as one tagged string, and
 * getItemLog writes them to the debug log.
 */
package com.selnetix.chiefpos_trk.InfoItem;

import android.util.Log;

import com.selnetix.chiefpos_trk.ConnectUtils.ConnectData;

import java.io.Serializable;

public class ChildDataItem implements Serializable {

	public String T029801, T029802, T029803, T029806;

	public String getT029801() {
		return T029801;
	}
	
	public String getT029802() {
		return T029802;
	}

	public String getT029803() {
		return T029803;
	}

	public String getT029806() {
		return T029806;
	}

	public void setT029801(String t029801) {
		T029801 = t029801;
	}

	public void setT029802(String t029802) {
		T029802 = t029802;
	}

	public void setT029803(String t029803) {
		T029803 = t029803;
	}

	public void setT029806(String t029806) {
		T029806 = t029806;
	}
	
	//==============================================================
	
	public String getT0298() {
		// Wraps the four values, each under its own tag number and in field order, inside
		// ConnectData.xmlTag with "0298". Tags 029804 and 029805 are absent, matching the fields.
		// A value added to the class needs a line here and one in getItemLog.
		return ConnectData.xmlTag("0298",
				ConnectData.xmlTagConstraintTag("029801", getT029801()) +
				ConnectData.xmlTagConstraintTag("029802", getT029802()) +
				ConnectData.xmlTagConstraintTag("029803", getT029803()) +
				ConnectData.xmlTagConstraintTag("029806", getT029806())
				);
	}

	//==============================================================
	
	public void getItemLog() {
		// Logs at debug level under "###", and an unset value prints as "null".
		Log.d("###", "=======================");
		Log.d("###", "T029801 = "+getT029801());
		Log.d("###", "T029802 = "+getT029802());
		Log.d("###", "T029803 = "+getT029803());
		Log.d("###", "T029806 = "+getT029806());
		Log.d("###", "=======================");
	}
	
}
