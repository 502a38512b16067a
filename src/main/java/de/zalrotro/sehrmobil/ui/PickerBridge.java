/*
 * Holds the picked date and time values that Java and the picker page share through a WebView
 * JavaScript interface. The constructor starts every field at the current moment, and the page or
 * DatiPickerDialog overwrites them through the setters. Only the annotated methods are reachable
 * from JavaScript.
 */
package de.zalrotro.sehrmobil.ui;

import android.webkit.JavascriptInterface;

import java.util.Calendar;

class PickerBridge {

	private int day;
	private int month;
	private int year;
	private int startHour;
	private int startMin;
	private int endHour;
	private int endMin;

	public PickerBridge() {
		Calendar today = Calendar.getInstance();
		this.day = today.get(Calendar.DAY_OF_MONTH);
		// Calendar months are zero-based, so January is stored as 0.
		this.month = today.get(Calendar.MONTH);
		this.year = today.get(Calendar.YEAR);
		this.startHour = today.get(Calendar.HOUR_OF_DAY);
		this.startMin = today.get(Calendar.MINUTE);
		// Hour plus one is not wrapped, so at 23:40 the end hour is 24 with end minute 40.
		this.endHour = today.get(Calendar.HOUR_OF_DAY) + 1;
		this.endMin = today.get(Calendar.MINUTE);
	}

	@JavascriptInterface
	public int getDay() {
		return day;
	}

	@JavascriptInterface
	public void setDay(int day) {
		this.day = day;
	}

	@JavascriptInterface
	public int getMonth() {
		return month;
	}

	@JavascriptInterface
	public void setMonth(int month) {
		this.month = month;
	}

	@JavascriptInterface
	public int getYear() {
		return year;
	}

	@JavascriptInterface
	public void setYear(int year) {
		this.year = year;
	}

	@JavascriptInterface
	public int getStartHour() {
		return startHour;
	}

	@JavascriptInterface
	public void setStartHour(int startHour) {
		this.startHour = startHour;
	}

	@JavascriptInterface
	public int getStartMin() {
		return startMin;
	}

	@JavascriptInterface
	public void setStartMin(int startMin) {
		this.startMin = startMin;
	}

	@JavascriptInterface
	public int getEndHour() {
		return endHour;
	}

	@JavascriptInterface
	public void setEndHour(int endHour) {
		this.endHour = endHour;
	}

	@JavascriptInterface
	public int getEndMin() {
		return endMin;
	}

	@JavascriptInterface
	public void setEndMin(int endMin) {
		this.endMin = endMin;
	}

}
