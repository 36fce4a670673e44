/*
 * Shows the app's sections as swipeable pages under a sliding tab strip. onCreate adds a
 * TabsFragment to the content view. That fragment fills the activity's Tabs list in its onCreate,
 * then in onCreateView binds a ViewPager to SectionsPagerAdapter and the pager to the tab strip.
 * The adapter, the fragment and the back handler share Tabs, where a page's position is its index.
 * Back presses go first to the visible page when it is a NavigationFragment.
 */
package dalleto.ru;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.android.common.view.SlidingTabLayout;
import com.sytavex.srogen.FragmentAbout;
import com.sytavex.srogen.FragmentNews;
import com.sytavex.srogen.NavigationFragment;
import com.sytavex.srogen.Settings;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity
{

	/**
	 * Assigned in TabsFragment.onCreateView; onBackPressed reads its current item to find the
	 * visible tab.
	 */
	ViewPager _Pager;
	PagerAdapter _PageAdapter = null;
	SlidingTabLayout _TabLayout;

	/**
	 * Filled only by TabsFragment.onCreate; a pager position is an index into this list for the
	 * adapter and for onBackPressed.
	 */
	List<PageItem>		Tabs = new ArrayList<PageItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The tabs are built anew on every create, so fragments saved by an earlier instance are not
		// handed back: TabsFragment is an inner class and the tab fragments take constructor
		// arguments, so none of them could be restored.
		super.onCreate(null);
		
		TabsFragment details = new TabsFragment();
		details.setArguments(getIntent().getExtras());
		// commit() is applied later on the main thread, so TabsFragment's onCreate, and with it
		// the Tabs list, run after this method returns.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, details).commit();
	}
	
	@Override
	public void onBackPressed()
	{
		int currentIndex = _Pager.getCurrentItem();
		// The adapter maps positions one-to-one onto Tabs, so the pager's current item names the
		// tab on screen.
		Fragment frm = Tabs.get(currentIndex).fragment;
		if (frm instanceof NavigationFragment){
			boolean handled = ((NavigationFragment) frm).onBackPressed();
			// A true result means the navigation fragment used the press itself, so the activity
			// stays open.
			if (handled) return;
		}
		// Nothing took the press: leave the app. FragmentActivity's own onBackPressed would first
		// pop the entries NavigationFragment adds to the back stack.
		finish();
	}

	static final class PageItem
	{
		public final String title;
	    public final Fragment fragment;

	    PageItem(String aTitle, Fragment aFragment){
	    	title = aTitle;
	    	fragment = aFragment;
	    }
	}
	
	/**
	 * Non-static so it can fill the activity's Tabs list and set its pager fields.
	 */
	public class TabsFragment extends Fragment{
		
		private int _activeTab = 0;
		public final String CURENT_TAB = "CURENT_TAB";
		
		@Override
		public void onResume() {
			super.onResume();
		}
		
		@Override
		public void onPause() {
			super.onPause();
		}

		@Override
		public void onCreate(Bundle savedInstance)
		{
			super.onCreate(savedInstance);
			if (savedInstance != null){
				_activeTab = savedInstance.getInt(CURENT_TAB, 0);
			}
			
			// Runs before any tab fragment is built; the tabs below get paths without a host,
			// except the phonebook tab's full address.
			Settings.setHost("http://app-backend.example/mobile");
			
			// Ten tabs in display order. The news, FAQ and phonebook tabs are wrapped in
			// NavigationFragment so they can push detail screens and take back presses.
			Tabs.add(new PageItem("О Фонде", new FragmentAbout("/o_fonde/", "o_fonde", FragmentAbout.DefaultExtractor(), "")));
			Tabs.add(new PageItem("\ufffd?\u043e\u0432\u043e\ufffd?\u0442\u0438", new NavigationFragment(new FragmentNews("/news/index.php", "news", "\ufffd?\u043e\u0432\u043e\ufffd?\u0442\u0438", "/news/detail.php/?element="))));
			Tabs.add(new PageItem("\u0412\u043e\u043f\u0440\u043e\ufffd?\u044b \u0438 \u043e\u0442\u0432\u0435\u0442\u044b", new NavigationFragment(new FragmentNews("/faq/index.php", "faq", "\u0412\u043e\u043f\u0440\u043e\ufffd?\u044b", "/faq/detail.php/?element="))));
			// List tabs take a path, a cache key and a row layout; these two use the image, title
			// and subtitle row, and the next two use the layout whose name adds files.
			Tabs.add(new PageItem("\u0420\u0443\u043a\u043e\u0432\u043e\u0434\ufffd?\u0442\u0432\u043e", new FragmentList("/rukovodstvo/", "rukovodstvo", R.layout.row_image_title_subtitle)));
			Tabs.add(new PageItem("\u041f\u043e\u043f\u0435\u0447\u0438\u0442\u0435\u043b\u044c\ufffd?\u043a\u0438\u0439 \ufffd?\u043e\u0432\u0435\u0442", new FragmentList("/sovet/", "sovet", R.layout.row_image_title_subtitle)));
			Tabs.add(new PageItem("\u0417\u0430\u043a\u043e\u043d\u043e\u0434\u0430\u0442\u0435\u043b\u044c\ufffd?\u0442\u0432\u043e", new FragmentList("/zakon/", "laworder", R.layout.row_image_title_subtitle_files)));
			Tabs.add(new PageItem("\u0418\u043d\u0444\u043e\u0440\u043c\u0430\u0446\u0438\ufffd?", new FragmentList("/info/", "info", R.layout.row_image_title_subtitle_files)));
			Tabs.add(new PageItem("Контакты", new FragmentAbout("/contacts/", "contacts", FragmentAbout.DefaultExtractor(), "")));
			Tabs.add(new PageItem("Карта", new FragmentMap()));
			// Wrapped in NavigationFragment so the directory can push its department and contact
			// screens onto it.
			Tabs.add(new PageItem("Телефонный справочник", new NavigationFragment(new PhonebookFragment("http://fund-portal.example/site/gdata.php?QUERY=GetTelSpr", "phonebooks", "Телефонный справочник", "&id="))));
			
			
			
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootview = inflater.inflate(R.layout.fragment_main, null);
			_Pager= (ViewPager)rootview.findViewById(R.id.pager);
			
			// Uses the activity's fragment manager, so the page fragments are added beside
			// TabsFragment, not as its children.
			_PageAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
			_Pager.setAdapter(_PageAdapter);
			
			_TabLayout= (SlidingTabLayout)rootview.findViewById(R.id.tab_layout);
			// The adapter is set first because the tab strip builds one tab per adapter page title
			// when it is attached.
			_TabLayout.setViewPager(_Pager);
			// The same colors apply at every position; only the indicator comes from a resource,
			// read through the activity when drawn.
			_TabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
			{

				@Override
				public int getIndicatorColor(int position)
				{
					return getActivity().getResources().getColor(R.color.base_color);
				}
				@Override
				public int getBackgroundColor(int position)
				{
					return Color.DKGRAY;
				}

				@Override
				public int getTextColor(int position)
				{
					return Color.WHITE;
				}

				@Override
				public int getDividerColor(int position)
				{
					return Color.DKGRAY;
				}
			});
						
			return rootview;
			
		}
	}
	
	/**
	 * Hands out the fragments already built in Tabs instead of creating new ones;
	 * FragmentPagerAdapter keeps each in the fragment manager after first use.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{

		public SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			return Tabs.get(position).fragment;
		}

		@Override
		public int getCount()
		{
			return Tabs.size();
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return Tabs.get(position).title;
		}
	}
	
	
}
