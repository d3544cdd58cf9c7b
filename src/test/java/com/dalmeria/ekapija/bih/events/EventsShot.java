package com.dalmeria.ekapija.bih.events;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Dispatcher;
import com.dalmeria.studio.SharedStorage;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EventsShot {
	static Activity open(Intent intent) throws Exception {
		Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		if (activity instanceof Dispatcher) return open(shadowOf(activity.getApplication()).getNextStartedActivity());
		AppDriver.settle(3000);
		return activity;
	}
	static void shot(Activity a, String name) throws Exception {
		View decor = a.getWindow().getDecorView();
		AppDriver.settle(1000);
		Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(b));
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		decor.draw(new Canvas(b));
		try (FileOutputStream out = new FileOutputStream("/tmp/shot-" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
	}
	@Test
	public void shots() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppDriver.startServer();
		Preferences.setContext(app);
		Preferences.setSetupCompleted();
		SharedStorage.put(app, Preferences.KEY_USER_ID, 1);
		AppDriver.launch().findViewById(R.id.tab_events).performClick();
		Activity events = open(shadowOf(app).getNextStartedActivity());
		shot(events, "events-mine");
		LockingHorizontalScrollView pager = (LockingHorizontalScrollView) events.findViewById(R.id.panelsController);
		pager.setPosition(1); shot(events, "events-all");
		pager.setPosition(2); shot(events, "events-search");
		ListView list = (ListView) events.findViewById(R.id.frame_list).findViewById(R.id.list);
		list.getAdapter().getView(0, null, list).findViewById(R.id.item).performClick();
		Activity d = open(shadowOf(app).getNextStartedActivity());
		android.widget.ImageView iv = (android.widget.ImageView) d.findViewById(R.id.postloader).findViewWithTag("+image");
		System.out.println("IMG " + iv.getDrawable() + " " + iv.getWidth() + "x" + iv.getHeight() + " anim " + iv.getAnimation() + " vis " + iv.getVisibility());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		shot(d, "event-details");
		Activity t = open(((com.dalmeria.ekapija.bih.AppActivity) events).actionIntent(com.dalmeria.ekapija.bih.tenders.TendersActivity.class, "Details", 1));
		shot(t, "tender-details");
	}
}
