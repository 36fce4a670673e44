/*
 * Builds the home tab: the main menu inside a NavigationFragment and, in layouts that have a
 * detail pane, that pane plus a contact form switched by a button. While the pane exists the
 * fragment registers with BigContentHandler, following the resume and pause lifecycle, so
 * handleFragment places content opened from the menu in that pane. Back presses go to the menu's
 * navigation stack.
 */
package com.sytavex.srogen;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class FragmentRootTitle extends EKFragment implements BigContentHandler.Listener{
	
	NavigationFragment _leftPane;
	View _rightPane = null;
	
	@Override
	public String tabbarTitle() {
		return "\u00d0\u201c\u00d0\u00bb\u00d0\u00b0\u00d0\u00b2\u00d0\u00bd\u00d0\u00b0\u00d1\ufffd";
	}

	@Override
	public int tabbarIcon() {
		return R.drawable.home;
	}

	@Override
	public int tabbarIconSelected() {
		return R.drawable.home_f;
	}

	@Override
	public boolean onBackPressed() {
		return _leftPane.onBackPressed();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if (_rightPane != null)
			BigContentHandler.RegisterHandler(this);			
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if (_rightPane != null)
			BigContentHandler.UnregisterHandler(this);		
	}
	
	/**
	 * Tracks the contact form's visibility for the toggle button; it starts false to match the
	 * form being hidden in onCreateView.
	 */
	boolean _contacts_visible = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View root_view = inflater.inflate(R.layout.fragment_title, null);

		_leftPane = new NavigationFragment(new FragmentTitle());
		getActivity().getSupportFragmentManager().
			beginTransaction().
			replace(R.id.main_menu_placeholder, _leftPane).commit();
		
		_rightPane = root_view.findViewById(R.id.big_data_browser);
		if (_rightPane != null) 
		{
			BigContentHandler.RegisterHandler(this);
						
			// The contact form and its toggle are set up only in layouts with the detail pane; the
			// form starts hidden, and its content fragment is installed once here.
			final RelativeLayout contact_us_form = (RelativeLayout)root_view.findViewById(R.id.contact_us_form);
			contact_us_form.setVisibility(View.INVISIBLE);
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.contact_us_form, new FragmentContactUs()).commit();
			ImageButton toggle_contacts = (ImageButton)root_view.findViewById(R.id.show_contact_us);
			if (toggle_contacts != null){
				toggle_contacts.setOnClickListener(new View.OnClickListener(){
					@SuppressLint("NewApi")
					@Override
					public void onClick(View v) {
						if (_contacts_visible == false){
							contact_us_form.setVisibility(View.VISIBLE);								
							_contacts_visible = true;
						}
						else{
							contact_us_form.setVisibility(View.INVISIBLE);
							_contacts_visible = false;
						}
					}				
				});
			}
		}
		return root_view;
	}

	/**
	 * BigContentHandler calls this while the fragment is registered; each call replaces the pane's
	 * current fragment and returns true to report that it was handled.
	 */
	@Override
	public boolean handleFragment(EKFragment fragment) {
		getActivity().getSupportFragmentManager().
			beginTransaction().
			replace(R.id.big_data_browser, fragment).commit();
		return true;		
	}
	
}
