/*
 * Serializable holder for five string values, T029901 to T029905, each reachable as a public field
 * and through a plain getter and setter. It has no validation, defaults or behaviour of its own,
 * so unset values are null.
 */
package com.selnetix.chiefpos_trk.InfoItem;

import java.io.Serializable;

public class CardItem implements Serializable {
	
	public String T029901, T029902, T029903, T029904, T029905;

	public String getT029901() {
		return T029901;
	}

	public String getT029902() {
		return T029902;
	}

	public String getT029903() {
		return T029903;
	}

	public String getT029904() {
		return T029904;
	}

	public String getT029905() {
		return T029905;
	}

	public void setT029901(String t029901) {
		T029901 = t029901;
	}

	public void setT029902(String t029902) {
		T029902 = t029902;
	}

	public void setT029903(String t029903) {
		T029903 = t029903;
	}

	public void setT029904(String t029904) {
		T029904 = t029904;
	}

	public void setT029905(String t029905) {
		T029905 = t029905;
	}

}
