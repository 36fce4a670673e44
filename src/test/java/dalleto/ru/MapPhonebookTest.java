/*
 * Tests the map page (tab 8) and the phonebook page (tab 9). openTab launches MainActivity anew on
 * every call, so a selection that survives between calls must be stored by the app. Host.Renderer
 * is installed as the WebView shadow and records the URL and body the map posts. The map test
 * selects programmes, picks a district through FragmentMap.DistrictsActivity and checks which
 * houses are posted. The phonebook test steps from books to contacts to one contact's card and
 * back.
 */
package dalleto.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import launch.Host;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Renderer.class)
public class MapPhonebookTest extends AppTest {
	MainActivity activity;

	/**
	 * Always relaunches: launch closes the previous activity first.
	 */
	View openTab(int index) {
		activity = launch(MainActivity.class);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(index);
		idle();
		return activity.Tabs.get(index).fragment.getView();
	}

	static String posted(Host.Renderer renderer) {
		// The body posted last, as UTF-8 text, or "" before any post.
		return renderer.postedData == null ? "" : new String(renderer.postedData, StandardCharsets.UTF_8);
	}

	@Test
	public void mapListsProgramsPicksADistrictAndPostsTheSelectedProgramsHouses() throws Exception {
		View map = openTab(8);
		final ListView programs = (ListView) map.findViewById(R.id.programms);
		final TextView district = (TextView) map.findViewById(R.id.pickDistrict);
		// The programmes and the district name arrive asynchronously, so the test polls for three
		// rows and a non-empty district.
		waitFor(() -> programs.getCount() == 3 && district.getText().length() > 0);
		assertEquals("Городской округ Подольск", district.getText().toString());
		assertEquals(Arrays.asList("Капитальный ремонт"), texts(programs.getAdapter().getView(0, null, programs)));

		map.findViewById(R.id.filter_button).performClick();
		// Taps ids 1 and 2, then id 2 again: a second tap deselects, leaving only the first
		// programme checked.
		programs.performItemClick(null, 0, 1);
		programs.performItemClick(null, 1, 2);
		programs.performItemClick(null, 1, 2);
		View row = programs.getAdapter().getView(0, null, programs);
		assertEquals(R.drawable.checkbox_on, shadowOf(((ImageView) row.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId());
		assertTrue(!programs.getAdapter().getView(1, null, programs).findViewById(R.id.imageView1).isSelected());

		// Programs are read again on the next start; the selection stays, and the selected
		// programme's houses in the stored district are posted.
		map = openTab(8);
		// After relaunch the list is read again while the selection persists, and the first
		// programme's houses in the stored district are posted.
		final ListView reread = (ListView) map.findViewById(R.id.programms);
		final Host.Renderer renderer = Shadow.extract(map.findViewById(R.id.webmap));
		waitFor(() -> reread.getCount() == 3 && posted(renderer).contains("clustercaption]=5001"));
		assertTrue(reread.getAdapter().getView(0, null, reread).findViewById(R.id.imageView1).isSelected());
		assertEquals("http://app-backend.example/mobile/map/mapTemplate.php", renderer.postedUrl);
		// Placemark 1 carries house 5001 with its coordinates, and no second placemark is posted.
		assertTrue(posted(renderer), posted(renderer).contains("placemarks[1][longlat]=[55.431, 37.545]&placemarks[1][clustercaption]=5001"));
		assertTrue(!posted(renderer).contains("placemarks[2]"));

		map.findViewById(R.id.pickDistrict).performClick();
		// The district row starts DistrictsActivity; the map activity is paused and stopped while
		// it is in front, as when the user leaves.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		controller.pause().stop();
		FragmentMap.DistrictsActivity districts = Robolectric.buildActivity(FragmentMap.DistrictsActivity.class, intent).setup().get();
		assertEquals(2, districts.getListView().getCount());
		// Choosing row 1 finishes the picker; after restart and resume the map shows the new
		// district.
		districts.getListView().performItemClick(null, 1, 1);
		assertTrue(districts.isFinishing());
		controller.restart().resume();
		idle();
		assertEquals("Городской округ Химки", ((TextView) map.findViewById(R.id.pickDistrict)).getText().toString());

		View web = map.findViewById(R.id.webmap);
		map.findViewById(R.id.filter_button).performClick();
		// A second programme, which shares house 5004 with the first
		reread.performItemClick(null, 1, 2);
		// Applying the filter hides the filter layout and posts again for both selected
		// programmes.
		map.findViewById(R.id.apply_filter).performClick();
		waitFor(() -> posted(renderer).contains("clustercaption]=5003") && posted(renderer).contains("clustercaption]=5005"));
		assertEquals(View.GONE, map.findViewById(R.id.filter_layout).getVisibility());
		String params = posted(renderer);
		// Only the selected programmes' houses in the new district, each once: none of the old district's
		assertTrue(params, params.split("clustercaption]=5004").length == 2 && !params.contains("placemarks[4]"));
		// The posted size is the map WebView's width and height in px; the same body is also
		// written to last_map_request.txt in the public Downloads directory.
		assertTrue(params.contains("&width=" + web.getWidth() + "px&height=" + web.getHeight() + "px"));
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "last_map_request.txt");
		assertEquals(params, new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void phonebookListsBooksThenContactsThenAContactsCardAndBackStepsOut() throws Exception {
		// Each level of the phonebook replaces the list in the same listView id, so the view is
		// looked up again after every step.
		View tab = openTab(9);
		ListView books = (ListView) tab.findViewById(R.id.listView);
		assertEquals(2, books.getCount());
		assertEquals(Arrays.asList("Территориальные отделы"), texts(books.getAdapter().getView(1, null, books)));
		// A cached copy that does not parse leaves the fresh list to fill the screen
		Files.write(new File(activity.getFilesDir(), "phonebooks__1_page_0").toPath(), "<html>".getBytes(StandardCharsets.UTF_8));
		// A copy that cannot be parsed is saved under the first book's cache name before it is
		// opened; two contacts still show.
		books.performItemClick(null, 0, 0);
		idle();
		ListView contacts = (ListView) tab.findViewById(R.id.listView);
		assertEquals(2, contacts.getCount());
		assertEquals(Arrays.asList("Орлова Мария Ивановна", "Заместитель по финансам"), texts(contacts.getAdapter().getView(1, null, contacts)));
		contacts.performItemClick(null, 0, 0);
		idle();
		ListView card = (ListView) tab.findViewById(R.id.listView);
		// The card lists labelled fields, then a "Телефоны" header, then one row per number with
		// its kind.
		String[][] rows = { { "ФИО", "Соколов Андрей Петрович" }, { "Должность", "Генеральный директор" },
				{ "Подразделение", "Дирекция" }, { "Электронная почта", "sokolov@fund-portal.example,priemnaya@fund-portal.example" },
				{ "Телефоны" }, { "+7 495 000-10-01", "рабочий" }, { "+7 495 000-10-02", "факс" } };
		assertEquals(rows.length, card.getCount());
		for (int i = 0; i < rows.length; i++)
			assertEquals(Arrays.asList(rows[i]), texts(card.getAdapter().getView(i, null, card)));
		// Each back press goes up one level: first to the two contacts, then to the books list.
		activity.onBackPressed();
		idle();
		assertEquals(2, ((ListView) tab.findViewById(R.id.listView)).getCount());
		activity.onBackPressed();
		idle();
		assertEquals("Центральный аппарат", texts(((ListView) tab.findViewById(R.id.listView)).getChildAt(0)).get(0));
	}
}
