/*
 * Shows a single-date calendar with a year spinner and returns the chosen date to the caller as
 * "year", "month" (zero-based) and "day" extras, together with the caller's SELECTOR. The result
 * intent is filled from DEFAULT_VALUES and set as RESULT_OK at creation, and each date tap
 * overwrites it. OK therefore returns either the defaults or the last pick, while cancel sets
 * RESULT_CANCELED. Choosing a year rebuilds the calendar for that year through initCalendar.
 */
package de.zalrotro.sehrmobil.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.timessquare.CalendarPickerView;

import de.zalrotro.sehrmobil.R;

import java.util.Calendar;
import java.util.Date;

public class TimesSquareActivity extends Activity
{

	private CalendarPickerView calendar;
	private static final String TAG = "SampleTimesSquareActivity";
	private Intent resultData;
	public static final int TIME=0;
	public static final int DATE=1;
	public static final String TITLE_INFO="TITLE_INFO";
	public static final String SELECTOR="SELECTOR";
	public static final String DEFAULT_VALUES="DEFAULT_VALUES";
	public static final String PICKER_STYLE="PICKER_STYLE";
	private int[] defaultVal;
	private AlertDialog theDialog;
	private Spinner yearSelection;
	private TextView heading,ok,cancel;
	private String title;
	private CalendarPickerView dialogView;
	private String selector;
	private WebView wv;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendarpicker);
		title=getIntent().getStringExtra(TITLE_INFO);
		selector=getIntent().getStringExtra(SELECTOR);
		// Expects three ints: year, zero-based month and day of month.
		defaultVal=getIntent().getIntArrayExtra(DEFAULT_VALUES);

		heading=(TextView)findViewById(R.id.dati_title);
		ok=(TextView)findViewById(R.id.dati_ok);
		cancel=(TextView)findViewById(R.id.dati_back);
		yearSelection=(Spinner)findViewById(R.id.yearNumberPicker);
		heading.setText(title);
		
		resultData=new Intent();
		resultData.putExtra("day",defaultVal[2]);
		resultData.putExtra("month",defaultVal[1]);
		resultData.putExtra("year",defaultVal[0]);
		resultData.putExtra(SELECTOR, selector);
		// Setting the result now means finishing through OK without a tap still returns the
		// default date.
		setResult(Activity.RESULT_OK,resultData);
		initCalendar(defaultVal[2],defaultVal[1],defaultVal[0]);
		calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener()
		{
			
			@Override
			public void onDateUnselected(Date date)
			{
			}
			
			@Override
			public void onDateSelected(Date date)
			{
				Calendar picked=Calendar.getInstance();
				picked.setTime(date);
				resultData.putExtra("day",picked.get(Calendar.DAY_OF_MONTH));
				resultData.putExtra("month",picked.get(Calendar.MONTH));
				resultData.putExtra("year",picked.get(Calendar.YEAR));
				setResult(Activity.RESULT_OK,resultData);
			}
		});
		//Filling the year spinner
		Integer[] years=new Integer[130];
		Calendar currentYear=Calendar.getInstance();
		// The loop adds a year before storing it, so years[0] is the current year minus 98, index
		// 98 is the current year and index 129 is the current year plus 31.
		currentYear.add(Calendar.YEAR, -99);
		for(int i=0;i<130;i++)
		{
			currentYear.add(Calendar.YEAR, 1);
			years[i]=currentYear.get(Calendar.YEAR);
		}
		currentYear=Calendar.getInstance();
		ArrayAdapter<Integer> spinnerArrayAdapter = new ArrayAdapter<Integer>(this,android.R.layout.simple_spinner_dropdown_item,years);
		yearSelection.setAdapter(spinnerArrayAdapter);
		// Maps the default year to its spinner index; for example, one year after the current year
		// gives 99.
		yearSelection.setSelection(defaultVal[0]-currentYear.get(Calendar.YEAR)+98);
		yearSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id)
			{
				// Rebuilds the calendar for the chosen year while keeping the day and month in the
				// result. The fallbacks of 1 and January apply only if those extras are missing.
				initCalendar(resultData.getIntExtra("day",1),resultData.getIntExtra("month",0),(Integer)parent.getItemAtPosition(position));
				resultData.putExtra("year",(Integer)parent.getItemAtPosition(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) 
			{
				//Ignore
			}
		});
		
		ok.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				finish();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				// Replaces the preset OK result, so the caller ignores the returned values.
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
	}


	/**
	 * The calendar spans from January 1 of the given year to today's month and day in the
	 * following year, with the given day preselected.
	 */
	private void initCalendar(int day,int month,int year)
	{
		final Calendar now = Calendar.getInstance();
		final Calendar selected=Calendar.getInstance();
		final Calendar nextYear=Calendar.getInstance();
		selected.set(Calendar.DAY_OF_MONTH, day);
		selected.set(Calendar.MONTH, month);
		selected.set(Calendar.YEAR,year);
		nextYear.set(Calendar.YEAR, year);
		nextYear.add(Calendar.YEAR,1);
		now.set(Calendar.MONTH, Calendar.JANUARY);
		now.set(Calendar.DAY_OF_MONTH, 1);
		now.set(Calendar.YEAR, year);
		// Replaces the field that the date listener was attached to in onCreate with the same
		// view, which is then re-initialised.
		calendar = (CalendarPickerView) findViewById(R.id.calendar_view);
		calendar.init(now.getTime(), nextYear.getTime())
	    .inMode(CalendarPickerView.SelectionMode.SINGLE)
	    .withSelectedDate(selected.getTime()); 
	}
}
