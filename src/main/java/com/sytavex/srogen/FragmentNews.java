/*
 * Shows a list of news rows, loaded page by page, and opens a detail screen when a row is tapped.
 * Rows arrive as JSON under response.list, either live through processResponse or from cached text
 * through processCachedData. Gson decodes them into innerRow objects, which are merged into _rows
 * by id, and NewsAdapter draws each row's date, name and optional picture. _rows is shared by the
 * merge methods, the adapter and the click listener; it stays null until the first data arrives,
 * and the adapter then reports zero rows.
 */
package com.sytavex.srogen;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.applidium.shutterbug.FetchableImageView;
import com.applidium.shutterbug.utils.ShutterbugManager;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNews extends ListFragment {

	protected ArrayList<innerRow> _rows;
	NewsAdapter _adapter = new NewsAdapter();

	String _title = "\u00d0\ufffd\u00d0\u00be\u00d0\u00b2\u00d0\u00be\u00d1\ufffd\u00d1\u201a\u00d0\u00b8";
	String _detailURLSufix = "/news/detail/?element=";
	protected class innerRow {
		String date;
		String name;
		String picture;
		String id;
		String text;

		@Override
		public boolean equals(Object o){
			// Rows match by id alone, so _rows.indexOf finds an older copy of the same news item
			// even when its other fields differ. The argument is cast to innerRow without a check.
			return  id.equals(((innerRow)o).id) ;
		}
	}
	
	/**
	 * Turns on pagination from page index 0 and stores the title and detail suffix. The
	 * three-argument constructor passes the field's current default suffix.
	 */
	void init(String mainURLSufix, String cacheKey, String title, String detailURLSufix){
		_paginated = true;
		_title = title;
		_detailURLSufix = detailURLSufix;
		_pageIndex = 0;
	}
	
	public FragmentNews(String mainURLSufix, String cacheKey, String title) {
		super(mainURLSufix, cacheKey);
		init(mainURLSufix, cacheKey, title, _detailURLSufix);
	}
	
	public FragmentNews(String mainURLSufix, String cacheKey, String title, String detailURLSufix) {
		super(mainURLSufix, cacheKey);
		init(mainURLSufix, cacheKey, title, detailURLSufix);
	}
	
	public AdapterView.OnItemClickListener onItemClickListener() {
		return new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// For a row whose id is "42", this uses the host + _detailURLSufix + "42" as the
				// URL and "newbyid_42" as the cache key, so each item gets its own cached detail.
				EKFragment aNewFragment = new FragmentAbout(Settings.getHost()+_detailURLSufix+_rows.get(position).id.toString(), "newbyid_" + _rows.get(position).id.toString(), new FragmentAbout.HtmlExtractor() {
					
					@Override
					public String getContentFromResponse(JSONObject data) throws JSONException {
						
						JSONObject obj = data.getJSONObject("response");
						String outHtml = data.getJSONObject("response").getString("text");
						
						// A picture path that does not start with "http" is made absolute:
						// "/mobile" is removed from the host and the path is added to the end. The
						// image is then placed above the text.
						if(obj.has("picture")){
							String picurl = obj.getString("picture");
							outHtml = "<img src=\""+ (picurl.startsWith("http")? picurl : Settings.getHost().replace("/mobile", "")+ obj.getString("picture"))   +"\"></img>"+"<br/>" + outHtml;
						}
						
						return outHtml;
						
					}}, "\u00d0\ufffd\u00d0\u00be\u00d0\u00b2\u00d0\u00be\u00d1\ufffd\u00d1\u201a\u00d1\u0152");
				
				// The detail fragment is pushed onto the navigation stack only when
				// BigContentHandler reports that it did not handle it.
				if (!BigContentHandler.handleBigContent(aNewFragment)){
					_navigationFragment.pushFragment(aNewFragment);
				}
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root_view = super.onCreateView(inflater, container, savedInstanceState);

		// A new adapter is made each time the view is created, but _rows lives on the fragment, so
		// rows already loaded show up again at once.
		_adapter = new NewsAdapter();
		_list.setAdapter(_adapter);	
		_list.setOnItemClickListener(onItemClickListener());
		
		setTitle(_title);
		
		return root_view;

	}



	@Override
	public void processResponse(JSONObject data) {
		Gson gson = new Gson();
		try {

			innerRow[] aNewRows  = gson.fromJson(data.getJSONObject("response").getJSONArray("list").toString(), innerRow[].class);
			if (_rows == null) {
				_rows = new ArrayList<innerRow>();
			}
			
			// rows with a known id are replaced in place, new ones are appended
			for(innerRow aRow:aNewRows){
				// Removing at oldIndex and adding at the same index keeps the updated row in its
				// place in the list, so it does not move to the end.
				int oldIndex = _rows.indexOf(aRow);
				if(oldIndex>=0){
					_rows.remove(oldIndex);
					_rows.add(oldIndex, aRow);
				}else{
					_rows.add(aRow);
				}
			}
			
			_adapter.notifyDataSetChanged();
			
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void processCachedData(String data){
		Gson gson = new Gson();
		try {
			JSONObject obj    = new JSONObject(data);
			JSONArray  arr    = obj.getJSONObject("response").getJSONArray("list");
			
			innerRow[] aNewRows  = gson.fromJson(arr.toString(), innerRow[].class);
			if (_rows == null) {
				_rows = new ArrayList<innerRow>();
			}
			
			for(innerRow aRow:aNewRows){
				// Cached rows are only appended when their id is new, so cached copies never
				// overwrite rows that are already in the list.
				if(_rows.indexOf(aRow)==-1){ //not found
					_rows.add(aRow);
				}
			}
			
			_adapter.notifyDataSetChanged();
	
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class NewsAdapter extends BaseAdapter{

		class Holder{
			TextView _date;
			TextView _name;
			ImageView _image;
		}

		LayoutInflater _inflater = null;

		public NewsAdapter() {

		}

		LayoutInflater inflater(){
			if (_inflater==null){
				// Fetched lazily because the adapter is built when the field is initialised, which
				// may happen before the fragment has an activity.
				_inflater = getActivity().getLayoutInflater();
			}
			return _inflater;
		}

		@Override
		public int getCount() {
			return _rows == null ? 0 : _rows.size();
		}

		@Override
		public innerRow getItem(int position) {

			return _rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id must be decimal text, or parseLong throws NumberFormatException.
			return Long.parseLong( _rows.get(position).id );
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// A new row view is inflated only when no recycled view is given; the Holder saved in
			// the tag keeps later calls from looking up the child views again.
			if(v==null){
				v = inflater().inflate(R.layout.news_row, null);
				Holder h = new Holder();
				h._date = (TextView)v.findViewById(R.id.date_textview);
				h._name = (TextView)v.findViewById(R.id.name_textview);
				h._image = (FetchableImageView)v.findViewById(R.id.icon_imageview);

				v.setTag(h);
			}

			Holder h = (Holder)v.getTag();
			innerRow data = this.getItem(position);

			h._date.setText( data.date );
			h._name.setText( data.name );
			// Visibility is set on every call because recycled views may still carry the state of
			// an earlier row.
			h._image.setVisibility( (data.picture == null) || (data.picture.length()==0)? View.GONE : View.VISIBLE);
			
			if((data.picture!=null) && (data.picture.length()>0)){			
				String s = data.picture;
				if(!s.startsWith("http")){
					s = Settings.getHost().replace("/mobile", "")+ data.picture;
				}

				// The image is fetched through the shared manager for the activity, which puts the
				// result into this row's image view.
				ShutterbugManager.getSharedImageManager( FragmentNews.this.getActivity() ).download(s, h._image);
			}


			return v;
		}
	}
}
