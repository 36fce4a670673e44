/*
 * Drives a three-level phone directory pushed through a NavigationFragment. The top list parses a
 * bare JSON array of entries with "name" and "id". Tapping one pushes a PhonebookFragmentPhonebook
 * for that id, which reads an object with "legend" and "data" and lists each contact. Tapping a
 * contact pushes PhonebookFragmentContactView with the legend and the contact as JSON text in its
 * arguments; it parses them in onCreate and rebuilds its rows from them on every onStart. Each
 * list overrides the same FragmentList hooks, and cached text goes through the same parse and
 * process steps as fresh text.
 */
package dalleto.ru;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.sytavex.srogen.EKFragment;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhonebookFragment extends FragmentList
{
	public PhonebookFragment(String path, String cacheKey, String title, String detailUrlSuffix)
	{
		// Passes -1 where the other list tabs pass a row layout.
		super(path, cacheKey, -1);
	}

	PhonebookClickListener _phonebookClickListener = null;
	@Override
	AdapterView.OnItemClickListener ItemClickListener(){

		if (_phonebookClickListener == null){
			_phonebookClickListener = new PhonebookClickListener();
		}
		
		return _phonebookClickListener;
	}
	
	// The server answers with a bare array; wrap it under "response"
	@Override
	protected void handleRawData_BackgroundThread(String response)
	{
		JSONObject jsonObject = null;
		try{
		  // For example [{"name":"A","id":"7"}] becomes {"response":[{"name":"A","id":"7"}]}. If
		  // the array does not parse, the empty object is still stored, so processResponse fails
		  // on the missing key and leaves the rows as they were.
		  jsonObject = new JSONObject();
		  JSONArray jsonarray = new JSONArray(response);
		  jsonObject.put("response", jsonarray);
		} catch (JSONException e){
		  e.printStackTrace();
		}

		_response = jsonObject;
	}
	
	@Override
	public void processResponse(JSONObject response){
		
		try
		{
			JSONArray responseArray = response.getJSONArray("response");
			// _rows is replaced before the loop, so an entry without "name" or "id" ends the loop
			// with the rows read so far and skips the adapter notification.
			_rows = new ArrayList<innerRow>();
			for(int i = 0; i < responseArray.length(); i++){
				innerRow r = new innerRow();
				JSONObject obj = responseArray.getJSONObject(i);
				r.name = obj.getString("name");
				// getString gives the id as text even when the server sends a number, so the click
				// listener's String branch applies.
				r.userInfo = obj.getString("id");
				_rows.add(r);
			}
			_adapter.notifyDataSetChanged();
		}catch(JsonSyntaxException e){
			e.printStackTrace();
		} catch (JSONException e){
			e.printStackTrace();
		}
		
	}
	
	
	
	@Override
	protected void processCachedData(String cachedResponse)
	{
		handleRawData_BackgroundThread(cachedResponse);
		processResponse(_response);
	}
	
	class PhonebookClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id){
			if (position < _rows.size()){
				innerRow aRow = _rows.get(position);
				if (aRow != null){
					if (aRow.userInfo instanceof String){
						String requestUrl = "http://fund-portal.example/site/gdata.php?QUERY=GetTelSpr&id=" + aRow.userInfo;
						
						// The cache key carries the id, so each department is cached apart from
						// the top list: id 12 gives "phonebooks__12".
						EKFragment fragment = new PhonebookFragmentPhonebook(requestUrl, "phonebooks__" + aRow.userInfo, -1);
						_navigationFragment.pushFragment(fragment);
					}
					if (aRow.userInfo instanceof JSONArray){
					}
				}
			}
		}
	};
	
	public class PhonebookFragmentPhonebook extends FragmentList{

		public PhonebookFragmentPhonebook(String path, String cacheKey, int aRowIdentifier)
		{
			super(path, cacheKey, aRowIdentifier);
		}

		PhonebookContactClickListener _contactClickListener = null;
		/**
		 * Field titles from the last response, handed to the contact view; null when the response
		 * had no "legend" object.
		 */
		JSONObject _legend;
				
		@Override
		AdapterView.OnItemClickListener ItemClickListener(){

			if (_contactClickListener == null){
				_contactClickListener = new PhonebookContactClickListener();
			}
			
			return _contactClickListener;
		}
		
		@Override
		protected void handleRawData_BackgroundThread(String response)
		{
			JSONObject jsonObject = null;
			try{
			  jsonObject = new JSONObject(response);
			} catch (JSONException e){
			  e.printStackTrace();
			}
	
			// Text that does not parse leaves _response null, which processResponse treats as no
			// data.
			_response = jsonObject;
		}
		
		@Override
		public void processResponse(JSONObject response){
			
			try
			{
				// Expected shape: {"legend": {...}, "data": [...]}. The legend is kept to title
				// fields in the contact view. Text that did not parse, or has no "data", keeps the
				// rows shown.
				if (response == null || response.optJSONArray("data") == null)
					return;
				_legend = response.optJSONObject("legend");
				JSONArray data = response.optJSONArray("data");
				_rows = new ArrayList<innerRow>();
				for(int i = 0; i < data.length(); i++){
					JSONObject obj = data.optJSONObject(i);
					if (obj != null){
						// The contact's "fio" becomes the row name and "sdol" its description,
						// each with fixed fallback text. The whole object rides along as userInfo
						// for the click.
						innerRow r = new innerRow().Builder().setName(obj.optString("fio", "fio \u00d0\u00bd\u00d0\u00b5 \u00d1\u0192\u00d0\u00ba\u00d0\u00b0\u00d0\u00b7\u00d0\u00b0\u00d0\u00bd\u00d0\u00be")).setDescription(obj.optString("sdol", "sdol \u00d0\u00bd\u00d0\u00b5 \u00d1\u0192\u00d0\u00ba\u00d0\u00b0\u00d0\u00b7\u00d0\u00b0\u00d0\u00bd\u00d0\u00be")).setUserInfo(obj).build();
						_rows.add(r);
					}
				}
				_adapter.notifyDataSetChanged();
			}catch(JsonSyntaxException e){
				e.printStackTrace();
			}
			
		}

		@Override
		protected void processCachedData(String cachedResponse)
		{
			handleRawData_BackgroundThread(cachedResponse);
			processResponse(_response);
		}

		class PhonebookContactClickListener implements AdapterView.OnItemClickListener{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				if (position < _rows.size()){
					innerRow aRow = _rows.get(position);
					if (aRow != null){
						if (aRow.userInfo instanceof JSONObject){
							// No path or cache key: the view's rows come from the arguments set
							// below.
							EKFragment fragment = new PhonebookFragmentContactView(null, null, -1);
							Bundle arguments = new Bundle();
							arguments.putString(PhonebookFragmentContactView.ContactLegendJSONKey, _legend.toString());
							// Both objects travel as JSON text under the keys the contact view
							// reads back in onCreate.
							arguments.putString(PhonebookFragmentContactView.ContactJSONKey, ((JSONObject) aRow.userInfo).toString());
							fragment.setArguments(arguments);
							_navigationFragment.pushFragment(fragment);
						}
					}
				}
			}
		};
		
	}
	
	public class PhonebookFragmentContactView extends FragmentList{
		
		static final String ContactJSONKey = "ContactJSONKey";
		static final String ContactLegendJSONKey = "ContactLegendJSONKey";
		
		JSONObject contactJSONRepresentation;
		JSONObject contactLegendJSONRepresentation;

		public PhonebookFragmentContactView(String path, String cacheKey, int aRowIdentifier)
		{
			super(path, cacheKey, aRowIdentifier);
		}
		
		@Override
		public String tabbarTitle(){
			return null;
		}
		
		@Override
		public int tabbarIcon(){
			return 0;
		}
		
		/**
		 * Returns null when the key is absent, holds no String, holds an empty string or holds
		 * text that is not a JSON object; the fragment must have arguments set, as the contact
		 * click listener does.
		 */
		JSONObject jsonFromBundleForKey(String key){
			if (getArguments().containsKey(key)){
				Object obj = getArguments().get(key);
				if (obj instanceof String){
					String s = (String) obj;
					if (s.length() > 0){
						try
						{
							return new JSONObject(s);
						} catch (JSONException e){}
					}
				}
			}
			return null;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			contactJSONRepresentation = jsonFromBundleForKey(ContactJSONKey);
			contactLegendJSONRepresentation = jsonFromBundleForKey(ContactLegendJSONKey);

		}
		
		void AddRow(innerRow arg){
			if (_rows == null){
				_rows = new ArrayList<innerRow>();
				
			}
			_rows.add(arg);
		}
		
		/**
		 * Returns the legend's String under the exact path, else the path itself: with legend
		 * {"fio":"Name"}, "fio" gives "Name" and "podr/name" stays "podr/name". A legend must be
		 * present.
		 */
		String titleForPath(String path){
			String title = path;
			
			Object aTitleObject = contactLegendJSONRepresentation.opt(title);
			if (aTitleObject != null){

				if (aTitleObject instanceof String){
					title = (String) aTitleObject;
				}
			}
			return title;
		}
		
		// Flattens the contact JSON into rows; titles are looked up in the legend by key path, such
		// as "fio" or, for a nested object, "podr/name"
		void IterateKey(String basekey, String key, Object row){
			try{
				// Text values become one row; numbers, booleans and JSON null add no row.
				if (row instanceof String){
					
					String title = titleForPath(basekey + key);
					AddRow(new innerRow().Builder().setName(title).setDescription((String) row).build());
				}
				else if (row instanceof JSONObject){
					JSONObject aRowJson = (JSONObject) row;
					Iterator<String> keys = aRowJson.keys();

					if (key != null){
						// Only nested objects add a level: the first call passes a null key, so
						// {"podr":{"name":"X"}} gives the path "podr/name" while top-level keys
						// stay bare.
						basekey += key + "/";
					}
					
					while(keys.hasNext()){
						String s = keys.next();
						IterateKey(basekey, s, aRowJson.get(s));
					}
				}
				else if (row instanceof JSONArray){
					JSONArray aRowArray = (JSONArray) row;
					
					String title = titleForPath(basekey + key);
					StringBuilder ss = new StringBuilder();
					// Values under "semail" are joined by commas into one row: ["a","b"] gives
					// "a,b".
					if (key.equalsIgnoreCase("semail")){
						for (int i = 0; i < aRowArray.length(); i++){
							if (ss.length() > 0) ss.append(",");
							ss.append(aRowArray.getString(i));
						}
						AddRow(new innerRow().Builder().setName(title).setDescription(ss.toString()).build());
					}else if (key.equalsIgnoreCase("stel")){
						// A header row with the title comes first, then one row per phone object
						// with "tel" as name and "type" as description; array keys other than
						// these two add no rows.
						AddRow(new innerRow().Builder().setName(title).build());
						for(int i = 0; i < aRowArray.length(); i++){
							Object obj = aRowArray.get(i);
							if (obj instanceof JSONObject){
								JSONObject phoneRowJson = (JSONObject) obj;
								AddRow(new innerRow().Builder()
									.setName(phoneRowJson.optString("tel"))
									.setDescription(phoneRowJson.optString("type"))
									.build());
							}
						}
					}
				}
			}catch (JSONException e){
				// A value that cannot be read ends the walk of this object or array only; the
				// caller's loop goes on with its next key.
				e.printStackTrace();
			}
		}

		@Override
		public void onStart()
		{
			super.onStart();
			
			if (_rows != null){
				// Cleared so that returning to this screen rebuilds the rows instead of appending
				// a second copy.
				_rows.clear();
			}
			
			if (contactJSONRepresentation != null){
				IterateKey("", null, contactJSONRepresentation);
			}
			_adapter.notifyDataSetInvalidated();
		}
				
		
	}
	
}
