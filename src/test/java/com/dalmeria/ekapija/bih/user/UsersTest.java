/*
 * Robolectric tests of the user forms: login, registration and password recovery, checked by the
 * toast each submit produces. `open` clicks a view and follows the queued intent, going through
 * the dispatcher when a screen opens another of the same class. It then asserts the expected class
 * and builds the screen. `submit` writes values into the listed fields in order and returns the
 * toast from clicking submit. The network override is cleared after every test so one forced
 * offline state cannot leak into the next.
 */
package com.dalmeria.ekapija.bih.user;

import static com.dalmeria.ekapija.bih.info.InfoTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.articles.ArticlesActivity;
import com.dalmeria.ekapija.bih.companies.CompaniesActivity;
import com.dalmeria.ekapija.bih.info.InfoTest;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Dispatcher;
import com.dalmeria.studio.Global;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class UsersTest {

	@After
	public void network() {
		// Null restores the real connection state even when a test fails while forced offline.
		Global.setDebugNetworkConnection(null);
	}

	/** Clicks the view and starts the activity it asks for. */
	static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
		from.findViewById(id).performClick();
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent.getComponent().getClassName().equals(Dispatcher.class.getName())) // a screen of the same class goes through it
			intent = shadowOf(Robolectric.buildActivity(Dispatcher.class, intent).setup().get()).getNextStartedActivity();
		// Fails here, with both class names, if the click led to a different screen.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Built with the same intent so the form type carried in its extras reaches the activity.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Fills the fields in order, clicks submit and returns the toast. */
	static String submit(Activity form, int[] fields, String... values) throws InterruptedException {
		// Fields and values are paired by index; fewer values than fields throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < fields.length; i++) ((TextView) form.findViewById(fields[i])).setText(values[i]);
		// InfoTest.toast clicks btn_submit and returns the latest toast, so validation messages
		// and server answers are read the same way.
		return toast(form, R.id.btn_submit);
	}

	@Test
	public void login() throws Exception {
		// The info screen's login button opens the login form.
		UsersActivity login = open(InfoTest.openInfo().get(), R.id.btn_login, UsersActivity.class);
		int[] fields = { R.id.form_username, R.id.form_password };
		// Username is checked before password, so an empty username is reported even though a
		// password is filled.
		assertEquals(login.getString(R.string.please_enter_your_username), submit(login, fields, "", "anna-2026"));
		assertEquals(login.getString(R.string.please_enter_your_password), submit(login, fields, "anna", ""));
		// A wrong password for a known name gets the form's error message.
		assertEquals(login.getString(R.string.login_form_error_message), submit(login, fields, "anna", "mark-2026"));
		Global.setDebugNetworkConnection(0);
		// Correct credentials while offline are refused before any login, so the user id stays 0.
		assertEquals(login.getString(R.string.login_requires_network_connection), submit(login, fields, "anna", "anna-2026"));
		Global.setDebugNetworkConnection(null);
		assertEquals(0, Preferences.getUserId());

		// Success stores user id 1 and the user name and then finishes the form.
		assertEquals(login.getString(R.string.login_form_success_message), submit(login, fields, "anna", "anna-2026"));
		assertEquals(1, Preferences.getUserId());
		assertEquals("anna", Preferences.getUserName());
		assertTrue("reset", login.isFinishing());
	}

	@Test
	public void registration() throws Exception {
		AppDriver.startServer();
		Preferences.setContext(RuntimeEnvironment.getApplication());
		Preferences.setSetupCompleted();
		// Registration is reached from the companies tab's big register button.
		Activity companies = open(AppDriver.launch(), R.id.tab_companies, CompaniesActivity.class);
		UsersActivity form = open(companies, R.id.btn_registerBig, UsersActivity.class);
		int[] fields = { R.id.form_firstname, R.id.form_lastname, R.id.form_company, R.id.form_position, R.id.form_phone, R.id.form_email };
		int[] toasts = { R.string.please_enter_your_first_name, R.string.please_enter_your_last_name, R.string.please_enter_company_name,
				R.string.please_enter_your_position_in_the_company, R.string.please_enter_your_phone, R.string.please_enter_your_email_address };
		String[] values = { "Iva", "Lake", "Lake Ltd", "Owner", "555 100", "iva" };
		// Pass i fills the first i fields and blanks the rest, expecting the message for field i;
		// at i = 2 first and last name are set, so the company message shows.
		for (int i = 0; i < fields.length; i++) {
			String[] filled = new String[fields.length];
			for (int f = 0; f < fields.length; f++) filled[f] = f < i ? values[f] : "";
			assertEquals(form.getString(toasts[i]), submit(form, fields, filled));
		}
		// All fields are filled, but the email has no "@" and fails the format check.
		assertEquals(form.getString(R.string.supplied_email_address_does_not_seem_valid), submit(form, fields, values));
		values[5] = "anna@example.com";
		// This message is the server's own text, not a string resource.
		assertEquals("This email address is already registered.", submit(form, fields, values));

		// nanoTime makes the address new on every run, so the server accepts the registration.
		values[5] = "iva." + System.nanoTime() + "@example.com";
		submit(form, fields, values);
		// Polls up to 100 times at 50 ms for the success message, then idles the main looper 2 s
		// for its delayed UI work.
		for (int i = 0; i < 100 && form.findViewById(R.id.message).getVisibility() != View.VISIBLE; i++) AppDriver.settle(50);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, form.findViewById(R.id.message).getVisibility());
		// After success the form is hidden and only the message remains.
		assertEquals(View.GONE, form.findViewById(R.id.form).getVisibility());

		// Proceed opens the articles screen and closes the form.
		open(form, R.id.btn_proceed, ArticlesActivity.class);
		assertTrue(form.isFinishing());
	}

	@Test
	public void recovery() throws Exception {
		UsersActivity login = open(InfoTest.openInfo().get(), R.id.btn_login, UsersActivity.class);
		// The recovery link opens another UsersActivity, which open routes through the dispatcher.
		UsersActivity form = open(login, R.id.txt_recovery, UsersActivity.class);
		int[] fields = { R.id.form_email };
		assertEquals(form.getString(R.string.please_enter_your_email_address), submit(form, fields, ""));
		assertEquals(form.getString(R.string.supplied_email_address_does_not_seem_valid), submit(form, fields, "anna@"));
		// An unknown address gets the server's text and the form stays open.
		assertEquals("No account uses this email address.", submit(form, fields, "nobody@example.com"));
		assertEquals(View.VISIBLE, form.findViewById(R.id.form).getVisibility());

		submit(form, fields, "anna@example.com");
		// A known address replaces the form with the message once the answer lands.
		for (int i = 0; i < 100 && form.findViewById(R.id.message).getVisibility() != View.VISIBLE; i++) AppDriver.settle(50);
		assertEquals(View.GONE, form.findViewById(R.id.form).getVisibility());
		assertEquals(View.VISIBLE, form.findViewById(R.id.message).getVisibility());
	}
}
