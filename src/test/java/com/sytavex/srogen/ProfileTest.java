/*
 * Tests the contact-form tab (index 2) and the profile tab (index 3) of MainActivity. openTab
 * launches the activity only once per test, so a sign-in made through signIn stays in effect for
 * later steps. send fills and submits the contact form, and lastFeedback reads the last line of
 * target/feedback.txt as the JSON of the posted message. Sign-in state is checked in the
 * SharedPreferences named after the package, and profile pages through the NavigationFragment
 * behind FragmentProfileRoot.rootcontroller.
 */
package com.sytavex.srogen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import backend.Backend;
import dalleto.ru.AppTest;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {
	MainActivity activity;

	/**
	 * The activity is launched only when none is held, so taps in one test share its state; each
	 * call still idles and taps the tab bar child.
	 */
	View openTab(int index) {
		if (activity == null)
			activity = launch(MainActivity.class);
		idle();
		((ViewGroup) activity.findViewById(R.id.tabbar)).getChildAt(index).performClick();
		idle();
		return activity._tabs._fragments.get(index).getView();
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	View signIn(String login, String password) {
		View profile = openTab(3);
		type(profile, R.id.editText1, login);
		type(profile, R.id.editText2, password);
		profile.findViewById(R.id.button1).performClick();
		idle();
		return profile;
	}

	static String lastFeedback() throws Exception {
		// Reads the whole file and takes its last line; an empty file would make get(-1) throw.
		List<String> lines = Files.readAllLines(Paths.get("target/feedback.txt"), StandardCharsets.UTF_8);
		return lines.get(lines.size() - 1);
	}

	void send(View form, String topic) {
		type(form, R.id.subject, topic);
		type(form, R.id.message, "Прошу прислать счёт");
		type(form, R.id.email, "info@stroy.example");
		type(form, R.id.phone, "+7 900 000-00-00");
		form.findViewById(R.id.send_button).performClick();
		idle();
	}

	@Test
	public void contactFormPostsTheMessageAndConfirms() throws Exception {
		// The JSON carries topic, text, email and phone in that order, without a login field while
		// no one is signed in.
		send(openTab(2), "Вопрос о взносах");
		assertEquals("{\"topic\":\"Вопрос о взносах\",\"text\":\"Прошу прислать счёт\",\"email\":\"info@stroy.example\",\"phone\":\"+7 900 000-00-00\"}", lastFeedback());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// With the server out of reach the form says the message was not sent
		Backend.stop();
		// With no server answering, the form shows a failure dialog with the network message
		// instead of the confirmation.
		send(openTab(2), "Вопрос о взносах");
		assertEquals("Не удалось отправить сообщение. Проверьте подключение к сети.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Left while sending: the answer that comes after shows nothing
		openTab(2).findViewById(R.id.send_button).performClick();
		// The activity is destroyed while a send is pending, and idle() then delivers the late
		// answer; the test only requires that nothing fails.
		close();
		idle();
	}

	@Test
	public void signInKeepsTheOverlayOnAWrongPasswordAndLogoutShowsAnEmptyForm() throws Exception {
		// A wrong password keeps the login overlay visible, shows an alert and stores no login.
		View profile = signIn("stroyservis", "wrong");
		View overlay = profile.findViewById(R.id.profile_login);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(activity.getSharedPreferences(activity.getPackageName(), 0).contains("login"));

		// The right password hides the overlay and stores the password under "password" in the
		// package's preferences.
		signIn("stroyservis", "kirpich");
		assertEquals(View.INVISIBLE, overlay.getVisibility());
		assertEquals("kirpich", activity.getSharedPreferences(activity.getPackageName(), 0).getString("password", null));
		send(openTab(2), "Тема");
		// Once signed in, the posted JSON ends with the member's login.
		assertTrue(lastFeedback().endsWith(",\"login\":\"stroyservis\"}"));

		profile = openTab(3);
		// Logout shows the overlay again, clears the login field and removes "login" from the
		// preferences.
		profile.findViewById(R.id.logout_button).performClick();
		assertEquals(View.VISIBLE, profile.findViewById(R.id.profile_login).getVisibility());
		assertEquals("", ((TextView) profile.findViewById(R.id.editText1)).getText().toString());
		assertFalse(activity.getSharedPreferences(activity.getPackageName(), 0).contains("login"));
	}

	/** Taps the profile menu's row and returns what it opened. */
	EKFragment open(int row) {
		// The profile tab's rootcontroller is cast to NavigationFragment; its first fragment is
		// the menu whose list rows are tapped.
		NavigationFragment menu = (NavigationFragment) ((FragmentProfileRoot) activity._tabs._fragments.get(3)).rootcontroller;
		((ViewGroup) menu._fragments.get(0).getView().findViewById(R.id.listView)).getChildAt(row).performClick();
		idle();
		return PartnershipTest.top(menu);
	}

	/** The HTML of the page a profile menu row opens; back returns to the menu. */
	String page(int row) {
		// The HTML is read before back pops the page, so each call starts from the menu again.
		String html = html(open(row).getView(), R.id.webView);
		activity.onBackPressed();
		idle();
		return html;
	}

	@Test
	public void profilePagesShowTheSignedInMembersData() {
		signIn("stroyservis", "kirpich");
		// Rows 0 to 6 each open a web page built from the signed-in member's data.
		assertTrue(page(0).contains("<h3>ООО Стройсервис</h3><p>ИНН: 5001002003</p>"));
		assertTrue(page(1).contains("<p>Полис: СТ-2026-117</p>"));
		String bills = page(2);
		assertTrue(bills, bills.contains("<table><tr><td>2026, I квартал</td><td>25 000 руб.</td><td>оплачено</td></tr><tr><td>2026, II квартал</td>"));
		assertTrue(page(3).contains("<ul><li>№ 0117.03-2026 от 12.02.2026: Устройство кровель</li><li>№ 0117.02-2025"));
		assertTrue(page(4).contains("<tr><td>Годовой отчёт 2025</td><td>принят</td></tr><tr><td>Отчёт за I квартал 2026</td>"));
		assertTrue(page(5).contains("<p>Предупреждение</p><h4>Срок устранения нарушений</h4><ul><li>2026 март</li><li>2026 июнь</li></ul>"));
		String meeting = page(6);
		assertTrue(meeting.contains("<h4><a href=\"http://www.app-host.example/upload/docs/agenda.pdf\">Повестка дня</a></h4>"));
		assertTrue(meeting.contains("<h4>Проект сметы</h4>"));
		// Row 7 opens the contact form instead of a web page.
		assertTrue(open(7) instanceof FragmentContactUs);
	}

	@Test
	@Config(qualifiers = "large")
	public void twoPaneProfilePagesOpenBesideTheMenuAndAnEmptySolutionGetsTheShortAnswer() {
		// In the large layout another member signs in, and pages open in big_data_browser without
		// being pushed onto the menu stack.
		View profile = signIn("monolit", "beton");
		NavigationFragment menu = (NavigationFragment) ((FragmentProfileRoot) activity._tabs._fragments.get(3)).rootcontroller;
		open(0);
		assertEquals(1, menu._fragments.size());
		View pane = profile.findViewById(R.id.big_data_browser);
		assertTrue(html(pane, R.id.webView).contains("<h3>ООО Монолит</h3>"));
		open(5);
		String answer = html(pane, R.id.webView);
		// For this member row 5 yields a non-empty answer with no HTML tags in it.
		assertTrue(answer, answer.length() > 0 && !answer.contains("<"));
	}
}
