package com.sytavex.srogen;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

/**
 * The partnership app's start: one FragmentTabs holding the home menu, branches, contact form and
 * profile tabs. Settings keeps its own default host.
 */
public class MainActivity extends FragmentActivity {
	FragmentTabs _tabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tabs are built anew on every create; saved fragments are not handed back, as they
		// take constructor arguments and could not be restored.
		super.onCreate(null);
		ArrayList<EKFragment> tabs = new ArrayList<EKFragment>();
		tabs.add(new FragmentRootTitle());
		tabs.add(new FragmentBranches());
		tabs.add(new FragmentContactUs());
		tabs.add(new FragmentProfileRoot());
		_tabs = new FragmentTabs();
		_tabs.setTabs(tabs);
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, _tabs).commit();
	}

	@Override
	public void onBackPressed() {
		// A press that no tab takes leaves the app (FragmentActivity's own onBackPressed would first
		// pop the entries NavigationFragment adds to the back stack).
		if (!_tabs.onBackPressed())
			finish();
	}
}
