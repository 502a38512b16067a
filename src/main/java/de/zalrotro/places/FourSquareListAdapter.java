/*
 * Binds a list of Point venues to card views, each showing a title, an icon, an address filled in
 * asynchronously, the distance, optional phone and web contact, and a browsable gallery of image
 * URLs. All images go through the shared ImageLoader singleton. The gallery index for each list
 * position is kept in displayImages, so it survives the card being rebuilt. The constructor looks
 * up the fragment tagged "start" and has it load the search page. Each card's search button later
 * hides the "poi" fragment, shows that start fragment and, once the page has loaded, hands it the
 * venue.
 */
package de.zalrotro.places;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import de.zalrotro.sehrmobil.OneTimeLoadListener;
import de.zalrotro.sehrmobil.R;
import de.zalrotro.sehrmobil.ui.StartScreen;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

public class FourSquareListAdapter extends ArrayAdapter<Point> {
	private final FragmentActivity context;
	private final List<Point> values;
	private final StartScreen sc;
	private ImageLoader loader;
	/**
	 * Maps a list position to the index of the image shown in that card; a missing entry means
	 * index 0. Cards are rebuilt on every getView call, so this map is what keeps the gallery
	 * position when a card scrolls back into view.
	 */
	private HashMap<Integer,Integer> displayImages;
	

	/**
	 * Requires the activity to already hold a fragment tagged "start" that is a StartScreen,
	 * because the cast and loadUrl happen here; the search page therefore starts loading before
	 * any card is clicked.
	 */
	public FourSquareListAdapter(FragmentActivity context, int resource,
			List<Point> objects) {
		super(context, resource, objects);
		this.values = objects;
		this.context = context;
			 
		loader = ImageLoader.getInstance();		
		sc = (StartScreen) context.getSupportFragmentManager().
				findFragmentByTag("start");
		sc.loadUrl("/searchconnection", null);
		
		this.displayImages = new HashMap<Integer, Integer>();
	}

	// generate view for cardview from item in datasource (values)
	@Override
	public View getView(int position, View convertView, 
			ViewGroup parent) {
		// Lets the loader keep images in memory and on disc, so images already seen can be served
		// from cache when the user pages back and forth.
		DisplayImageOptions options = new DisplayImageOptions.Builder()				
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.build();
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh view is inflated for every position and convertView is not reused, so every call
		// rebuilds all listeners and the slide-in animation from scratch.
		View rowView = inflater.inflate(R.layout.card_ex, parent, false);
		
		// get all relevant textviews and imageviews 
		// and display all information returned by foursquare about this venue
		TextView title = (TextView) rowView.findViewById(R.id.cardtitle);
		ImageView icon = (ImageView) rowView.findViewById(R.id.iconholder);
		final ImageView image = (ImageView) rowView.findViewById(R.id.venueImage);
		final TextView addressText = (TextView) rowView.findViewById(R.id.address_text);
		final TextView distance = (TextView) rowView.findViewById(R.id.venue_distance);
		final TextView tel = (TextView) rowView.findViewById(R.id.tel_text);
		final TextView web = (TextView) rowView.findViewById(R.id.web_text);
		final ProgressBar addProg = (ProgressBar) rowView.findViewById(R.id.addressProgress);

		
		final Point curr = values.get(position);
		
		// ask for the address via a single anonymous listener
		curr.reverseGeocode(new PointTaskFinishedListener() {
			@Override
			public void onTaskFinished(Point x) {
				addressText.setVisibility(View.VISIBLE);
				addProg.setVisibility(View.GONE);
				addressText.setText(x.toString());
				
			}
		});
		
		title.setText(curr.getFeatureName());
		
		// onClick-Listener to open Map and display exactly this POI
		ImageView searchbtn = (ImageView) rowView
				.findViewById(R.id.btn_startPoiSearch);
		searchbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (sc == null) {
					Crouton.makeText(context, R.string.loadError, Style.ALERT);
				} else {
					// Hides the POI list and shows the start screen, recording the change on the
					// back stack under "start" so Back returns to the list.
					FragmentTransaction transaction = context
							.getSupportFragmentManager().beginTransaction();
					transaction
							.hide(context.getSupportFragmentManager()
									.findFragmentByTag("poi")).show(sc);
					transaction.addToBackStack("start");
					transaction.commit();
					// The listener fires once the search page has loaded; the start screen then
					// receives this venue with directed set to false.
					sc.loadUrl("/searchconnection",
							new OneTimeLoadListener() {
								@Override
								public void succesfullyLoaded() {
									sc.onPointFound(curr,false);

								}
							});
				}
			}
		});
		// save state of pictures of FourSquare (navigate through them)
		
		final ImageView btn_left = (ImageView) rowView
				.findViewById(R.id.btn_previous_img);
		final ImageView btn_right = (ImageView) rowView
				.findViewById(R.id.btn_next_img);
		
			// Restores the saved gallery index for this position, defaulting to 0, and hides the
			// arrow at each end. For example, with 3 URLs and index 2 only the left arrow stays
			// visible. Without any URLs the placeholder image is shown and both arrows are hidden.
			if (curr.getImageUrls()!= null && curr.getImageUrls().length>0) {
				Integer imageCount = displayImages.get(position);
				
				if (imageCount == null)
					imageCount = 0;
						
				// The saved index is used only while it still lies inside the URL array.
				if (imageCount<curr.getImageUrls().length) {
					// display image with dynamic loading etc.
					loader.displayImage(curr.getImageUrls()[imageCount], image, options, new
							ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									// The progress indicator is shown while loading. Failure,
									// completion and cancellation all hide it again, and failure
									// also shows the placeholder image.
									rowView.findViewById(R.id.progressImageLoading).setVisibility(View.VISIBLE);
								}
								
								@Override
								public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
									image.setImageResource(R.drawable.noimage);
									rowView.findViewById(R.id.progressImageLoading).setVisibility(View.GONE);
								}
								
								@Override
								public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
									rowView.findViewById(R.id.progressImageLoading).setVisibility(View.GONE);									
								}
								
								@Override
								public void onLoadingCancelled(String imageUri, View view) {
									rowView.findViewById(R.id.progressImageLoading).setVisibility(View.GONE);
								}
							});
				}
			
				if (imageCount==0) 
					btn_left.setVisibility(ImageView.GONE);
				if (imageCount==curr.getImageUrls().length-1)
					btn_right.setVisibility(ImageView.GONE);				
			} else {
				image.setImageResource(R.drawable.noimage);
				btn_left.setVisibility(ImageView.GONE);
				btn_right.setVisibility(ImageView.GONE);
				
			}
			
			// Steps back one image, clamped at 0. For example, saved index 2 shows URL 1, reveals
			// the right arrow (1 < length-1 whenever there are more than 2 URLs) and stores 1.
			btn_left.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int imageCount;
					
					if (displayImages.get(position)==null) {
						imageCount = 0;
					} else {
						imageCount = Math.max(0,displayImages.get(position)-1);
					}
					
					loader.displayImage(curr.getImageUrls()[imageCount],
							image, options);
					if (imageCount<curr.getImageUrls().length-1)
						btn_right.setVisibility(ImageView.VISIBLE);
					if (imageCount==0)
						btn_left.setVisibility(ImageView.GONE);
					
					displayImages.put(position, imageCount);					
				}
				
			});
			
			// No saved entry means image 0 is on screen, so the first tap goes to 1; later taps
			// add one, clamped to the last index. Reaching index 1 reveals the left arrow, and any
			// index above length-2, that is the last one, hides the right arrow.
			btn_right.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					int imageCount;
					
					if (displayImages.get(position)==null) {
						imageCount = 1;
					} else {
						imageCount = Math.min(curr.getImageUrls().length-1,displayImages.get(position)+1);
					}
					
					loader.displayImage(curr.getImageUrls()[imageCount],
							image, options);
					if (imageCount==1)
						btn_left.setVisibility(ImageView.VISIBLE);
					if (imageCount>curr.getImageUrls().length-2)
						btn_right.setVisibility(ImageView.GONE);				
					displayImages.put(position, imageCount);
				}
				
			});

			
		if (curr.getIconUrl() != null) {
			loader.displayImage(curr.getIconUrl(), icon, options);
		}
		DecimalFormat df = new DecimalFormat("0.00");
		// The raw distance is divided by 1000.0 and formatted to two decimals before being
		// inserted into the label_distance string, e.g. 1234 becomes "1.23".
		distance.setText(context.getString(R.string.label_distance,df.format(curr.getInitialDistance()/1000.0)));

		
		if (curr.getTel()!=null) {
			// Runs of two or more whitespace characters are removed entirely while single spaces
			// are kept. The dial intent reads the displayed text, so it receives the cleaned
			// number.
			tel.setText(curr.getTel().replaceAll("\\s\\s+", ""));			
			tel.setOnClickListener(new OnClickListener() {
		
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel.getText().toString()));
			         context.startActivity(intent);
					
				}
			});
		}
		
		if (curr.getWeb()!=null) {
			web.setText(curr.getWeb().replaceAll("\\s\\s+", ""));
			web.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Opens the displayed, cleaned web text as a URI with ACTION_VIEW.
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(web.getText().toString())));
					
				}
			});
		}
		
		// Hides the contact heading when the venue has neither a phone number nor a web address.
		if ((curr.getWeb()==null && curr.getTel()==null) || (web.getText().equals("") && tel.getText().equals(""))) {
			rowView.findViewById(R.id.kontakt_Label).setVisibility(View.GONE);
		}
		
		
		// Each card slides in from the right whenever it is built.
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.slidein_from_right);
		rowView.startAnimation(anim);
			
		return rowView;
	}


}
