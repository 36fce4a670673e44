/*
 * Implements a tab bar with one tab view per child fragment and shows the selected child in the
 * container2 area. setTabs stores the fragments and rebuilds the bar once the view exists, while
 * onCreateView rebuilds it if tabs were set earlier, so the two calls can come in either order.
 * updateUI tags each tab view with its index, and a click passes that tag to setTab. setTab clamps
 * the index, swaps the child fragment when the selection changes and restyles every icon. Back
 * presses go to the active child.
 */
package com.sytavex.srogen;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class FragmentTabs extends EKFragment {
	ArrayList<EKFragment> _fragments;		
	ViewGroup _tabbar;
	ViewGroup _viewContainer;
	/**
	 * -1 means no tab has been chosen yet; the first setTab call from updateUI clamps it to 0,
	 * which differs from the old value and so installs the first fragment.
	 */
	int _activeTabIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root_view = inflater.inflate(R.layout.fragment_tabs, null);
		_tabbar = (ViewGroup) root_view.findViewById(R.id.tabbar);
		_viewContainer = (ViewGroup) root_view.findViewById(R.id.container);

		if (_fragments != null)
			updateUI();

		return root_view;
	}

	/**
	 * Clamps the index to the range 0 to size-1, so with three tabs 5 becomes 2 and -1 becomes 0.
	 * The fragment transaction runs only when the clamped index differs from the previous one, so
	 * tapping the active tab only refreshes the icons.
	 */
	@SuppressLint("NewApi")
	void setTab(int tabIndex) {
		int oldTab = _activeTabIndex;
		_activeTabIndex = tabIndex;
		if (_activeTabIndex >= _fragments.size())
			_activeTabIndex = _fragments.size() - 1;
		if (_activeTabIndex < 0)
			_activeTabIndex = 0;

		if (_activeTabIndex >= 0 && oldTab != _activeTabIndex) {
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container2, _fragments.get(_activeTabIndex)).commit();
		}

		for (int i = 0; i < _fragments.size(); i++) {
			// Each tab view is found by the Integer tag set in updateUI, which equals its position
			// in the list.
			View tabView = _tabbar.findViewWithTag(i);
			if (tabView != null) {
				ImageView icon = (ImageView) tabView.findViewById(R.id.icon);
				if (icon != null) {
					int icon_res_id;

					if (i == _activeTabIndex)
						icon_res_id = _fragments.get(i).tabbarIconSelected();
					else
						icon_res_id = _fragments.get(i).tabbarIcon();

					// A resource id of 0 or less means the fragment has no icon, so the icon is
					// made invisible but keeps its space in the tab.
					if (icon_res_id > 0) {
						icon.setVisibility(View.VISIBLE);

						Drawable drawable = getActivity().getResources().getDrawable(icon_res_id);
						icon.setImageDrawable(drawable);

						// ViewPropertyAnimator is available from API 12 on
						if (Build.VERSION_CODES.HONEYCOMB_MR1 <= Build.VERSION.SDK_INT) {
							// The active icon animates to full size and opacity, and the others to
							// 80% scale and 70% opacity.
							float scale = 0.8f;
							if (i == _activeTabIndex)
								scale = 1.0f;

							icon.animate().scaleX(scale).setDuration(200).start();
							icon.animate().scaleY(scale).setDuration(300).start();
							icon.animate().alpha(i == _activeTabIndex ? 1f : 0.7f).setDuration(300).start();
						}
					} else
						icon.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	void updateUI() {
		_tabbar.removeAllViews();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		int i = 0;
		for (EKFragment fr : _fragments) {
			View tabView = inflater.inflate(R.layout.tab, null);
			ImageView icon = (ImageView) tabView.findViewById(R.id.icon);
			TextView title = (TextView) tabView.findViewById(R.id.title);

			int icon_res_id;

			if (i == _activeTabIndex)
				icon_res_id = fr.tabbarIconSelected();
			else
				icon_res_id = fr.tabbarIcon();

			String title_string = fr.tabbarTitle();

			if (icon_res_id > 0) {
				icon.setVisibility(View.VISIBLE);
				Drawable drawable = getActivity().getResources().getDrawable(icon_res_id);
				if (drawable != null)
					icon.setImageDrawable(drawable);
			} else
				icon.setVisibility(View.INVISIBLE);

			if (title_string != null)
				title.setText(title_string);
			else
				title.setText("");

			// Every tab gets the same layout weight of 1/size, for example 0.25 with four
			// fragments.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.f / _fragments.size());
			tabView.setLayoutParams(lp);

			tabView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int tabIndex = (Integer) v.getTag();
					setTab(tabIndex);
				}
			});
			tabView.setTag(i++);
			_tabbar.addView(tabView);
		}

		// The selection is applied only after all tabs exist, so setTab can find each one by its
		// tag; on the first build this installs the first fragment.
		setTab(_activeTabIndex);

	}

	@Override
	public int tabbarIcon() {
		return 0;
	}

	@Override
	public String tabbarTitle() {
		return null;
	}

	@Override
	public boolean onBackPressed() {
		return _fragments.get(_activeTabIndex).onBackPressed();
	}

	/**
	 * Copies the given fragments into _fragments, so later changes to the caller's list do not
	 * alter the tabs. If the view does not exist yet, onCreateView builds the bar later.
	 */
	void setTabs(ArrayList<EKFragment> fragments) {
		if (_fragments != null)
			_fragments.clear();
		else
			_fragments = new ArrayList<EKFragment>();
		_fragments.addAll(fragments);
		if (_tabbar != null)
			updateUI();
	}
}
