/*
 * Runs the main screen of a microphone-based pulse counter. onCreate wires the views, restores
 * saved seek-bar positions and web settings, registers for location updates and sizes the audio
 * buffers. measureClick starts a MeasurementTask, which reads the microphone and writes its
 * results back into this activity's package-visible fields. logReading appends each periodic rate
 * to a log file and can hand it to an UploadTask. The static recording flag is the only condition
 * the background loop checks to stop; onPause clears it, and the lifecycle callbacks also persist
 * settings and pair the wake-lock acquire and release.
 */
package com.lordetec.geigercounter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.a.e;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GeigerCounterMainActivity extends e implements LocationListener, SeekBar.OnSeekBarChangeListener {	
	
	TextView statusTextView;	
	TextView idTextView;	
	TextView versionTextView;	
	TextView gpsTextView;	
	TextView maxTextView;	
	TextView minTextView;	
	TextView lastTextView;	
	TextView rmsTextView;
	TextView thresholdTextView;	
	TextView pauseTextView;	
	ProgressBar progressBar;
	SeekBar thresholdSeekBar;	
	SeekBar pauseSeekBar;	
	Button measureButton;
	CheckBox webCheckBox;	
	EditText webEditText;
	
	/**
	 * If both providers are enabled, this ends as the GPS provider, because the GPS branch in
	 * onCreate runs after the network branch.
	 */
	String provider="";
	
	SharedPreferences prefs;
	
	/**
	 * Percent of full scale, written by the background loop and read on the UI thread in
	 * onProgressUpdate.
	 */
	double rms;
	/**
	 * Average pulses per window over the valid history, times 60; with one-second windows this is
	 * pulses per minute.
	 */
	double rate;
	/**
	 * Both extremes are only updated once the history holds a full 900 windows.
	 */
	double maxRate = 0;
	double minRate = Double.MAX_VALUE;	
	
	/**
	 * Per-window pulse counts with the newest at index 0; only the first historyCount entries are
	 * summed.
	 */
	int[] history;
	int historySize;
	int historyCount;
	/**
	 * Windows counted since the last logReading call; it is reset each time it reaches
	 * saveInterval.
	 */
	int updateCounter;
	/**
	 * Written on the UI thread and polled by the background loop after each window, hence
	 * volatile; clearing it ends measurement once the current window completes.
	 */
	public static volatile boolean recording=false;
	
	FileWriter fileWriter;
	
	MeasurementTask measurementTask;
	UploadTask uploadTask;
	
	int sampleRate = 44100;    		
	int channelConfig = AudioFormat.CHANNEL_IN_MONO;
	int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	int bufferSize;	
	private int defaultThreshold = 1;
	private int defaultPause = 3;
	int threshold;
	int pause;
	/**
	 * One window equals one second of audio: 44100 samples at 44100 Hz.
	 */
	int samplesPerWindow = sampleRate;
	/**
	 * Equal to the window length, so a single read can fill a whole window; audioBuffer is
	 * allocated at this size.
	 */
	int readSize = samplesPerWindow;	
	short [] audioBuffer;
	/**
	 * Number of windows between log entries; 60 one-second windows gives one entry per minute.
	 */
	int saveInterval;	

	String versionName;
	public static double latitude  = 0; 	
	public static double longitude = 0; 	
	public static boolean isGpsEnabled;
	public static boolean isNetworkEnabled;
	
	boolean webEnabled=false;
	String webUrl;
	String androidId;
	
	/**
	 * Checked by doInBackground; when false the task returns at once and finish only resets the
	 * UI.
	 */
	boolean canMeasure=true;
	boolean measuring=false;
	
	SimpleDateFormat dateFormat;
	
	AudioRecord audioRecord=null;
	
    private PowerManager.WakeLock wakeLock;
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        Log.d("GeigerCounter","Start");
    	        
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geiger_counter_main);                
        
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);        
        // Acquired in onResume and released in onPause, so the screen stays bright only while the
        // activity is in the foreground.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "GeigerCounter WakeLock");
        
        try
        {
             // Used as the ID field of every upload. If getString throws, the field keeps its
             // default of null.
             androidId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
             if(androidId==null)
            	  androidId = "NoAndroidId";
        }
        catch (Exception e){
        }                
	 	idTextView=findViewById(R.id.idTextView);	
	 	idTextView.setText("ID: "+androidId);
        
        versionTextView=findViewById(R.id.verTextView);	        
        PackageManager manager = this.getPackageManager();
        try{
        	versionName = manager.getPackageInfo(this.getPackageName(), 0).versionName;
        	versionTextView.setText("v "+versionName);
        } catch (PackageManager.NameNotFoundException e){
        	e.printStackTrace();
        }	        	
	 	gpsTextView=findViewById(R.id.gpsTextView);	 	
        LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);        
        isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);        
        isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);        
        // Both listeners are registered with zero minimum time and distance, so every fix is
        // delivered. The GPS last-known location, read second, overwrites the network one.
        if(isNetworkEnabled) {
        	  provider=LocationManager.NETWORK_PROVIDER;
              locationManager.requestLocationUpdates(provider, 0, 0, this);
              Location location = locationManager.getLastKnownLocation(provider);
              if(location!= null){
              	  latitude  = location.getLatitude();
              	  longitude = location.getLongitude();              
              	  // The N/S and E/W test is strictly greater than zero, so 0.0 prints as S or W.
              	  // For example, 48.2 becomes "48.2000°N", with a locale-dependent decimal mark.
              	  gpsTextView.setText(String.format("%1.4f", latitude)+"°"+(latitude>0?"N":"S")+"  "+String.format("%1.4f", longitude)+"°"+(longitude>0?"E":"W"));
              }
        }
        if(isGpsEnabled){
        	  provider=LocationManager.GPS_PROVIDER;
        	  locationManager.requestLocationUpdates(provider, 0, 0, this);
        	  Location location = locationManager.getLastKnownLocation(provider);
              if(location!= null){
              	  latitude  = location.getLatitude();
              	  longitude = location.getLongitude();              
              	  gpsTextView.setText(String.format("%1.4f", latitude)+"°"+(latitude>0?"N":"S")+"  "+String.format("%1.4f", longitude)+"°"+(longitude>0?"E":"W"));
              }              
        }
	 	statusTextView=findViewById(R.id.statusTextView);	 					        
	 	maxTextView=findViewById(R.id.maxTextView);	 		                
	 	minTextView=findViewById(R.id.minTextView);	 					        	 	
	 	lastTextView=findViewById(R.id.lastTextView);	 		                
	 	rmsTextView=findViewById(R.id.rmsTextView);	 		            	 	
	 	progressBar=findViewById(R.id.measuringProgressBar);				
	 	measureButton=findViewById(R.id.measureButton);		
        webCheckBox=findViewById(R.id.webCheckBox);	        	        
        webEditText=findViewById(R.id.webEditText);        
        thresholdTextView=findViewById(R.id.thresholdTextView);	 		                
        pauseTextView=findViewById(R.id.pauseTextView);	 		            		
        prefs = getSharedPreferences("geigercounter_settings", Context.MODE_PRIVATE);
        // Preferences hold raw seek-bar progress, not the derived threshold and pause values.
        if (prefs.contains("threshold"))defaultThreshold = prefs.getInt("threshold", defaultThreshold);        	
        if (prefs.contains("pause"))    defaultPause     = prefs.getInt("pause",     defaultPause);        	        	                
        thresholdSeekBar=findViewById(R.id.thresholdSeekBar);	        
        pauseSeekBar=findViewById(R.id.pauseSeekBar);	        
        thresholdSeekBar.setProgress(defaultThreshold);
        pauseSeekBar.setProgress(    defaultPause);
        thresholdSeekBar.setOnSeekBarChangeListener(this);
        pauseSeekBar.setOnSeekBarChangeListener(this);        
        // Same mapping as the seek-bar callbacks. Progress 1 gives a 15 percent threshold, and
        // progress 3 gives a pause of 5 quiet samples.
        threshold = prefs.getInt("threshold", defaultThreshold)*5+10;
        pause     = prefs.getInt("pause",     defaultPause)    *1+2;        
        thresholdTextView.setText(Integer.toString(threshold));
        pauseTextView.setText(Integer.toString(pause));
        if (prefs.contains("url")) webEditText.setText(prefs.getString("url",     getString(R.string.WebURL)));
        if (prefs.contains("web")) webCheckBox.setChecked(prefs.getBoolean("web", false));
        webEnabled = webCheckBox.isChecked();
        
	 	// 900 one-second windows, which is fifteen minutes of history.
	 	historySize=60*15;        
        history = new int[historySize];	        
        saveInterval=60;	                		
        // This timestamp format serves for log lines, uploaded data and the log file name.
        dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
        // Applies to the calling thread, which is the main thread here, not the thread that runs
        // doInBackground.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);    
        // Passed to the AudioRecord constructor as its internal buffer size; audioBuffer is sized
        // separately, to a full window.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);      
        audioBuffer = new short[readSize];        
    }
    
	/**
	 * Called from onProgressUpdate every saveInterval windows. The file line has three
	 * comma-separated fields, since latitude and longitude are joined by two spaces. The posted
	 * string has four fields: timestamp, latitude, longitude, value.
	 */
	void logReading(Double value){
		Date date=new Date();		
		if (fileWriter != null) {
			try  { 			
				// Replacing commas turns locale output such as "12,35" into "12.35", so commas
				// remain only as field separators.
				fileWriter.write(dateFormat.format(date).replace(',', '.')+",");
				fileWriter.write((String.format("%1.4f", latitude)+"°"+(latitude>0?"N":"S")+"  "+String.format("%1.4f", longitude)+"°"+(longitude>0?"E":"W")).replace(',', '.') +",");
				fileWriter.write(String.format("%1.2f", value).replace(',', '.')+"\r\n"); 			
				fileWriter.flush();
			}
			catch (IOException e){
			};		
		}
		if(webEnabled) {
			String postData=dateFormat.format(date).replace(',', '.')+","; 
			postData+=(String.format("%1.4f", latitude)+(latitude>0?"N":"S")).replace(',', '.')+",";
			postData+=(String.format("%1.4f", longitude)+(longitude>0?"E":"W")).replace(',', '.')+",";
			postData+=String.format("%1.2f", value).replace(',', '.');
			// A new task is created for each reading; the URL is read from the text field when
			// that task starts.
			uploadTask = new UploadTask(this);
			uploadTask.start(postData);	        								
		};		        		
	}
	
	/**
	 * Toggles measurement. measuring is set here and cleared only in MeasurementTask.finish, so a
	 * tap during the final window just clears recording again.
	 */
	public void measureClick(View view) {				
		if(!measuring) {																								
			measuring=true;
			measurementTask = new MeasurementTask(this);    
			measurementTask.start();
		} else recording=false; 
	};	
	
	public void webClick(View view) {
		// logReading checks this flag each time, so a change takes effect at the next log entry.
		webEnabled = webCheckBox.isChecked();
	}
	
	public void resetClick(View view){		
	 	// After historyCount is reset to 0, the next update averages only the new window. Old
	 	// array entries are kept but not summed until overwritten, and min/max stay hidden until
	 	// 900 windows accumulate again.
	 	maxRate = 0;
	 	minRate = Integer.MAX_VALUE;	
	 	rms=0;
		
		historyCount=0;
		minTextView.setText(R.string.ZeroL);
		maxTextView.setText(R.string.ZeroL);
		lastTextView.setText(R.string.ZeroL);							
		rmsTextView.setText(R.string.ZeroL);					
	}
		
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, R.string.ExitL);		
		return super.onCreateOptionsMenu(menu);					
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Id 1 matches the single item added in onCreateOptionsMenu.
		case 1: finish();
		}
		return super.onOptionsItemSelected(item);
	}	
	
	@Override
	protected void onDestroy() {				
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		super.onDestroy();	
	};	
	
	@Override
	protected void onPause() {
		Log.d("GeigerCounter","Pause");
		// Stops any running measurement once its current window ends.
		recording=false;		
		// Saves raw progress values, which onCreate maps back to threshold and pause.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("threshold", thresholdSeekBar.getProgress());
		editor.putInt("pause",     pauseSeekBar.getProgress());
		editor.putBoolean("web",   webCheckBox.isChecked());
		editor.putString("url",    webEditText.getText().toString());
		editor.commit();
		super.onPause();
		// Pairs with the acquire in onResume.
		wakeLock.release();
	};
	
	@Override
	protected void onResume() {
		Log.d("GeigerCounter","Resume");
		super.onResume();
		wakeLock.acquire();
	};
	
	@Override
	protected void onStop() {		
		Log.d("GeigerCounter","Stop");
		// Repeats the save from onPause so the settings are also stored when the activity stops.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("threshold", thresholdSeekBar.getProgress());
		editor.putInt("pause",     pauseSeekBar.getProgress());
		editor.putBoolean("web",   webCheckBox.isChecked());
		editor.putString("url",    webEditText.getText().toString());
		editor.commit();
		super.onStop();	
	}
	
	@Override
	public void onLocationChanged(Location location) {	   	
        // Fixes from either registered provider overwrite the shared coordinates; the most recent
        // fix wins.
        if(location!= null){
        	latitude  = location.getLatitude();
        	longitude = location.getLongitude();
        	gpsTextView.setText(String.format("%1.4f", latitude)+"°"+(latitude>0?"N":"S")+"  "+String.format("%1.4f", longitude)+"°"+(longitude>0?"E":"W"));
        }		
	}

	 
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {	
	    // Keeps the live value and its label in step while the bar moves; the mapping must match
	    // onCreate.
	    switch (seekBar.getId()) {
	      case R.id.thresholdSeekBar:
	    	  threshold = seekBar.getProgress()*5 + 10;
	        thresholdTextView.setText(Integer.toString(threshold));
	        break;
	      case R.id.pauseSeekBar:
	    	  pause = seekBar.getProgress()*1 + 2 ;
	        pauseTextView.setText(Integer.toString(pause));
	        break;
	      default:
	        break;
	    }	
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
				
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	    // Applies the same mapping once more when the user releases the bar.
	    switch (seekBar.getId()) {
	      case R.id.thresholdSeekBar:
	    	  threshold = seekBar.getProgress()*5 + 10;
	        thresholdTextView.setText(Integer.toString(threshold));
	        break;
	      case R.id.pauseSeekBar:
	    	  pause = seekBar.getProgress()*1 + 2 ;
	        pauseTextView.setText(Integer.toString(pause));
	        break;
	      default:
	        break;
	    }		
	}		
	
}
