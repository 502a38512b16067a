package de.zalrotro.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Vector;

/**
 * <p>Dieses Tool dient als Logger, der Eingaben, Inhalte und Transitionen erfassen
 *  und speichern kann </p> 
 */

public class Logger {

	private static Activity activity;
	private static SharedPreferences settings;
    
    public static final int INPUT = 1;
    public static final int PAGE_CHANGE = 2;
    public static final int STATE_CHANGE = 3;
    
    private static File logFile;
    private static File logDir;
    private static File logScreenDir;
    
    private static BufferedWriter writer = null;
    
    private static Calendar now;
    
    private static LogDataAdapter logDataAdapter;
    private static String currentSession = null;
    private static boolean firstEvent = true;
    
    private static String currentLog = "";
    
    
    /**
     * <p> Initialisiert die Shared Preferences von 'this' und öffnet die Log-Datenbank </p>
     * 
     * @param	context	Die aufrufende Activity für die Ermittlung der SharedPreferences
     */
    public static void startLogging(Activity context) {
    	
    	activity = context;
    	settings = PreferenceManager.getDefaultSharedPreferences(activity);
    	
    	// Logging nur ausführen falls Einstellung über den SettingsDialog dies erlaubt
    	if (settings.getBoolean("pref_Logging", false)) {
   			
    		logDataAdapter = new LogDataAdapter(context);
    		
    		Log.d("SehrMobil", "Started logging usage");
    		
    		logDataAdapter.open();
    		
	    	now = Calendar.getInstance();
    		
	    	logDir = new File("sdcard/sehrmobil/");
	    	logScreenDir = new File(logDir + "/screens/");
	    	
	    	logScreenDir.mkdirs();
    		
    		// Session name includes its own double quotes so it can be written directly as a JSON
    		// key. Fields are zero-padded, e.g. 9:05:07 gives "session090507".
    		currentSession = "\"session" + String.format("%02d%02d%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)) + "\"";
    	}
    }
    
    
    /**
     * <p> Speichert ein Ereignis im JSON-Format in der Log-Datenbank </p>
     * 
     * @param	text	der JSON-codierte Inhalt des Ereignisses
     * @param	type	die Art des Ereignisses (INPUT, PAGE_CHANGE oder STATE_CHANGE)
     */
    public static void appendLog(String text, int type) {
  
    	// Does nothing until startLogging has run and the logging preference is on; logDataAdapter
    	// is only created under the same condition.
    	if ((settings != null) && settings.getBoolean("pref_Logging", false)) {
    		
    		SmobilLog log = null;
    		
    		// firstEvent is never set to false here, and currentLog is not used when writing the
    		// export.
    		if (firstEvent == false) {
    			currentLog = currentLog + ",";
    		}

    		
    		now = Calendar.getInstance();
    	
    		//type 1: input log
    		if (type == INPUT) {

    			log = logDataAdapter.createLog("{\"eventTime\":\"" + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE) + ":" + now.get(Calendar.SECOND) + "\","
						+ "\"input\":"+text+"}\n",currentSession);
    		}
    		
    		//type 2: pagechange log
    		if (type == PAGE_CHANGE) {
    			
    			log = logDataAdapter.createLog("{\"eventTime\":\"" + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE) + ":" + now.get(Calendar.SECOND) + "\","
						+ "\"pageChange\":"+text+"}\n",currentSession);
    		}
    		
    		//type 3: state change log
    		if (type == STATE_CHANGE) {

    			log = logDataAdapter.createLog("{\"eventTime\":\"" + now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE) + ":" + now.get(Calendar.SECOND) + "\","
						+ "\"stateChange\":"+text+"}\n",currentSession);
    		}	
    		
    		// An unknown type leaves log null, so this line throws a NullPointerException; type
    		// must be INPUT, PAGE_CHANGE or STATE_CHANGE.
    		Log.d("SehrMobil", "Logged: " + log.getId() + "\t" + log.getTimestamp() + "\t" + log.getLog());
    	}
    }
    
    public static void takeScreenShot(View view, int x, int y) {
    	if ((settings != null) && settings.getBoolean("pref_Logging", false)) {
    		
    		// Written to logDir, not logScreenDir; combineImages later collects PNGs from logDir.
    		String mPath = logDir + "/screen" + System.currentTimeMillis() + ".png";
	
    		view.setDrawingCacheEnabled(true);
    		Bitmap baseBitmap = Bitmap.createBitmap(view.getDrawingCache());
    		view.setDrawingCacheEnabled(false);

    		Bitmap bmOverlay = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), baseBitmap.getConfig());
    		Canvas canvas = new Canvas(bmOverlay);
    		Paint pnt = new Paint();
    		pnt.setColor(Color.RED);
    		canvas.drawBitmap(baseBitmap, new Matrix(), null);
    		// Passing -1 for either coordinate skips the red touch marker.
    		if (x != -1 && y != -1) canvas.drawCircle(x, y, 20, pnt); 
    		
    		
    		File imageFile = new File(mPath);
    		try {
    			imageFile.createNewFile();
    			OutputStream fout = new FileOutputStream(imageFile);
    			
    			// Scaled to 480x640 so every shot has the 480 width combineImages draws at.
    			Bitmap ss = Bitmap.createScaledBitmap(bmOverlay, 480, 640, false);

    			ss.compress(Bitmap.CompressFormat.PNG, 90, fout);
    			fout.flush();
    			fout.close();
    			
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}	
    	}
    }
    
    
    /**
     * <p> Schließt die Log-Datenbank und speichert die bisherigen Screenshots </p>
     */
    public static void stopLogging() {
    	
    	if (logDataAdapter != null) {
    		Log.d("SehrMobil", "Stopped logging usage");
    		logDataAdapter.close();
    		// Merges the individual screenshots into one session image after the database is
    		// closed.
    		saveLatestScreen();
    	}	
    	
    }
    
    
    /**
     * <p> Versendet die bisher erfassten Logs und Screenshots per E-Mail </p>
     */
    public static void sendLogFiles() {
    	saveLatestScreen();
    	
		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("*/*");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "logs@mail.example" });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Log-Files");

		ArrayList<Uri> uris = new ArrayList<Uri>();
		
    		// Uses the time from the last logged event or startLogging; now, logDir and
    		// logScreenDir are only set when logging was enabled, otherwise this throws.
    		logFile = new File(logDir.getAbsolutePath() + "/smobillog" + now.get(Calendar.YEAR) + (now.get(Calendar.MONTH)+1) + now.get(Calendar.DAY_OF_MONTH) +".json");
        	try {
				// Deleted first because the writer appends; without it a second export on the same
				// day would duplicate content.
				logFile.delete();
    			logFile.createNewFile();
    			try {
    				writer = new BufferedWriter(new FileWriter(logFile, true));
    				writer.append("{\"sessions\":[\n\t");
    				
    				
    				String tempSession = "";
    				// stopLogging closes the database, so it is opened again (the next stop closes it)
    				logDataAdapter.open();
    				List<SmobilLog> allLogs = logDataAdapter.getAllLogs();
    				for (int i = 0; i < allLogs.size(); i++){
    		    		// Starts a new JSON object whenever the session changes, closing the
    		    		// previous one except before the first entry.
    		    		if (tempSession.equals(allLogs.get(i).getSession())){
    		    			writer.append(",\t\t"+allLogs.get(i).getLog());
    		    		} else {
    		    			if (i != 0){
    		    				writer.append("]},");
    		    			}
    		    			writer.append("\n\t{" + allLogs.get(i).getSession() + ":[" + allLogs.get(i).getLog());
    		    			tempSession = allLogs.get(i).getSession();
    		    		}
    		    	}
    				
    				// With no rows this still closes an array never opened, giving invalid JSON.
    				writer.append("\n\t]}\n]}");
    				
    				writer.flush();
    				writer.close();
    				Uri u = Uri.fromFile(logFile);
    				uris.add(u);
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
        	} catch (IOException e1) {
        		e1.printStackTrace();
        	}
        
    	// Attaches only files directly in the screens folder, i.e. combined session images.
    	for (File file : logScreenDir.listFiles()){
    		if (file.isFile()){
    			Uri u = Uri.fromFile(file);
    			uris.add(u);
    		}
    	}
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		activity.startActivity(Intent.createChooser(emailIntent, "Womit soll verschickt werden?"));
		
	}
    
    /**
     * Helferfunktion, um den Inhalt von File lesen zu können
     */
    private static String readFile(File file) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader (file));
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        String ls = System.getProperty("line.separator");

        while( ( line = reader.readLine() ) != null ) {
            stringBuilder.append( line );
            stringBuilder.append( ls );
        }

        reader.close();
        return stringBuilder.toString();
    }
	
    private static Bitmap combineImages() {
    	
    	if (logDir != null) {

	    	File[] files = logDir.listFiles();
	    	// Sorted by name, so the timestamped screenshots are stacked in capture order.
	    	Arrays.sort(files);
	    	
	        Bitmap combined = null;
	        Vector<Bitmap> bitmaps = new Vector<Bitmap>();
	        int height  = 0;
	        
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inPreferredConfig = Bitmap.Config.ARGB_8888;        
	        // read in each of the png files, record the total height and delete them
	        for (File file : files) {
	            try {
					if (file.isFile() && file.getCanonicalPath().toLowerCase().endsWith("png")) {
		                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
						height = height + bitmap.getHeight();
		                bitmaps.add(bitmap);
		                // Each source file is deleted once decoded, so a screenshot is combined
		                // only once.
		                file.delete();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	
	        if (bitmaps.size() > 0 ) {
	        	// create the new blank bitmap
	        	combined = Bitmap.createBitmap(480, height, Bitmap.Config.ARGB_8888);
	
	        	// create a canvas to draw the appends onto
	        	Canvas comboImage = new Canvas(combined);
		    
	        	// store the top of the next bitmap
	        	int top = 0;
	
	        	// draw a bitmap
	        	for (Bitmap bm : bitmaps) {
	        		comboImage.drawBitmap(bm, 0f, top, null);
	        		top += bm.getHeight();
	        	}
	        }        
	        return combined;
    	}
        return null;
    }
    
    private static void saveLatestScreen(){
    	Bitmap screens = combineImages();
		if (screens != null){
			OutputStream os = null;
			try {
			     // currentSession carries literal quotes, which become part of the file name; each image
			     // gets a name of its own, so a later one of the same session keeps the earlier one.
			     File screenFile = File.createTempFile(currentSession, ".png", logScreenDir);

			     os = new FileOutputStream(screenFile);
			     // Quality is ignored for PNG, which is lossless.
			     screens.compress(Bitmap.CompressFormat.PNG, 10, os);
			     os.close();
			} catch (IOException e) {
				 Log.e("SehrMobil", "problem combining images", e);
			}
		}
    }
}
