/*
 * Serializable holder for ten string values, each with a public field and a plain getter and
 * setter. It has no method that builds a tagged string or logs, and nothing is checked on set, so
 * unset values stay null.
 */
package com.selnetix.chiefpos_trk.InfoItem;

import java.io.Serializable;

public class CounterInfoItem implements Serializable {
	
	/**
	 * The numbers are not consecutive: 04, 06 to 08 and 11 to 14 are absent. Each declared field
	 * has its own getter and setter pair.
	 */
	public String T421401, T421402, T421403, T421405, T421409,
	T421410, T421415, T421416, T421417, T421418;

	public String getT421401() {
		return T421401;
	}

	public String getT421402() {
		return T421402;
	}

	public String getT421403() {
		return T421403;
	}

	public String getT421405() {
		return T421405;
	}

	public String getT421409() {
		return T421409;
	}

	public String getT421410() {
		return T421410;
	}

	public String getT421415() {
		return T421415;
	}

	public String getT421416() {
		return T421416;
	}

	public String getT421417() {
		return T421417;
	}

	public String getT421418() {
		return T421418;
	}

	public void setT421401(String t421401) {
		T421401 = t421401;
	}

	public void setT421402(String t421402) {
		T421402 = t421402;
	}

	public void setT421403(String t421403) {
		T421403 = t421403;
	}

	public void setT421405(String t421405) {
		T421405 = t421405;
	}

	public void setT421409(String t421409) {
		T421409 = t421409;
	}

	public void setT421410(String t421410) {
		T421410 = t421410;
	}

	public void setT421415(String t421415) {
		T421415 = t421415;
	}

	public void setT421416(String t421416) {
		T421416 = t421416;
	}

	public void setT421417(String t421417) {
		T421417 = t421417;
	}

	public void setT421418(String t421418) {
		T421418 = t421418;
	}	
	
}
