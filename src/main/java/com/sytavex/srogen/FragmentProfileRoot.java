/*
 * Builds the profile tab from a navigation stack holding the profile menu, an optional detail pane
 * for large content and an optional login overlay that covers the screen until a login is stored.
 * onCreateView inflates the layout, installs the child fragments and sets the overlay's visibility
 * from the "login" entry in the app's private preferences. LoginSucceded hides the overlay, and
 * onLogout shows it again and resets the login form. While the detail pane exists, the fragment
 * registers with BigContentHandler on create and resume and unregisters on pause, so
 * handleFragment can place content in that pane.
 */
package com.sytavex.srogen;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentProfileRoot extends EKFragment implements BigContentHandler.Listener, FragmentProfileLogin.onLoginListener{
	View loginLayout = null;
	FragmentProfileLogin loginFragment = null;
	View _rightPane = null;
	
	EKFragment rootcontroller;

	@Override
	public String tabbarTitle() {
		return "\u00d0\u0161\u00d0\u00b0\u00d0\u00b1\u00d0\u00b8\u00d0\u00bd\u00d0\u00b5\u00d1\u201a";
	}

	@Override
	public int tabbarIcon() {
		return R.drawable.profile;
	}

	@Override
	public int tabbarIconSelected() {
		return R.drawable.profile_f;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Registering again here pairs with the unregister in onPause; layouts without the detail
		// pane leave _rightPane null and never register.
		if (_rightPane != null)
			BigContentHandler.RegisterHandler(this);			
	}
	
	@Override
	public void onPause(){
		super.onPause();
		if (_rightPane != null)
			BigContentHandler.UnregisterHandler(this);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root,
			Bundle savedInstanceState) {		

		View root_view = inflater.inflate(R.layout.profile_root, null);

		View leftPane = root_view.findViewById(R.id.profile_menu);
		
		FragmentProfile profileFragment = new FragmentProfile();
		// Wrapping the menu in a NavigationFragment lets onBackPressed hand back presses to this
		// stack first.
		rootcontroller = new NavigationFragment(profileFragment);
		profileFragment.setOnLoginListener(this);
		
		getActivity().getSupportFragmentManager().
		beginTransaction().
		replace(R.id.profile_menu, rootcontroller).commit();
		
		_rightPane = root_view.findViewById(R.id.big_data_browser);
		if (_rightPane != null)
			BigContentHandler.RegisterHandler(this);
		
		// The overlay and loginFragment exist only in layouts that contain profile_login, which is
		// why onLogout returns early when loginLayout is null.
		loginLayout = root_view.findViewById(R.id.profile_login);
		if (loginLayout!=null){
			loginFragment = new FragmentProfileLogin();
			getActivity().getSupportFragmentManager().
				beginTransaction().
				replace(R.id.login_placeholder, loginFragment).commit();
			
			loginFragment.setOnLoginListener(this);
	
			// swallow clicks so they do not reach the views below the login overlay
			 loginLayout.setOnClickListener(new View.OnClickListener() {
				 @Override public void onClick(View v) {} });
		}
			
		SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getPackageName(),Activity.MODE_PRIVATE);
		// The overlay is shown when the "login" key is missing or holds an empty value, and hidden
		// for any stored non-empty login.
		if (loginLayout == null){
			// this layout has no login overlay
		}
		else if (!prefs.contains("login")){
			loginLayout.setVisibility(View.VISIBLE);
		}
		else
		{	
			String login = prefs.getString("login","");
			if(login.length()==0)
				loginLayout.setVisibility(View.VISIBLE);
			else 
				loginLayout.setVisibility(View.INVISIBLE);
		}
		
		return root_view;
	}

	@Override
	public boolean onBackPressed() {		
		return rootcontroller.onBackPressed();
	}

	@Override
	public void LoginSucceded() {
		loginLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * BigContentHandler calls this while the fragment is registered; each call replaces the pane's
	 * current content and returns true to report that the fragment was shown.
	 */
	@Override
	public boolean handleFragment(EKFragment fragment) {
		getActivity().getSupportFragmentManager().
			beginTransaction().
			replace(R.id.big_data_browser, fragment).commit();
		return true;		
	}

	@Override
	public void onLogout() {
		if (loginLayout == null)
			return;
		loginLayout.setVisibility(View.VISIBLE);
		loginFragment.reset();
	}

}
