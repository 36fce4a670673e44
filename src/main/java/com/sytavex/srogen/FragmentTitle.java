/*
 * Builds the home menu as a list of rows, each holding a title and a click handler that opens a
 * section. Pages built with FragmentAbout are first offered to BigContentHandler so a detail pane
 * can show them, and are pushed onto the navigation stack when it declines. The news, urgent-info
 * and registry lists always go straight onto the stack. News and urgent info both use FragmentNews
 * but with different endpoints and cache keys.
 */
package com.sytavex.srogen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FragmentTitle extends EKFragment {

	
	/**
	 * Inflates one row, sets its title and attaches the listener to the whole row, so a tap
	 * anywhere on the row runs the action.
	 */
	View getRow(String title, View.OnClickListener listener){
		LayoutInflater inflater = (LayoutInflater)getActivity().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		View row = inflater.inflate(R.layout.row_layout, null);
		
		TextView tv = (TextView)row.findViewById(R.id.title);
		tv.setText(title);
		
		row.setOnClickListener(listener);
		return row;
	}
	
	public void onPartnerstve(View v){
		// Unlike the registry detail pages, this passes a relative path rather than a
		// host-prefixed URL, along with the default extractor.
		EKFragment aNewFragment = new FragmentAbout(
				"/o_partnerstve",
				"o_partnerstve",
				FragmentAbout.DefaultExtractor(),
				"\u00d0\u017e \u00d0\u00bf\u00d0\u00b0\u00d1\u20ac\u00d1\u201a\u00d0\u00bd\u00d0\u00b5\u00d1\u20ac\u00d1\ufffd\u00d1\u201a\u00d0\u00b2\u00d0\u00b5");
				
		if (!BigContentHandler.handleBigContent(aNewFragment))
			_navigationFragment.pushFragment(aNewFragment);
	}
	
	public void onNews(View v){
		// The second argument is the list's cache key: "news" here and "srochno" for urgent info.
		_navigationFragment.pushFragment(
				new FragmentNews(Settings.getHost()+"/news/index2.php","news","\u00d0\ufffd\u00d0\u00be\u00d0\u00b2\u00d0\u00be\u00d1\ufffd\u00d1\u201a\u00d0\u00b8")
			);
	}
	
	
	public void onUrgentInfo(View v){
		_navigationFragment.pushFragment(
			new FragmentNews(Settings.getHost()+"/news/srochno.php","srochno","\u00d0\u00a1\u00d1\u20ac\u00d0\u00be\u00d1\u2021\u00d0\u00bd\u00d0\u00b0\u00d1\ufffd \u00d0\u00b8\u00d0\u00bd\u00d1\u201e\u00d0\u00be\u00d1\u20ac\u00d0\u00bc\u00d0\u00b0\u00d1\u2020\u00d0\u00b8\u00d1\ufffd")
		);
	}

	public void onHead(View v){
		_navigationFragment.pushFragment(new FragmentHead());
	}

	public void onRegistry(View v){
		// This is the registry root URL; tapping an entry there requests the same "/reestr2" path
		// with the entry's id appended.
		_navigationFragment.pushFragment(
				new FragmentRegistry(Settings.getHost()+"/reestr2","registry")
				);
	}
	
	public void onContacts(View v){
		EKFragment aNewFragment = new FragmentAbout(
				"/contacts",
				"contacts",
				FragmentAbout.DefaultExtractor(),
				"\u00d0\u0161\u00d0\u00be\u00d0\u00bd\u00d1\u201a\u00d0\u00b0\u00d0\u00ba\u00d1\u201a\u00d1\u2039");
				
		if (!BigContentHandler.handleBigContent(aNewFragment))
			_navigationFragment.pushFragment(aNewFragment);
	}
	
	
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
			Bundle savedInstanceState) {
		
		View root_view = inflater.inflate(R.layout.fragment_title_menu, null);
		
		LinearLayout list = (LinearLayout)root_view.findViewById(R.id.listView);
		
		// Rows appear in the order they are added, and each listener forwards to its public
		// handler, so those actions can also be invoked directly with a View.
		list.addView(getRow("\u00d0\u017e \u00d0\u00bf\u00d0\u00b0\u00d1\u20ac\u00d1\u201a\u00d0\u00bd\u00d0\u00b5\u00d1\u20ac\u00d1\ufffd\u00d1\u201a\u00d0\u00b2\u00d0\u00b5",new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPartnerstve(v);
			}
		}));
		
		list.addView(getRow("\u00d0\ufffd\u00d0\u00be\u00d0\u00b2\u00d0\u00be\u00d1\ufffd\u00d1\u201a\u00d0\u00b8",new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNews(v);
			}
		}));
		
		list.addView(getRow("\u00d0\u00a1\u00d1\u20ac\u00d0\u00be\u00d1\u2021\u00d0\u00bd\u00d0\u00b0\u00d1\ufffd \u00d0\u00b8\u00d0\u00bd\u00d1\u201e\u00d0\u00be\u00d1\u20ac\u00d0\u00bc\u00d0\u00b0\u00d1\u2020\u00d0\u00b8\u00d1\ufffd",new View.OnClickListener() {
			@Override public void onClick(View v) {
				onUrgentInfo(v);
			}
		}));
		
		list.addView(getRow("\u00d0\u00a0\u00d1\u0192\u00d0\u00ba\u00d0\u00be\u00d0\u00b2\u00d0\u00be\u00d0\u00b4\u00d1\ufffd\u00d1\u201a\u00d0\u00b2\u00d0\u00be",new View.OnClickListener() {
			@Override public void onClick(View v) {
				onHead(v);
			}
		}));
		
		list.addView(getRow("\u00d0\u00a0\u00d0\u00b5\u00d0\u00b5\u00d1\ufffd\u00d1\u201a\u00d1\u20ac",new View.OnClickListener() {
			@Override public void onClick(View v) {
				onRegistry(v);
			}
		}));
		
		list.addView(getRow("\u00d0\u0161\u00d0\u00be\u00d0\u00bd\u00d1\u201a\u00d0\u00b0\u00d0\u00ba\u00d1\u201a\u00d1\u2039",new View.OnClickListener() {
			@Override public void onClick(View v) {
				onContacts(v);
			}
		}));
		
		// Uses the tab's own text as the navigation title.
		setTitle(tabbarTitle());
		
		return root_view;
	}

	@Override
	public String tabbarTitle() {
		return "\u00d0\u201c\u00d0\u00bb\u00d0\u00b0\u00d0\u00b2\u00d0\u00bd\u00d0\u00b0\u00d1\ufffd";
	}

	/**
	 * Returns 0, which FragmentTabs treats as having no icon and hides.
	 */
	@Override
	public int tabbarIcon() {
		return 0;
	}
}
