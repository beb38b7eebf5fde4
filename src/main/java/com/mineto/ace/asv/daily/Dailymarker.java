/*
 * Holds one daily record as an id plus year, month and day, with plain getters and setters.
 * Nothing is validated, so any values pass through unchanged.
 */
package com.mineto.ace.asv.daily;

/**
 * One row of the DailyMarks table: a day whose reading was opened or marked read. dmonth is
 * 1-based.
 */
public class Dailymarker {
	private long id;
	private int dyear;
	private int dmonth;
	private int dday;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getDyear() {
		return dyear;
	}

	public void setDyear(int dyear) {
		this.dyear = dyear;
	}

	public int getDmonth() {
		return dmonth;
	}

	public void setDmonth(int dmonth) {
		this.dmonth = dmonth;
	}

	public int getDday() {
		return dday;
	}

	public void setDday(int dday) {
		this.dday = dday;
	}
}
