/*
 * Runs a stamp-collecting screen on top of a barcode capture activity. At startup a background
 * thread fetches campaign data from a server, or falls back to a cached copy, and parses it into a
 * list of aktion entries; loadAktionen then builds one swipeable page and one numbered star for
 * each entry. The device location is compared against a list of coordinates, so scanning is
 * enabled only within 1000 m of one of them, on the current entry, and only while that entry is
 * not yet redeemed. An accepted scan appends the entry's uid to a comma-separated preference,
 * which the page builder and checkBT2 read back. When the redeemed count reaches a new multiple of
 * four, a form is shown; its contents are sent to the server and saved, and every view lookup
 * assumes lv(1) has already set the main layout.
 */
package de.cytalin.weltreise;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

/**
 * Shares state between the UI thread and two background threads through plain fields: aktionen,
 * currentAktion, errormsg, neutext, zuspaet, neuakt and sendegewinnreturn are written by the
 * workers and read afterwards by the Runnables they post through a Handler.
 */
public class ScannerActivity extends CaptureActivity implements OnClickListener {

	
	/**
	 * userlong and userlat are stored whenever a location arrives, but distance checks read only
	 * userloc.
	 */
	private double userlong;
	private double userlat;
	/**
	 * Null until a last known location or a listener callback supplies one; insausanaehe then
	 * catches the resulting exception per coordinate entry and reports not in range.
	 */
	private Location userloc;
	
	/**
	 * Takes -1 when no location is known or the provider was disabled, 0 when a provider was
	 * re-enabled without a reading yet, and 1 once a location was stored; checkBT2 and
	 * loadAktionen pick their status text from it.
	 */
	private int gpsstatus;
	private LocationManager mlocManager;
	private LocationListener mlocListener;
	/**
	 * Assigned only in loadAktionen, to the status text of the current entry's page, so every
	 * setText on it before that point throws and is swallowed by its surrounding try.
	 */
	TextView gpstext;
	
	/**
	 * hsv is the page stage and hzsv the number strip; lv(1) assigns both, and every page move
	 * scrolls them together so the highlighted number follows the visible page.
	 */
	private Scroller hsv;
	private Scroller hzsv;
	/**
	 * Holds the form values copied from the text fields just before sending; after a successful
	 * send they are written to preferences, from which loaddefaults restores them.
	 */
	private formulardaten FORMDATEN;
	private Typeface helveticalight;
	private Typeface helveticamedium;
	private Typeface helveticabold;
	
	/**
	 * Sent with every data request and compared with field 4 of the parsed reply; any other value
	 * there sets neuakt, which shows the new-campaign overlay.
	 */
	public int AKTIONSORDNER = 527;
	
	/**
	 * Set to the current time when the scanner panel opens and reset to 0 whenever it closes.
	 */
	public long STARTTIMER;
	/**
	 * Is 1 only while the scanner panel is open; handleDecode ignores every code unless this is 1,
	 * and acceptance resets it to 0 so one opening redeems at most once.
	 */
	public int scannen=0;
	/**
	 * Holds the accepted code text; lv(1) shows it once in the status line and then clears it.
	 */
	private String qradresse="";
	private ImageButton scanButton;
	private ImageButton weltreiseButton;
	private ImageButton sogehtsButton;
	private ImageButton weltreisecloseButton;
	private ImageButton sogehtscloseButton;
	private ImageButton sogehtscloseButton2;
	
	/**
	 * An empty string means loading succeeded. "0" marks a failed decrypt or parse and "2" marks
	 * no data online or in the cache; _showInUI passes any non-empty value to beenden.
	 */
	public String errormsg="";
	
	private ImageView sausteaser;
	
	/**
	 * Filled by parseAktionsdaten in server order, so a page index, aktposi and currentAktion all
	 * index this Vector directly.
	 */
	private Vector aktionen=new Vector();
	
	public int aktuelleAKTION=-1;
	
	/**
	 * Index of the page currently shown; the arrow buttons and the scroll snap change it, and
	 * checkBT2 reads the entry at this index.
	 */
	private int aktposi;
	/**
	 * Index of the entry whose uid equals field 2 of the parsed data; it stays -1 when no entry
	 * matches, which keeps scanning disabled everywhere.
	 */
	private int currentAktion=-1;
	
	private TextView textW;
	
	/**
	 * True until lv(2) stops the globe animation; onWindowFocusChanged restarts the animation only
	 * while this is still true.
	 */
	public boolean animieren;
	private AnimationDrawable kugelAnimation;
	private ImageView kugelImage;
	
	/**
	 * The coordinate list from field 7 of the parsed data; when set it replaces the built-in list
	 * in insausanaehe.
	 */
	public String gpsschnittcoords;
	
	/**
	 * Set from field 3 of the parsed data; _showInUI then shows the too-late overlay and disables
	 * the buttons.
	 */
	public boolean zuspaet;
	/**
	 * Set when the server's folder number differs from AKTIONSORDNER.
	 */
	public boolean neuakt;
	
	/**
	 * Optional HTML from field 5, with the headline tag already rewritten into a styled span; when
	 * empty, lv(1) shows a bundled text instead.
	 */
	public String neutext="";
	
	public String qrcode;
	
	/**
	 * callFormular acts only when this is 1; the scan-button handler resets it to 0 before
	 * starting the 500 ms poll.
	 */
	public int CALLFORM=0;
	
    /**
     * Index 0 is a prompt that the spinner listener skips, so selecting it never overwrites the
     * text field.
     */
    final String[] stringanrede = { "Bitte Anrede auswählen","Frau","Herr" };
    
    /**
     * Holds only a prompt until parseAktionsdaten replaces it with the prompt followed by the
     * server's comma-separated place names.
     */
    public String[] stringrests = { "Bitte Ort auswählen" };
    
    private ImageButton linksButton;
    private ImageButton rechtsButton;
    private ImageButton sendeButton;
	
    private ImageButton impbutton;
    private ImageButton imp2button;
    
    /**
     * While true, the spinner listeners do not copy selections into their text fields, so the
     * automatic first selection callback after setAdapter cannot overwrite restored values;
     * loadAktionen sets it false when the form is shown.
     */
    public boolean start=true;
    
    /**
     * Holds "1" after a successful send, otherwise the server's reply body or an error message;
     * the UI Runnable in postegewinnimBackground reads it once the worker thread ends.
     */
    public String sendegewinnreturn="";
	
	/**
	 * Starts the location lookup first, then loads fonts, builds the main layout through lv(1) and
	 * starts the background data request; pages are built later, when the request's result is
	 * posted back to the UI thread.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		// Gespeicherte Liste reparieren, falls sie mit einem Komma beginnt
								
		SharedPreferences appSettingstest = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE); 
		SharedPreferences.Editor prefEditorstart = appSettingstest.edit(); 
		if (appSettingstest.contains("eingeloeste_skandinavien"))
		{
				
			String einltest=appSettingstest.getString("eingeloeste_skandinavien", "");
			
			// For example, ",5,7" is stored back as "1,5,7", so splitting it on commas no longer
			// yields an empty first element.
			if (!einltest.equals("") && einltest.substring(0, 1).equals(",")) {
			
				prefEditorstart.putString("eingeloeste_skandinavien", "1"+einltest);
				prefEditorstart.commit();
				
			}			
		
		}
        
		// init formularobjekt
		
		FORMDATEN=new formulardaten();
		
		// Location setup runs only while no manager exists; the listener nulls the field after its
		// first callback.
		if (mlocManager == null) {
		mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		
		
		gpsstatus=-1;
		
        // Define a listener that responds to location updates
        mlocListener = new MyLocationListener();
        
        // Both provider flags are read once up front; the branches below try GPS first, then the
        // network provider.
        boolean isGPSEnabled = mlocManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// getting network status
		boolean isNetworkEnabled = mlocManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				
		boolean ab=false;
		Location p;
        
		// The GPS path uses the last known location at once. getLastKnownLocation may return null,
		// and the null dereference then jumps to the catch, which tries the network provider
		// instead.
		if (isGPSEnabled==true)
		{
			
			try {
			
				p = mlocManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				userlong = p.getLongitude();
				userlat = p.getLatitude();
				userloc=p;
	        	gpsstatus=1;

	        	// In range: the ready text is shown and the scan button updated. Out of range:
	        	// updates are requested with 0 ms and 0 m thresholds, and the listener removes
	        	// itself after its first callback.
	        	ab=insausanaehe();
		 				 		        	
	        	if (ab==true)
	        	{
	        		
	        		
	        		try {
	        			
	        			// gpstext is still null this early in the first creation, so the empty
	        			// catch absorbs this call.
	        			gpstext.setText("Visum jetzt verfügbar.\nGleich scannen!");
	        			
	        			} catch (Exception e)
	        			{
	        			
	        			}
	        		
					if (aktposi==currentAktion)
					{
	    				checkBT2(true);
					} else
					{
	    				checkBT2(false);
					}
					
	        	} else
				{
					// Only reached when a GPS reading exists but is out of range, so the listener
					// can still report a closer position.
					mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
				}
	        	
		
	}		catch (Exception e)
	{
			
			// Falls back to the network provider's last location using the same steps; afterwards
			// GPS updates are requested as well, so whichever provider reports first reaches the
			// listener.
			if (isNetworkEnabled==true)
			{
							
				try {
				
					p = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					userlong = p.getLongitude();
					userlat = p.getLatitude();
					userloc=p;
					gpsstatus=1;
		        	
	 				ab=insausanaehe();
	 				 		        	
		        	if (ab==true)
		        	{
		        		
		        		try {
		        		
		        				gpstext.setText("Visum jetzt verfügbar.\nGleich scannen!");
		        			
		        		} catch (Exception e2)
		        		{
		        			
		        		}
		        		
		        		if (aktposi==currentAktion)
						{
		    				checkBT2(true);
						} else
						{
		    				checkBT2(false);
						}
						
		        	} else
					{
						mlocManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
					}
					
					
				} catch (Exception e2)
				{
						
						mlocManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);

				}
			} 
			
			// Runs after either network outcome, so with both providers enabled the listener can
			// be registered twice.
			mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
			
		}
		} else if (isNetworkEnabled==true) {
		
		try {
		
			p = mlocManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			userlong = p.getLongitude();
			userlat = p.getLatitude();
			userloc=p;
			gpsstatus=1;
        	
			ab=insausanaehe();
		 		        	
        	if (ab==true)
        	{
        		
        		try {
        		
        				gpstext.setText("Visum jetzt verfügbar.\nGleich scannen!");
        			
        		} catch (Exception e2)
        		{
        			
        		}
        		
        		if (aktposi==currentAktion)
				{
    				checkBT2(true);
				} else
				{
    				checkBT2(false);
				}
				
        	} else
			{
				mlocManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);
			}
			
		} catch (Exception e)
		{
				
				mlocManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener);

		}
		
		}
		}
		
		// Keeps the globe animating until lv(2) marks loading as finished.
		animieren=true;
		
		// Fonts must be loaded before lv(1), because lv(1) and loaddefaults apply them to the
		// views they set up.
		helveticamedium= Typeface.createFromAsset(getAssets(), "fonts/lte50265.ttf");
		helveticabold= Typeface.createFromAsset(getAssets(), "fonts/LTe50261.ttf");
		helveticalight= Typeface.createFromAsset(getAssets(), "fonts/LTe50263.ttf");

		// lv(1) sets the content view; every later findViewById, including those in checkBT2 and
		// loadAktionen, depends on it having run.
		lv(1);
		
		aktposi=0;
		
		// The worker fetches and parses the data off the UI thread, then posts _showInUI, which
		// builds the pages.
		posteimBackground();

		
	}

	/**
	 * Scales a density-independent value to pixels and truncates it; for example 53.333 at density
	 * 1.5 gives 79.9995, which becomes 79.
	 */
	public int getDP2(double pixelm)
	{
	
		final float scale = getResources().getDisplayMetrics().density;
		
		int reupx=(int)(scale*pixelm);
		
		return(reupx);
	
	}
	
	/**
	 * Integer form of getDP2; for example 60 at density 2 gives 120.
	 */
	public int getDP(int pixelm)
	{
	
		final float scale = getResources().getDisplayMetrics().density;
		int reupx=(int)(scale*pixelm);
		
		return(reupx);
	
	}
	
	/**
	 * Builds one stage page and one star per entry from aktionen and the redeemed-uid preference,
	 * sizing both from the measured widths of the scrollers, so it must run after layout has
	 * happened. Callers that rebuild the screen clear the buehne and zahlen layouts first, because
	 * this method only appends.
	 */
	public void loadAktionen()
	{
		
		sogehtsButton.setEnabled(true);
		weltreiseButton.setEnabled(true);
		
		Scroller scb=(Scroller) findViewById(R.id.buehnenScroller);
	
		scb.canScroll=true;
		
		Scroller sr=(Scroller) findViewById(R.id.buehnenScroller);
		
		 ImageButton ib=(ImageButton) findViewById(R.id.linksButton);
		 ib.setVisibility(View.VISIBLE);
			 
		 ImageButton ib2=(ImageButton) findViewById(R.id.rechtsButton);
		 ib2.setVisibility(View.VISIBLE);

		 SharedPreferences appSettings = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE);
		 
		 SharedPreferences.Editor prefEditor = appSettings.edit();
  
		 String einl="1";
		 
		 String[] einlgedrueckt=einl.split(",");
		
        // The stored value is a comma-separated uid list such as "3,5,8". When the key is absent
        // it is created empty, while this pass still works with the one-element list ["1"].
        if (appSettings.contains("eingeloeste_skandinavien"))
        {
        	
            einl=appSettings.getString("eingeloeste_skandinavien", "");
       
            einlgedrueckt=einl.split(",");
           
        } else
        {
        	
        	einl="1";
        	 
        	einlgedrueckt=einl.split(",");
           
        	prefEditor.putString("eingeloeste_skandinavien","");
        	prefEditor.commit();
            
        }
            
        // Splitting an empty string yields one empty element, so even an empty list has size 1
        // here, which matters for the multiple-of-four check further down.
        List<String> eingeloesteListe= Arrays.asList(einlgedrueckt);
            	
		LinearLayout ll = ((LinearLayout)findViewById(R.id.buehne));
		
        LinearLayout zl = ((LinearLayout)findViewById(R.id.zahlen));

		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		RelativeLayout.LayoutParams lpwc=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout.LayoutParams lp3=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		// lp3 leaves 60 px above and below the missed-entry graphic; lp3b below doubles the bottom
		// margin to 120 for the status texts.
		lp3.setMargins(30, 60, 30, 60);
		
		RelativeLayout.LayoutParams lp5=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		lp5.setMargins(0, 10, 0, 10);
		
		Scroller zahlsc=(Scroller) findViewById(R.id.zahlenScroller);
		
		RelativeLayout.LayoutParams lpstern1=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		lpstern1.setMargins(0, 0, 0, 0);
		
		RelativeLayout.LayoutParams lp3b=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		
		lp3b.setMargins(30, 60, 30, 120);
				

		// A leading spacer star comes before the numbered stars; its width is half the number
		// strip minus 26 px, so a 480 px strip gives 214 px.
		RelativeLayout layoutleer	= new RelativeLayout(this);
		
		ImageView sternleer = new ImageView(this);
		
		
		FrameLayout.LayoutParams flpimgs = new FrameLayout.LayoutParams(
				(int)(0.5*zahlsc.getWidth()-26) , 
				getDP2(53.333)
		);
		
	
		sternleer.setLayoutParams(flpimgs);
		sternleer.setImageResource(R.drawable.stern_leer);
		
		layoutleer.addView(sternleer);
			
		zl.addView(layoutleer,lpwc);
		
		// Each entry gets a page on the stage and a star with its number on the strip, in the same
		// index order.
		for (int i = 0; i < aktionen.size(); i++) {
			
			aktion thisaktion=(aktion) aktionen.get(i);
				
			final FrameLayout layout	= new FrameLayout(this);
			
			layout.setPadding(0,0,10,0);
			
	        // Pages take the stage's exact size, so one scroll step equals the scroller width plus
	        // the 10 px right padding set above.
	        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(hsv.getWidth(),hsv.getHeight());

	        layout.setLayoutParams(fl);
	        
			RelativeLayout layoutzahl = new RelativeLayout(this);
			
			ImageView stern = new ImageView(this);
			
			
			FrameLayout.LayoutParams flpimg = new FrameLayout.LayoutParams(
					getDP2(53.333), 
					getDP2(53.333)
			);
			
			stern.setLayoutParams(flpimg);
			stern.setScaleType(ScaleType.FIT_CENTER);
							
			// A filled star needs both conditions: a redeemed uid on an entry after currentAktion
			// still shows an empty star.
			if (eingeloesteListe.contains(""+thisaktion.uid) && i<=currentAktion)
			{
			
				stern.setImageResource(R.drawable.stern);
					
			} else
			{
				
				stern.setImageResource(R.drawable.stern_leer);
				
			}
			
			if (i==0) {
				
				layoutzahl.addView(stern);
			
			} else if (i==aktionen.size()-1) {
					
				layoutzahl.addView(stern);
				
			} else {
				
				layoutzahl.addView(stern);
				
			}
			
			TextView tvz = new TextView(this);
			
			 tvz.setText(""+(i+1));
			
			 tvz.setLayoutParams(flpimg);

			 tvz.	setTypeface(helveticamedium);
			 			 
			 tvz.setTextSize(15);
			 
			 tvz.setTextColor(getResources().getColor(R.color.schwarz));
			 
			 // The number is white when redeemed or when the index is at or after currentAktion;
			 // only past, unredeemed entries keep black numbers.
			 if (eingeloesteListe.contains(""+thisaktion.uid) || i>=currentAktion)
			 {
				 tvz.setTextColor(getResources().getColor(R.color.weiss));				 
			 }
			 
			 tvz.setGravity(Gravity.CENTER);
			 
			if (i==0) {
				
					layoutzahl.addView(tvz);
			
				} else if (i<9) {
				
					layoutzahl.addView(tvz);
					
				} else {
					
					layoutzahl.addView(tvz);
					
				}
				
					zl.addView(layoutzahl,lpwc);
				
	        
			ImageView iv = new ImageView(this);
			
			Scroller hsvtest=(Scroller) findViewById(R.id.buehnenScroller);
			
			float papierbreite=hsvtest.getWidth();
			
			// The paper height is the width multiplied by this factor, but never less than the
			// scroller height; for example a 480 px wide scroller gives 697.32, which becomes 697
			// px.
			float papierhoehe=1.4527559055f*hsvtest.getWidth();
			
			if(papierhoehe<hsvtest.getHeight()) papierhoehe=hsvtest.getHeight();
			
			FrameLayout.LayoutParams flimg = new FrameLayout.LayoutParams(
					(int)papierbreite , 
					(int)papierhoehe
			);
				
			iv.setLayoutParams(flimg);
			iv.setScaleType(ScaleType.FIT_XY);
	

			
			iv.setImageResource(R.drawable.papier);
			
			iv.setBackgroundColor(getResources().getColor(R.color.schwarz));
			
         layout.addView(iv);
			
        TextView tv = new TextView(this);
        
        tv.setGravity(Gravity.CENTER_HORIZONTAL);
        
        tv.setWidth(sr.getWidth());

        tv.setTextColor(getResources().getColor(R.color.dunkelgrau));
        
        tv.setTextSize(20);
        
        tv.	setTypeface(helveticamedium);
        
        // The top padding grows with screen height: 4 percent of the height above 480 plus 10. An
        // 800 px screen gives (int)12.8 + 10 = 22, and a 400 px screen gives (int)(-3.2) + 10 = 7.
        tv.setPadding(0,(int)((getWindowManager().getDefaultDisplay().getHeight()-480)*0.04)+10,0,0);
        
                
        tv.setText(thisaktion.von+" - "+thisaktion.bis);

        layout.addView(tv, lp5);
        
        
        
        
        
        // Page content depends on position. Past entries show their image if redeemed, otherwise a
        // missed graphic. The current entry shows its image if redeemed, otherwise the location
        // status text. Future entries show a waiting text.
        if (i<currentAktion)
        {
        	
        	if (eingeloesteListe.contains(""+thisaktion.uid)) {
        		
        		// The image is fetched inline before decoding when it is not yet in app storage;
        		// if the download fails, decodeFile finds no file and returns null, and the view
        		// stays empty.
        		if (existFile(thisaktion.bild,this)==false) {
    				
    				DownloadFromUrl("http://www.casaluna.example/"+thisaktion.orgname,thisaktion.bild);
    				
    			}
        		
    			ImageView iv2 = new ImageView(this);
    			
    		    String path = getFilesDir()+"/"+thisaktion.bild; 
    		    
                                
                Bitmap loadImage=BitmapFactory.decodeFile(path);
    			
 
    			// The image box keeps this height-to-width ratio plus 30 px; for a 480 px stage
    			// that is 604/468 × 480 + 30 ≈ 649.49, which becomes 649 px.
    			float bild_h=604f;
    			float bild_w=468f;
    			
    			float bildbreite=hsvtest.getWidth();
    			float bildhoehe=(bild_h/bild_w*bildbreite)+30f;
    			
    			FrameLayout.LayoutParams fl3 = new FrameLayout.LayoutParams((int)bildbreite,(int)bildhoehe,
    					Gravity.CENTER);
    			
    			iv2.setLayoutParams(fl3);
    			
    			iv2.setScaleType(ScaleType.FIT_CENTER);
    			
    			iv2.setImageBitmap(loadImage);
    			
    			iv2.setPadding(60, 60, 60, 60);
    		    
    			layout.addView(iv2);
      	  
        	} else {
        		
        		ImageView iv2 = new ImageView(this);
        		iv2.setImageResource(R.drawable.visum_verpasst);        		
        		layout.addView(iv2,lp3);
        		
        	}
        	
    	} else if (i==currentAktion) {
    		
    		if (eingeloesteListe.contains(""+thisaktion.uid)) {
    		
    			if (existFile(thisaktion.bild,this)==false) {
    				
    				DownloadFromUrl("http://www.casaluna.example/"+thisaktion.orgname,thisaktion.bild);
    				
    			}
    			
    			ImageView iv2 = new ImageView(this);
    			
    		    String path = getFilesDir()+"/"+thisaktion.bild; 
    		    
                                
                Bitmap loadImage=BitmapFactory.decodeFile(path);
    			

    			float bild_h=604f;
    			float bild_w=468f;
    			
    			float bildbreite=hsvtest.getWidth();
    			float bildhoehe=(bild_h/bild_w*bildbreite)+30f;
    			
    			FrameLayout.LayoutParams fl3 = new FrameLayout.LayoutParams((int)bildbreite,(int)bildhoehe,
    					Gravity.CENTER);
    			
    			iv2.setLayoutParams(fl3);
    			
    			iv2.setScaleType(ScaleType.FIT_CENTER);
    			
    			iv2.setImageBitmap(loadImage);
    			
    			iv2.setPadding(60, 60, 60, 60);
    		    
    			layout.addView(iv2);
    			
    		} else {
    			
                TextView tvinaktiv = new TextView(this);
                
                tvinaktiv.setTextSize(15);
                
                tvinaktiv.setTextColor(getResources().getColor(R.color.dunkelgrau));
                
				// The SDK string is parsed as a number; the light font is applied only above API
				// level 10.
				if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {	
				
					tvinaktiv	.setTypeface(helveticalight);

				}
                
                tvinaktiv.setWidth(sr.getWidth()-getDP(60));
                
                try {
                
    			// -1 asks the user to enable network location; a reading out of range, or a
    			// provider with no reading yet, asks the user to go there; otherwise the ready
    			// text is shown.
    			if (gpsstatus==-1)
    			{
                    
                    tvinaktiv.setText("Bitte aktiviere die Verwendung von Drahtlosnetzen in den Einstellungen deiner Standortdienste, denn nur in deinem CASA LUNA kannst du den Code scannen.");
    			} else if ((gpsstatus==1 && insausanaehe()==false) || gpsstatus==0)
    			{
                    tvinaktiv.setText("Schnell ins CASA LUNA, denn nur da kannst du den Code scannen!");
    			} else
    			{
                    tvinaktiv.setText("Visum jetzt verfügbar.\nGleich scannen!");
    			}
    			
                } catch (Exception e)
                {
                	
                }

                tvinaktiv.setPadding(40, 60, 40, 0);
                
                tvinaktiv.setGravity(Gravity.CENTER);

                // Later location callbacks and checkBT2 write their status messages into this
                // view.
                gpstext=tvinaktiv;
                    	  
                layout.addView(tvinaktiv, lp3b);

    		}
    		
    	
    	} else
    	{
    		
            TextView tvinaktiv = new TextView(this);
            
            tvinaktiv.setTextSize(15);
            
            tvinaktiv.setTag("gpstext"+i);
        
            tvinaktiv.setTextColor(getResources().getColor(R.color.dunkelgrau));
            
            tvinaktiv.setWidth(sr.getWidth()-getDP(60));
            
            tvinaktiv.setText("Noch ein bisschen Geduld:\nDieses Visum kannst du erst in\nein paar Wochen abholen...");

            tvinaktiv.setPadding(20, 60, 20, 0);
           
			if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {	
			
				tvinaktiv	.setTypeface(helveticalight);

			}           
            
            tvinaktiv.setGravity(Gravity.CENTER);
            	  
            layout.addView(tvinaktiv, lp3b);
            
    	}
    	
        ll.addView(layout, lp);
	
	}

		// Three empty stars are appended after the numbered ones to pad the end of the number
		// strip.
		for (int k = 0; k <= 2; k++) {
				
				RelativeLayout layoutzahl	= new RelativeLayout(this);
				
				ImageView stern = new ImageView(this);
				
				stern.setImageResource(R.drawable.stern_leer);
				
				layoutzahl.addView(stern,lpstern1);
					
				zl.addView(layoutzahl,lpwc);
				
		}
	
			

 
		// Runs after this method returns and scrolls both strips to currentAktion; it also resets
		// aktposi, so the user always starts on the current entry.
		handlerTimerScroller = new Handler();
        handlerTimerScroller.postDelayed(scrollBuehnen, 500);        
			        
			// Sets the button for the current position; scrollBuehnen calls it again once aktposi
			// has moved to currentAktion.
			if (aktposi==currentAktion)
			{
				checkBT2(true);
			} else
			{
				checkBT2(false);
			}
			
			
        // The instructions overlay appears only on the very first run, and the flag is stored as
        // false right away.
        if (appSettings.getBoolean("firststart_skandinavien", true)) {
        	
    		 RelativeLayout gewinnscreen=(RelativeLayout) findViewById(R.id.sogehtsscreen);
    		 
            gewinnscreen.setVisibility(View.VISIBLE);
            
        	try {
            
                prefEditor.putBoolean("firststart_skandinavien", false);
                
                } catch (Exception e)
                {}
                
                prefEditor.commit();
            
        	
        }
		
	     // The reward form opens when the list size is a multiple of four and greater than the
	     // count saved after the last successful send. For example, "3,5,8,9" with a saved 0 opens
	     // it; after sending, 4 is saved, so it opens again only at 8.
	     if (eingeloesteListe.size()%4==0 && appSettings.getInt("lasteingeloeste_skandinavien",0)<eingeloesteListe.size())
	     {
	    	  
	    	    checkBT2(false);
    	    	
	        	try {
	        		
	        	 // Rebinds the place spinner, because stringrests has since been replaced with the
	        	 // server's list.
	        	 restaurantselect();
	        	 
	        	} catch (Exception e)
	        	{
	        		
	        	}
	        
	        	// From here on, the spinner selections are copied into their text fields.
	        	start=false;
	        	
	        	scanButton.setEnabled(false);
				sogehtsButton.setEnabled(false);
				weltreiseButton.setEnabled(false);
	        
				RelativeLayout gewinnscreen=(RelativeLayout) findViewById(R.id.gewonnen);
	    		 
	            gewinnscreen.setVisibility(View.VISIBLE);
	            
	            TextView tv1=(TextView) findViewById(R.id.gewinntext);
	            
				if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {	
				
					tv1.setTypeface(helveticalight);

				}
	            
	            tv1.setText("das ist bereits dein 4. Visum! Dein Reisefieber wird belohnt: Einfach deine Daten eingeben und wir schicken dir deinen Cocktail-Gutschein zu!");
	            
	            tv1.setSingleLine(false);
	            
	            TextView tv2=(TextView) findViewById(R.id.gewinntext2);
	            
	            tv2.setTypeface(helveticamedium);
	            
	            EditText et3=(EditText) findViewById(R.id.cytalin_feld);
				
				if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {	
				
					et3.setTypeface(helveticalight);

				}

				// Tapping the place field opens the spinner instead; the listener registered in
				// lv(1) writes the chosen value back into the field.
				et3.setOnClickListener(new OnClickListener() {
		 		   public void onClick(View v) {
		 			   
		 			   Spinner sp2 = ((Spinner)findViewById(R.id.sausalitosselect_feld));
		 			  
		 			   sp2.performClick();
		 				   
		 		   }
		 			});
				
				EditText et2=(EditText) findViewById(R.id.anrede_feld);
				
				if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {	
				
					et2.setTypeface(helveticalight);

				}
				
				et2.setOnClickListener(new OnClickListener() {
		 		   public void onClick(View v) {
		 			   
		 			   Spinner sp2 = ((Spinner)findViewById(R.id.anredeselect_feld));
		 			  
		 			   sp2.performClick();
		 				   
		 		   }
		 			});
				
				
	     }
		   
	}

	/**
	 * Returns true if userloc lies within 1000 m of any coordinate in the list. Entries that fail
	 * to parse, and a null userloc, throw inside the loop and are skipped, so in those cases the
	 * result is false.
	 */
	public boolean insausanaehe()
	{
	
		// Entries are separated by '|' and each holds "latitude,longitude"; the server's list from
		// field 7 replaces this one entirely.
		String posis="50.7766471,6.0843747|48.36705,10.899|52.505251,13.328347|51.47682,7.21645|52.26689,10.52459|49.8729418,8.6593087|51.5129412,7.4680277|51.22659,6.7738|51.45643,7.01173|50.1195098,8.6489204|47.4908618,11.0986226|51.5299305,9.9329155|53.548512,10.001453|52.3710828,9.7390546|48.7639848,11.4214831|50.93951,6.94004|51.33361,6.564856|48.53052,12.14761|50.00249,8.27219|48.13585,11.57863|48.1492236,11.5755246|49.4498566,11.0726159|52.26915,8.04841|48.77741,9.17366|52.42533,10.78884|51.25715,7.14258|48.14942,11.45950";
		
		if (gpsschnittcoords!=null) posis=gpsschnittcoords;
		
		
		// This pair is appended to whichever list is in use, so it is always checked.
		posis=posis+"|49.464979,11.081425";
		
		String[] gpsdaten=posis.split("\\|");
		
		boolean imrestaurant=false;
		
		for (int i=0;i<gpsdaten.length;i++)
		{
		
				String[] ds=gpsdaten[i].split(",");
				
				try
				{
					
			         Location bLocation = new Location("reverseGeocoded");

			         bLocation.setLatitude(Double.parseDouble(ds[0]));
			         bLocation.setLongitude(Double.parseDouble(ds[1]));

			         float localdist=userloc.distanceTo(bLocation);
			        
			         // For example, a user 600 m from an entry sets the flag; the loop still
			         // visits every remaining entry, because it never exits early.
			         if (localdist<1000) imrestaurant=true;
			         
				} catch (Exception e)
				{
					
				}
		}
	    
		return(imrestaurant);
		
	}
	
	/**
	 * Binds a new adapter over the current stringrests, so the place spinner shows the list parsed
	 * from the server.
	 */
	public void restaurantselect()
	{
		
		Spinner sp2 = ((Spinner)findViewById(R.id.sausalitosselect_feld));
		
		ArrayAdapter<String> adp3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stringrests);

		adp3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
        try {
        	
         sp2.setAdapter(adp3);
         
         } catch (Exception e)
         {
        	 
         }
	
	}
    
	/**
	 * Splits the decrypted reply on '#'. Field 0 is the entry count, field 1 holds '|'-separated
	 * groups of four (von, bis, image path, uid), field 2 is the current uid, field 3 is 1 when
	 * too late, field 4 is the folder number, field 5 is optional HTML, field 6 lists places and
	 * field 7 lists coordinates.
	 */
	public void parseAktionsdaten(String input)
	{
		
		String[] spalten=input.split("#");
		
		// Fields 6 and 7 are read outside any try, so a reply with fewer fields throws here,
		// before any entry is added, and the caller's catch handles it.
		stringrests=("Bitte Ort wählen,"+spalten[6]).split(",");
		
		gpsschnittcoords=spalten[7];
				
		// A non-numeric field 3 throws NumberFormatException, which reaches the caller as well.
		if (Integer.parseInt(spalten[3])==1) zuspaet=true;
		
		String testordner=spalten[4];
		
		if (!testordner.equals(""+AKTIONSORDNER)) neuakt=true;
		
		// Field 5 is optional; when it is missing, neutext keeps its previous value.
		try {
			neutext=spalten[5];
			
			neutext=neutext.replace("<headline>","<span style='font-family:HelveticaNeueLT-Medium;line-height:25px;font-size:25px'>");
			neutext=neutext.replace("</headline>", "</span>");
		
		} catch (Exception e) { }
		
		String[] aktionsdaten=spalten[1].split("\\|");

		// Entries are appended, not cleared, so parsing twice doubles the list. For example, a
		// count of 2 with field 1 "a|b|x/y/img1.jpg|11|c|d|img2.jpg|12" and field 2 "12" yields
		// two entries and sets currentAktion to 1.
		for (int i=0;i<Integer.parseInt(spalten[0]);i++)
		{
			aktion einzelaktion=new aktion();
			
			// A matching uid moves both the shown position and currentAktion to this index; if no
			// entry matches, both keep their earlier values.
			if (Integer.parseInt(aktionsdaten[(i*4)+3])==Integer.parseInt(spalten[2])) { aktposi=i; currentAktion=i; }
			
			einzelaktion.von=aktionsdaten[(i*4)];
			
			einzelaktion.bis=aktionsdaten[(i*4)+1];
			
			// Only the last path segment becomes the local file name, while orgname keeps the full
			// path for the download URL.
			String[] fname=aktionsdaten[(i*4)+2].split("/");
			
			einzelaktion.bild=fname[fname.length-1];
			
			einzelaktion.uid=Integer.parseInt(aktionsdaten[(i*4)+3]);
			
			einzelaktion.orgname=aktionsdaten[(i*4)+2];
			
			aktionen.add(einzelaktion);
				
	       }
    
		
	}
	
	/**
	 * Checks only the app's private files directory, which is also where DownloadFromUrl writes.
	 */
	public static boolean existFile(String _filename, Context _context)
    {
        File root = _context.getFilesDir();
        
        File neededFile = new File(root, _filename);
        
        return neededFile.exists();

    }
    
	/**
	 * Reads the whole response into memory before writing, so a network failure leaves no partial
	 * file. Any IOException is dropped silently, and callers then find the file still absent.
	 */
	public void DownloadFromUrl(String imageURL, String fileName) {

        try {

        	URL url = new URL(imageURL);

	  	     	URLConnection ucon = url.openConnection();  
	  	      
		      InputStream is = ucon.getInputStream();

		      BufferedInputStream bis = new BufferedInputStream(is);

		      // The buffer starts at 50 bytes and grows as bytes are appended, one read() call per
		      // byte through the buffered stream.
		      ByteArrayBuffer baf = new ByteArrayBuffer(50);

		      int current = 0;

		      try {
		      while ((current = bis.read()) != -1) {

		         baf.append((byte) current);

		      }
		      } finally { bis.close(); }
		      
		      // MODE_PRIVATE replaces any existing file of the same name; try-with-resources
		      // closes the stream even when write fails.
		      try (FileOutputStream fos= openFileOutput(fileName, MODE_PRIVATE)) {
		      
		      fos.write(baf.toByteArray());		        		        
		        
		      }
		          
        } catch (IOException e) {

	        

        }

   }
	
    /**
     * Sends the form on a worker thread, then handles the result on the UI thread. The Handler
     * must be created on the UI thread, because the result Runnable touches views.
     */
    public void postegewinnimBackground() {
        
        // Binds to the calling thread's Looper, so this method must be called from the UI thread.
        final Handler uiThreadCallback2 = new Handler(); // gets defined in UI thread

        final Runnable runInUIThread2 = new Runnable() {
               public void run() {

        SharedPreferences appSettings = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE);
        
        String einl=appSettings.getString("eingeloeste_skandinavien", "");
        
        String[] eingeloestefinal=einl.split(",");
        
        SharedPreferences.Editor prefEditor = appSettings.edit();
        
        
        try {
        
 	        	          
             prefEditor.putString("nachname", FORMDATEN.nachname);
             prefEditor.putString("vorname", FORMDATEN.vorname);
             prefEditor.putString("anrede", FORMDATEN.anrede);
             prefEditor.putString("restaurant", FORMDATEN.restaurant);
             prefEditor.putString("email", FORMDATEN.email);
             
             // Saving the current redeemed count stops loadAktionen from offering the form again
             // for that count; it only takes effect through the commit on success.
             prefEditor.putInt("lasteingeloeste_skandinavien",eingeloestefinal.length);
             
              
    	     ProgressBar pb = ((ProgressBar)findViewById(R.id.progressBar1));
    	     
    	     pb.setVisibility(View.INVISIBLE);
    	     
    	     RelativeLayout gw = (RelativeLayout) findViewById(R.id.gewonnen);
    	
    	     gw.setVisibility(View.INVISIBLE);
    	     
    	     ImageButton sb = ((ImageButton)findViewById(R.id.imageButtonSenden));
    	     sb.setImageResource(R.drawable.senden_bt_aktiv);

    	     // Only an exact "1" counts as success; any other text, including an empty reply,
    	     // shows the error screen with that text appended.
    	     if (sendegewinnreturn.contentEquals("1"))
    	     {

    	    	 // The saved form values and count are committed only on success, so after a
    	    	 // failure the form is offered again on the next load.
    	    	 prefEditor.commit();
    	    	 
    	    	 RelativeLayout gewinnscreen=(RelativeLayout) findViewById(R.id.gesendetscreen);
    	         
    	         gewinnscreen.setVisibility(View.VISIBLE);
    	    	  
        	     
            	 ImageButton clb = ((ImageButton)findViewById(R.id.gesendetclose));
                	
      		   clb.setOnClickListener(new OnClickListener() {
      		   public void onClick(View v) {
						RelativeLayout rls=(RelativeLayout) findViewById(R.id.gesendetscreen);

						rls.setVisibility(View.INVISIBLE);
						
    	                closepopups();
    	                
						impbutton.setEnabled(true);
						imp2button.setEnabled(true);

      		   		}
      		   });

      		
    	     } else {
 
    	    	 RelativeLayout gewinnscreen=(RelativeLayout) findViewById(R.id.gesendetscreenfehler);

    	    	 gewinnscreen.setVisibility(View.VISIBLE);
         		   
         		   ImageButton clb = ((ImageButton)findViewById(R.id.gesendetclosefehler));
         		   
         		   TextView tvw = ((TextView)findViewById(R.id.gesendettextfehler));
         		   
         		   tvw.setText("Es ist ein Fehler aufgetreten:\n\n"+sendegewinnreturn);
         		   	   
           		   clb.setOnClickListener(new OnClickListener() {
         		   public void onClick(View v) {
         			   
   						RelativeLayout rls=(RelativeLayout) findViewById(R.id.gesendetscreenfehler);

   						rls.setVisibility(View.INVISIBLE);
   						
   		                closepopups();
   						
   		             impbutton.setEnabled(true);
   		            imp2button.setEnabled(true);
   		             
         		   		}
         		   	});
         		   
    	     }
    	     
        } catch (Exception e)
        {
        	
        }

               }
        };  

        // The worker thread runs the request and then posts the UI step, so the Runnable always
        // sees the final value of sendegewinnreturn.
        Thread bgThread = new Thread() {  
               public void run() {
                      _doInBackgroundPostGewinn();
                      uiThreadCallback2.post(runInUIThread2);
               }
        };

        bgThread.start();
 }
    
    /**
     * Reads the form fields, builds a '|'-separated list of "1key=value" items, encrypts it with
     * MCrypt, hex-encodes the result and posts it as field xcd with xc=1. Only a reply body of
     * exactly "1" counts as success.
     */
    private void _doInBackgroundPostGewinn() {
    	
    	HttpClient client = new DefaultHttpClient();  
        String adresse="http://www.casaluna.example/weltreise.html";
        
		HttpPost post = new HttpPost(adresse);
		
		HttpParams httpParameters = post.getParams();
        // Both timeouts are 7500 ms and are set on the request's own parameters; the error
        // messages below quote the same 7.5 seconds.
        int timeoutConnection = 7500;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        int timeoutSocket = 7500;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		MCrypt mcrypt = new MCrypt();

	   String encrypted="";
	   // Every item starts with "1" and ends with '|', giving for example
	   // "1version=encrypted|1aktionsname=android <model>|1anrede=Frau|".
	   String unencrypted="1version=encrypted|";
		  
		   String manufacturer = Build.MANUFACTURER;
		    String model = Build.MODEL;
		    // The manufacturer is left out when the model name already starts with it, so it is
		    // not repeated.
		    if (model.startsWith(manufacturer)) {
				unencrypted=unencrypted+"1aktionsname=android "+model+"|";
		    } else {
				unencrypted=unencrypted+"1aktionsname=android "+manufacturer+" "+model+"|";
		    }	
		
        // The fields are read from this worker thread; each value is also copied into FORMDATEN so
        // it can be saved on success.
        TextView tve=((TextView)findViewById(R.id.anrede_feld));
		unencrypted=unencrypted+"1anrede="+tve.getText().toString()+"|";
		FORMDATEN.anrede=tve.getText().toString();

        TextView tve2=((TextView)findViewById(R.id.vorname_feld));
		unencrypted=unencrypted+"1vorname="+tve2.getText().toString()+"|";
		FORMDATEN.vorname=tve2.getText().toString();

        TextView tve3=((TextView)findViewById(R.id.nachname_feld));
		unencrypted=unencrypted+"1nachname="+tve3.getText().toString()+"|";
		FORMDATEN.nachname=tve3.getText().toString();

        TextView tve4=((TextView)findViewById(R.id.email_feld));
		unencrypted=unencrypted+"1email="+tve4.getText().toString()+"|";
		FORMDATEN.email=tve4.getText().toString();

        TextView tve5=((TextView)findViewById(R.id.cytalin_feld));
        String restname=tve5.getText().toString();
        // Umlauts are spelled out only in the sent text, so "Köln" is sent as "Koeln", while
        // FORMDATEN keeps the original spelling.
        restname=restname.replaceAll("ä", "ae");
        restname=restname.replaceAll("ü", "ue");
        restname=restname.replaceAll("ö", "oe");
        
		unencrypted=unencrypted+"1sausalitos="+restname+"|";
		FORMDATEN.restaurant=tve5.getText().toString();

	   try {
		// If encryption throws, encrypted stays empty and the request is still sent with an empty
		// xcd.
		encrypted = MCrypt.bytesToHex( mcrypt.encrypt(unencrypted) );
	} catch (Exception e2) {
		e2.printStackTrace();
	}
		
		// A body that cannot be encoded leaves the post without a body, and it is executed anyway.
		nameValuePairs.add(new BasicNameValuePair("xc", "1")); 
		 
		nameValuePairs.add(new BasicNameValuePair("xcd", encrypted)); 
				
		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			
			int sendeok=0;
			
			HttpResponse response = client.execute(post);
						
			HttpEntity entity = response.getEntity();
			
			String responseBody="";
			
			if (entity != null) {

			        responseBody = EntityUtils.toString(entity);
			        
			        // A non-"1" body is stored verbatim and later shown to the user. A null entity
			        // leaves sendegewinnreturn at its previous value.
			        if (responseBody.equals("1"))
			        {
			        	
			        	sendeok=1;
			        	
			        } else
			        {
			        	
			        	sendegewinnreturn=responseBody;
			        }
			                        
			}

			if (sendeok==1)
			{
			
				sendegewinnreturn="1";
				
			}
				
		} catch (SocketTimeoutException e) {
			
			e.printStackTrace();
			
			sendegewinnreturn="Fehler bei der Übertragung - SocketTimeout - Der Server hat nicht innerhalb von 7.5 Sekunden geantwortet. Bitte starte die App später erneut um das Formular zu versenden.";
			
			} catch (ConnectTimeoutException e) {

			sendegewinnreturn="Fehler bei der Übertragung - ConnectTimeout - Verbindung nicht innerhalb von 7.5 Sekunden aufgebaut. Bitte prüfe deine Internetverbindung und starten Sie die App neu";
						
			e.printStackTrace();
			
	

		} catch (ClientProtocolException e) {
		
			
			sendegewinnreturn="Fehler bei der Übertragung - ClientProtocolException";
		
		} catch (IOException e) {

			
			sendegewinnreturn="Fehler bei der Übertragung - IOException";
		}
    	
    }
    

	
	
    /**
     * Same worker-then-UI pattern as postegewinnimBackground, applied to the initial data load; it
     * must also be called on the UI thread.
     */
    public void posteimBackground() {
        
        final Handler uiThreadCallback = new Handler(); // gets defined in UI thread

        final Runnable runInUIThread = new Runnable() {
               public void run() {
                      _showInUI();
               }
        };  

        Thread bgThread = new Thread() {  
               public void run() {
                      _doInBackgroundPost();
                      uiThreadCallback.post(runInUIThread);
               }
        };

        bgThread.start();
 }
	
	
	
	/**
	 * Posts the app marker and the folder number with 5 s timeouts, decrypts the reply, parses it
	 * and caches the decrypted text. On IOException, which includes both timeout types, it parses
	 * the cached text instead; ClientProtocolException leaves aktionen empty.
	 */
	private void _doInBackgroundPost() {
		
		try {
			
		HttpParams httpParameters = new BasicHttpParams();
		
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		
		HttpClient client = new DefaultHttpClient(httpParameters);  
        String adresse="http://www.casaluna.example/weltreise.html";
        
		HttpPost post = new HttpPost(adresse);
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("vonapp", "sausapassxc")); 
		nameValuePairs.add(new BasicNameValuePair("aktionsordner", AKTIONSORDNER+"")); 
		
		
		post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
		HttpResponse response = client.execute(post);
		
		SharedPreferences appSettings = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE);
	       
		SharedPreferences.Editor prefEditor = appSettings.edit();
		
						
		HttpEntity entity = response.getEntity();
		
		String responseBody="";
		
		if (entity != null) {
		        responseBody = EntityUtils.toString(entity);
		        			        
		}
		
        // hier daten verarbeiten
				        
        try {
        	
        	MCrypt mcryptladen=new MCrypt();
        	
        	// A decrypt or parse failure sets errormsg to "0", which _showInUI turns into
        	// beenden(0), closing the activity.
        	String decrypted = new String( mcryptladen.decrypt( responseBody ) );
        	        	        	

        parseAktionsdaten(decrypted);
        
        // The decrypted text is what gets cached, so the offline path can parse it directly
        // without decrypting.
        prefEditor.putString("aktionsdaten_skandinavien", decrypted);
        prefEditor.commit();
		 
		} catch (Exception e)
		{
			  errormsg="0";
		}

		} catch (ClientProtocolException e) {
			
		
		} catch (IOException e) {
							        	  
				 // Prüfe ob aktionsdaten da sind:
				
				  SharedPreferences appSettings = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE);
					        
				  // The cached copy is used only when no connection could be made; this parse is
				  // not guarded, so malformed cached data throws out of the worker thread.
				  if (appSettings.contains("aktionsdaten_skandinavien"))
				  {
					  parseAktionsdaten(appSettings.getString("aktionsdaten_skandinavien", ""));
					  
				  } else {
						 
					// With no data at all, "2" makes _showInUI show a toast and then the error
					// dialog.
					errormsg="2";
					
				  }
				 
		}
	
	}
	
	/**
	 * Runs on the UI thread once the data load is done. It either reports errormsg through
	 * beenden, or builds the pages, hides the start image and shows the too-late or new-campaign
	 * overlay.
	 */
	private void _showInUI() {

		if (errormsg.equals("2")) Toast.makeText(getBaseContext(), "Es konnten keine Aktionsdaten geladen werden" , Toast.LENGTH_SHORT).show();

		// Any non-empty errormsg must be numeric, because it is passed through Integer.parseInt.
		if (!errormsg.equals(""))
		{
			beenden(Integer.parseInt(errormsg));
			return;
		}

		// Any exception while building the screen, such as empty data, ends in the error dialog
		// with code 99.
		try {
			
			TextView neuakttext=(TextView) findViewById(R.id.neuakttext);
			
			if (!neutext.equals("")) neuakttext.setText(Html.fromHtml(neutext));
			
			loadAktionen();
	
			lv(2);
			
			
			   // The overlays disable navigation and scanning; their close buttons, wired in
			   // lv(1), enable them again.
			   if (zuspaet==true)
			    {
				   RelativeLayout rlzu=(RelativeLayout) findViewById(R.id.zuspaetscreen);

				   rlzu.setVisibility(View.VISIBLE);
				   
				   sogehtsButton.setEnabled(false);
					
				   weltreiseButton.setEnabled(false);
				   
				   checkBT2(false);

			    }
			   
			   if (neuakt==true)
			    {
				   RelativeLayout rlzu=(RelativeLayout) findViewById(R.id.neuaktscreen);

				   rlzu.setVisibility(View.VISIBLE);
				   
				   sogehtsButton.setEnabled(false);
					
				   weltreiseButton.setEnabled(false);
				   
				   checkBT2(false);
    
			    }
		} catch (Exception e)
		{
			
			beenden(99);
			
		}
        
	}
	
	/**
	 * Code 0 closes the activity at once. Other codes store a message and show the error dialog
	 * through lv(99), whose OK button calls beenden(0); an unlisted code such as 5 shows
	 * "unbekannt".
	 */
	public void beenden(int wert)
	{
		
		switch (wert)
		{

		case 0:
			
			finish();
			return;
			
			case 2:
			
			errormsg="2";
			break;
			
			case 99:
			
			errormsg="99";
			break;
			
			default:
			
				errormsg="unbekannt";
				break;
			
		
		}
		
		// Replaces the whole layout with the start screen and a modal dialog, so every earlier
		// view reference becomes detached.
		lv(99);
		
	}
	
	/**
	 * Enables the scan button and its arrow only when the caller allows it, a stored location is
	 * within range, the shown entry is not yet redeemed and the shown entry is the current one.
	 * Every other case disables both.
	 */
	public void checkBT2(boolean anschalten)
	{
        boolean inreichweite=false;
        boolean bereitsgeloest=false;
        
		 // The button is looked up again on each call, because lv(99) can replace the layout.
		 scanButton = (ImageButton) findViewById(R.id.scanButton);
		
		 
		 try {
		 
		 // Only the final branch, a stored location that is in range, marks the user as in reach.
		 // The status texts in the other branches need gpstext, and before loadAktionen has run
		 // the setText throws and the catch leaves inreichweite false.
		 if (gpsstatus==-1)
			{
				gpstext.setText("Bitte aktiviere die Verwendung von Drahtlosnetzen in den Einstellungen deiner Standortdienste, denn nur in deinem CASA LUNA kannst du den Code scannen.");
			} else if ((gpsstatus==1 && insausanaehe()==false) || gpsstatus==0)
			{
				gpstext.setText("Schnell ins CASA LUNA, denn nur da kannst du den Code scannen!");
			} else
			{
				inreichweite=true;
			}
		 
		 } catch (Exception e)
		 {
			 
		 }
		 
	       SharedPreferences appSettings = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE);
	       String einl=appSettings.getString("eingeloeste_skandinavien", "");
	       String[] eingeloestefinal=einl.split(",");
	        List<String> eingeloesteListe= Arrays.asList(eingeloestefinal);
	        
	        // aktionen must hold an entry at aktposi; with empty data, or with aktposi at -1, this
	        // call throws to the caller.
	        aktion thisaktion=(aktion) aktionen.get(aktposi);
	    
	        if (eingeloesteListe.contains(""+thisaktion.uid))
	        {
	        	
	        	bereitsgeloest=true;
	        				        		
	        }
		 
		 // For example, standing in range on the current, unredeemed page with anschalten true
		 // enables the button; swiping one page away disables it again.
		 if (anschalten==true && inreichweite==true && bereitsgeloest==false && aktposi==currentAktion)
		 {
			 
	    	  scanButton.setEnabled(true);
	    	  
	    	  ImageView ivpfeil=(ImageView) findViewById(R.id.imageScanPfeil);
	    	  ivpfeil.setVisibility(View.VISIBLE);
	    	  
		 } else
		 {
			 
	    	  scanButton.setEnabled(false);
	    	  
	    	  ImageView ivpfeil=(ImageView) findViewById(R.id.imageScanPfeil);
	    	  ivpfeil.setVisibility(View.INVISIBLE);
	    	  
		 }
		
	}
	
	/**
	 * Restores the last successfully sent form values into the fields, and sets the spinners to
	 * the matching entries using a case-insensitive search.
	 */
	public void loaddefaults() {
		
        SharedPreferences appSettings = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE);
		
		 TextView tvw=(TextView) findViewById(R.id.nachname_feld);
			
			if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {	
			
				tvw.setTypeface(helveticalight);

			}
			
		if (appSettings.contains("nachname"))
		{
			tvw.setText(appSettings.getString("nachname", ""));
	    }
	 
			 TextView tvw2=(TextView) findViewById(R.id.vorname_feld);
				
				if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {	
				
					tvw2.setTypeface(helveticalight);

				}

			if (appSettings.contains("vorname"))
			{
			tvw2.setText(appSettings.getString("vorname", ""));
		    }
			
			 TextView tvw3=(TextView) findViewById(R.id.anrede_feld);

				if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {	
				
					tvw3.setTypeface(helveticalight);

				}
			
			if (appSettings.contains("anrede"))
			{
				tvw3.setText(appSettings.getString("anrede", ""));
				
				 Spinner sp = ((Spinner)findViewById(R.id.anredeselect_feld));
				
				 // An unmatched value gives -1, which is passed to setSelection unchanged.
				 sp.setSelection(findWertinArray(stringanrede,appSettings.getString("anrede", "")));
				
		    }
			 TextView tvw4=(TextView) findViewById(R.id.email_feld);

				if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {	
				
					tvw4.setTypeface(helveticalight);

				}

			if (appSettings.contains("email"))
			{
			tvw4.setText(appSettings.getString("email", ""));
		    }

			
			 TextView tvw5=(TextView) findViewById(R.id.cytalin_feld);
				
				if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {	
				
					tvw5.setTypeface(helveticalight);

				}

			if (appSettings.contains("restaurant"))
			{
				tvw5.setText(appSettings.getString("restaurant", ""));
				
				 Spinner sp2 = ((Spinner)findViewById(R.id.sausalitosselect_feld));
				
				sp2.setSelection(findWertinArray(stringrests,appSettings.getString("restaurant", "")));
				
		    }


  
	}
	
	/**
	 * A linear, case-insensitive search that returns the first matching index or -1; for example
	 * "herr" in stringanrede gives 2.
	 */
	public int findWertinArray(String[] arrayToSearch, String valueToFind)
	{
	  boolean searching = true;
	  int counter = 0;
	  int returnValue = -1;
	 
	  while(searching && counter < arrayToSearch.length)
	  {
	    if(valueToFind.equalsIgnoreCase(arrayToSearch[counter]))
	    {
	      searching = false;
	      returnValue = counter;
	    }
	    else
	    {
	      counter++;
	    }
	  }
	  return returnValue;
	}

	/**
	 * Switches between view states. Case 1 sets the main layout and wires every view; case 2 hides
	 * the start image once data is loaded; case 99 shows the error dialog; any other value shows
	 * the plain start screen.
	 */
	@SuppressLint("NewApi")
	public void lv(int viewnumber) {
	       
		switch (viewnumber) {
		
	        // start is set to true first, so the spinner callbacks triggered by setAdapter below
	        // do not write into the form fields.
	        case 1:
	
	        	start=true;
	        	
					setContentView(R.layout.main);
					
					Scroller scte=(Scroller) findViewById(R.id.buehnenScroller);
					
		  		    RelativeLayout.LayoutParams lpt=(RelativeLayout.LayoutParams) scte.getLayoutParams();
		  		    
		  		    // The top margin is 50 dp plus 2 percent of the screen height above 480,
		  		    // converted to pixels. At density 2 with an 800 px screen that is 100 +
		  		    // getDP2(6.4) = 100 + 12 = 112 px.
		  		    lpt.setMargins(34, getDP2(50)+getDP2(0.02*(getWindowManager().getDefaultDisplay().getHeight()-480)), 35, 0);

		  		    scte.setLayoutParams(lpt);

					TextView gesendet=(TextView) findViewById(R.id.gesendettext);
		            
					gesendet.setText("Super, deine Daten haben sich jetzt zu uns auf die Reise gemacht. Sobald wir deine Visa überprüft haben, schicken wir die eine Mail mit deinem Cocktail-Gutschein im Gepäck! Bis dahin: Fleißig weitersammeln lohnt sich...");
			
					Spinner sp = ((Spinner)findViewById(R.id.anredeselect_feld));
					
					Spinner sp2 = ((Spinner)findViewById(R.id.sausalitosselect_feld));

					ArrayAdapter<String> adp2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stringanrede);

	                adp2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
                    sp.setAdapter(adp2);
                    
                    // The place adapter is built from stringrests, which is still just the prompt
                    // here; restaurantselect rebinds it after parsing.
                    ArrayAdapter<String> adp3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, stringrests);

                    adp3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					
                    sp2.setAdapter(adp3);
                    
                    sp.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							
							// Auswahl ins Textfeld übernehmen
							
							if (!stringanrede[position].equals("Bitte Anrede auswählen")) {
								
								EditText et=(EditText) findViewById(R.id.anrede_feld);
							
								// A selection made while start is true, including the automatic
								// first one, is ignored.
								if (start==false)
								{
								
								et.setText(stringanrede[position]);
								
								}
								
							}
							
							}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						
						}
                    	
                    });
                    
                    sp2.setOnItemSelectedListener(new OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
							
							// Auswahl ins Textfeld übernehmen
							
							if (!stringrests[position].equals("Bitte Ort wählen")) {
								
								EditText et=(EditText) findViewById(R.id.cytalin_feld);
							
								if (start==false)
								{
								
								et.setText(stringrests[position]);
								
								}
								
							}
							
							}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						
						}
                    	
                    });
				
					kugelImage = (ImageView) findViewById(R.id.weltkugel);
									
					// The image is cleared so the animation set as background is visible; it is
					// started later, in onWindowFocusChanged.
					kugelImage.setImageDrawable(null);
					
					kugelImage.setBackgroundResource(R.drawable.kugelani);
				
					kugelAnimation = (AnimationDrawable) kugelImage.getBackground();
								
					scanButton = (ImageButton) findViewById(R.id.scanButton);
				
					scanButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.color.button_bg));
					
					scanButton.setOnClickListener(this);
				
					scanButton.setImageDrawable(getApplicationContext().getResources().getDrawable(
					                R.drawable.scanbtbild));
					
					sogehtsButton = (ImageButton) findViewById(R.id.sogehtsButton);
					
					sogehtsButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.color.button_bg));
						
					sogehtsButton.setOnClickListener(this);
					
					sogehtsButton.setImageDrawable(getApplicationContext().getResources().getDrawable(
					                R.drawable.sogehtsbtbild));
									
					weltreiseButton = (ImageButton) findViewById(R.id.weltreiseButton);
					
					weltreiseButton.setBackgroundDrawable(getApplicationContext().getResources().getDrawable(R.color.button_bg));
						
					weltreiseButton.setOnClickListener(this);
					
					weltreiseButton.setImageDrawable(getApplicationContext().getResources().getDrawable(
					                R.drawable.weltreisebtbild));
					
					// The scanned text is shown only once, because it is cleared right after
					// display.
					if (!qradresse.equals(""))
					{

						TextView tv = ((TextView)findViewById(R.id.urlZeile));
		            	 			
						tv.setText(qradresse+" wurde gescannt");
						
						qradresse="";
						
					}
					
				            textW = ((TextView)findViewById(R.id.weltreise));
				            textW.setMovementMethod(LinkMovementMethod.getInstance());
				            textW.setText(Html.fromHtml(readWeltreise()));


				            textW = ((TextView)findViewById(R.id.sogehtstextwelt));
				            textW.setMovementMethod(LinkMovementMethod.getInstance());
				            textW.setText(Html.fromHtml(readsogehts()));
				            
				            textW = ((TextView)findViewById(R.id.weltreise2));
				            textW.setTypeface(helveticabold);
				            textW.setText("Die ganze Welt in deinem CASA LUNA!");
				            
				            textW = ((TextView)findViewById(R.id.weltreise2sogehts));
				            textW.setTypeface(helveticabold);
				            textW.setText("Dein CASA LUNA Reisepass");
					                
				            weltreisecloseButton = (ImageButton) findViewById(R.id.weltreiseclose);
				            
				            weltreisecloseButton.setOnClickListener(this);
					                
				            sausteaser = ((ImageView)findViewById(R.id.sausateaser));
				            
							sausteaser.setOnClickListener(new OnClickListener() {
					 		   public void onClick(View v) {

					 			  Intent intent = new Intent();
			 				        intent.setAction("android.intent.action.VIEW");
			 				        intent.addCategory("android.intent.category.BROWSABLE");
			 				        intent.setData(Uri.parse("http://www.casaluna.example/weltreise.html"));
			 				        startActivity(intent);
								       
								       
					 		   }
							});
				            
				            textW = ((TextView)findViewById(R.id.sogehtstext));
				            
				            textW.setText(Html.fromHtml(readsogehts()));
				            
				            Button iblosgehts=(Button)findViewById(R.id.sogehtslink);

							if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {

								iblosgehts	.setTypeface(helveticalight);

							}
				            
							iblosgehts.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
	 			  
			  				closepopups();
		  				
								}
								});
				            
						if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {	
						
							textW	.setTypeface(helveticalight);

						}
												
				            textW = ((TextView)findViewById(R.id.sogehtstext2));
				            
				            textW.setTypeface(helveticabold);
				            
				            sogehtscloseButton = (ImageButton) findViewById(R.id.sogehtsclose);
				            
				            sogehtscloseButton.setOnClickListener(this);
				            
				            sogehtscloseButton2 = (ImageButton) findViewById(R.id.sogehtsclose2);
				            
				            sogehtscloseButton2.setOnClickListener(this);
				            
				            linksButton = (ImageButton) findViewById(R.id.linksButton);
				            
				            linksButton.setOnClickListener(this);
				            
				            sendeButton = (ImageButton) findViewById(R.id.imageButtonSenden);
				            
				            sendeButton.setOnClickListener(this);

				            rechtsButton = (ImageButton) findViewById(R.id.rechtsButton);
				            
				            rechtsButton.setOnClickListener(this);
				               
				              	            
				            hsv=(Scroller) findViewById(R.id.buehnenScroller);
				            
				            hzsv=(Scroller) findViewById(R.id.zahlenScroller);

				            // Returning true consumes every touch, so the number strip cannot be
				            // scrolled by hand and only follows the stage.
				            hzsv.setOnTouchListener(new OnTouchListener()
				            {

				            	                	                   @Override
				            	                   public boolean onTouch(View v, MotionEvent event) {
				            	                           return true;
				            	                         }

				            	                   });
				            
				            // Each touch event moves the number strip to match the nearest page;
				            // lifting the finger starts the scroller's own task, which later calls
				            // onScrollStopped.
				            hsv.setOnTouchListener(new OnTouchListener()
				            {

				            	                	                   @Override
				            	                   public boolean onTouch(View v, MotionEvent event) {

				            	                          if(event.getAction() == MotionEvent.ACTION_UP)
				            	                          {
				            	                               hsv.startScrollerTask();
				            	                          }
				            	                         
				            	        				        	        				        
				            	                    // A page is the scroller width plus 10 px of
				            	                    // padding; with a 480 px width and scrollX 1000,
				            	                    // 1000 / 490 ≈ 2.04 rounds to page 2.
				            	                    int pos=(int) Math.round(1.0*hsv.getScrollX()/(1.0*hsv.getWidth()+10));
				            	                                        	        				        
				            	                   hzsv.smoothScrollTo(getDP2(53.333)*pos+getDP2(10),0);
				            	        				    
	            	                          // Returning false lets the stage scroller process
	            	                          // the touch itself.
	            	                          return false;
				            	                         }

				            	                   });
				            
				            // Snaps the stage to the nearest page, makes that page the shown
				            // position and updates the scan button for it.
				            hsv.setOnScrollStoppedListener(new Scroller.OnScrollStoppedListener(){

				            	                	                   @Override
				            	                         public void onScrollStopped(){
				            	        				    
				            	        				   int pos=(int) Math.round(1.0*hsv.getScrollX()/(1.0*hsv.getWidth()+10.0));
				            	        				   
				            	        				   aktposi=pos;
				            	        				   
				            	        				   // Uses the same step as the arrow buttons and
				            	        				   // scrollBuehnen: page index × (width + 10).
				            	        				   hsv.smoothScrollTo((hsv.getWidth()+10)*pos,0);
				            	        				   
				            	        				   
				            	        				    hzsv.smoothScrollTo(getDP2(53.333)*pos+getDP2(10),0);

				            	        				    ImageView ivpfeil=(ImageView) findViewById(R.id.imageScanPfeil);

				            	        				    if (aktposi==currentAktion)
				            	        					{
				            	        						
				                	        				    checkBT2(true);
				            	        					} else
				            	        					{
				            	        						
				                	        				    checkBT2(false);
				                	        				    	ivpfeil.setVisibility(View.INVISIBLE);
				            	        					}
				            	        				
				            	                         }});
				            
				            
				            TextView twds= ((TextView)findViewById(R.id.dstext));
				            
				          
							
				            twds.setText(Html.fromHtml("Ich akzeptiere die<br><u>Datenschutzbestimmungen</u>"));
				            
							if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {
								twds.setTypeface(helveticalight);

							}
				            
				            
				            // Opening the privacy screen hides the form; its close button dsclose
				            // shows the form again.
				            twds.setOnClickListener(new OnClickListener() {
						 		   public void onClick(View v) {
						 			   
						 			  RelativeLayout rls=(RelativeLayout) findViewById(R.id.datenschutzscreen);

						 			  rls.setVisibility(View.VISIBLE);
						 			  
						 			 RelativeLayout gw = (RelativeLayout) findViewById(R.id.gewonnen);
							    	  
						     	     gw.setVisibility(View.INVISIBLE);
		
						 		   }
								});
				            
				            TextView datenschutztext= ((TextView)findViewById(R.id.datenschutztext));
				         
				            datenschutztext.setText(Html.fromHtml(readdatenschutz()));
				            

				            if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {                                
                            	  
                                   datenschutztext	.setTypeface(helveticalight);

                               }

				            TextView datenschutztext2= ((TextView)findViewById(R.id.datenschutztext2));
				            
				            datenschutztext2.setTypeface(helveticabold);
				            
				            TextView impressumtext= ((TextView)findViewById(R.id.impressumtext));
				            
				            impressumtext.setText(Html.fromHtml(readresource(R.raw.impressum)));
				            
				            if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {                                
                          	  
                                impressumtext	.setTypeface(helveticalight);

                            }
				            
                            TextView impressumtext2= ((TextView)findViewById(R.id.impressumtext2));
				            
                            impressumtext2.setTypeface(helveticabold);

					         TextView zuspaettext= ((TextView)findViewById(R.id.zuspaettext));
					         
					         zuspaettext.setText(Html.fromHtml(readresource(R.raw.zuspaet)));
					         
                             if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {                                
                           	  
                                 zuspaettext.setTypeface(helveticalight);

                             }

					            TextView zuspaettext2= ((TextView)findViewById(R.id.zuspaettext2));
					            
					            zuspaettext2.setTypeface(helveticabold);
					            
					            TextView neuakttext=(TextView) findViewById(R.id.neuakttext);
					            
					            if (!neutext.equals("")) {
					            
					            	neuakttext.setText(Html.fromHtml(neutext));
					            	
					            } else {
					            
					            	neuakttext.setText(Html.fromHtml(readresource(R.raw.neuakt)));
					            	
					            }
					            
					            if (Integer.parseInt(android.os.Build.VERSION.SDK) > 10)  {                                
					          	  
					            	neuakttext.setTypeface(helveticalight);

					            }

					            neuakttext=(TextView) findViewById(R.id.neuakttext2);
					            
					            neuakttext.setTypeface(helveticabold);
					            
					            ImageButton neuaktbutton=(ImageButton) findViewById(R.id.neuaktclose);
					            
					            // Closing either overlay enables the buttons that _showInUI
					            // disabled and rechecks scanning.
					            neuaktbutton.setOnClickListener(new OnClickListener() {
					     		   public void onClick(View v) {
					     			   
					  		   RelativeLayout rls=(RelativeLayout) findViewById(R.id.neuaktscreen);
					  		   
					 		       sogehtsButton.setEnabled(true);
									
							       weltreiseButton.setEnabled(true);
							       
					  		       checkBT2(true);
					     		   
					                rls.setVisibility(View.INVISIBLE);
					     		   	}

					     		});
					            
					          ImageButton zuspbutton=(ImageButton) findViewById(R.id.zuspaetclose);
					            
					          zuspbutton.setOnClickListener(new OnClickListener() {
					     		   public void onClick(View v) {
					                   
					     			  RelativeLayout rls=(RelativeLayout) findViewById(R.id.zuspaetscreen);
					     			   
					     				    
							       	       sogehtsButton.setEnabled(true);
										
									       weltreiseButton.setEnabled(true);
									       
							  		       checkBT2(true);
							     		   
							                rls.setVisibility(View.INVISIBLE);
					     		   }

					     		});

					          // The imprint and privacy buttons share one screen: each disables
					          // the other while it is open, and impressumclose enables both again.
					          impbutton=(ImageButton) findViewById(R.id.impressumButton);
					            
					            impbutton.setOnClickListener(new OnClickListener() {
						     		   public void onClick(View v) {
						     			  
						     			  RelativeLayout rls=(RelativeLayout) findViewById(R.id.impressumscreen);
						     			  
						     			  TextView tv=(TextView) findViewById(R.id.impressumtext);
						     			  						     			  
						     			  
				                          tv.setText(Html.fromHtml(readresource(R.raw.impressum)));
				                          
				                          ((TextView)findViewById(R.id.impressumtext2)).setText("Impressum");
           
				                          sogehtsButton.setEnabled(false);
				                          
				                           imp2button.setEnabled(false);
				                           
						        		   weltreiseButton.setEnabled(false);
						     	  		    
						     	  		   checkBT2(false);
						     	  		    
				                              rls.setVisibility(View.VISIBLE);

						     		   }
						     		});

					            imp2button=(ImageButton) findViewById(R.id.impressumdsButton);
					            
					            imp2button.setOnClickListener(new OnClickListener() {
						     		   public void onClick(View v) {
						     			   
						     			  RelativeLayout rls=(RelativeLayout) findViewById(R.id.impressumscreen);
						     			   
						     			  TextView tv=(TextView) findViewById(R.id.impressumtext);
				                          
								             	           		            		
				                          tv.setText(Html.fromHtml("<b></b><br><br>"+readdatenschutz()));
				                          
				                          ((TextView)findViewById(R.id.impressumtext2)).setText("Datenschutz und rechtliche Hinweise");
				                          
				                          impbutton.setEnabled(false);
				                          
				                          sogehtsButton.setEnabled(false);
				                          
				                          weltreiseButton.setEnabled(false);
				                          
				                          checkBT2(false);
				                           	  			  			    		        		   
				                          rls.setVisibility(View.VISIBLE);
						     		   }
						     		});
					            
					            
					            ImageButton ibimp=(ImageButton) findViewById(R.id.impressumclose);
					            
					            ibimp.setOnClickListener(new OnClickListener() {
						     		   public void onClick(View v) {
						     			   
						   			  RelativeLayout rls=(RelativeLayout) findViewById(R.id.impressumscreen);
						   		  		    
						  	  		    sogehtsButton.setEnabled(true);
										
						        	    weltreiseButton.setEnabled(true);
						        	    
						  	  		    checkBT2(true);
						     			   
						  	  		    rls.setVisibility(View.INVISIBLE);
						  	  		 
						  	  		    imp2button.setEnabled(true);
						  	  		    
						  	  		    impbutton.setEnabled(true);
   
						     		   }
						     		});
					            
					            ImageButton ibds=(ImageButton) findViewById(R.id.dsclose);
					            
					            // Returns to the form that the privacy link hid.
					            ibds.setOnClickListener(new OnClickListener() {
						     		   public void onClick(View v) {
						     			   
						     		 RelativeLayout gw = (RelativeLayout) findViewById(R.id.gewonnen);
							    	  
						     	     gw.setVisibility(View.VISIBLE); 
						     			   
						   			  RelativeLayout rls=(RelativeLayout) findViewById(R.id.datenschutzscreen);
						   		  		  			  	  		    
						  	  		    rls.setVisibility(View.INVISIBLE);
						  	  		 
						  	  		   checkBT2(true);
						  	  		   
						  	  		    imp2button.setEnabled(true);
						  	  		    
						  	  		    impbutton.setEnabled(true);
   
						     		   }
						     		});

					            // Must come after both spinners have their adapters, because it
					            // sets their selections.
					            loaddefaults();

			break;
			// Case 2 uses kugelAnimation, which only case 1 assigns, so lv(1) must have run before
			// this case.
			case 2:
				
				RelativeLayout rl=(RelativeLayout) findViewById(R.id.startbild);

			

			rl.setVisibility(View.INVISIBLE);
			
			// Together with animieren set to false, this keeps later focus changes from restarting
			// the animation.
			kugelAnimation.stop();
			
			animieren=false;
			
			break;
			
			// The start screen replaces the main layout before the dialog appears; the dialog
			// cannot be cancelled, so OK is the only way out.
			case 99:
			
			setContentView(R.layout.startscreen);
			
		    // alert erstellen und anzeigen
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		    builder.setMessage("Die App wird mit Fehler "+errormsg+" beendent.")
		           .setCancelable(false)
		           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {

		                  beenden(0);
		               }
		           })
		          .show();
		    
			break;
			
	    default:
	            setContentView(R.layout.startscreen);
		break;
		
	    }
	
		
	}
	
	/**
	 * Reads a raw resource byte by byte. ByteArrayOutputStream.toString decodes the bytes with the
	 * platform's default charset, and a read error returns whatever was read before it.
	 */
	private String readresource(int resource)
	{
		
        InputStream inputStream = getResources().openRawResource(resource);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        
        try {
                i = inputStream.read();
                
                while (i != -1)
                {
                        byteArrayOutputStream.write(i);
                        i = inputStream.read();
                }
                
                inputStream.close();
                
        } catch (IOException e) {
        }
        
       return byteArrayOutputStream.toString();

		
	}
	
	/**
	 * Same byte-by-byte read as readresource, fixed to the privacy text resource.
	 */
	private String readdatenschutz()
	{
		
        InputStream inputStream = getResources().openRawResource(R.raw.datenschutz);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        
        try {
                i = inputStream.read();
                
                while (i != -1)
                {
                        byteArrayOutputStream.write(i);
                        i = inputStream.read();
                }
                
                inputStream.close();
                
        } catch (IOException e) {
        }
        
       return byteArrayOutputStream.toString();

		
	}
	
	/**
	 * Same byte-by-byte read as readresource, fixed to the instructions text, which lv(1) loads
	 * into two views.
	 */
	private String readsogehts()
	{
		
        InputStream inputStream = getResources().openRawResource(R.raw.sogehts);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int i;
        
        try {
                i = inputStream.read();
                
                while (i != -1)
                {
                        byteArrayOutputStream.write(i);
                        i = inputStream.read();
                }
                
                inputStream.close();
                
        } catch (IOException e) {
        }
        
       return byteArrayOutputStream.toString();

		
	}
	
	/**
	 * Same byte-by-byte read as readresource, fixed to the intro text shown in the Weltreise
	 * panel.
	 */
	private String readWeltreise()
	{
		
        InputStream inputStream = getResources().openRawResource(R.raw.weltreise);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        
        int i;
        try {
                i = inputStream.read();
                while (i != -1)
                {
                        byteArrayOutputStream.write(i);
                        i = inputStream.read();
                }
                inputStream.close();
        } catch (IOException e) {
        }
       return byteArrayOutputStream.toString();
		
	}
	
	/**
	 * Dispatches on the identity of the clicked view; every button here was registered with this
	 * listener in lv(1).
	 */
	public void onClick(View v) {
	
		ImageView ivpfeil=(ImageView) findViewById(R.id.imageScanPfeil);
		
		if (v == scanButton) {

			  RelativeLayout rl=(RelativeLayout) findViewById(R.id.scanner);
			
			  // The scan button toggles the scanner: it opens when the panel is invisible and
			  // closes otherwise.
			  if (rl.getVisibility()==View.INVISIBLE)
			  {
				  
	    	      ivpfeil.setVisibility(View.INVISIBLE);
	    	      
			      STARTTIMER=System.currentTimeMillis();
			      
		          CALLFORM=0; 
				  
				  // Polls callFormular every 500 ms while the scanner is open; CALLFORM was reset
				  // just before, so the poll waits for a new flag.
				  formularTimer = new Handler();
			      formularTimer.postDelayed(m_handlerTask,500);
			      
				  impbutton.setEnabled(false);
				  imp2button.setEnabled(false);
				
				  scanButton.setSelected(true);
				  
				  ImageButton ib=(ImageButton) findViewById(R.id.linksButton);
				  ib.setVisibility(View.INVISIBLE);
					 
				  ImageButton ib2=(ImageButton) findViewById(R.id.rechtsButton);
				  ib2.setVisibility(View.INVISIBLE);
				 
				  rl.setVisibility(View.VISIBLE);
				  
				  ImageView iv2=(ImageView) findViewById(R.id.imageView2);
				  
				  iv2.setVisibility(View.INVISIBLE);

				  scannen=1;
				  // Opening the scanner sets scannen to 1 before the preview restarts, so decodes
				  // are accepted from then on.
				  restartPreviewAfterDelay(100);
				  
				  weltreiseButton.setEnabled(false);
				  sogehtsButton.setEnabled(false);
					
				  impbutton.setVisibility(View.INVISIBLE);
				  imp2button.setVisibility(View.INVISIBLE);

				  Scroller scb=(Scroller) findViewById(R.id.buehnenScroller);
					
				  // Locks stage swiping, so the page, and with it aktposi, cannot change while
				  // scanning.
				  scb.canScroll=false;
		    	  
		    	  
			  } else
			  {

				  // Closing reverses the opening steps and rechecks the scan button for the page
				  // that is shown.
				  STARTTIMER=0;

			        rl.setVisibility(View.INVISIBLE);
			       
					weltreiseButton.setEnabled(true);
      
					scanButton.setSelected(false);
					
					sogehtsButton.setEnabled(true);
					
	                impbutton.setVisibility(View.VISIBLE);
                    imp2button.setVisibility(View.VISIBLE);
					
	  			    ImageButton ib=(ImageButton) findViewById(R.id.linksButton);
	  			    ib.setVisibility(View.VISIBLE);
	  				 
	  				ImageButton ib2=(ImageButton) findViewById(R.id.rechtsButton);
	  				ib2.setVisibility(View.VISIBLE);

	  				ImageView iv2=(ImageView) findViewById(R.id.imageView2);
	  				  
	  				iv2.setVisibility(View.VISIBLE);

					checkBT2(true);
					
					Scroller scb=(Scroller) findViewById(R.id.buehnenScroller);
					
					scb.canScroll=true;
										
			  }
	            	            
		} else if (v==sendeButton)
		{
			
		    TextView tve = ((TextView)findViewById(R.id.anrede_feld));
		    TextView tve2 = ((TextView)findViewById(R.id.email_feld));
	        TextView tve3 = ((TextView)findViewById(R.id.nachname_feld));
		    TextView tve4 = ((TextView)findViewById(R.id.vorname_feld));
		    TextView tve5 = ((TextView)findViewById(R.id.cytalin_feld));
		    
		    CheckBox cb1 = (CheckBox) findViewById(R.id.checkBoxDS);
			     
			InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			
			imm.hideSoftInputFromWindow(tve2.getWindowToken(), 0);
				
		    // Sending requires all five fields to be filled, the place to differ from the prompt
		    // and the privacy checkbox to be ticked; otherwise only a dialog appears.
		    if (tve.getText().toString().equals("") || tve2.getText().toString().equals("") || tve3.getText().toString().equals("") || tve4.getText().toString().equals("") || tve5.getText().toString().equals("") || tve5.getText().toString().equals("Bitte Ort wählen") ||  cb1.isChecked()==false ) {
		    
	     AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
 	    
		    builder.setMessage("Bitte fülle alle Felder korrekt aus und akzeptiere die Datenschutzbestimmungen.")
 	           .setCancelable(false)
 	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
 	               public void onClick(DialogInterface dialog, int id) {
 	        	   
 	        	        
 	           }
 	           })
 	          .show();
	
		    }

			else {
                
                // The progress bar stays visible until the result Runnable hides it.
                ImageButton sba=(ImageButton) findViewById(R.id.imageButtonSenden);
                sba.setImageResource(R.drawable.senden_bt_aktiv);
                
				ProgressBar pb=(ProgressBar)findViewById(R.id.progressBar1);
				
				pb.setVisibility(View.VISIBLE);
								
				postegewinnimBackground();

			}

		} else if (v == weltreiseButton) {
		    
			   impbutton.setEnabled(false);
			   imp2button.setEnabled(false);
			  
			   scanButton.setEnabled(false);
			   
			   sogehtsButton.setEnabled(false);
			  
				RelativeLayout rl=(RelativeLayout) findViewById(R.id.Weltreise);

				rl.setVisibility(View.VISIBLE);

			weltreiseButton.setSelected(true);

		} else if (v == weltreisecloseButton || v==sogehtscloseButton || v==sogehtscloseButton2)
		{

            impbutton.setEnabled(true);
			
		    imp2button.setEnabled(true);
            
			closepopups();

		} else if (v == sogehtsButton)
		{
			   checkBT2(false);
			
               impbutton.setEnabled(false);
               
               imp2button.setEnabled(false);
               
			   WebView wv=(WebView) findViewById(R.id.sogehtsweb);

			   wv.setBackgroundColor(Color.BLACK);
			   
               SharedPreferences appSettings = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE); 
               
               // The page's showstamps parameter carries the stored list, for example "3,5"; an
               // empty or missing list sends -1 instead.
               if (appSettings.contains("eingeloeste_skandinavien"))
               {
                       String tmp=appSettings.getString("eingeloeste_skandinavien", "-1");
                       
                       if (tmp.equals(""))
                       {
                               wv.loadUrl("http://www.casaluna.example/index.php?id=505&showstamps=-1");
                       } else
                       {
                       	       Log.d("test","URL: http://www.casaluna.example/index.php?id=505&showstamps="+appSettings.getString("eingeloeste_skandinavien", ""));
                               wv.loadUrl("http://www.casaluna.example/index.php?id=505&showstamps="+appSettings.getString("eingeloeste_skandinavien", ""));
                       }
               } else
               {
                       
                       wv.loadUrl("http://www.casaluna.example/index.php?id=505&showstamps=-1");
               }
              		   
			   RelativeLayout rl=(RelativeLayout) findViewById(R.id.sogehtsscreen2);

			   rl.setVisibility(View.VISIBLE);

			   sogehtsButton.setSelected(true);
			   
			   scanButton.setEnabled(false);
				
			   weltreiseButton.setEnabled(false);
			   
		} else if (v==linksButton)
		{

 		   Scroller hsv=(Scroller) findViewById(R.id.buehnenScroller);

 		   // Stops at the first page; each step scrolls both strips using the same page width
 		   // formula as the scroll snap.
 		   if (aktposi>0)
        	{
			    
			   aktposi--;
   		       
				hsv.smoothScrollTo(aktposi*(hsv.getWidth()+10),0);

				hzsv.smoothScrollTo(aktposi*getDP2(53.333)+getDP2(10),0);
  
				if (aktposi==currentAktion)
				{
    				checkBT2(true);
				} else
				{
    				checkBT2(false);
				}
				
        	}
			
		} else if (v==rechtsButton)
		{

 		   Scroller hsv=(Scroller) findViewById(R.id.buehnenScroller);

 		   // Stops at the last entry, because aktposi must stay a valid index into aktionen for
 		   // checkBT2.
 		   if (aktposi<aktionen.size()-1)
        	{
        	   aktposi++;
 		   
        	   hsv.smoothScrollTo((hsv.getWidth()+10)*aktposi,0);

 			    hzsv.smoothScrollTo(aktposi*getDP2(53.333)+getDP2(10),0);
 			    
				if (aktposi==currentAktion)
				{
    				checkBT2(true);
				} else
				{
    				checkBT2(false);
				}
				
        	}
			
		}
		
	}
	
	/**
	 * Hides the three info panels and enables the navigation buttons again; it calls
	 * checkBT2(true), so the scan button still depends on location and page.
	 */
	public void closepopups() {
		
		RelativeLayout rl=(RelativeLayout) findViewById(R.id.Weltreise);

		rl.setVisibility(View.INVISIBLE);
		
		RelativeLayout rl2=(RelativeLayout) findViewById(R.id.sogehtsscreen);

		rl2.setVisibility(View.INVISIBLE);
		
		RelativeLayout rl3=(RelativeLayout) findViewById(R.id.sogehtsscreen2);

		rl3.setVisibility(View.INVISIBLE);  
		
		weltreiseButton.setSelected(false);
		
		weltreiseButton.setEnabled(true);
		
		scanButton.setSelected(false);
		
		sogehtsButton.setSelected(false);
	    
		sogehtsButton.setEnabled(true);
		  
		impbutton.setEnabled(true); 
		
		imp2button.setEnabled(true);
	    
		checkBT2(true);
		 
		
	}
	/**
	 * Created anew each time the scanner opens; m_handlerTask posts itself through it.
	 */
	private Handler formularTimer;
	
	private Handler webTimer;
	
    private Runnable sendToWebpage = new Runnable()
    {
    		   public void run()
    		   {
    		    webTimer.removeCallbacks(sendToWebpage);
    		    
    		     HttpClient client = new DefaultHttpClient();  
    		     
    		     String adresse="http://www.casaluna.example/weltreise.html";
    		          
    			 HttpPost post = new HttpPost(adresse);
    			
    			 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
    			 
    			 nameValuePairs.add(new BasicNameValuePair("vonapp", "sendegutschein")); 
    		    
    			 String manufacturer = Build.MANUFACTURER;
    			 String model = Build.MODEL;
    			 if (model.startsWith(manufacturer)) {
    			        nameValuePairs.add(new BasicNameValuePair("aktionsname", "android " + model));
    			 } else {
    			        nameValuePairs.add(new BasicNameValuePair("aktionsname", "android " + manufacturer + " " + model));
    			 }	
    			 
    		       TextView tve=((TextView)findViewById(R.id.anrede_feld));
    			   nameValuePairs.add(new BasicNameValuePair("anrede", tve.getText().toString())); 
    			   
    			   FORMDATEN.anrede=tve.getText().toString();

    		       TextView tve2=((TextView)findViewById(R.id.vorname_feld));
    			   nameValuePairs.add(new BasicNameValuePair("vorname", tve2.getText().toString())); 
    			   
    			   FORMDATEN.vorname=tve2.getText().toString();

    		       TextView tve3=((TextView)findViewById(R.id.nachname_feld));
    			   nameValuePairs.add(new BasicNameValuePair("nachname", tve3.getText().toString())); 
    			    
    			   FORMDATEN.nachname=tve3.getText().toString();
     
    		       TextView tve4=((TextView)findViewById(R.id.email_feld));
    			   nameValuePairs.add(new BasicNameValuePair("email", tve4.getText().toString())); 
    			   	
    			   FORMDATEN.email=tve4.getText().toString();
     
    		       TextView tve5=((TextView)findViewById(R.id.cytalin_feld));
    			   nameValuePairs.add(new BasicNameValuePair("cytalin", tve5.getText().toString())); 
    			  
    			   FORMDATEN.restaurant=tve5.getText().toString();
    			  
    			   nameValuePairs.add(new BasicNameValuePair("xc", "1")); 
    		          			    	    
    				try {
    					post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
    				} catch (UnsupportedEncodingException e1) {
    					e1.printStackTrace();
    				}

    					try {
    					
    					
    					client.execute(post);
    					
        				SharedPreferences appSettings = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE);
        			    SharedPreferences.Editor prefEditor = appSettings.edit();
        				
        				String einlfertig;
            	        
            	        einlfertig=appSettings.getString("eingeloeste_skandinavien", "");

            	        String[] eingeloestefinal=einlfertig.split(",");
        				  
        				try {
        				
        			         prefEditor.putString("nachname", FORMDATEN.nachname);
        			         prefEditor.putString("vorname", FORMDATEN.vorname);
        			         prefEditor.putString("anrede", FORMDATEN.anrede);
        			         prefEditor.putString("restaurant", FORMDATEN.restaurant);
        			         prefEditor.putString("email", FORMDATEN.email);
        			         
        			         prefEditor.putInt("lasteingeloeste_skandinavien",eingeloestefinal.length);
        			         
        			         ProgressBar pb = ((ProgressBar)findViewById(R.id.progressBar1));
        			    	     
        			         pb.setVisibility(View.INVISIBLE);

        			         RelativeLayout rl1a = (RelativeLayout) findViewById(R.id.gewonnen);
        			    	     
        			         rl1a.setVisibility(View.INVISIBLE);
        			    	     
        			         ImageButton sba = ((ImageButton)findViewById(R.id.imageButtonSenden));
        			         sba.setImageResource(R.drawable.senden_bt_aktiv);

        			         RelativeLayout rl1b = (RelativeLayout) findViewById(R.id.gesendetscreen);
        			         rl1b.setVisibility(View.VISIBLE);
        			    	     
        		        	 ImageButton clb = ((ImageButton)findViewById(R.id.gesendetclose));
        		        		   clb.setOnClickListener(new OnClickListener() {
        		        		   public void onClick(View v) {
        		        			   
        								RelativeLayout rls=(RelativeLayout) findViewById(R.id.gesendetscreen);

        								rls.setVisibility(View.INVISIBLE);
        								    	           	                
        				                closepopups();
        				                
        								impbutton.setEnabled(true);
        								imp2button.setEnabled(true);

        		        		   		}
        		        		   });
    		        		   
        				} catch (Exception e)
        				{
        				}

         			   prefEditor.commit();

    			
    				} catch (ClientProtocolException e) {
    					
    				
    				} catch (IOException e) {

    					
    				}
     							     
    		      }
    	  };
	
		/**
		 * Created in loadAktionen to post scrollBuehnen once, 500 ms later.
		 */
		private Handler handlerTimerScroller;
	
    /**
     * Scrolls both strips to currentAktion and makes it the shown page. While currentAktion is
     * still -1, checkBT2 throws on aktionen.get(-1) and the catch ends the step.
     */
    private Runnable scrollBuehnen = new Runnable()
    {
        public void run()
        {
        	try {
        		
        		Scroller scr=(Scroller) findViewById(R.id.buehnenScroller);
        		
        		scr.smoothScrollTo(currentAktion*(hsv.getWidth()+10),0);
        		
        		Scroller scr1=(Scroller) findViewById(R.id.zahlenScroller);
        		
        		scr1.smoothScrollTo(currentAktion*getDP2(53.333)+getDP2(10),0);
        		
        		aktposi=currentAktion;
        		
        		checkBT2(true);
        		
        	} catch (Exception e)
        	{
        		
        	}
        }
    };
	
    /**
     * Reposts itself every 500 ms; only callFormular removes it, and only when CALLFORM is 1.
     */
    private Runnable m_handlerTask = new Runnable()
    {
        @Override 
        public void run() { 
            
        	callFormular();
        	
        	// Posts the next run even after callFormular has removed the callbacks, so the poll
        	// keeps running.
        	formularTimer.postDelayed(m_handlerTask, 500);
            
        }
        
    };
	
	public void callFormular()
	{
		
		// When flagged, it closes the scanner, adds the shown entry's uid to the redeemed list and
		// rebuilds both strips.
		if (CALLFORM==1)
		{
			
			formularTimer.removeCallbacks(m_handlerTask);
			
			STARTTIMER=0;
			
    		CALLFORM=0; 
    		
    	    scanButton.setSelected(false);
    		scanButton.setEnabled(false);
	      
    		scannen=0;
                 
            RelativeLayout rl=(RelativeLayout) findViewById(R.id.scanner);
            rl.setVisibility(View.INVISIBLE);
     
            SharedPreferences appSettings = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE);
            
            SharedPreferences.Editor prefEditor = appSettings.edit();
    		 
            // A uid already in the list is not added again. For example, "3,5" plus uid 8 becomes
            // "3,5,8", and with no stored list the result is just "8".
            if (appSettings.contains("eingeloeste_skandinavien"))
            {
                String einl=appSettings.getString("eingeloeste_skandinavien", "");
                
                String[] eingeloeste=einl.split(",");
                
                List<String> eingeloesteListe= Arrays.asList(eingeloeste);

         	       // The uid comes from aktposi, so this relies on stage swiping being locked
         	       // while the scanner is open.
         	       aktion thakt=(aktion) aktionen.get(aktposi);
         
         	       if (!eingeloesteListe.contains(""+thakt.uid)) {
         	     
                   if (!einl.equals(""))
                   {
                       einl=einl+","+thakt.uid;
                   } else {
                       
                       einl=""+thakt.uid;
                   
                   }
                       
                   prefEditor.putString("eingeloeste_skandinavien", einl);
                   
                   prefEditor.commit();
               
                   }

                   Log.d("test","einl: "+einl);
                   
            } else
            {
                   String einl="";
                   
                   String[] eingeloeste=einl.split(",");
                   
                   List<String> eingeloesteListe= Arrays.asList(eingeloeste);

            	       aktion thakt=(aktion) aktionen.get(aktposi);
            	           		  
            	       if (!eingeloesteListe.contains(""+thakt.uid)) {
        
         	     
                   if (einl != "")
                   {
                       einl=einl+","+thakt.uid;
                   } else {
                       
                       einl=""+thakt.uid;
                   
                   }
                       
                     prefEditor.putString("eingeloeste_skandinavien", einl);
                   
                     prefEditor.commit();
                   }
                   
                   Log.d("test","einl: "+einl);
            }

            
        	// Both layouts are emptied before loadAktionen, because it only appends pages and
        	// stars.
        	LinearLayout ll = ((LinearLayout)findViewById(R.id.buehne));
        		  
          	ll.removeAllViewsInLayout();
            	
            LinearLayout ll2 = ((LinearLayout)findViewById(R.id.zahlen));
        
            ll2.removeAllViewsInLayout();
            
            ImageView iv2=(ImageView) findViewById(R.id.imageView2);
			  
			iv2.setVisibility(View.INVISIBLE);

   			  loadAktionen();

    	}
		
	}
	
	private Runnable chb = new Runnable()
	{
	   public void run()
	   {
	
			try {
			  			         
			HttpParams httpParameters = new BasicHttpParams();

	        // Set the timeout in milliseconds until a connection is established.
	        int timeoutConnection = 5000;
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = 5000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        
			HttpClient client = new DefaultHttpClient(httpParameters);  
	        String adresse="http://www.casaluna.example/weltreise.html";
	     
		   	HttpPost post = new HttpPost(adresse);
			
	  		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(); 
	    	
			nameValuePairs.add(new BasicNameValuePair("vonapp", "sausapass")); 
			
			nameValuePairs.add(new BasicNameValuePair("aktionsordner",AKTIONSORDNER+"")); 

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			HttpResponse response = client.execute(post);

			SharedPreferences appSettings = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE);
		       
			SharedPreferences.Editor prefEditor = appSettings.edit();
			
			String responseBody="";
			
			prefEditor.commit();
							
			HttpEntity entity = response.getEntity();

			if (entity != null) {

			        responseBody = EntityUtils.toString(entity);

			}
			
            // hier daten verarbeiten
           
            try {
            
            parseAktionsdaten(responseBody);
            
		   	prefEditor.putString("aktionsdaten_skandinavien", responseBody);
		   	
		    prefEditor.commit();
    
            } catch (Exception e)
            {
    			  beenden(0);

            }
            
            loadAktionen();
			  
			lv(2);
			
			if (zuspaet==true)
		    {
			   RelativeLayout rlzu=(RelativeLayout) findViewById(R.id.zuspaetscreen);

			   rlzu.setVisibility(View.VISIBLE);
			   
			   sogehtsButton.setEnabled(false);
				
			   weltreiseButton.setEnabled(false);
			   
			   checkBT2(false);

		    }
		   
		   if (neuakt==true)
		    {
			   
				 RelativeLayout rlzu=(RelativeLayout) findViewById(R.id.neuaktscreen);

				 rlzu.setVisibility(View.VISIBLE);
				   
				 sogehtsButton.setEnabled(false);
					
				 weltreiseButton.setEnabled(false);
   
				 checkBT2(false);
   
		    }
            
	
			} catch (ClientProtocolException e) {
				
			
			} catch (IOException e) {
								      	  
					 // Prüfe ob aktionsdaten da sind:
					
					  SharedPreferences appSettings = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE);
					  
					  if (appSettings.contains("aktionsdaten_skandinavien"))
					  {

						  parseAktionsdaten(appSettings.getString("aktionsdaten_skandinavien", ""));
						  
						  loadAktionen();
			  
						  lv(2);
						  
					  } else {
							 
						beenden(0);
						
					  }
    
			}
						
				
	   }
	};
	
	
	/**
	 * Called by the capture activity with each decoded code. Only an exact match with the fixed
	 * expected text, while the scanner is open, counts; every other code is ignored.
	 */
	@Override
	public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) {
		
		qrcode=rawResult.getText();
		
		// On acceptance the scanner closes and the uid of the shown entry is added to the redeemed
		// list, without duplicates, the same way callFormular adds it.
		if (scannen==1 && qrcode.equals("http://goo.gl/9DhE3")) {
			
		scanButton.setSelected(false);
		
		scanButton.setEnabled(false);
		
		impbutton.setVisibility(View.VISIBLE);
	    imp2button.setVisibility(View.VISIBLE);

		impbutton.setEnabled(true);
		
		imp2button.setEnabled(true);
		
		qradresse = rawResult.getText();
		
		TextView tv = ((TextView)findViewById(R.id.urlZeile));
        tv.setText(qradresse+" wurde gescannt");
		
       scannen=0;
       
       RelativeLayout rl=(RelativeLayout) findViewById(R.id.scanner);

       rl.setVisibility(View.INVISIBLE);
       
       SharedPreferences appSettings = getSharedPreferences("CYTALINPassPreferences", MODE_PRIVATE);
       
       SharedPreferences.Editor prefEditor = appSettings.edit();
		 
       // For example, "3,5" becomes "3,5,8" for uid 8; if the uid is already listed, the
       // preference is left unchanged.
       if (appSettings.contains("eingeloeste_skandinavien"))
       {
           String einl=appSettings.getString("eingeloeste_skandinavien", "");
           
           String[] eingeloeste=einl.split(",");
           
           List<String> eingeloesteListe= Arrays.asList(eingeloeste);

    	       aktion thakt=(aktion) aktionen.get(aktposi);

    	       if (!eingeloesteListe.contains(""+thakt.uid)) {
    	     
              if (!einl.equals(""))
              {
                  einl=einl+","+thakt.uid;
              } else {
                  
                  einl=""+thakt.uid;
              }
                  
                  prefEditor.putString("eingeloeste_skandinavien", einl);
              
                  prefEditor.commit();
              
           
              }
              
       } else
       {
           String einl="";
           
           String[] eingeloeste=einl.split(",");
           
           List<String> eingeloesteListe= Arrays.asList(eingeloeste);

    	       aktion thakt=(aktion) aktionen.get(aktposi);
    	           		  
    	       if (!eingeloesteListe.contains(""+thakt.uid)) {

              if (einl != "")
              {
                  einl=einl+","+thakt.uid;
              } else {
                  
                  einl=""+thakt.uid;
              
              }
                  
                  prefEditor.putString("eingeloeste_skandinavien", einl);
              
                  prefEditor.commit();
              
              }
       }

       // Both strips are cleared before the rebuild. loadAktionen then calls checkBT2, which finds
       // this uid redeemed and keeps the scan button disabled.
       LinearLayout ll = ((LinearLayout)findViewById(R.id.buehne));
		  
     	ll.removeAllViewsInLayout();
       	
       LinearLayout ll2 = ((LinearLayout)findViewById(R.id.zahlen));
   
       ll2.removeAllViewsInLayout();
       
       ImageView iv2=(ImageView) findViewById(R.id.imageView2);
		  
 	   iv2.setVisibility(View.VISIBLE);

  	   loadAktionen();
		
		}
		
	}

    /**
     * super is never called, so Back never leaves the screen. It rebuilds the pages, closes the
     * scanner and enables the navigation again.
     */
    @Override
	public void onBackPressed() {
		
		// The strips are emptied before loadAktionen appends new pages, so they are not
		// duplicated.
		LinearLayout ll = ((LinearLayout)findViewById(R.id.buehne));
		  
     	ll.removeAllViewsInLayout();
       	
       LinearLayout ll2 = ((LinearLayout)findViewById(R.id.zahlen));
   
       ll2.removeAllViewsInLayout();

       Log.d("test","back pressed");
       
       loadAktionen();
       STARTTIMER=0;
    		
       RelativeLayout rl=(RelativeLayout) findViewById(R.id.scanner);
    		       
       rl.setVisibility(View.INVISIBLE);
       
		weltreiseButton.setEnabled(true);
		
		scanButton.setSelected(false);
		
		sogehtsButton.setEnabled(true);
		
        impbutton.setVisibility(View.VISIBLE);
        imp2button.setVisibility(View.VISIBLE);
		
	    ImageButton ib=(ImageButton) findViewById(R.id.linksButton);
	    ib.setVisibility(View.VISIBLE);
		 
		ImageButton ib2=(ImageButton) findViewById(R.id.rechtsButton);
		ib2.setVisibility(View.VISIBLE);

		// Rechecks the scan button for the page that is shown, after scanning is turned off.
		checkBT2(true);
		
		Scroller scb=(Scroller) findViewById(R.id.buehnenScroller);
		
		scb.canScroll=true;
   }
    
	/**
	 * Accepts a single location report: it stores the position, updates the status text and scan
	 * button when in range, and then unregisters itself.
	 */
	public class MyLocationListener implements LocationListener {
		
		public void onLocationChanged(Location loc) {
			
		  Log.d("test","loc listener");
		  
		  userlong = loc.getLongitude();
		  userlat = loc.getLatitude();
		  
		  userloc=loc;
		  
		  boolean ab=false;
		  
	       try {
	        	// gpsstatus becomes 1 as soon as any location arrives, whether or not it is in
	        	// range.
	        	gpsstatus=1;
	        	
				ab=insausanaehe();
			 		        	
	        	if (ab==true)
	        	{
	        		
	        		try {
	        		
	        			gpstext.setText("Visum jetzt verfügbar.\nGleich scannen!");
	        			
	        			} catch (Exception e)
	        			{
	        			
	        			}
	        		
					if (aktposi==currentAktion)
					{
	    				checkBT2(true);
					} else
					{
	    				checkBT2(false);
					}
					
	        	}
			 		        	
	        	
	       } catch (Exception e)
			{
			}
		  
		  // Removing the listener and nulling the manager means only the first report is used;
		  // onPause then skips removeUpdates.
		  if (mlocManager != null) mlocManager.removeUpdates(this);
		  
		  mlocManager = null;
		  
		}
	
		  /**
		   * Disabling the provider makes checkBT2 show the enable-location message.
		   */
		  @Override
		  public void onProviderDisabled(String provider) {
			  
			gpsstatus=-1;
			
		  }
		
		  /**
		   * Re-enabling sets 0, meaning no usable position yet, which shows the go-there message.
		   */
		  @Override
		  public void onProviderEnabled(String provider) {
			  
			gpsstatus=0;
			
		  }
		
		  @Override
		  public void onStatusChanged(String provider, int status, Bundle extras) {
			  
		  }
	
	}

    /**
     * Stops location updates and finishes the activity, so leaving the screen always ends it and
     * the next start runs onCreate and loads the data again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mlocManager != null) mlocManager.removeUpdates(mlocListener);
        finish();
    }
    
    /**
     * Finishes the activity again when it stops.
     */
    @Override
    public void onStop(){
        super.onStop();
        finish();
        
    }

   /**
    * Starts the globe animation each time the window gains focus, until lv(2) clears animieren.
    */
   @Override
   public void onWindowFocusChanged(boolean hasFocus){
   
       super.onWindowFocusChanged(hasFocus);
         if (animieren==true) kugelAnimation.start();
   }

   /**
    * Passes the configuration change to the superclass without rebuilding any views.
    */
   @Override
   public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);

   }

}
