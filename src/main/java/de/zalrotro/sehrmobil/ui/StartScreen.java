/*
 * Hosts a WebView that shows the transit portal and fills in its search form by injecting
 * JavaScript that sets jQuery field values and then calls the page's search(). Dates come from a
 * TimesSquareActivity started for a result, and times come from a radial time picker dialog.
 * Speech input from a SpeechFragment reports points and times through the ParseListener callbacks.
 * The last values picked are kept in currentDate and currentTime, so the next picker opens on
 * them. When a page finishes loading (processUpdate at 100) or a five-second timer ends,
 * loadComplete fires the one-time listeners registered by loadUrl. The WebView and handler are
 * built in the first onStart, so every method that uses wv or mHandler depends on that call having
 * run.
 */
package de.zalrotro.sehrmobil.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.codetroopers.betterpickers.radialtimepicker.RadialPickerLayout;
import com.codetroopers.betterpickers.radialtimepicker.RadialTimePickerDialogFragment;

import de.taldavel.LogOutCheckInterface;
import de.zalrotro.places.ParseListener;
import de.zalrotro.places.ParseResult;
import de.zalrotro.places.Point;
import de.zalrotro.sehrmobil.MyWebViewClient;
import de.zalrotro.sehrmobil.OneTimeLoadListener;
import de.zalrotro.sehrmobil.PageLoadIndicator;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.StandWVClient;
import de.zalrotro.util.Logger;

import java.util.Calendar;
import java.util.Vector;

public class StartScreen extends SMobilFragment implements RadialTimePickerDialogFragment.OnTimeSetListener, ParseListener
{
	
	public static final String BASE_URL="https://portal.transit-app.example";
	/**
	 * Guards the one-time WebView setup in onStart, so returning to the fragment does not rebuild
	 * the WebView or reload the start page.
	 */
	private boolean load=true;
	private WebView wv;
	private StandWVClient standWVC;
	private SmobilHandler mHandler;
	private MyWebViewClient chromeWVC;
	/**
	 * Request code that onActivityResult matches to recognise the date picker result.
	 */
	private final int dateRequest=5111;
	private final int timeRequest=5112;
	private boolean SIEnabled=false;
	private LinearLayout micro;
	private SpeechFragment sf;
	public static final int FINGER_RELEASED=0;
	public static final int FINGER_TOUCHED=1;
	public static final int FINGER_DRAGGING=2;
	public static final int FINGER_UNDEFINED=3;
	/**
	 * Tracks the current gesture on the WebView: a DOWN from RELEASED gives TOUCHED, a MOVE after
	 * TOUCHED or DRAGGING gives DRAGGING, and any unexpected sequence gives UNDEFINED.
	 */
	private int fingerState=FINGER_RELEASED;

	/**
	 * Holds year, zero-based month and day of month in that order, the same layout that
	 * TimesSquareActivity reads from DEFAULT_VALUES.
	 */
	private int[] currentDate = new int[3];
	private int[] currentTime = {0,0};
	/**
	 * Remembers which form field opened the time picker, because the dialog callback only receives
	 * the hour and minute.
	 */
	private String currentTimeSelector=null;
	/**
	 * One-time load listeners, notified by the next loadComplete and then dropped; null means none
	 * are pending.
	 */
	private Vector<OneTimeLoadListener> listener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) 
	{
	        return inflater.inflate(R.layout.fragment_start_screen, container, false);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
    public void onStart()
	{
		super.onStart();
		// Initialisation runs only on the first start; load is set to false at the end of this
		// block.
		if(load)
		{	
			mHandler=new SmobilHandler();
			// Cookie sync needs the manager instance; processUpdate later syncs through it on
			// every finished load.
			CookieSyncManager.createInstance(getActivity());
			wv = (WebView) getView().findViewById(R.id.startscreenWV);
			chromeWVC=new MyWebViewClient(this, true);
			standWVC= new StandWVClient(this);
			wv.setWebChromeClient(chromeWVC);
			wv.setWebViewClient(standWVC);
			wv.getSettings().setJavaScriptEnabled(true);
			wv.addJavascriptInterface(new LogOutCheckInterface(), "HTMLOUT");
			wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
			wv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
			wv.getSettings().setDatabaseEnabled(true);
			wv.getSettings().setDomStorageEnabled(true);
			wv.getSettings().setSavePassword(false);
			wv.getSettings().setSaveFormData(true);
		
			final Calendar now = Calendar.getInstance();
			currentDate[2] = now.get(Calendar.DAY_OF_MONTH);
			currentDate[1] = now.get(Calendar.MONTH);
			currentDate[0] = now.get(Calendar.YEAR);
			
			// The page reports load progress through the "bridge" JavaScript object, and
			// StandWVClient is registered to receive those changes.
			final PageLoadIndicator pli = new PageLoadIndicator(wv);
			wv.addJavascriptInterface(pli, "bridge");
			pli.addChangeListener(standWVC);
			wv.loadUrl(BASE_URL);
		
			wv.setOnTouchListener(new View.OnTouchListener() {
				

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Any touch drops pending one-time listeners, so a page the user navigates to
					// by hand does not trigger a callback meant for a page loaded from code.
					if(listener!=null)
					{
						listener.clear();
						listener=null;
					}
					switch (event.getAction())
					{
					   case MotionEvent.ACTION_DOWN:
					       if(fingerState==FINGER_RELEASED)
					    	   fingerState=FINGER_TOUCHED;
					       else
					    	   fingerState=FINGER_UNDEFINED;
					    	   
					       break;

					   case MotionEvent.ACTION_UP:	 
						   if(fingerState!=FINGER_DRAGGING)
							   fingerState=FINGER_RELEASED;
						   else
						   {
							   if(fingerState==FINGER_DRAGGING)
							  		 fingerState=FINGER_RELEASED;
							   else
								   fingerState=FINGER_UNDEFINED; 
						   }
						
						   break;

					   case MotionEvent.ACTION_MOVE:
						   if(fingerState==FINGER_TOUCHED || fingerState==FINGER_DRAGGING)
						   {
							   fingerState=FINGER_DRAGGING;
						   }
						   else
						   {
							   fingerState=FINGER_UNDEFINED;
						   }
						   break;
					   default:
					       fingerState=FINGER_UNDEFINED;
					   }
					// Returning false leaves the event unconsumed, so the WebView still scrolls
					// and clicks normally.
					return false;
				}
			});
			showLoadingScreen(R.drawable.loadingmain);
			// Ends the loading screen after five seconds even if no 100 percent progress update
			// arrives.
			new CountDownTimer(5000,1000) 
			{
					public void onTick(long millisUntilFinished){}
					public void onFinish()
					{
						loadComplete();
					}
			}.start();
			load=false;
		}
	}

	
	public boolean onBackDown(int keyCode, KeyEvent event)
	{
		if(event.getAction() == KeyEvent.ACTION_DOWN)
	    {
	        switch(keyCode)
	        {
	        case KeyEvent.KEYCODE_BACK:
	        	// Back goes to the previous page only while the WebView has history. It sets the
	        	// handler's reverse flag first and returns true to consume the key; otherwise
	        	// false lets the host handle back.
	        	if(wv.canGoBack())
	        	{
	        		mHandler.setReverse(true);
	        		wv.goBack();
	        		return true;
	        	}
	            break;
	        }
	    }
		return false;
	}	
	

	public void onPause()
	{
		super.onPause();
		if(mSplashDialog.isShowing())
			mSplashDialog.dismiss();
	}
	
	public void onStop()
	{
		super.onStop();
	}
    

	/**
	 * 
	 * Will be called by the WebViewClients, to notify Fragments about updates
	 * @param progress Progress of the Webview loading process
	 * @param wv The webviewer which reached the status
	 */
	@Override
	public void processUpdate(int progress, WebView wv)
	{
		super.processUpdate(progress,wv);
		// Only a finished load syncs cookies, updates the microphone overlay and calls
		// loadComplete.
		if(progress==100)
		{
			CookieSyncManager.getInstance().sync();
			if(SIEnabled)
			{
				// While speech input is enabled, the microphone is shown only on a
				// searchconnection URL ending in "s1" and hidden on every other page.
				if(wv.getUrl().contains("searchconnection") && wv.getUrl().endsWith("s1"))
					micro.setVisibility(View.VISIBLE);
				else
					micro.setVisibility(View.GONE);
			}
			loadComplete();
		}
	}

	
	@Override
	public void showDatePicker(String selector)
	{
		final Intent datiIntent = new Intent(getActivity(),TimesSquareActivity.class);
		datiIntent.putExtra(TimesSquareActivity.SELECTOR, selector);
		// Passes the stored date so the calendar opens on the last chosen day; the activity
		// returns its values as the "year", "month" and "day" extras.
		datiIntent.putExtra(TimesSquareActivity.DEFAULT_VALUES, currentDate);
		datiIntent.putExtra(TimesSquareActivity.PICKER_STYLE, TimesSquareActivity.DATE);
		datiIntent.putExtra(TimesSquareActivity.TITLE_INFO, "Datum ausw\ufffdhlen");
		getActivity().overridePendingTransition(R.anim.slidein_bottom,R.anim.stay);
		startActivityForResult(datiIntent, dateRequest);
	}

	
	@Override
	public void showTimePicker(String selector)
	{
		currentTimeSelector=selector;
		RadialTimePickerDialogFragment timePickerDialog = new RadialTimePickerDialogFragment()
				.setOnTimeSetListener(this)
				.setStartTime(currentTime[0], currentTime[1])
				.setDoneText("Übernehmen")
				.setCancelText("Zurück")
				.setThemeLight();
		timePickerDialog.show(getActivity().getSupportFragmentManager(), "fragment_time_picker_name");
		
	}

	@Override
	public void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any result except cancel is used. TimesSquareActivity presets RESULT_OK with the default
		// date, so OK without a tap returns the previous date.
		if(resultCode!=Activity.RESULT_CANCELED)
		{
			if(requestCode==dateRequest)
			{
				final String selector=data.getStringExtra(TimesSquareActivity.SELECTOR);
				currentDate[0] = data.getIntExtra("year", currentDate[0]);
				currentDate[1] = data.getIntExtra("month", currentDate[1]);
				currentDate[2] = data.getIntExtra("day", currentDate[2]);
				// Builds a yyyy-MM-dd value from the zero-based month. For example, year Y, month
				// index 2 and day 7 give "Y-03-07". The month gets a leading zero only when
				// month+1 is a single digit, which is why the test is below 9.
				String toInject= "javascript:$('#"+escapeJs(selector)+"').val('"+currentDate[0];
				toInject+=(currentDate[1]<9)?("-0"+(currentDate[1]+1)):("-"+(currentDate[1]+1));
				toInject+=(currentDate[2]<10)?("-0"+currentDate[2]+"')"):("-"+currentDate[2]+"');");
				Log.i("SehrMobil",toInject);
				// With no selector there is no field to target, so nothing is injected.
				if(selector!=null)
				{
					wv.loadUrl(toInject);
					// Triggers change() so the page's own handlers see the new value before
					// search() runs.
					wv.loadUrl("javascript:$('#"+escapeJs(selector)+"').change();");
					wv.loadUrl("javascript:search();");
				}
			}
		}
	}


	@Override
	public SmobilHandler getUIHandler()
	{
		return mHandler;
	}

	
	@Override
	public boolean isReverse()
	{
		return mHandler.isReverse();
	}

	@Override
	public void setReverse(boolean b)
	{
		mHandler.setReverse(b);
	}

	public void onDialogTimeSet(int reference, int hourOfDay, int minute)
	{
		String toInject= 
				"javascript:$('#"+escapeJs(currentTimeSelector)+"').val('";
		// Stored so the next time picker opens on this time.
		currentTime[0]=hourOfDay;
		currentTime[1]=minute;
		// Pads hour and minute to two digits, so 9 and 5 give "09:05".
		toInject+=(hourOfDay < 10)?("0"+hourOfDay+":"):(hourOfDay+":");
		toInject+=(minute < 10)?("0"+minute+"');"):(minute+"');");
		Log.i("SehrMobil",toInject);
		if(currentTimeSelector!=null)
		{
			wv.loadUrl(toInject);
			wv.loadUrl("javascript:search();");
			// Clearing the selector means a repeated callback from the same dialog injects
			// nothing.
			currentTimeSelector=null;
		}
	}
	
	
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) 
	{
		onDialogTimeSet(-1, hourOfDay, minute);
	}


	/**
	 * Also updates the stored time and date, so later pickers start from the spoken time.
	 */
	public void setStartTime(Calendar time)
	{
		currentTime[0] = time.get(Calendar.HOUR_OF_DAY);
		currentTime[1] = time.get(Calendar.MINUTE);
		currentDate[0] = time.get(Calendar.YEAR);
		currentDate[1] = time.get(Calendar.MONTH);
		currentDate[2] = time.get(Calendar.DAY_OF_MONTH);
		// Clicks #searchdate first and then fills #timeInput and #dateInput in one script, using
		// the same padding rules as the pickers.
		String toInject="javascript:$('#searchdate').click();"; 
		
		toInject+="$('#timeInput').val('"+ 
				(currentTime[0] < 10 ? "0"+currentTime[0]+":":currentTime[0]+":") +
				(currentTime[1] < 10 ? "0"+currentTime[1]+"');":currentTime[1]+"');");
		toInject+="$('#dateInput').val('"+currentDate[0] +
				(currentDate[1] < 9 ? ("-0"+(currentDate[1]+1)) :("-"+(currentDate[1]+1))) +		 
				(currentDate[2] < 10 ? "-0"+currentDate[2]+"')": "-"+currentDate[2]+"');");
		wv.loadUrl(toInject);
	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(Object value)
	{
		// Backslashes are doubled before quotes are escaped; the other order would double the
		// backslash added in front of each quote.
		return String.valueOf(value).replace("\\","\\\\").replace("'","\\'");
	}

	public void setDestPoint(Point point)
	{
		// Fills the destination address fields and coordinates. In the visible label, line breaks
		// become commas and the " (Google-Ergebnis)" suffix is removed.
		String toInject=
		"javascript:$('#endpoint_street').val('"+escapeJs(point.getStreet())+
		"');$('#endpoint_hnr').val('"+escapeJs(point.getHousenmb())+
		"');$('#endpoint_postalcode').val('"+escapeJs(point.getZip())+
		"');$('#endpoint_city').val('"+escapeJs(point.getCity())+
		"');$('#endpoint_citypart').val('"+escapeJs(point.getC_part())+
		"');$('#coord_endpoint_x').val('"+point.getX()+
		"');$('#coord_endpoint_y').val('"+point.getY()+
		"');$('#endpoint_input').html('"+escapeJs(point.getFeatureName().replace("\n",",").replace(" (Google-Ergebnis)",""))+
		"');";
		Log.i("SehrMobil DestinationInject",toInject);
		wv.loadUrl(toInject);
	}
	
	public void setStartPoint(Point point)
	{
		// Same injection as setDestPoint, aimed at the startpoint fields.
		String toInject=
		"javascript:$('#startpoint_street').val('"+escapeJs(point.getStreet())+
		"');$('#startpoint_hnr').val('"+escapeJs(point.getHousenmb())+
		"');$('#startpoint_postalcode').val('"+escapeJs(point.getZip())+
		"');$('#startpoint_city').val('"+escapeJs(point.getCity())+
		"');$('#startpoint_citypart').val('"+escapeJs(point.getC_part())+
		"');$('#coord_startpoint_x').val('"+point.getX()+
		"');$('#coord_startpoint_y').val('"+point.getY()+
		"');$('#startpoint_input').html('"+escapeJs(point.getFeatureName().replace("\n",",").replace(" (Google-Ergebnis)",""))+
		"');";
		Log.i("SehrMobil StartInject",toInject);
		wv.loadUrl(toInject);
	}
		
	public void enableSpeechInput()
	{
		// The first call creates the SpeechFragment and wires the overlay. Later calls only toggle
		// the overlay's visibility and the SIEnabled flag.
		if(micro==null)
		{
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			sf = new SpeechFragment();
			sf.addParseListener(this);
			ft.add(sf, "speech") // add the SpeechFragment 
			   .commit();
			micro=(LinearLayout) getView().findViewById(R.id.speakItemOverlay);
			micro.setVisibility(View.VISIBLE);
			micro.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Log.i("SehrMobil","Spracheingabe");
					sf.listen();
				}
			});
			// Only plays grow and shrink animations on press and release; returning false lets the
			// click listener still start listening.
			micro.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) 
				{

					ImageView x=(ImageView)getView().findViewById(R.id.imageMicro);
					switch (event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						x.setImageResource(R.drawable.microphone_clicked);
						Animation growAnim=AnimationUtils.loadAnimation(getActivity(), R.anim.scale);
						x.startAnimation(growAnim);
						break;
					case MotionEvent.ACTION_UP:
						x.setImageResource(R.drawable.microphone_clicked);
						Animation shrinkAnim=AnimationUtils.loadAnimation(getActivity(), R.anim.antiscale);
						x.startAnimation(shrinkAnim);
						break;
					}
					return false;
				}
			});
			// Switching speech on opens the connection search page, which is where processUpdate
			// shows the microphone.
			wv.loadUrl(BASE_URL+"/searchconnection");
			SIEnabled=true;
			Logger.appendLog("{\"type\":\"Spracheingabe\", \"oldState\":false, \"newState\":true}", Logger.STATE_CHANGE);
		}
		else
		{
			if(micro.getVisibility()==View.VISIBLE)
			{
				micro.setVisibility(View.GONE);
				SIEnabled=false;
				Logger.appendLog("{\"type\":\"Spracheingabe\", \"oldState\":true, \"newState\":false}", Logger.STATE_CHANGE);
			}
			else
			{
				micro.setVisibility(View.VISIBLE);
				wv.loadUrl(BASE_URL+"/searchconnection");
				SIEnabled=true;
				Logger.appendLog("{\"type\":\"Spracheingabe\", \"oldState\":false, \"newState\":true}", Logger.STATE_CHANGE);
			}
		}
	}


	//From here on -> call back handlers for speech input
	@Override
	public void onParseComplete(ParseResult pr)
	{
		//not used
	}

	@Override
	public void onTimeFound(Calendar time)
	{
		setStartTime(time);
		// After the form is filled from speech, a new search runs right away.
		wv.loadUrl("javascript:search()");
		
	}

	@Override
	public void onPointFound(Point point, boolean start)
	{
		// The start flag chooses which set of form fields receives the point.
		if(!start)
			setDestPoint(point);
		else
			setStartPoint(point);
		wv.loadUrl("javascript:search()");
		
	}

	public void loadUrl(String address)
	{
		// Opens the connection search with the address passed as a query parameter.
		wv.loadUrl(BASE_URL+"/searchconnection?address="+address);
	}
	
	public void loadUrl(String URI, OneTimeLoadListener otl)
	{
		wv.loadUrl(BASE_URL+URI);
		// Replaces any pending listeners with this one, which is fired by the next loadComplete
		// unless a touch on the WebView clears it first.
		if(otl!=null)
		{
			listener=new Vector<OneTimeLoadListener>();
			listener.add(otl);
		}
	}
	
	public void loadComplete()
	{
		super.loadComplete();
		if(listener!=null)
		{
			for(OneTimeLoadListener otl: listener)
			{
				otl.succesfullyLoaded();
			}
			// After the listeners run, history is cleared so back does not return to pages loaded
			// before this one.
			wv.clearHistory();
			listener=null;
		}
	}

	@Override
	public void onTimeSet(RadialTimePickerDialogFragment dialog, int hourOfDay,
			int minute) {
		// Both time-set callbacks pass -1 as the reference, which onDialogTimeSet does not use.
		onDialogTimeSet(-1, hourOfDay, minute);
	}

}
