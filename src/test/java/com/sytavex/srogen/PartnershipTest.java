package com.sytavex.srogen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import backend.Backend;

import dalleto.ru.AppTest;

@RunWith(RobolectricTestRunner.class)
public class PartnershipTest extends AppTest {
	MainActivity activity;

	/**
	 * launch closes any activity an earlier call opened, then sets up and idles the new one, so
	 * every test begins from a fresh MainActivity held in this field for the other helpers.
	 */
	MainActivity start() {
		activity = launch(MainActivity.class);
		return activity;
	}

	/**
	 * The tab bar's children are taken to be in the same order as _fragments; the first test
	 * checks this by matching each child's first text against that fragment's tabbarTitle().
	 */
	View tab(int index) {
		return ((ViewGroup) activity.findViewById(R.id.tabbar)).getChildAt(index);
	}

	/**
	 * Reports the drawable resource the icon was created from, which tells the selected icon from
	 * the plain one: tab 0 shows home_f until tab 1 is tapped, then home.
	 */
	int icon(int index) {
		return shadowOf(((ImageView) tab(index).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
	}

	NavigationFragment menu() {
		// Fails with a ClassCastException if tab 0 is no longer a FragmentRootTitle.
		return ((FragmentRootTitle) activity._tabs._fragments.get(0))._leftPane;
	}

	static EKFragment top(NavigationFragment nav) {
		// The last entry is the fragment on top of the stack; an empty stack would throw
		// IndexOutOfBoundsException.
		return nav._fragments.get(nav._fragments.size() - 1);
	}

	/** Taps the home menu's row and returns what it opened on the menu's stack. */
	EKFragment openRow(int row) {
		((ViewGroup) top(menu()).getView().findViewById(R.id.listView)).getChildAt(row).performClick();
		// The click only posts the fragment transaction, so without idle() the top of the stack
		// would still be the menu.
		idle();
		return top(menu());
	}

	@Test
	public void tabBarShowsEachTabWithItsIconAndATapShowsItsFragment() {
		start();
		assertEquals(4, ((ViewGroup) activity.findViewById(R.id.tabbar)).getChildCount());
		for (int i = 0; i < 4; i++)
			assertEquals(activity._tabs._fragments.get(i).tabbarTitle(), texts(tab(i)).get(0));
		// After tab 1 is tapped, tab 0 is removed from the manager rather than hidden (isAdded is
		// false), and the two icons swap to their other drawables.
		assertEquals(R.drawable.home_f, icon(0));
		assertEquals(R.drawable.branches, icon(1));
		tab(1).performClick();
		idle();
		assertTrue(activity._tabs._fragments.get(1).isVisible());
		assertFalse(activity._tabs._fragments.get(0).isAdded());
		assertEquals(R.drawable.home, icon(0));
		assertEquals(R.drawable.branches_f, icon(1));
	}

	@Test
	public void aRecreatedActivityShowsItsTabsAgainAndBackOnTheMenuLeaves() {
		start();
		// MainActivity passes null to super.onCreate, so the recreated activity builds its tabs
		// anew; the count of four shows that no restored copies were added beside them.
		controller.recreate();
		activity = (MainActivity) controller.get();
		idle();
		assertEquals(4, ((ViewGroup) activity.findViewById(R.id.tabbar)).getChildCount());
		assertTrue(menu()._fragments.get(0).isVisible());
		// The home tab at its root menu does not take the press, so MainActivity calls finish().
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void homeMenuOpensItsPagesAndBackReturnsToTheMenu() {
		start();
		// Row 0 opens the about page; html() prefers the data of the last loadDataWithBaseURL and
		// falls back to the last loadData.
		assertTrue(html(openRow(0).getView(), R.id.webView).contains("<h2>О партнёрстве</h2>"));
		activity.onBackPressed();
		idle();
		ListView news = (ListView) openRow(1).getView().findViewById(R.id.listView);
		assertEquals(4, news.getCount());
		// A null view is enough here, since the news list reacts to the position and id alone.
		news.performItemClick(null, 1, news.getItemIdAtPosition(1));
		idle();
		assertTrue(html(top(menu()).getView(), R.id.webView).contains("Изменения в стандартах"));
		// Two presses: the first pops the news detail, the second pops the news list.
		activity.onBackPressed();
		activity.onBackPressed();
		idle();
		ListView urgent = (ListView) openRow(2).getView().findViewById(R.id.listView);
		assertEquals("Срочно: продлён срок подачи отчётов", texts(urgent.getChildAt(0)).get(1));
		activity.onBackPressed();
		idle();
		assertTrue(html(openRow(5).getView(), R.id.webView).contains("<h2>Контакты партнёрства</h2>"));
		activity.onBackPressed();
		idle();
		// After every page is popped, only the menu is left on the stack, and it is shown again.
		assertEquals(1, menu()._fragments.size());
		assertTrue(menu()._fragments.get(0).isVisible());
	}

	@Test
	public void managementOpensADetailLinkInPlaceAndLetsOtherLinksLoad() {
		start();
		EKFragment head = openRow(3);
		WebView web = (WebView) head.getView().findViewById(R.id.webView);
		assertTrue(html(head.getView(), R.id.webView).contains("Президент: Морозов Олег Ильич"));
		// An outside link returns false so the WebView loads it itself. A localhost /head/ link
		// returns true, and the app pushes a FragmentSimplestWeb for it onto the menu stack.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.app-host.example/about.html"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/head/director"));
		// The push is a posted transaction, so the new top exists only after idle().
		idle();
		assertTrue(top(menu()) instanceof FragmentSimplestWeb);
		assertTrue(html(top(menu()).getView(), R.id.webView).contains("<h3>Белова Ирина Павловна</h3>"));
	}

	@Test
	public void registrySearchKeepsMatchingNamesInAnyCaseAndClearRestoresAll() {
		start();
		View registry = openRow(4).getView();
		ListView list = (ListView) registry.findViewById(R.id.listView);
		assertEquals(12, list.getCount());
		assertEquals(View.VISIBLE, registry.findViewById(R.id.search_bar).getVisibility());
		((EditText) registry.findViewById(R.id.editText1)).setText("СТРОЙ\n");
		// The query is upper case and ends in a newline, yet six rows match and each lower-cased
		// name contains the word. The test therefore expects the search to fold case and drop the
		// newline.
		registry.findViewById(R.id.button1).performClick();
		assertEquals(6, list.getCount());
		for (int i = 0; i < list.getCount(); i++)
			assertTrue(((FragmentNews.innerRow) list.getItemAtPosition(i)).name.toLowerCase().contains("строй"));
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		idle();
		assertTrue(html(top(menu()).getView(), R.id.webView).contains("АО Мосстрой"));
		activity.onBackPressed();
		idle();
		// The view is taken afresh from the top of the stack after back, instead of reusing the
		// one read before the detail opened.
		registry = top(menu()).getView();
		// button2 clears the search and brings back all twelve rows.
		registry.findViewById(R.id.button2).performClick();
		assertEquals(12, ((ListView) registry.findViewById(R.id.listView)).getCount());
	}

	@Test
	public void branchesShowTheFirstSectionAndTheOtherButtonLoadsItsOwn() {
		start();
		tab(1).performClick();
		idle();
		View view = activity._tabs._fragments.get(1).getView();
		Button first = (Button) view.findViewById(R.id.button1), second = (Button) view.findViewById(R.id.button2);
		assertEquals("Московская область", first.getText().toString());
		assertEquals("Другие регионы", second.getText().toString());
		String html = html(view, R.id.webView);
		assertTrue(html, html.contains("<li class=\"phone\"><div class=\"content\"><strong>Филиал в Подольске</strong>"));
		assertTrue(html.contains("<a href=\"mailto:podolsk@app-host.example\">"));
		assertTrue(html.contains("<strong>Филиал в Химках</strong><br/>") && !html.contains("Твери"));
		// The first section has exactly one mailto link and no Tver branch; the second section's
		// page is loaded only when its button is tapped.
		assertEquals(1, html.split("mailto:").length - 1);
		second.performClick();
		idle();
		assertTrue(html(view, R.id.webView).contains("Филиал в Твери"));
		assertEquals(R.drawable.segment_button_pressed, shadowOf(second.getBackground()).getCreatedFromResId());
		// Each section's answer is saved in the files directory under a name ending in its section
		// id, 11 and 12 here.
		assertTrue(new File(activity.getFilesDir(), "filials-section-section=11").exists());
		assertTrue(new File(activity.getFilesDir(), "filials-section-section=12").exists());
	}

	@Test
	public void branchesAskOnceForASectionListThatGivesNoSections() throws Exception {
		// A cached list with no sections, then a server whose first list has one section only
		Backend.stop();
		// The handler runs on the HttpServer's own thread, so the list of requested paths is
		// synchronized.
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		// Binds the same address the usual backend uses, after stopping it, so every request the
		// app makes reaches this handler.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().getPath());
			// The first request gets a list with one section (id 11); any later request gets two.
			byte[] body = ("{\"response\":{\"list\":[{\"id\":\"11\",\"name\":\"A\"}"
					+ (asked.size() > 1 ? ",{\"id\":\"12\",\"name\":\"B\"}]}}" : "]}}")).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			start();
			// The cached list, with no sections, is written after launch but before the branches
			// tab opens, so the tab meets it on its first load.
			Files.write(new File(activity.getFilesDir(), "filials").toPath(), "{\"response\":{\"list\":[]}}".getBytes(StandardCharsets.UTF_8));
			tab(1).performClick();
			idle();
			// Exactly one request, for the list, is made, and no section is ever fetched.
			assertEquals(Arrays.asList("/mobile/filials/"), asked);
			assertEquals(View.GONE, activity.findViewById(R.id.button1).getVisibility());
		} finally {
			// Freeing port 80 in finally lets the next test's Backend.start bind it again.
			server.stop(0);
		}
	}

	/**
	 * The large qualifier selects the two-pane layout, where pages open in big_data_browser beside
	 * the menu.
	 */
	@Test
	@Config(qualifiers = "large")
	public void twoPanePagesOpenBesideTheMenuAndTheContactFormToggles() {
		start();
		openRow(0);
		// The about page opens in the side pane, so nothing is pushed onto the menu stack.
		assertEquals(1, menu()._fragments.size());
		View home = activity._tabs._fragments.get(0).getView();
		assertTrue(html(home.findViewById(R.id.big_data_browser), R.id.webView).contains("О партнёрстве"));
		View form = home.findViewById(R.id.contact_us_form);
		// show_contact_us toggles the form between INVISIBLE and VISIBLE; a subject typed before
		// hiding is still there after showing it again.
		assertEquals(View.INVISIBLE, form.getVisibility());
		home.findViewById(R.id.show_contact_us).performClick();
		assertEquals(View.VISIBLE, form.getVisibility());
		((EditText) form.findViewById(R.id.subject)).setText("Черновик");
		home.findViewById(R.id.show_contact_us).performClick();
		assertEquals(View.INVISIBLE, form.getVisibility());
		home.findViewById(R.id.show_contact_us).performClick();
		idle();
		assertEquals("Черновик", ((EditText) form.findViewById(R.id.subject)).getText().toString());

		tab(1).performClick();
		idle();
		// In the large layout the branches page has no entries marked with the phone class.
		assertFalse(html(activity._tabs._fragments.get(1).getView(), R.id.webView).contains("class=\"phone\""));
		tab(0).performClick();
		idle();
		// Row 5 replaces the side pane's page with the contacts page.
		openRow(5);
		home = activity._tabs._fragments.get(0).getView();
		assertTrue(html(home.findViewById(R.id.big_data_browser), R.id.webView).contains("Контакты партнёрства"));
	}
}
