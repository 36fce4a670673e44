/*
 * Runs a map tab where the user picks a municipal unit and a set of geo programs, then loads the
 * houses of those programs into a custom web view. Program, unit and house lists are downloaded
 * through a RoboSpice SpiceManager and cached in ActiveAndroid tables. The adapter and the
 * listeners re-read those tables rather than working on the network results directly. The chosen
 * unit is kept in shared preferences under SELECTED_MUNICIPAL_KEY, written by DistrictsActivity or
 * by the first successful unit download, and read back in onCreate, onStart and the request
 * callbacks. onCreateView chains the requests: programs first, then units, then one house request
 * per selected program, with all results merged into _fetchedHouses.
 */
package dalleto.ru;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Column.ConflictAction;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.sytavex.srogen.EKFragment;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.PendingRequestListener;
import com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled") public class FragmentMap extends EKFragment
{
	/**
	 * Runs the network requests; onStart starts it and onStop asks it to stop, so request work
	 * follows the fragment's visible lifecycle.
	 */
	protected SpiceManager spiceManager		=	new SpiceManager(JacksonSpringAndroidSpiceService.class);
	/**
	 * Its oktmo is sent as the district of house requests, and 0 is sent while it is null; it
	 * stays null until a stored key matches a cached row.
	 */
	municipalUnit			_activeMunicipalUnit	=	null;
	/**
	 * Created once and filled only by fetch(), so it reports zero rows until the first fetch has
	 * run.
	 */
	ProgrammsAdapter		_programmsAdapter		=	new ProgrammsAdapter();
	String					_mapData				=	"";
	CustomWebView			mapWeb					;
	View					filterLayout;
	View					ShowFilterButton;
	TextView				districtText;
	View					applyButton;
	ListView				programmsList;
	Integer					selectedDistrict;
	ArrayList<Integer>		appliedProgramms;
	
	/**
	 * One listener instance is shared by every per-program house request, so all of their results
	 * merge into the same list.
	 */
	districtGeoDataRequestListener _districtGeoDataRequestListener = new districtGeoDataRequestListener();
	// The houses of the selected programs in the district, as the latest fetch brings them
	ArrayList<Model>		_fetchedHouses			=	new ArrayList<Model>();
	
	/**
	 * The value stored under this key is the selected unit's oktmo as a string, kept in the
	 * preferences file named after the package.
	 */
	static final String	SELECTED_MUNICIPAL_KEY	= "SELECTED_MUNICIPAL_KEY";
		
	/**
	 * The unique oktmo column with REPLACE makes saving a unit with a known oktmo overwrite that
	 * row instead of adding a duplicate.
	 */
	@Table(name = "municipalUnits")
	public static class municipalUnit extends Model
	{
		@Column(name = "cl_oktmo"			,unique = true, onUniqueConflict = ConflictAction.REPLACE)	public Long		oktmo;
		@Column(name = "cl_name")	public String	name;
		@Column(name = "cl_type")	public Integer	type;
		@Column(name = "cl_parentMunicipalUnit")	public Long		parentMunicipalUnit;
	}

	/**
	 * The REPLACE conflict on cl_id overwrites a whole row on each download, so the selected flag
	 * must be copied from the old row before saving.
	 */
	@Table(name = "GeoPrograms")
	static class geoProgram extends Model
	{
		@Column(name = "cl_id"			,unique = true, onUniqueConflict = ConflictAction.REPLACE)	public String	id;
		@Column(name = "cl_name")	public String				name;		
		@Column(name = "cl_priority")	public String			priority;		
		@Column(name = "cl_placemarkColor")	public String		placemarkColor;		
		@Column(name = "cl_color")	public String				color;
		@Column(name = "cl_order")	public String				order;

		/**
		 * 1 when the user has ticked the program, 0 otherwise; list clicks toggle it, and the
		 * house fetch reads it through cl_selected=1.
		 */
		@Column(name = "cl_selected")	public int				selected=0;
		
		public geoProgram()
		{
		}
	}

	/**
	 * programs holds the house's program ids joined by commas, so ids "3" and "7" are stored as
	 * "3,7".
	 */
	@Table(name = "houses")
	public static class house extends Model
	{
		@Column(name = "cl_id"			,unique = true, onUniqueConflict = ConflictAction.REPLACE)	public Long	id;
		@Column(name = "cl_address")	public String		address;
		@Column(name = "cl_geo")		public String		geo;
		@Column(name = "cl_programs")	public String		programs;
	}
	
	@Override public String tabbarTitle()
	{
		return	"\ufffd?\u0161\ufffd?\u00b0\u00d1\u20ac\u00d1\u201a\ufffd?\u00b0";
	}

	@Override public int tabbarIcon()
	{
		return 0;
	}

	/**
	 * A missing or empty stored key leaves the unit null, and a key matching no cached row also
	 * yields null.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        String	districtKey = getActivity().getSharedPreferences(getActivity().getPackageName(),Context.MODE_PRIVATE).getString(SELECTED_MUNICIPAL_KEY,"");
        if	(districtKey.length() > 0)
        {
        	_activeMunicipalUnit	=	new Select().from(municipalUnit.class).where("cl_oktmo=?", districtKey).executeSingle();
        }
        else
        {
        	_activeMunicipalUnit	=	null;
        }
    } 

	/**
	 * readLine strips line endings and the lines are appended with no separator, so the result has
	 * no line breaks; on an IOException the trace is printed and the text read so far is returned.
	 */
	public String iStreamToString(InputStream myInputStream)
	{
	    BufferedReader rd          = new BufferedReader(new InputStreamReader(myInputStream), 4096);
	    String         line;
	    StringBuilder sb = new StringBuilder();
	    try
		{
			while ((line = rd.readLine()) != null) 
			{
			    sb.append(line);
			}
			rd.close();
		} 
		catch (IOException e) 
	    {
			e.printStackTrace();
	    }
	    String contentOfMyInputStream = sb.toString();
	    
	    return contentOfMyInputStream;
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance)
    {
		View v	=	inflater.inflate(R.layout.map, parent, false);
		mapWeb = (CustomWebView)v.findViewById(R.id.webmap);
		
		filterLayout	=	v.findViewById(R.id.filter_layout);
		districtText	=	(TextView) v.findViewById(R.id.pickDistrict);
		applyButton		=	v.findViewById(R.id.apply_filter);
		
		programmsList	=	(ListView) v.findViewById(R.id.programms);
		programmsList.setAdapter(_programmsAdapter);
		programmsList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(	AdapterView<?>	parent	,
												View			view	,
												int				position,
												long			id		)
			{
				// The item comes from the adapter, so position indexes the cl_order-sorted list
				// that the last fetch loaded.
				Object	gp_obj	=	parent.getAdapter().getItem(position);
				if	(gp_obj instanceof geoProgram)
				{
					geoProgram	gp	=	(geoProgram) gp_obj;
					
					if	(gp != null)
					{
						// The flag is flipped and saved at once, and the re-fetch reloads rows
						// from the table so the drawn checkbox shows the stored value; houses are
						// not re-requested until apply is pressed.
						gp.selected	=	gp.selected == 1 ? 0 : 1;
						gp.save();
						
						_programmsAdapter.fetch();
						_programmsAdapter.notifyDataSetChanged();
					}
				}
			}
		});
		
		districtText.setOnClickListener(new OnClickListener() 
			{
					
					@Override public void onClick(View arg0 )
					{
						// The picker writes its choice to preferences, and onStart reads it back
						// when this fragment becomes visible again.
						Intent	intent	=	new Intent(getActivity(), FragmentMap.DistrictsActivity.class);
						getActivity().startActivity(intent);
					}
			});
		
		applyButton.setOnClickListener(new OnClickListener() 
		{
				
				@Override public void onClick(View arg0 )
				{
					filterLayout.setVisibility(View.GONE);
					
					// Houses are requested only once a unit key has been stored, since each
					// request needs a district.
					if	(getActivity().getSharedPreferences(getActivity().getPackageName(),Context.MODE_PRIVATE).contains(SELECTED_MUNICIPAL_KEY))
						FetchHousesForMunicipalUnit();
				}
		});
		
		ShowFilterButton	=	v.findViewById(R.id.filter_button);
		ShowFilterButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View arg0)
			{
				if	(filterLayout.getVisibility() == View.GONE)
				{
					filterLayout.setVisibility(View.VISIBLE);
				}
				else
				{
					filterLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Each downloaded program keeps the selected flag of the cached row with the same id, or
		// starts unselected, and all are saved in one transaction, so an exception mid-loop leaves
		// none of them written.
		spiceManager.execute(new SpringAndroidSpiceRequest<geoProgram[]>(null)
		{
			@Override public geoProgram[] loadDataFromNetwork() throws Exception
			{
				String	url	=	String.format(Locale.getDefault(), "http://api.example/site/gdata.php?QUERY=geoPrograms");
				geoProgram[] response = getRestTemplate().getForObject(url, geoProgram[].class);
				
				ActiveAndroid.beginTransaction();
				try
				{
					for(geoProgram	gp: response)
					{
						// The old row is read before saving, because the REPLACE save would
						// otherwise reset cl_selected to the downloaded default of 0.
						geoProgram	old_gp = new Select().from(geoProgram.class).where("cl_id=?", gp.id.toString()).executeSingle();
						if	(old_gp != null)
							gp.selected = old_gp.selected;
						else
							gp.selected = 0;
						gp.save();
					}
					ActiveAndroid.setTransactionSuccessful();
				}
				finally
				{
					ActiveAndroid.endTransaction();
				}
				return	response;
			}	
		},new PendingRequestListener<geoProgram[]>()
		{
			@Override public void onRequestNotFound()
			{
				
			}
			
			@Override public void onRequestFailure(SpiceException exception)
			{
				
			}
			
			@Override public void onRequestSuccess(geoProgram[] result)
			{
				_programmsAdapter.fetch();
				_programmsAdapter.notifyDataSetChanged();
				
				// Units are requested only after programs succeed, so the house fetch at the end
				// sees the refreshed program rows and their selected flags.
				spiceManager.execute(new municipalUnitsRequest(null),
					new PendingRequestListener<Object>()
					{
						@Override public void onRequestSuccess(Object result)
						{
							SharedPreferences	prefs	= getActivity().getSharedPreferences(getActivity().getPackageName(),Context.MODE_PRIVATE);
							// With no key stored yet, the first cached unit becomes the default:
							// its oktmo string is persisted and its name is shown.
							if	(prefs.contains(SELECTED_MUNICIPAL_KEY) == false)
							{
								municipalUnit	unit	=	new Select().from(municipalUnit.class).executeSingle();
					
								SharedPreferences.Editor	ed = prefs.edit();
								ed.putString(SELECTED_MUNICIPAL_KEY,unit.oktmo.toString());
								ed.commit();
								
								_activeMunicipalUnit	=	unit;
								districtText.setText(unit.name);
							}
							
							// Covers a key that was stored earlier but matched no row in onCreate,
							// which can match now that the unit download has filled the table.
							if	(_activeMunicipalUnit	==	null)
							{
								String	districtKey	=	prefs.getString(SELECTED_MUNICIPAL_KEY,"");
								_activeMunicipalUnit	=	new Select().from(municipalUnit.class).where("cl_oktmo=?", districtKey).executeSingle();
							}
							
							FetchHousesForMunicipalUnit();// По всем выбранным программам
						}
						
						@Override public void onRequestNotFound()
						{
						}
						
						@Override public void onRequestFailure(SpiceException exception)
						{
						}
					});
			}
		});
		
		// The filter panel starts hidden; the filter button toggles it and the apply button hides
		// it again.
		filterLayout.setVisibility(View.GONE);
		
		try
		{
			// The template is read from assets into _mapData, which stays the empty string if
			// opening fails.
			InputStream is = getActivity().getAssets().open("mapTemplate.html");
			_mapData = iStreamToString(is);
			
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return	v;
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		spiceManager.start(getActivity());
		
		// The key is re-read each time the fragment is shown, so a choice made in
		// DistrictsActivity takes effect here; a key with no matching row replaces the current
		// unit with null.
		String	districtKey = getActivity().getSharedPreferences(getActivity().getPackageName(),Context.MODE_PRIVATE).getString(SELECTED_MUNICIPAL_KEY,"");
		if	(districtKey.length() > 0)
			_activeMunicipalUnit	=	new Select().from(municipalUnit.class).where("cl_oktmo=?", districtKey).executeSingle();
			
		if	(_activeMunicipalUnit	!=	null)
			districtText.setText(_activeMunicipalUnit.name);
		
		_programmsAdapter.fetch();
		_programmsAdapter.notifyDataSetChanged();
		
		mapWeb.getSettings().setJavaScriptEnabled(true);
		
		mapWeb.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				Log.d("Mosreg",	"Url Loaded: " + url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				Log.d("ERROR",	description);
				// Only a 404 swaps in the bundled not-found page; other errors are just logged.
				if (errorCode == 404)
					view.loadUrl("file:///android_asset/Page_Not_found.html");
			}
		});
		
		// The where clause 1=1 selects every cached house, whatever its program or unit, so the
		// map starts from the whole cache.
		mapWeb.setHouses(new Select().from(house.class).where("1=1").execute());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		spiceManager.shouldStop();
	}
	
	class ProgrammsAdapter	extends	BaseAdapter
	{
		List<geoProgram>	_items;
		
		/**
		 * Replaces the list with all program rows ordered by cl_order; callers must follow it with
		 * notifyDataSetChanged for the list to redraw.
		 */
		void fetch()
		{
			_items	=	new Select().from(geoProgram.class).orderBy("cl_order").execute();
		}
		
		class Holder
		{
			TextView	name;
			ImageView	checkbox;
			View		colorbox;
		}

		@Override public int getCount()
		{
			return _items == null ? 0 : _items.size();
		}

		@Override public geoProgram getItem(int position)
		{
			return _items.get(position);
		}

		@Override public long getItemId(int position)
		{
			// Program ids arrive as strings, and the row id is their numeric value, so "12" gives
			// 12.
			return Long.parseLong(_items.get(position).id);
		}

		@SuppressLint("NewApi")
		@Override public View getView(int position, View convertView, ViewGroup parent)
		{
			// Holder pattern: child views are found once per inflated row and kept in its tag, so
			// recycled rows skip findViewById.
			Holder	h;
			if	(convertView == null)
			{
				convertView	=	getActivity().getLayoutInflater().inflate(R.layout.row_geoprogram, parent, false);
				h	=	new	Holder();
				
				h.name	=	(TextView)convertView.findViewById(R.id.name);
				h.checkbox	=	(ImageView)convertView.findViewById(R.id.imageView1);
				h.colorbox	=	convertView.findViewById(R.id.colorbox);
				
				convertView.setTag(h);
			}
			else
			{
				h	=	(Holder) convertView.getTag();
			}
			
			geoProgram	gp	=	getItem(position);
			h.name.setText(gp.name);
			Log.d("color",	String.format("%s", gp.color));
			// Color.parseColor throws IllegalArgumentException on text it cannot parse, such as a
			// code with surrounding spaces, hence the trim.
			int	color = Color.parseColor(gp.color.trim());
			h.colorbox.setBackgroundColor(color);
			
			// Both the drawable and the selected state are set from the stored flag on every bind,
			// so a recycled row never keeps the previous program's checkbox.
			boolean	isChecked = gp.selected == 1;
			if	(isChecked)
				h.checkbox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_on));
			else
				h.checkbox.setImageDrawable(getResources().getDrawable(R.drawable.checkbox_off));
			h.checkbox.setSelected(isChecked);
			
			return	convertView;
		}
		
	}

	/**
	 * Lists every cached unit by name; tapping one stores its oktmo under the shared key and
	 * closes the picker, and a tap whose name matches no row leaves the screen open.
	 */
	public static class DistrictsActivity extends ListActivity
	{
		@Override public void onCreate(Bundle bundle)
		{
			super.onCreate(bundle);

			List<municipalUnit> _items = new Select().from(municipalUnit.class).execute();
			String[]	values = new String[_items.size()];
			int			i = 0;
			for(municipalUnit m: _items)
			{
				values[i] = m.name;
				i++;
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, values);
			setListAdapter(adapter);

			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3)
			{
				// The unit is looked up again by its display name rather than by list position,
				// and a single row is taken.
				municipalUnit unit = new Select().from(municipalUnit.class).where("cl_name=?", getListAdapter().getItem(arg2)).executeSingle();
				if	(unit != null)
				{
					SharedPreferences	prefs = getSharedPreferences(getPackageName(),Context.MODE_PRIVATE);
					SharedPreferences.Editor	edit = prefs.edit();
					edit.putString(SELECTED_MUNICIPAL_KEY, unit.oktmo.toString());
					edit.commit();
					
					finish();
				}
			}
		});
		}
	}
	
	public static class districtGeoDataRequest_response
	{
		public house[] houses;
	}
	
	/**
	 * One request per program id; the district is read from the fragment's active unit when the
	 * request runs, not when it is created.
	 */
	class districtGeoDataRequest extends SpringAndroidSpiceRequest<house[]>
	{
		String _program_id;
		
		public districtGeoDataRequest(String program_id, Class<house[]> clazz)
		{
			super(clazz);
			_program_id = program_id;
		}

		@Override public house[] loadDataFromNetwork() throws Exception
		{
			// The oktmo Long fills %d, and 0 is sent when no unit is active.
			String	url	=	String.format(Locale.getDefault(), "http://api.example/site/gdata.php?QUERY=districtGeoData&programs=%s&district=%d",
						_program_id,
						_activeMunicipalUnit == null ? 0	: _activeMunicipalUnit.oktmo);
			
			HttpClient	httpclient	=	new DefaultHttpClient();
			HttpResponse response = httpclient.execute(new HttpGet(url));
			StatusLine statusLine = response.getStatusLine();
			house[]	result	=	null;
			// Any status other than 200 closes the response content and throws an IOException
			// carrying the reason phrase, which fails the request.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK)
			{
			    ByteArrayOutputStream out = new ByteArrayOutputStream();
			    response.getEntity().writeTo(out);
			    httpclient.getConnectionManager().shutdown();
			    String	responseString = out.toString();
			    out.close();
			    JSONObject	respObject	= new JSONObject(responseString);
			    JSONArray houses = respObject.optJSONArray("houses");
			    
				ActiveAndroid.beginTransaction();
				result	=	new house[houses.length()];
				StringBuilder	bldr	=	new StringBuilder();
				try
				{
					for(int i = 0; i < houses.length(); i++)
					{
						JSONObject	obj	=	houses.getJSONObject(i);
						house		h	=	new house();
						h.id		=	obj.getLong("id");
						h.address	=	obj.getString("address");
						h.geo		=	obj.getString("geo");
						
						// The builder is cleared per house, and a comma goes before every id but
						// the first, so ["3","7"] becomes "3,7" and an empty array gives "".
						JSONArray	programs	=	obj.getJSONArray("programs");
						bldr.delete(0, bldr.length());
						for(int j = 0; j < programs.length(); j++)
						{
							if	(bldr.length() > 0)
								bldr.append(",");
							bldr.append(programs.getString(j));
						}
						
						h.programs	=	bldr.toString();
						// Houses are saved inside one transaction, and the REPLACE conflict on
						// cl_id overwrites a house already cached under the same id.
						h.save();
						result[i]	=	h;
					}
					ActiveAndroid.setTransactionSuccessful();
				}
				finally
				{
					ActiveAndroid.endTransaction();
				}
			}
			else
			{
			    //Closes the connection.
			    response.getEntity().getContent().close();
			    throw new IOException(statusLine.getReasonPhrase());
			}
			
			return result;
		}
	}
	
	class districtGeoDataRequestListener implements PendingRequestListener<house[]>
    {
		@Override public void onRequestNotFound()
		{
		}

		@Override public void onRequestFailure(SpiceException exception )
			{
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onRequestSuccess(house[] result)
		{
			List<geoProgram> gp = new Select().from(geoProgram.class).where("cl_selected=1").execute();

			// Merges without duplicates by id, so a house found under two selected programs
			// appears once; with cached ids 5 and 6 and a result of 6 and 7, the list becomes 5,
			// 6, 7.
			for (house h : result)
			{
				boolean	known	=	false;
				for (Model m : _fetchedHouses)
					known	|=	((house) m).id.equals(h.id);
				if	(!known)
					_fetchedHouses.add(h);
			}
			// The map gets the whole merged list on every response, so it grows as each program's
			// request completes.
			mapWeb.setHouses(_fetchedHouses);
			mapWeb.UpdateContent();
		}
	}
	
	
	/**
	 * The merged list is cleared first, then one request is issued per selected program; with no
	 * program selected nothing is requested and the map is not updated.
	 */
	void FetchHousesForMunicipalUnit()
	{
		List<geoProgram> gp = new Select().from(geoProgram.class).where("cl_selected=1").execute();
		_fetchedHouses.clear();
		for(geoProgram g: gp)
		{
			spiceManager.execute(new districtGeoDataRequest(g.id, null), _districtGeoDataRequestListener);
		}
	}
	
	/**
	 * Downloads all municipal units and saves them in one transaction; it returns null because
	 * callers re-read the table instead of using the result.
	 */
	class municipalUnitsRequest extends SpringAndroidSpiceRequest<Object>
	{
		class response
		{
			public municipalUnit[] data;
		}

		public municipalUnitsRequest(Class<Object> clazz)
		{
			super(clazz);
		}

		@Override public Object loadDataFromNetwork() throws Exception
		{
			String	url	=	String.format(Locale.getDefault(), "http://api.example/site/gdata.php?QUERY=municipalUnits");
			municipalUnit[] r = getRestTemplate().getForObject(url, municipalUnit[].class);
	
			// A null body skips the transaction, leaving the cached units as they were.
			if	(r != null)
			{
				ActiveAndroid.beginTransaction();
				try
				{
					for(municipalUnit u: r)
					{
						u.save();
					}
					
					ActiveAndroid.setTransactionSuccessful();
				}
				finally
				{
					ActiveAndroid.endTransaction();
				}
			}
			return	null;
		}
	}
}
