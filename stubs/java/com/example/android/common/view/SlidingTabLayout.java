// Stand-in for the SlidingTabLayout sample class (not served by any registry here): one tab per
// page title of the ViewPager's adapter; a tap selects that page, and the selected tab is drawn in
// the TabColorizer's indicator colour.
package com.example.android.common.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {
	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getBackgroundColor(int position);

		int getTextColor(int position);

		int getDividerColor(int position);
	}

	private final LinearLayout mTabStrip;
	private ViewPager mViewPager;
	private TabColorizer mColorizer;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		mTabStrip = new LinearLayout(context);
		addView(mTabStrip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		mColorizer = colorizer;
		updateTabs();
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		mTabStrip.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.rightMargin = 1;
			mTabStrip.addView(tab, params);
		}
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateTabs();
				View tab = mTabStrip.getChildAt(position);
				if (tab != null)
					scrollTo(tab.getLeft(), 0);
			}
		});
		updateTabs();
	}

	private void updateTabs() {
		if (mViewPager == null || mColorizer == null)
			return;
		int selected = mViewPager.getCurrentItem();
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			TextView tab = (TextView) mTabStrip.getChildAt(i);
			// The selected tab's whole background takes the indicator colour here, whereas the
			// sample class draws the indicator as a bar beneath the selected tab.
			tab.setBackgroundColor(i == selected ? mColorizer.getIndicatorColor(i) : mColorizer.getBackgroundColor(i));
			tab.setTextColor(mColorizer.getTextColor(i));
			tab.setSelected(i == selected);
		}
		mTabStrip.setBackgroundColor(mColorizer.getDividerColor(selected));
	}
}
