/*
 * Tests dalleto.ru's MainActivity, whose pages sit in a ViewPager with a SlidingTabLayout strip
 * above it and are listed in activity.Tabs. openTab launches the activity once, moves the pager to
 * a page and returns that page's fragment view. list and row read the ListView on that page and
 * build a row from its adapter. The tests cover the strip, recreation and back, cached pages with
 * the server stopped, paged news loading, sectioned people lists, and the document list that sends
 * files to DownloadManager.
 */
package dalleto.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.android.common.view.SlidingTabLayout;
import com.sytavex.srogen.NavigationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
	MainActivity activity;

	/**
	 * Launches only when no activity is held; a test sets activity to null to force a fresh
	 * launch.
	 */
	View openTab(int index) {
		if (activity == null)
			activity = launch(MainActivity.class);
		idle();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
		idle();
		return activity.Tabs.get(index).fragment.getView();
	}

	/** The list shown by a tab, through its NavigationFragment where it has one. */
	ListView list(int index) {
		return (ListView) openTab(index).findViewById(R.id.listView);
	}

	List<String> row(ListView list, int position) {
		// A fresh row from the adapter with a null convertView, so positions not laid out on
		// screen can be read too.
		return texts(list.getAdapter().getView(position, null, list));
	}

	@Test
	public void tabStripShowsOneTabPerPageAndATapSelectsItsPage() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MosregApp);
		openTab(0);
		SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.tab_layout);
		// The strip holding one child per tab is the SlidingTabLayout's first child.
		ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
		assertEquals(activity.Tabs.size(), strip.getChildCount());
		for (int i = 0; i < activity.Tabs.size(); i++)
			assertEquals(activity.Tabs.get(i).title, ((TextView) strip.getChildAt(i)).getText().toString());
		strip.getChildAt(3).performClick();
		idle();
		assertEquals(3, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(strip.getChildAt(3).isSelected());
		assertTrue(activity.Tabs.get(3).fragment.isVisible());
	}

	@Test
	public void aRecreatedActivityShowsItsTabsAgainAndBackOnAPlainTabLeaves() {
		openTab(2);
		controller.recreate();
		activity = (MainActivity) controller.get();
		assertTrue(html(openTab(0), R.id.webView).contains("<h2>О Фонде</h2>"));
		// Back on a tab with nothing pushed is not taken, so the activity finishes.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutAndContactsShowTheirPagesAndAboutItsCachedCopyWithTheBackendDown() {
		assertTrue(html(openTab(0), R.id.webView).contains("<h2>О Фонде</h2>"));
		assertTrue(html(openTab(7), R.id.webView).contains("<h2>Контакты</h2>"));
		Backend.stop();
		// Clearing the field makes openTab launch anew, so the about page can only come from the
		// copy saved on the earlier load.
		activity = null;
		assertTrue(html(openTab(0), R.id.webView).contains("<h2>О Фонде</h2>"));
	}

	@Test
	public void newsRowsPageOnScrollAndOpenTheirDetail() throws Exception {
		final ListView list = list(1);
		assertEquals(7, list.getCount());
		assertEquals(Arrays.asList("02.11.2026", "Капитальный ремонт домов в Подольске"), row(list, 0));
		final ImageView picture = (ImageView) list.getChildAt(0).findViewById(R.id.icon_imageview);
		// The picture is fetched on another thread, so waitFor polls the looper until it is set.
		waitFor(() -> picture.getDrawable() != null);
		// Selecting rows one by one scrolls the list until the next page is requested, then stops
		// once the count leaves 7; three more rows arrive, for 10 in all.
		for (int i = 0; i < 7 && list.getCount() == 7; i++) {
			list.setSelection(i);
			idle();
		}
		assertEquals(10, list.getCount());
		assertEquals("Изменения в региональной программе", row(list, 9).get(1));

		list.performItemClick(list.getChildAt(0), 1, list.getItemIdAtPosition(1));
		idle();
		NavigationFragment nav = (NavigationFragment) activity.Tabs.get(1).fragment;
		String detail = html(nav.getView(), R.id.webView);
		// The detail page starts with the news picture, followed by the text.
		assertTrue(detail, detail.startsWith("<img src=\"http://app-backend.example/upload/news1.png\"></img><br/><p>Отчёт фонда"));
		activity.onBackPressed();
		idle();
		// Back pops the detail, and the page shows its list again.
		assertNotNull(nav.getView().findViewById(R.id.listView));
	}

	@Test
	public void faqListsItsQuestionsAndOpensAnAnswer() {
		ListView list = list(2);
		assertEquals("Куда платить взносы на капремонт?", row(list, 1).get(1));
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		idle();
		assertTrue(html(activity.Tabs.get(2).fragment.getView(), R.id.webView).contains("по квитанции"));
	}

	@Test
	public void managementAndBoardListASectionsPeopleUnderItsHeader() {
		ListView list = list(3);
		// Four rows: a person, the "Заместители" section header, another person, and a last row
		// whose image is GONE.
		assertEquals(4, list.getCount());
		assertEquals(Arrays.asList("Соколов Андрей Петрович", "Генеральный директор"), row(list, 0));
		assertEquals(Arrays.asList("Заместители"), row(list, 1));
		assertEquals(Arrays.asList("Орлова Мария Ивановна", "Заместитель по финансам"), row(list, 2));
		assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.image).getVisibility());
		list = list(4);
		assertEquals(Arrays.asList("Попечительский совет"), row(list, 0));
		assertEquals("Волкова Анна Викторовна", row(list, 2).get(0));
	}

	@Test
	public void legislationShowsImagesInlineFileIconsAndDownloadsFiles() throws Exception {
		ListView list = list(5);
		View pdf = list.getAdapter().getView(0, null, list);
		// File rows show a type icon as the image's background, pdf or doc.
		assertEquals(R.drawable.pdf, shadowOf(pdf.findViewById(R.id.image).getBackground()).getCreatedFromResId());
		View doc = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.doc, shadowOf(doc.findViewById(R.id.image).getBackground()).getCreatedFromResId());
		View schemeRow = list.getAdapter().getView(2, null, list);
		final ImageView scheme = (ImageView) schemeRow.findViewById(R.id.image);
		waitFor(() -> scheme.getDrawable() != null);
		// The picture's row, recycled for a document, shows the document's icon alone
		assertNull(((ImageView) list.getAdapter().getView(0, schemeRow, list).findViewById(R.id.image)).getDrawable());

		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// Tapping the picture row queues no download; tapping the pdf queues one for its backend
		// URL.
		list.performItemClick(null, 2, 2);
		assertEquals(0, shadowOf(dm).getRequestCount());
		list.performItemClick(null, 0, 0);
		assertEquals(1, shadowOf(dm).getRequestCount());
		assertEquals("http://app-backend.example/upload/docs/law-170.pdf", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

		list = list(6);
		assertEquals(Arrays.asList("Отчёты"), row(list, 0));
		// Row 1 of tab 6, below its header, is also a file and queues a second download.
		list.performItemClick(null, 1, 1);
		assertEquals(2, shadowOf(dm).getRequestCount());
	}
}
