/*
 * Builds the profile screen: a vertical list of eight tappable rows and a logout button, where
 * each row opens a content fragment for one server path. Most rows create a FragmentAbout, or its
 * Templater subclass, from a URL, a cache name, an HtmlExtractor and a title. The three extractors
 * defined here fill HTML templates from the assets by replacing placeholder tokens with values
 * from the JSON response. Every opener first hands its fragment to BigContentHandler and pushes it
 * onto _navigationFragment only when that call returns false. The extractors share _assets, which
 * onCreateView sets, and logout removes the saved credentials before it notifies the listener.
 */
package com.sytavex.srogen;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentProfile extends EKFragment {
	/**
	 * Asset manager for the HTML templates. It stays null until onCreateView runs, so a response
	 * can only be processed by the extractors after the view has been created.
	 */
	AssetManager _assets = null;
	
	/**
	 * Set by the owner through setOnLoginListener. Only onLogout is called here, and a null
	 * listener just skips that notification.
	 */
	FragmentProfileLogin.onLoginListener _listener;
	
	public void setOnLoginListener(final FragmentProfileLogin.onLoginListener listener)
	{
		_listener = listener;
	}
	
	public void onAbout()
	{
		// No entry template is passed, so Templater.downloadDone parses the response as one JSON
		// object and fills profile_about.html through setResponse.
		EKFragment fragment = new Templater("/profile/index.php", "about", FragmentAbout.DefaultExtractor(), "profile_about.html", null, "\u00d0\u017e\u00d1\u20ac\u00d0\u00b3\u00d0\u00b0\u00d0\u00bd\u00d0\u00b8\u00d0\u00b7\u00d0\u00b0\u00d1\u2020\u00d0\u00b8\u00d1\ufffd");
		
		// A true result from handleBigContent pushes nothing here; only false puts the fragment on
		// the navigation stack.
		if(!BigContentHandler.handleBigContent(fragment))
			_navigationFragment.pushFragment(fragment);
	}
	
	public void onStrahovanie()
	{
		// Follows the same single-object path as onAbout, with the insurance URL, cache name and
		// profile_strahovanie.html.
		EKFragment fragment = new Templater("/profile/insurance.php", "strahovanie", FragmentAbout.DefaultExtractor(), "profile_strahovanie.html", null, "\u00d0\u00a1\u00d1\u201a\u00d1\u20ac\u00d0\u00b0\u00d1\u2026\u00d0\u00be\u00d0\u00b2\u00d0\u00b0\u00d0\u00bd\u00d0\u00b8\u00d0\u00b5");
		
		if(!BigContentHandler.handleBigContent(fragment))
			_navigationFragment.pushFragment(fragment);
	}
	
	public void onFees()
	{
		// With bill_template.html as the entry template, downloadDone parses the response as a
		// JSON array and calls setArray with both templates.
		EKFragment fragment = new Templater("/profile/bills.php", "bills", FragmentAbout.DefaultExtractor(), "bills_template.html", "bill_template.html", "\u00d0\u017e\u00d0\u00bf\u00d0\u00bb\u00d0\u00b0\u00d1\u201a\u00d0\u00b0 \u00d0\u00b8 \u00d0\u00b2\u00d0\u00b7\u00d0\u00bd\u00d0\u00be\u00d1\ufffd\u00d1\u2039");

		if(!BigContentHandler.handleBigContent(fragment))
			_navigationFragment.pushFragment(fragment);
	}
	
	public void onCertificates()
	{
		// Takes the array path like onFees, so the response must be a JSON array. Otherwise the
		// JSONException is printed and nothing is set.
		EKFragment fragment = new Templater("/profile/certificates.php", "certificates", FragmentAbout.DefaultExtractor(), "certificates_template.html", "certificate_template.html", "\u00d0\u00a1\u00d0\u00bf\u00d0\u00b8\u00d1\ufffd\u00d0\u00be\u00d0\u00ba \u00d1\ufffd\u00d0\u00b2\u00d0\u00b8\u00d0\u00b4\u00d0\u00b5\u00d1\u201a\u00d0\u00b5\u00d0\u00bb\u00d1\u0152\u00d1\ufffd\u00d1\u201a\u00d0\u00b2");

		if(!BigContentHandler.handleBigContent(fragment))
			_navigationFragment.pushFragment(fragment);
	}
	
	/**
	 * Builds the reports page. Each item of response is a JSON object whose first key and its
	 * string value fill one copy of report_template.html, and the joined copies replace
	 * __CONTENT__ in reports_template.html.
	 */
	FragmentAbout.HtmlExtractor _reportsExtractor = new FragmentAbout.HtmlExtractor() {

		@Override
		public String getContentFromResponse(JSONObject aobj)
				throws JSONException {
			
			
			try {
				InputStream inputStream = _assets.open("report_template.html");
				// readLine drops the line breaks, so the template's lines are joined into a single
				// line of HTML.
				BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					sb.append(line);
				}
				r.close();
				
				String report_template = sb.toString();
				
				JSONArray list = aobj.getJSONArray("response");
				
				String content = "";
				for(int i=0; i<list.length(); ++i)
				{
					JSONObject report = list.getJSONObject(i);
					
					String report_ = report_template;
					
					// Only one key per entry is used, the first the iterator yields; any other
					// keys in the object are ignored. For example, {"A":"1"} turns __key__ into A
					// and __value__ into 1.
					String key = report.keys().next();
					
					report_ = report_.replace("__key__", key);
					report_ = report_.replace("__value__", report.getString(key));
					
					content += report_;
				}
				
				inputStream = _assets.open("reports_template.html");
				r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				sb = new StringBuilder();
				while ((line = r.readLine()) != null) {
					sb.append(line);
				}
				r.close();
				
				report_template = sb.toString();
				
				report_template = report_template.replace("__CONTENT__", content);
				
				return report_template;
				
			} catch (IOException e) {
				// If an asset cannot be read, the trace is printed and null is returned instead of
				// HTML.
				e.printStackTrace();
			}
			return null;
		}
	};
	
	public void onReports()
	{
		EKFragment fragment = new FragmentAbout("/profile/report.php", "reports", _reportsExtractor, "\u00d0\u017e\u00d1\u201a\u00d1\u2021\u00d0\u00b5\u00d1\u201a\u00d1\u2039");
		
		if(!BigContentHandler.handleBigContent(fragment))
			_navigationFragment.pushFragment(fragment);
	}
	
	/**
	 * Builds the disciplinary page from response. When SolutionADK is absent or empty, it returns
	 * a fixed text without any template; otherwise it fills punishments_template.html with two
	 * names, the solution text and a list of control dates.
	 */
	FragmentAbout.HtmlExtractor _punishmentExtractor = new FragmentAbout.HtmlExtractor() {
		
		@Override
		public String getContentFromResponse(JSONObject aobj) throws JSONException {
		
			JSONObject resp = aobj.getJSONObject("response");

			String solutionADK = "";
			if(resp.has("SolutionADK")) solutionADK = resp.getString("SolutionADK");
			
			// The has() check makes the key optional, so a missing key and an empty value both
			// reach this early return.
			if(solutionADK.length()==0) return "\u00d0\u2019\u00d1\ufffd\u00d0\u00b5 \u00d1\u2026\u00d0\u00be\u00d1\u20ac\u00d0\u00be\u00d1\u02c6\u00d0\u00be.";
			
			JSONArray control;
			// control is optional; without it the loop runs zero times and __dates__ is replaced
			// by an empty string.
			if(resp.has("control"))
				control = resp.getJSONArray("control");
			else
				control = new JSONArray();
			
			String dates = "";
			for(int i=0; i<control.length(); ++i)
			{
				JSONObject date = control.getJSONObject(i);
				// Each entry adds one li item, in array order, holding year and month separated by
				// a space. Both keys are required, and a missing one throws JSONException to the
				// caller.
				dates += String.format("<li>%s %s</li>", date.getString("year"), date.getString("month"));
			}
			
			try {
				InputStream inputStream = _assets.open("punishments_template.html");
				BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					sb.append(line);
				}
				r.close();
				
				String html = sb.toString();
				
				// solutionadk_name and control_name are read with getString, so a response lacking
				// either one throws JSONException instead of returning HTML.
				html = html.replace("__solutionadk_name__", resp.getString("solutionadk_name"));
				html = html.replace("__control_name__", resp.getString("control_name"));
				html = html.replace("__solution_adk__", solutionADK);
				html = html.replace("__dates__", dates);
				
				return html;
				
			} catch (IOException e) {
			}
			// Reached only when the template asset cannot be read; that IOException is dropped
			// without printing a trace.
			return null;
		}
	};
	
	public void onPunishment()
	{
		EKFragment fragment = new FragmentAbout("/profile/disciplinary.php", "punishment", _punishmentExtractor, "\u00d0\u0153\u00d0\u00b5\u00d1\u20ac\u00d1\u2039 \u00d0\u00b2\u00d0\u00be\u00d0\u00b7\u00d0\u00b4\u00d0\u00b5\u00d0\u00b9\u00d1\ufffd\u00d1\u201a\u00d0\u00b2\u00d0\u00b8\u00d1\ufffd");
		
		if(!BigContentHandler.handleBigContent(fragment))
			_navigationFragment.pushFragment(fragment);
	}
	
	/**
	 * Builds the meetings page from response.list. Each entry fills meeting_template.html with its
	 * name and text, and the joined entries plus the optional desc fill meetings_template.html.
	 */
	FragmentAbout.HtmlExtractor _meetingExtractor = new FragmentAbout.HtmlExtractor() {

		@Override
		public String getContentFromResponse(JSONObject aobj)
				throws JSONException {
			
			
			try {
				InputStream inputStream = _assets.open("meeting_template.html");
				BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					sb.append(line);
				}
				r.close();
				
				String meeting_template = sb.toString();
				
				JSONArray list = aobj.getJSONObject("response").getJSONArray("list");
				
				String content = "";
				for(int i=0; i<list.length(); ++i)
				{
					JSONObject meeting = list.getJSONObject(i);
					
					String meeting_ = null;
					// The presence of file only selects the link form; the href itself comes from
					// link, so such an entry must also carry link and name or getString throws.
					if(meeting.has("file"))
						meeting_ = meeting_template.replace("__name__", String.format("<a href=\"%s\">%s</a>", meeting.getString("link"), meeting.getString("name")));
					else
						meeting_ = meeting_template.replace("__name__", meeting.getString("name"));
					
					meeting_ = meeting_.replace("__text__", meeting.getString("text"));
					
					content += meeting_;
				}
				
				inputStream = _assets.open("meetings_template.html");
				r = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
				sb = new StringBuilder();
				while ((line = r.readLine()) != null) {
					sb.append(line);
				}
				r.close();
				
				String html = sb.toString();
				
				String desc = "";
				// desc is optional and becomes an empty string when absent, so the __desc__ token
				// is replaced either way.
				if(aobj.getJSONObject("response").has("desc"))
					desc = aobj.getJSONObject("response").getString("desc");
				
				html = html.replace("__desc__", desc);
				html = html.replace("__CONTENT__", content);
				
				return html;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	};
	
	public void onMeeting()
	{
		EKFragment fragment = new FragmentAbout("/profile/materials.php", "meeting", _meetingExtractor, "\u00d0\u017e\u00d0\u00b1\u00d1\u2030\u00d0\u00b5\u00d0\u00b5 \u00d1\ufffd\u00d0\u00be\u00d0\u00b1\u00d1\u20ac\u00d0\u00b0\u00d0\u00bd\u00d0\u00b8\u00d0\u00b5");
		
		if(!BigContentHandler.handleBigContent(fragment))
			_navigationFragment.pushFragment(fragment);
	}
	
	public void onContactUs()
	{
		EKFragment fragment = new FragmentContactUs();
		
		if(!BigContentHandler.handleBigContent(fragment))
			_navigationFragment.pushFragment(fragment);
	}
	
	/**
	 * Inflates one row_layout per menu entry without a parent, sets its title and puts the click
	 * listener on the whole row; the caller adds the row to the list.
	 */
	View getRow(final String title, View.OnClickListener listener)
	{
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View row = inflater.inflate(R.layout.row_layout, null);
		TextView tv = (TextView)row.findViewById(R.id.title);
		tv.setText(title);
		row.setOnClickListener(listener);
		
		return row;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root_view = inflater.inflate(R.layout.fragment_profile, null);
		
		// Rows appear in the order they are added below, and each listener only forwards to its
		// matching on method.
		LinearLayout list = (LinearLayout)root_view.findViewById(R.id.listView);
		
		list.addView(getRow("\u00d0\u017e\u00d1\u20ac\u00d0\u00b3\u00d0\u00b0\u00d0\u00bd\u00d0\u00b8\u00d0\u00b7\u00d0\u00b0\u00d1\u2020\u00d0\u00b8\u00d1\ufffd", new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onAbout();
			}
			
		}));

		list.addView(getRow("\u00d0\u00a1\u00d1\u201a\u00d1\u20ac\u00d0\u00b0\u00d1\u2026\u00d0\u00be\u00d0\u00b2\u00d0\u00b0\u00d0\u00bd\u00d0\u00b8\u00d0\u00b5", new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onStrahovanie();
			}
			
		}));

		list.addView(getRow("\u00d0\u017e\u00d0\u00bf\u00d0\u00bb\u00d0\u00b0\u00d1\u201a\u00d0\u00b0 \u00d0\u0161\u00d0\u00a4 \u00d0\u00b8 \u00d0\u00a7\u00d0\u00bb\u00d0\u00b5\u00d0\u00bd\u00d1\ufffd\u00d0\u00ba\u00d0\u00b8\u00d1\u2026 \u00d0\u00b2\u00d0\u00b7\u00d0\u00bd\u00d0\u00be\u00d1\ufffd\u00d0\u00be\u00d0\u00b2", new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onFees();
			}
			
		}));

		list.addView(getRow("\u00d0\u00a1\u00d0\u00b2\u00d0\u00b8\u00d0\u00b4\u00d0\u00b5\u00d1\u201a\u00d0\u00b5\u00d0\u00bb\u00d1\u0152\u00d1\ufffd\u00d1\u201a\u00d0\u00b2\u00d0\u00b0", new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onCertificates();
			}
			
		}));

		list.addView(getRow("\u00d0\u017e\u00d1\u201a\u00d1\u2021\u00d0\u00b5\u00d1\u201a\u00d1\u2039", new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onReports();
			}
			
		}));

		list.addView(getRow("\u00d0\u0153\u00d0\u00b5\u00d1\u20ac\u00d1\u2039 \u00d0\u00b4\u00d0\u00b8\u00d1\ufffd\u00d1\u2020\u00d0\u00b8\u00d0\u00bf\u00d0\u00bb\u00d0\u00b8\u00d0\u00bd\u00d0\u00b0\u00d1\u20ac\u00d0\u00bd\u00d0\u00be\u00d0\u00b3\u00d0\u00be \u00d0\u00b2\u00d0\u00be\u00d0\u00b7\u00d0\u00b4\u00d0\u00b5\u00d0\u00b9\u00d1\ufffd\u00d1\u201a\u00d0\u00b2\u00d0\u00b8\u00d1\ufffd", new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onPunishment();
			}
			
		}));

		list.addView(getRow("\u00d0\u017e\u00d0\u00b1\u00d1\u2030\u00d0\u00b5\u00d0\u00b5 \u00d1\ufffd\u00d0\u00be\u00d0\u00b1\u00d1\u20ac\u00d0\u00b0\u00d0\u00bd\u00d0\u00b8\u00d0\u00b5", new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onMeeting();
			}
			
		}));

		list.addView(getRow("\u00d0\u00a1\u00d0\u00b2\u00d1\ufffd\u00d0\u00b7\u00d1\u0152 \u00d1\ufffd \u00d0\u00bf\u00d0\u00b0\u00d1\u20ac\u00d1\u201a\u00d0\u00bd\u00d0\u00b5\u00d1\u20ac\u00d1\ufffd\u00d1\u201a\u00d0\u00b2\u00d0\u00be\u00d0\u00bc", new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				onContactUs();
			}
			
		}));
		
		View logout = root_view.findViewById(R.id.logout_button);
		logout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Uses the preferences file named after the package, the same one
				// FragmentProfileLogin writes login and password to. Each removal is committed
				// synchronously before the listener runs.
				SharedPreferences pref = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
				pref.edit().remove("login").commit();
				pref.edit().remove("password").commit();
				
				if(null!=_listener)
				{
					_listener.onLogout();
				}
			}
		});
						
		// Assigned last; the extractors read it only when a response arrives, which is after this
		// view exists.
		_assets = getActivity().getAssets();
		
		return root_view;
	}
	
	@Override
	public String tabbarTitle() {
		return "\u00d0\u0161\u00d0\u00b0\u00d0\u00b1\u00d0\u00b8\u00d0\u00bd\u00d0\u00b5\u00d1\u201a";
	}
	
	@Override
	public int tabbarIcon() {
		return 0;
	}
	
	// Renders the JSON response through HTML templates; with an entry template the response is a list of entries.
	static class Templater extends FragmentAbout
	{
		protected String _templatePath;
		protected String _entryTemplatePath;
		
		public Templater(final String url, final String cache, HtmlExtractor anExtractor, final String templatePath, final String entryTemplate, final String aTitle)
		{
			super(url, cache, anExtractor, aTitle);
			_templatePath = templatePath;
			_entryTemplatePath = entryTemplate;
		}
		
		/**
		 * Renders the downloaded content through WebViewTemplater. With null content nothing
		 * happens, and parse or template read errors are printed rather than rethrown.
		 */
		@Override
		public void downloadDone(boolean cached) {
			
			if(_responseContent!=null){
				// _web must be a WebViewTemplater here, or this cast throws ClassCastException.
				WebViewTemplater tmplater = (WebViewTemplater)_web;
				try {
					// A non-null entry template decides the shape of the response: an array of
					// entries for list pages, a single object otherwise.
					if(_entryTemplatePath!=null)
						tmplater.setArray(new JSONArray(_responseContent), _templatePath, _entryTemplatePath);
					else
						tmplater.setResponse(new JSONObject(_responseContent), _templatePath);
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
