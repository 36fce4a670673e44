/*
 * Shows registry entries loaded through FragmentNews and adds a text filter on top of them. Each
 * time data arrives, from the network or from the cache, the loaded rows are copied from _rows
 * into _AllEntries, and _rows is then rebuilt as the subset whose names contain the filter, so
 * _rows holds what the adapter displays. The search button sets the filter and the clear button
 * empties it. Tapping a row opens the entry's detail page, which puts the entry's picture before
 * its text when one is present.
 */
package com.sytavex.srogen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRegistry extends FragmentNews{
	
	String _filter = "";
	/**
	 * Unfiltered copy of the last loaded rows; it stays null until the first response or cached
	 * data arrives.
	 */
	ArrayList<innerRow> _AllEntries = null;
	
	public FragmentRegistry(String path, String cacheKey) {
		super(path, cacheKey,"\u00d0\u00a0\u00d0\u00b5\u00d0\u00b5\u00d1\ufffd\u00d1\u201a\u00d1\u20ac");
	}
	
	@Override
	public void processResponse(JSONObject response){		
		super.processResponse(response);
		// The copy is taken after super fills _rows, because processFilteredData clears _rows and
		// rebuilds it from this copy.
		_AllEntries = new ArrayList<innerRow>();
		_AllEntries.addAll(_rows);
		processFilteredData();
	}
	
	@Override
	public void processCachedData(String data){
		super.processCachedData(data);
		_AllEntries = new ArrayList<innerRow>();
		_AllEntries.addAll(_rows);
		processFilteredData();
	}

	/**
	 * Rebuilds _rows from _AllEntries by case-insensitive substring match, relying on _filter
	 * already being lower case as the search button stores it; a null or empty filter keeps every
	 * entry. For example, filter "ab" keeps a row named "Abc" because its lowered name "abc"
	 * contains "ab". When nothing has loaded yet, it leaves _rows empty and returns without
	 * notifying the adapter.
	 */
	void processFilteredData()
	{
		if (_rows == null)
			_rows = new ArrayList<FragmentNews.innerRow>();
		else
			_rows.clear();
		if (_AllEntries == null){
			return;
		}
		
		if ((_filter != null) && (_filter.length() != 0)){
			for (innerRow r : _AllEntries){
				if (r.name.toLowerCase(Locale.getDefault()).contains(_filter)) _rows.add(r);
			}
		}
		else
			_rows.addAll(_AllEntries);
		
		_adapter.notifyDataSetChanged();
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		View searchbar = v.findViewById(R.id.search_bar);
		if (searchbar != null){
			searchbar.setVisibility(View.VISIBLE);
			final EditText textholder = (EditText) searchbar.findViewById(R.id.editText1);
			View btnclear = searchbar.findViewById(R.id.button2);
			View btnsearch = searchbar.findViewById(R.id.button1);
			btnsearch.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					// Lowering the text, trimming it and stripping line breaks lets it match the
					// lowered row names in processFilteredData.
					_filter = textholder.getText().toString().toLowerCase().trim().replaceAll("\n","");
					processFilteredData();					
				}
			});
			btnclear.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View arg0) {
					if (_rows == null)
						_rows = new ArrayList<FragmentNews.innerRow>();
					else
						_rows.clear();
					_filter = "";
					textholder.setText(null);
					processFilteredData();
				}
			});
		}
		return v;
	}
	
	@Override
	public AdapterView.OnItemClickListener onItemClickListener(){
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The detail URL and cache key both come from the tapped row's id, so id 42 gives
				// host + "/reestr2/42/" and key "registry_cache_42". The position indexes _rows,
				// which is the filtered list currently shown.
				EKFragment aNewFragment = new FragmentAbout(
					Settings.getHost()+"/reestr2/"+ _rows.get(position).id.toString()+"/",
					"registry_cache_"+_rows.get(position).id.toString(),
					new FragmentAbout.HtmlExtractor() {				
						@Override
						public String getContentFromResponse(JSONObject response)
								throws JSONException {
							JSONObject obj = response.getJSONObject("response");
							String outHtml = response.getJSONObject("response").getString("text");
							if (obj.has("picture")){
								// Picture paths are resolved against the host with "/mobile"
								// removed, unlike the detail request itself.
								String imgUrl = Settings.getHost().replace("/mobile", "")+ obj.getString("picture");
								outHtml = "<img src=\""+imgUrl+"\"></img><br/>" + outHtml;
							}
							return outHtml;
						}
					},	"\u00d0\u00a0\u00d0\u00b5\u00d0\u00b5\u00d1\ufffd\u00d1\u201a\u00d1\u20ac"
				);
				// If BigContentHandler does not take the fragment, it is pushed onto this list's
				// navigation stack instead.
				if (!BigContentHandler.handleBigContent(aNewFragment))
					_navigationFragment.pushFragment(aNewFragment);
				}
		};
	}
}
