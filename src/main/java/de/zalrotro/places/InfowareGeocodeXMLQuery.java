/*
 * Parses one geocoding XML document into Point objects with a pull parser. Each address element
 * starts a new Point, whose zip, city, part, street and house number are filled from its child
 * elements. The x and y values are read only while inside a web_mercator element. When an address
 * closes, the point is kept only if the latest quality string ends in one of eight accepted codes.
 */
package de.zalrotro.places;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class InfowareGeocodeXMLQuery {
	private XmlPullParser xpp;
	
	
	/**
	 * If the parser factory fails, the error is only logged and xpp stays null.
	 */
	public InfowareGeocodeXMLQuery(String input) {
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();
		    xpp.setInput( new StringReader(input));
		} catch (XmlPullParserException e) {
			Log.e("SehrMobil","Error while creating PullParser");
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns null rather than an empty vector when no address passes the quality test, and
	 * returns null at once when an error element has non-empty text.
	 */
	public Vector<Point> getLocations() throws XmlPullParserException, IOException {
		Vector<Point> result = new Vector<Point>();
		Point current = null;
		// prob holds the most recent quality text and is not reset for each address, so an address
		// without its own quality element is judged by the previous one.
		String prob = "";
		boolean mercator = false;
		int eventType = xpp.getEventType();
	    while (eventType != XmlPullParser.END_DOCUMENT) {
	     if(eventType == XmlPullParser.START_DOCUMENT) {
	         System.out.println("Start document");
	     } else if(eventType == XmlPullParser.END_DOCUMENT) {
	         System.out.println("End document");
	     } else if(eventType == XmlPullParser.START_TAG) {
	    	 if (xpp.getName().equals("error")) {
	    		 // nextText reads the element's text and leaves the parser on its end tag.
	    		 String error = xpp.nextText();
	    		 if (!error.equals("")) return null;
	    	 } else if(xpp.getName().equals("address")) {
	    		 current=new Point();
	    	 } else if (xpp.getName().equals("web_mercator")) {
	    		 mercator=true;
	    	 } else if (xpp.getName().equals("zipcode")) {
	    		 current.setZip(xpp.nextText());
	    	 } else if (xpp.getName().equals("city")) {
	    		 current.setCity(xpp.nextText());
	    	 } else if (xpp.getName().equals("part")) {
	    		 current.setC_part(xpp.nextText());
	    	 } else if (xpp.getName().equals("street")) {
	    		 current.setStreet(xpp.nextText());
	    	 } else if (xpp.getName().equals("housenumber")) {
	    		 current.setHousenmb(xpp.nextText());
	    	 } else if (xpp.getName().equals("x")) {
	    		 // Coordinates outside a web_mercator block are ignored. Inside one, the text must
	    		 // be an integer or parseInt throws a NumberFormatException out of this method.
	    		 if (mercator) current.setX(Integer.parseInt(xpp.nextText()));
	    	 } else if (xpp.getName().equals("y")) {
	    		 if (mercator) current.setY(Integer.parseInt(xpp.nextText()));
	    	 } else if (xpp.getName().equals("quality")) {
	    		 prob=xpp.nextText();
	    	 }
	     } else if(eventType == XmlPullParser.END_TAG) {
	    	if (xpp.getName().equals("web_mercator")) {
	    		 mercator=false;
	    	 } else if (xpp.getName().equals("address") && current!=null) {		    			 
	    		 // Only the ending counts: a quality ending in "AAB" is accepted, while one ending
	    		 // in "ABA" is not.
	    		 if (prob.endsWith("AAA") || prob.endsWith("AAD") || prob.endsWith("AAG") ||
	    				 prob.endsWith("AAE") || prob.endsWith("AAB") || prob.endsWith("AAC") ||
	    				 prob.endsWith("AAF") || prob.endsWith("ADD")){
	    			 result.add(current);
	    		 }	
	    	 }
	     }
	     eventType = xpp.next();
	    }
	   
	    if (result.size() > 0) return result;
	    return null;
	}
	
}
