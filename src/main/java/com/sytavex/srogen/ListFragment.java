/*
 * Parses the downloaded text into a JSONObject on the worker thread and keeps the page counters
 * from its "meta" object. Once downloadDone runs on the UI thread, the object goes to
 * processResponse. With _paginated set, the path asks for the page one above _pageIndex and the
 * cache file name carries _pageIndex. Scrolling near the end of the list then fetches the next
 * page until _totalPages is reached. Subclasses implement processResponse and may set _layout
 * before the view is created.
 */
package com.sytavex.srogen;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ListFragment extends FragmentWeb {

	protected ListView _list = null;
	protected JSONObject _response = null;
	protected Integer _layout;
	protected boolean _paginated = false;
	/**
	 * Page last received; 0 means none yet, so the next request asks for page 1.
	 */
	protected Integer _pageIndex = 0;
	protected Integer _totalPages = 1;


	public ListFragment(String path, String cacheKey)
	
	{
		super(path, cacheKey);
	}
	
	
	protected String cacheName()
	{
		// E.g. key "list" at _pageIndex 2 gives "list_page_2".
		return _cacheKey+"_page_" + _pageIndex.toString();
	}
	
	public abstract void processResponse(JSONObject response);
	
	
	public void downloadDone(boolean cached)
	{
		// A failed request leaves _response null; the rows already shown stay.
		if (_response != null)
			processResponse(_response);
	}
	
	
	@Override
	protected void handleRawData_BackgroundThread(String response) {
		
		JSONObject jsonObject  = null;
		try {
			
			 // If the constructor throws, jsonObject stays null and _response becomes null.
			 jsonObject = new JSONObject(response);
			
			 if (jsonObject.has("meta"))
			 {
				 JSONObject meta = jsonObject.optJSONObject("meta");
				 
				int pagesCurrent = 1;
				 if (meta != null && meta.has("pages_current"))
					 pagesCurrent = Math.max(meta.optInt("pages_current"), 1);
				 
				 int pagesAmount = 1;
				 if (meta != null && meta.has("pages_amount"))
					 pagesAmount = Math.max(meta.optInt("pages_amount"), 1);
				 
				 // After pages_current 2 of pages_amount 5, the next PathForRequest asks for page
				 // 3, and scrolling keeps loading while _pageIndex is below 5.
				 _pageIndex = pagesCurrent;
				 _totalPages = pagesAmount;
			 }
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		_response = jsonObject;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		 		// Only marks the view as created; the base version ignores its arguments.
		 		super.onCreateView(null, null, null);
				 if (_layout == null)
				 	_layout = R.layout.fragment_list;
		
				View root_view = inflater.inflate(_layout, null);
				_loadingView = root_view.findViewById(R.id.loadingView);
				_list = (ListView)root_view.findViewById(R.id.listView);
				
				
				_loadingView.setVisibility(View.GONE);
				
				
				if (_paginated)
				{
					_list.setOnScrollListener(new AbsListView.OnScrollListener() {
						
						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							
						}
						
						@Override
						public void onScroll(AbsListView view, int firstVisibleItem,
								int visibleItemCount, int totalItemCount) {
							
							// load the next page when the end of the list is reached
							if (_list.getAdapter() != null && firstVisibleItem+visibleItemCount >= _list.getAdapter().getCount()-1)
							{
								if (_pageIndex < _totalPages)
									{
										// Further scroll events do not start a second request
										// while one is running.
										if (_task.getStatus() != AsyncTask.Status.RUNNING)
									  		{
												getCachedData();
									  			startRequest();
									  		}
									}
							}
								
						}
					});
				}
				
				// Reset on every view creation, so the first request afterwards asks for page 1.
				_pageIndex = 0;
				
				return root_view;
			}
	
	protected String PathForRequest()
	{
		if (!_paginated)
			return _path;
		else
			return _path +"?page="+ Integer.valueOf(_pageIndex+1).toString();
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
