/*
 * Checks push handling from message to notification: subscribe writes the user and notification
 * mask into default shared preferences, push broadcasts a JSON message to the app's receiver, and
 * the NotificationManager shadow shows what was posted under the message type as its id. Tapping
 * builds NotificationActivity from the notification's saved intent and collects the activities it
 * starts. One test registers through Dispatcher and then reads the subscriptions the local
 * FeedServer keeps for the device's registration id.
 */
package com.dalmeria.ekapija.bih.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.events.EventsActivity;
import com.dalmeria.ekapija.bih.info.InfoActivity;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.ekapija.bih.tenders.TendersActivity;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.Dispatcher;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.PushBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import feed.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Stores a user and the subscribed types; drops notifications cached by earlier tests. */
	private void subscribe(int user, int types) throws Exception {
		AppDriver.startServer();
		// Notifications of types 2 and 4 are cached outside a single test, so both are dropped
		// before each scenario.
		AppPushReceiver.removeCache(2);
		AppPushReceiver.removeCache(4);
		// commit writes synchronously, so the values are stored before the next push is handled.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("sp_user_id", user).putInt("sp_notifications", types).commit();
	}

	/** Sends a push message as the service would. */
	private void push(int type, int lang, int id, int count, String title) throws Exception {
		// The title is inserted unescaped, so titles used here must not contain quotes.
		String message = "{\"type_s\": " + type + ", \"lang_is\": " + lang + ", \"id\": " + id + ", \"count\": " + count + ", \"title\": \"" + title + "\"}";
		// setPackage limits the broadcast to this app's receivers.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", message));
		// settle(0) lets the receiver's queued work run before the caller asserts.
		AppDriver.settle(0);
	}

	private Notification shown(int type) {
		// Null when no notification with that type as its id has been posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(type);
	}

	private String text(int type) {
		return shown(type).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** Taps the notification of a type: the activities it starts, the top one first. */
	private Intent[] tap(int type) {
		Robolectric.buildActivity(NotificationActivity.class, shadowOf(shown(type).contentIntent).getSavedIntent()).setup();
		return new Intent[] { shadowOf(app).getNextStartedActivity(), shadowOf(app).getNextStartedActivity() };
	}

	@Test
	public void registrationSendsSubscriptionsAndSwitchesFollowTheServer() throws Exception {
		// A fixed ANDROID_ID makes the asserted registration id predictable.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sp_setup", true).commit();
		subscribe(1, 4);
		Robolectric.buildActivity(Dispatcher.class).setup();
		AppDriver.settle(1000);
		String id = PushBroadcastReceiver.getRegistrationId(app);
		assertEquals("YOUR_GCM_SENDER_ID:device-1", id);
		// After registration the server holds subscription 1 for type 4, taken from the stored
		// mask 4.
		assertEquals(1, FeedServer.subscription(id, 4));

		Activity info = Robolectric.buildActivity(InfoActivity.class, DalmeriaActivity.actionIntent(app, InfoActivity.class, "Index")).setup().get();
		info.findViewById(R.id.notifications_tenders).performClick();
		// Each switch click sends its change and waits for the server: tenders (2) is added, then
		// events (4) removed, leaving mask 2.
		AppDriver.settle(1500);
		assertEquals(1, FeedServer.subscription(id, 2));
		info.findViewById(R.id.notifications_events).performClick();
		AppDriver.settle(1500);
		assertEquals(0, FeedServer.subscription(id, 4));
		assertEquals(2, Preferences.getNotifications());

		// Without an answer from the server the switch falls back.
		Global.setDebugNetworkConnection(0);
		try {
			Preferences.setNotification(4, true);
			AppDriver.settle(1000);
		} finally {
			// Restored in finally so a failed assertion cannot leave later tests offline.
			Global.setDebugNetworkConnection(null);
		}
		assertEquals(2, Preferences.getNotifications());
	}

	@Test
	public void messageShowsNotificationAndNextOneUpdatesIt() throws Exception {
		subscribe(1, 2);
		push(2, 0, 2, 1, "Supply of hospital beds");
		assertEquals("Supply of hospital beds", text(2));
		// The first message shows its title with number 0; a second one with count 3 updates that
		// same notification to 3.
		assertEquals(0, shown(2).number);
		push(2, 0, 0, 3, "Three tenders");
		assertEquals(3, shown(2).number);
	}

	@Test
	public void messageForOtherLanguageTypeOrNoUserShowsNothing() throws Exception {
		subscribe(1, 2);
		push(2, 1, 2, 1, "Other language");
		push(4, 0, 2, 1, "Not subscribed");
		subscribe(0, 6);
		push(2, 0, 2, 1, "No user");
		assertNull(shown(2));
		// Language 1 is skipped, type 4 is outside mask 2, and user 0 shows nothing even with mask
		// 6.
		assertNull(shown(4));
	}

	@Test
	public void tapOpensDetailsOrListOverNews() throws Exception {
		subscribe(1, 6);
		push(2, 0, 2, 1, "Supply of hospital beds");
		push(4, 0, 0, 3, "Three events");
		Intent[] tender = tap(2), events = tap(4);
		// Both taps place the news screen, action "News", under the screen they open.
		assertEquals("News", tender[1].getStringExtra("_action"));
		assertEquals("News", events[1].getStringExtra("_action"));
		assertEquals(EventsActivity.class.getName(), events[0].getComponent().getClassName());
		assertEquals("Index", events[0].getStringExtra("_action"));
		Activity details = AppDriver.follow(tender[0]);
		assertTrue(details instanceof TendersActivity);
		assertTrue(AppDriver.texts(details.getWindow().getDecorView()).contains("Supply of hospital beds"));
	}

	@Test
	public void openingTendersOrEventsStartsFreshNotification() throws Exception {
		subscribe(1, 6);
		push(2, 0, 1, 1, "First");
		push(4, 0, 1, 1, "First");
		push(2, 0, 2, 1, "Second");
		// Type 2 keeps its first text while a notification is already shown.
		assertEquals("First", text(2));
		Robolectric.buildActivity(TendersActivity.class, DalmeriaActivity.actionIntent(app, TendersActivity.class, "Index")).setup();
		push(2, 0, 2, 1, "Second");
		push(4, 0, 2, 1, "Second");
		// Opening the tenders list resets only type 2, so events still shows First until its own
		// list opens.
		assertEquals("Second", text(2));
		assertEquals("First", text(4));
		Robolectric.buildActivity(EventsActivity.class, DalmeriaActivity.actionIntent(app, EventsActivity.class, "Index")).setup();
		push(4, 0, 2, 1, "Second");
		assertEquals("Second", text(4));
	}
}
