/*
 * Loads a text response for a fragment in the background, stores it in a private file and hands it
 * to subclass hooks. onStart first passes any stored copy to processCachedData, then calls
 * startRequest. startRequest runs an AsyncTask that resolves the path and sends a GET, or a POST
 * for profile paths. On the worker thread the task stores the body and calls
 * handleRawData_BackgroundThread. Back on the UI thread it hides the loading view and calls
 * downloadDone(false) if the body arrived. onPause cancels the running task.
 */
package com.sytavex.srogen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FragmentWeb  extends EKFragment{

	/**
	 * Either an absolute URL or a path starting with "/" that gets Settings.getHost() put in front
	 * of it.
	 */
	String _path;
	WebView _web;
	/**
	 * The one request in flight: startRequest cancels it before replacing it, and onPause cancels
	 * it.
	 */
	AsyncTask<String, String, String> _task = null;
	/**
	 * Null turns off both writing and reading the cache file.
	 */
	String _cacheKey = null;
	/**
	 * Stays null here; subclasses set it to the view shown while a request runs.
	 */
	View _loadingView = null;
	/**
	 * Set by onCreateView; until then setPathRequest only stores the path and onStart issues the
	 * request.
	 */
	boolean viewInitialized = false;
	
	public FragmentWeb(String path,String cacheKey)
	{
		 super();
		 // At construction viewInitialized is still false, so setting the path here starts no
		 // request.
		 setCacheKey(cacheKey);
		 setPathRequest(path);
	}
	
	public void setPathRequest(String request)
	{
		_path = request;
		
		if (viewInitialized)
			startRequest();
	}
		
	
	@Override
    public void onPause() {
        super.onPause();
        if (_task != null)
        	_task.cancel(true);
    } 
	

	@Override
	public void onStart() {
	   super.onStart();

	   // The stored copy is handed over before the network request so earlier content can show
	   // while the request runs.
	   getCachedData();
	   
		if (_path != null)
			startRequest();
	}

	
	protected String cacheName()
	{
		return _cacheKey;
	}
	
	protected String PathForRequest()
	{
		return _path;
	}
	
	/**
	 * Runs on the AsyncTask worker thread, after the body is cached and before it is returned, so
	 * overrides must not touch views.
	 */
	protected void handleRawData_BackgroundThread(String data){};
	
	public void downloadDone(boolean cached){}
	
	public void startRequest()
	{
		// A task cancelled with cancel(true) does not run onPostExecute, so only the newest
		// request hides the loading view and calls downloadDone.
		if (_task  != null)			
			_task.cancel(true);
	
		if (PathForRequest()!= null){
		// Taken here on the UI thread: the fragment may be detached before the request ends.
		final Context context = getActivity().getApplicationContext();
		_task  = new AsyncTask<String, String, String>() {

			 @SuppressLint("NewApi")
			@Override
		     protected void onPreExecute() {
		                     if (_loadingView != null)
		                     {
		                    	 _loadingView.setVisibility(View.VISIBLE);
		                    	 // On API 12 and later the view also slides back to its resting
		                    	 // place; older versions only make it visible.
		                    	 if (Build.VERSION_CODES.HONEYCOMB_MR1 <= Build.VERSION.SDK_INT)
		                    		 _loadingView.animate().translationY(0).setDuration(300).start();
		                    	 
		                     }
		     }
		    
			@Override
			protected String doInBackground(String... params) {
				// relative paths are resolved against the configured host
				if (params[0].startsWith("/"))
					params[0] = Settings.getHost()+params[0];
				
				HttpUriRequest req = null;
				
				
				// profile requests are posted with the stored credentials
				if (params[0].contains("/profile/"))
				{					
					req  = new HttpPost(params[0]);
					List <NameValuePair> nameValuePairs = new ArrayList <NameValuePair>(2);
					// Both values are read from the private preferences file named after the
					// package, with "not_set" when a key is missing.
					nameValuePairs.add(new BasicNameValuePair("login", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("login",  "not_set")));
					nameValuePairs.add(new BasicNameValuePair("password", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("password",  "not_set")));
				try {
					((HttpPost)req).setEntity(new UrlEncodedFormEntity(nameValuePairs)); }
				catch(Exception ex)
				{ 
					
				}
					
				}
				else
					req = new HttpGet(params[0]) ;
			
				HttpClient client=new DefaultHttpClient();
				try {
				    
					HttpResponse response = client.execute(req);
				    InputStream  ims = response.getEntity().getContent();				    		       
				    // readLine drops line breaks, so the lines are joined with nothing between
				    // them: "a\nb" becomes "ab".
				    BufferedReader streamReader = new BufferedReader(new InputStreamReader(ims, "UTF-8")); 
				    StringBuilder responseStrBuilder = new StringBuilder();
				    String inputStr;
				    while ((inputStr = streamReader.readLine()) != null)
				        responseStrBuilder.append(inputStr);
				    streamReader.close();
				    client.getConnectionManager().shutdown();
	
				    String finalString = responseStrBuilder.toString();
				    
				    // The file is named by cacheName() as it stands before
				    // handleRawData_BackgroundThread runs, and a subclass may change that name
				    // there.
				    if (_cacheKey != null)
					{
	    				FileOutputStream fos = context.openFileOutput( cacheName(), Context.MODE_PRIVATE);
	    				fos.write(finalString.getBytes());
	    				fos.close();
					}
				    
				    handleRawData_BackgroundThread(finalString);
				    return finalString;
				    
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
		 
			
		        // Reached on a protocol or I/O failure; nothing is cached and onPostExecute
		        // receives null.
		        return null;
			}

			 @SuppressLint("NewApi")
			@Override
		     protected void onPostExecute(String result) {
				
				 
				  if (_loadingView != null)
                  {
                 	 // Slides the view up by its own height, e.g. from 0 to -48 for a 48-pixel
                 	 // view; older versions just remove it from the layout.
                 	 if (Build.VERSION_CODES.HONEYCOMB_MR1 <= Build.VERSION.SDK_INT)
                 		_loadingView.animate().translationY(-_loadingView.getHeight()).setDuration(300).start();
                	  else
                		  _loadingView.setVisibility(View.GONE);
                  }
				
		    	 // a failed request (null) leaves what is shown as it is
		    	 if (result != null)
		    		 downloadDone(false);
		     }
		}.execute(PathForRequest());
		}
	}
	
	
	public void setCacheKey(String cacheKey)
	{
		_cacheKey = cacheKey;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Returns no view; subclasses inflate their own and call this to mark the view as created.
		viewInitialized = true;
        return null;
    }
	
	protected void processCachedData(String data){}
	
	public void getCachedData()
	{
		 if (_cacheKey != null)
			{
			 		FileInputStream  ims;
			 		try {
			 			// Goes through getActivity(), so it needs the fragment to be attached;
			 			// with no file yet for the name it throws FileNotFoundException and
			 			// processCachedData is not called.
			 			ims = getActivity().openFileInput(cacheName());
			 			BufferedReader streamReader = new BufferedReader(new InputStreamReader(ims, "UTF-8"));
			 			StringBuilder responseStrBuilder = new StringBuilder();
					    String inputStr;
					    while ((inputStr = streamReader.readLine()) != null)
					        responseStrBuilder.append(inputStr);
					    streamReader.close();
					    
					    processCachedData(responseStrBuilder.toString());
					   
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
	}

	@Override
	public String tabbarTitle() {
		return null;
	}

	@Override
	public int tabbarIcon() {
		return 0;
	}


}
