/*
 * Shows rows fetched as JSON in a list, where top-level rows may carry nested items that are
 * flattened into the list right after their parent. processResponse parses response.items with
 * Gson into _rows and refreshes NewsAdapter. The adapter draws rows that have items as section
 * headers and draws other rows with the configurable layout. Image files load as pictures, and
 * other files show a drawable named after their extension. Tapping a leaf row whose file is not an
 * image hands its URL to the system DownloadManager.
 */
package dalleto.ru;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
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
import com.sytavex.srogen.ListFragment;
import com.sytavex.srogen.Settings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
@TargetApi(Build.VERSION_CODES.GINGERBREAD) 
public class FragmentList extends ListFragment {
	/**
	 * Pagination is off and the page index is reset. A non-positive aRowIdentifier keeps the
	 * default row layout.
	 */
	public FragmentList(String path, String cacheKey, int aRowIdentifier) {
		super(path, cacheKey);
		_paginated = false;
		_pageIndex = 0;
		if (aRowIdentifier > 0)
			displayRowIdentifier = aRowIdentifier;
	}
	int displayRowIdentifier= R.layout.row_image_title_subtitle; 
	@Override
	public String tabbarTitle() {
		return "\u00d0\u203a\u00d1\u017d\u00d0\u00b4\u00d0\u00b8";
	}

	@Override
	public int tabbarIcon() {
		return 0;
	}
	private class BaseItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		@TargetApi(Build.VERSION_CODES.GINGERBREAD) 
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long id) {
			// Positions index the flattened _rows, so a header and its children are separate
			// entries. Only rows with a file and no nested items react to a tap.
			innerRow row = _rows.get(position);
			if (row.file != null && row.items == null) {
				String[] supportedAsImages = new String[] { ".png", ".jpg", ".bmp", ".jpeg" };
				boolean isImage = false;
				// The match is a case-insensitive substring test, so a path like photo.JPG?x=1
				// also counts as an image.
				for (String ext : supportedAsImages)
					if (row.file.toLowerCase().contains(ext)) {
						isImage = true;
						break;
					}
				// Images are shown inline; other files are downloaded
				if (isImage)
					return;
				// Absolute http URLs are used as they are. Otherwise every "/mobile" occurrence is
				// removed from the host before the relative path is appended.
				String s = row.file.startsWith("http") ? 
						row.file : Settings.getHost().replace("/mobile", "") + row.file
						;
				DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
				DownloadManager.Request request = new DownloadManager.Request(Uri.parse(s));
				dm.enqueue(request);
			}
		}
		
	}
	BaseItemClickListener _baseItemClickListener = null;
	/**
	 * Created lazily once and reused for every list view.
	 */
	AdapterView.OnItemClickListener ItemClickListener() {
		if (_baseItemClickListener == null)
			_baseItemClickListener = new BaseItemClickListener();
		return _baseItemClickListener;
	}
	NewsAdapter _adapter = new NewsAdapter();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle savedInstanceState) {
		View root_view = super.onCreateView(inflater, group, savedInstanceState);
		if (_adapter == null)
			_adapter = new NewsAdapter();
		_list.setAdapter(_adapter);
		_list.setOnItemClickListener(ItemClickListener());
		return root_view;
	}
	protected ArrayList<innerRow> _rows;
	
	class NewsAdapter extends BaseAdapter {
		
		class Holder {
			View _background;
			TextView _name;
			TextView _date;
			ImageView _image;
		}
		
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		@Override
		public int getItemViewType(int position) {
			innerRow data = getItem(position);
			// Type 0 is a leaf row that uses displayRowIdentifier, and type 1 is a row with nested
			// items drawn as a section header. The value indexes cell_id in getView, which is why
			// getViewTypeCount returns 2.
			return (data.items == null || data.items.length == 0) ? 0 : 1;
		}
		LayoutInflater _inflater = null;
		LayoutInflater inflater() {
			if (_inflater == null)
				_inflater = getActivity().getLayoutInflater();
			return _inflater;
		}
		public NewsAdapter() {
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
			{
				// Header views only look up the title, so their Holder keeps a null date and
				// image.
				int[] cell_id = new int[] {displayRowIdentifier, R.layout.row_section_header};
				v = inflater().inflate(cell_id[getItemViewType(position)], null);
				Holder h = new Holder();
				h._name = (TextView)v.findViewById(R.id.title);
				if (getItemViewType(position) == 0)
				{
					h._date = (TextView)v.findViewById(R.id.subtitle);
					h._image = (FetchableImageView)v.findViewById(R.id.image);
				}
				v.setTag(h);
			}
			
			Holder h = (Holder)v.getTag();
			
			innerRow data = getItem(position);
			
			// The null checks let the same binding code serve both layouts.
			if (h._name != null)
				h._name.setText(data.name);
			
			if (h._date != null)
				h._date.setText(data.desc);
			
			if (h._image != null)
				h._image.setVisibility(data.file == null || data.file.length() == 0 ? View.GONE : View.VISIBLE);
			
			if (data.file != null && data.file.length() > 0)
			{
				String[] supportedAsImages = new String[] { ".png", ".jpg", ".bmp", ".jpeg" };
				boolean isImage = false;
				for (String ext : supportedAsImages)
					if (data.file.toLowerCase().contains(ext)) {
						isImage = true;
						break;
					}
				if (isImage)	
				{
					// A recycled row may still carry a file icon from a row it showed before
					h._image.setBackgroundResource(0);
					String fullurl = data.file.startsWith("http") ? 
							data.file : Settings.getHost().replace("/mobile", "") + data.file
							;
					ShutterbugManager.getSharedImageManager(getActivity()).download(fullurl, h._image);
				} else {
					// Non-image files get an icon named after their extension
					try {
						// report.pdf gives pdf, which is looked up as drawable "pdf", and a name
						// with no dot uses the whole path. getIdentifier returns 0 when no
						// drawable matches, which clears the background.
						String extension = data.file.substring(data.file.lastIndexOf(".") + 1);
						
						int drawableIconIdentifier = getActivity().getResources()
								.getIdentifier(extension, "drawable", getActivity().getPackageName());
						
						// A recycled row may still show the picture of an image row
						h._image.setImageDrawable(null);
						h._image.setBackgroundResource(drawableIconIdentifier);
					} catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
			
			return v;
		}
	}
	
	@Override
	public void processResponse(JSONObject response) {
		Gson gson = new Gson();
		try {
			// Only response.items is read. A missing key or malformed JSON is logged and leaves
			// the current rows and display untouched.
			innerRow[] aNewRows = gson.fromJson(response.getJSONObject("response"). getJSONArray("items").toString(), innerRow[].class);
			if (_rows == null)
				_rows = new ArrayList<innerRow>();
			// Each refresh replaces the list. Children go in one level deep right after their
			// parent, so items nested inside children are not added.
			_rows.clear();
			for (innerRow aRow : aNewRows)
			{
				_rows.add(aRow);
				if (aRow.items != null && aRow.items.length > 0)
					for (innerRow aSubRow : aRow.items) {
						_rows.add(aSubRow);
					}
			}
			_adapter.notifyDataSetChanged();
	    } catch (JsonSyntaxException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Gson fills these fields from JSON keys with the same names, including nested items as
	 * further innerRows.
	 */
	protected static class innerRow {
		String name;
		String desc;
		String file;
		String parent_name;
		innerRow[] items;
		Object userInfo;
		
		/**
		 * Builder is an inner class that writes straight into this row, so build returns this same
		 * row instance rather than a new one.
		 */
		Builder Builder()
		{
			return new Builder();
		}
		
		 public class Builder
		 {
			 public Builder setName(String aName)
			 {
				 name = aName;
				 return this;
			 }
			 public Builder setDescription(String aDesc)
			 {
				 desc = aDesc;
				 return this;
			 }
			 public Builder setFile(String aFile)
			 {
				 file = aFile;
				 return this;
			 }
			 public Builder setParentName(String aParentName)
			 {
				 parent_name = aParentName;
				 return this;
			 }
			 public Builder setUserInfo(Object aUserInfo)
			 {
				 userInfo = aUserInfo;
				 return this;
			 }
			 public innerRow build()
			 {
				 return innerRow.this;
			 }
		 }
	}
}
