/*
 * Keeps four int counters in static fields shared by all callers, each starting at 0. The setters
 * replace a value without checks, and no counter is computed from the others, so total_count is
 * not derived from the other three.
 */
package com.selnetix.chiefpos_trk.InfoItem;

public class CountItem {
	public static int record_count, sent_count, received_count, total_count;

	public static int getRecord_count() {
		return record_count;
	}

	public static int getSent_count() {
		return sent_count;
	}

	public static int getReceived_count() {
		return received_count;
	}

	public static int getTotal_count() {
		return total_count;
	}

	public static void setRecord_count(int record_count) {
		CountItem.record_count = record_count;
	}

	public static void setSent_count(int sent_count) {
		CountItem.sent_count = sent_count;
	}

	public static void setReceived_count(int received_count) {
		CountItem.received_count = received_count;
	}

	public static void setTotal_count(int total_count) {
		CountItem.total_count = total_count;
	}
	
}
