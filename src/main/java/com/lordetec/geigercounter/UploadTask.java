/*
 * Sends one reading to a web endpoint as a form POST off the UI thread. start launches the task
 * with the reading string, onPreExecute copies the URL from the activity's text field, and
 * doInBackground posts it through postData. logReading creates a separate task for each reading.
 */
package com.lordetec.geigercounter;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class UploadTask extends AsyncTask<String, Void, Void>{

	final GeigerCounterMainActivity activity;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	public void start(String postData){		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {          
			// The thread pool lets uploads run while the endless measurement task occupies another
			// worker.
			executeOnExecutor(THREAD_POOL_EXECUTOR,  new String[]{postData}); 
		} else { 
			execute(new String[]{postData}); 
		}					
	};

	UploadTask(GeigerCounterMainActivity myActivity) {
		activity=myActivity;
	}

	@Override
	protected void onPreExecute() {    			
		super.onPreExecute();
		// The view is read here, on the UI thread, and the background thread then uses the copied
		// activity.webUrl.
		activity.webUrl=activity.webEditText.getText().toString();
	}

	@Override
	protected Void doInBackground(String... params) {
		return upload(params);
	}
	
	protected Void upload(String... params) {   		          
        postData(params[0]);
		return null;
	}

	@Override
	protected void onPostExecute(Void data) {
		finish(data);
	}
	
	protected void finish(Void data) {
		super.onPostExecute(data);
	}
	
	
	/**
	 * Posts two form fields: ID carries the device id and DATA the reading. Every listed exception
	 * is swallowed, so nothing is retried. The connection manager is shut down in every case.
	 */
	public void postData(String postData) {
        // Create a new HttpClient and Post Header  
        HttpClient httpclient = new DefaultHttpClient();  

        try {  
          HttpPost httppost = new HttpPost(activity.webUrl);  
          List<NameValuePair> args = new ArrayList<NameValuePair>();
          args.add(new BasicNameValuePair("ID",  activity.androidId));          
          args.add(new BasicNameValuePair("DATA", postData));   
          httppost.setEntity(new UrlEncodedFormEntity(args));

          httpclient.execute(httppost);          
        } catch (ClientProtocolException e) { }
          catch (IOException e) { }   
          catch (IllegalArgumentException e) { }
          catch (IllegalStateException e) { }
          finally { httpclient.getConnectionManager().shutdown(); }
	}
}
