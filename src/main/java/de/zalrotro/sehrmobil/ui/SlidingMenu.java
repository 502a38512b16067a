/*
 * An activity whose onCreate only calls the platform's and sets no view.
 */
package de.zalrotro.sehrmobil.ui;

import android.app.Activity;
import android.os.Bundle;

public class SlidingMenu extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	
	
}
