package dalleto.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.android.common.view.SlidingTabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void tabStripShowsOneTabPerPageAndATapSelectsItsPage() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MosregApp);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.tab_layout);
		ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
		assertEquals(activity.Tabs.size(), strip.getChildCount());
		for (int i = 0; i < activity.Tabs.size(); i++)
			assertEquals(activity.Tabs.get(i).title, ((TextView) strip.getChildAt(i)).getText().toString());
		strip.getChildAt(3).performClick();
		ShadowLooper.idleMainLooper();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getCurrentItem());
		assertTrue(strip.getChildAt(3).isSelected());
		assertTrue(activity.Tabs.get(3).fragment.isVisible());
	}
}
