/*
 * Runs one measurement session off the UI thread. onPreExecute opens a timestamped log file and
 * switches the UI to measuring. doInBackground reads the microphone in one-second windows, counts
 * threshold-crossing pulses and publishes one count per window. onProgressUpdate folds each count
 * into the activity's history, rate, min/max and periodic log. The loop runs until the activity's
 * recording flag is cleared, then finish closes the file and releases the AudioRecord; all shared
 * state lives in fields of the owning activity.
 */
package com.lordetec.geigercounter;

import android.annotation.TargetApi;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

class MeasurementTask extends AsyncTask<Void, Integer, Void>{
	
	final GeigerCounterMainActivity activity;
	
	MeasurementTask(GeigerCounterMainActivity myActivity) {
		activity=myActivity;
	}

	@Override
	protected void onPreExecute() {    			
		super.onPreExecute();

		activity.measureButton.setText(R.string.StopL);
		activity.statusTextView.setText(R.string.MeasuringL);
		
		Date date=new Date();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
		
		// The file name is the session start time, placed in a GeigerCounter folder on external
		// storage. If opening fails, fileWriter stays null and logReading skips file output.
		File logDataFile = new File(Environment.getExternalStorageDirectory(),"/GeigerCounter/"+activity.dateFormat.format(date)+".txt");
		logDataFile.getParentFile().mkdirs();
		activity.fileWriter=null;
		try  { 
			activity.fileWriter = new FileWriter(logDataFile);
		}
		catch (IOException e){
		};		
		
		};
		
	}

	@Override
	protected Void doInBackground(Void... arg) {
		
		// pulseFlag and quietCount are not reset per window, so a pulse that straddles a window
		// boundary counts in the window where it ends.
		int pulseCount;
		boolean pulseFlag;
		int quietCount;
		int readAmount;						
		double rmsSum = 0;

		if (activity.canMeasure) {
			
			// Converts the percent threshold to sample units. For example, 15 gives 15*32767/100 =
			// 4915.05, which is compared as 4915.
			double thld = activity.threshold*Short.MAX_VALUE/100.0;

			activity.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, activity.sampleRate, activity.channelConfig, activity.audioFormat, activity.bufferSize);            
			// If initialisation fails, the loop is skipped and onPostExecute still runs finish.
			if (activity.audioRecord != null && activity.audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {    	

				activity.audioRecord.startRecording();
				pulseFlag   = false;
				quietCount  = 0;
				activity.historyCount = 0;
				activity.updateCounter  = 0;   
				activity.recording = true;

				do{
					readAmount = 0;
					pulseCount = 0;

					while (readAmount < activity.samplesPerWindow) {				

						int numberRead = activity.audioRecord.read(activity.audioBuffer, 0, activity.readSize);				
						readAmount += numberRead;
						// Keeps a window at exactly samplesPerWindow. For example, if reads return
						// 30000 and then 44100, readAmount reaches 74100, so only 14100 samples of
						// the second read are processed and the rest are dropped.
						if (readAmount > activity.samplesPerWindow)numberRead -= readAmount - activity.samplesPerWindow;

						for(int i=0;i<numberRead;i++) {    	
							rmsSum += (double)activity.audioBuffer[i]*(double)activity.audioBuffer[i]/Short.MAX_VALUE/ Short.MAX_VALUE;

							// a pulse is counted once more than 'pause' quiet samples follow it
							if (pulseFlag) {    		
								// A loud sample during a pulse restarts the quiet run. With pause
								// 5, the sixth consecutive quiet sample ends the pulse and counts
								// it.
								if (Math.abs(activity.audioBuffer[i]) > Math.round(thld)){
									quietCount = 0;
								} else {			
									quietCount ++;
									if(quietCount>activity.pause) { 
										pulseFlag=false;    	
										pulseCount++;					
										quietCount = 0;
									};			
								}    	    						
							} else {	    						
								if (Math.abs(activity.audioBuffer[i]) > Math.round(thld)){
									pulseFlag=true;
								}
							}
						}						

						// Uses only the last read of the window and resets the sum after each
						// read, so activity.rms holds the published window's value until the next
						// read ends; the value is in percent of full scale.
						activity.rms = Math.sqrt(rmsSum/numberRead)*100.0;
						rmsSum = 0;

					};	    	

					// Exactly one count is published per completed window.
					publishProgress(pulseCount);

				} while (activity.recording);  
			}

		}

		return null;

	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	public void start(){		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {          
			// The loop only ends when stopped, so on the serial default executor it would hold
			// back every UploadTask queued behind it.
			executeOnExecutor(THREAD_POOL_EXECUTOR, new Void[0]); 
		} else { 
			execute(new Void[0]); 
		}					
	};


	@Override
	protected void onProgressUpdate(Integer... values) {        	
		super.onProgressUpdate(values);										

		if(activity.historyCount<activity.historySize)activity.historyCount++;						
		// Shifts every entry one slot toward the end; the oldest value at the last index is
		// dropped.
		for(int i=0; i<activity.historySize-1; i++) activity.history[activity.historySize-i-1] = activity.history[activity.historySize-i-2];
		activity.history[0]=values[0];            		
		activity.rate=0;
		for(int i=0; i<activity.historyCount; i++) activity.rate += activity.history[i];
		// For example, with historyCount 3 and counts 2, 1 and 3, the rate is 6/3*60 = 120.
		activity.rate=activity.rate/activity.historyCount*60; 						
		if(activity.historyCount==activity.historySize) {							
			if(activity.rate>activity.maxRate)activity.maxRate=activity.rate;
			if(activity.rate<activity.minRate)activity.minRate=activity.rate;						
		};						

		activity.progressBar.setProgress(activity.historyCount*100/activity.historySize);							
		activity.lastTextView.setText(String.format("%1.2f", activity.rate));							
		activity.rmsTextView.setText(String.format("%1.2f", activity.rms));		
		if(activity.historyCount==activity.historySize){
			activity.minTextView.setText(String.format("%1.2f", activity.minRate));			
			activity.maxTextView.setText(String.format("%1.2f", activity.maxRate));					
		};											

		activity.updateCounter++;						
		// Every 60th window triggers a log entry of the current rate.
		if(activity.updateCounter  == activity.saveInterval) {
			activity.logReading(activity.rate);	 						
			activity.updateCounter=0;
		}						
	}	   

	@Override
	protected void onPostExecute(Void data) {
		finish(data);
	}
	
	protected void finish(Void data) {  
		super.onPostExecute(data);

		if (activity.fileWriter != null) {
			try  { 
				activity.fileWriter.close();
			}
			catch (IOException e){
			};			
		}

		activity.statusTextView.setText(R.string.WaitingL);							
		if(activity.audioRecord!=null){
			// stop is called only while recording, but release always runs to free the recorder.
			if(activity.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) activity.audioRecord.stop();  
			activity.audioRecord.release();												
		};

		// Clearing measuring lets the next measureClick start a fresh task.
		activity.measuring=false;
		activity.measureButton.setText(R.string.MeasureL);     			
	}
	
}
