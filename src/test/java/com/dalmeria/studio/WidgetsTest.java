/*
 * Robolectric tests of the framework's helpers as an activity calls them: MasterLoader,
 * PopupDialog, SmsMessage, RecordSetAdapter, XML reading, record binding, camera results,
 * RemoteAsyncTask, Global helpers and ImageRecord. Each test gets a freshly built
 * DevelopmentActivity as host, and callbacks append to mEvents. Most tests then assert the whole
 * list as a string, so both order and count matter. The loader and the task read mFull, mWork and
 * mAnswer when they run, so a test sets these before starting each one. The network override is
 * cleared after every test.
 */
package com.dalmeria.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.AppDriver;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.data.XMLNode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The framework's dialogs, messages and loaders, called from an activity. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	/**
	 * JUnit builds a new test instance per test, so each test has its own host activity and event
	 * list.
	 */
	private final DalmeriaActivity mActivity = Robolectric.buildActivity(DevelopmentActivity.class).setup().get();
	/**
	 * Results, error texts, codes and dialogs are appended in arrival order.
	 */
	private final List<Object> mEvents = new ArrayList<Object>();

	/** What the next loader does: full layout or dialog, how long its work takes, its answer (null: it throws). */
	private boolean mFull;
	/**
	 * Milliseconds of busy waiting in doInBackground before it answers or throws.
	 */
	private long mWork;
	/**
	 * Copied into doInBackground's result; null makes it throw an IOException.
	 */
	private String mAnswer;

	/**
	 * A MasterLoader whose work and answer come from the test's fields; error messages are
	 * recorded instead of shown.
	 */
	private class Loader extends MasterLoader<String> {
		/**
		 * The timeout is passed straight to MasterLoader, which starts the task itself; the test
		 * never calls a start method.
		 */
		Loader(int timeout) { super(mActivity, timeout); }
		protected boolean useFullLayout() { return mFull; }
		/**
		 * Records the resolved text, so the test compares the exact messages the user would see.
		 */
		protected void showQuickErrorMessage(Context context, int resId) { mEvents.add(context.getString(resId)); }
		public void onSuccess(String result) { mEvents.add(result); }

		/**
		 * The preloader layout is inflated into the content view; the string ids give the waiting
		 * text and the messages for no network, a network error and an unknown error.
		 */
		protected LayoutDefinition defineLayoutDefinition() {
			return new LayoutDefinition((ViewGroup) mActivity.findViewById(android.R.id.content), R.string.please_wait___,
					R.layout.z_inc_preloader, R.id.preloader_progress, R.id.preloader_errorMessage, 0, R.id.preloader_errorMessage,
					0, R.string.network_connection_is_not_available, 0, R.string.network_error, 0, R.string.unknown_network_error_occured);
		}

		public String doInBackground() throws IOException {
			for (long end = System.currentTimeMillis() + mWork; System.currentTimeMillis() < end; ) {
				Thread.onSpinWait(); // like a read that an interrupt does not stop
			}
			// An IOException here is what MasterLoader reports as "A network error occurred".
			if (mAnswer == null) throw new IOException("no answer");
			return mAnswer;
		}
	}

	/** Lets the loader start its task (it waits 200 ms) and work for the given time. */
	private void run(long millis) throws InterruptedException {
		// Covers the loader's delayed start on the main looper first; the settle then gives the
		// background work real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		AppDriver.settle(millis);
	}

	@After
	public void reset() {
		Global.setDebugNetworkConnection(null);
	}

	@Test
	public void loaderShowsPreloaderResultAndErrors() throws Exception {
		// With a full layout the preloader wrapper shows at once and is hidden after the 300 ms of
		// work succeeds.
		mFull = true;
		mAnswer = "loaded";
		mWork = 300;
		Loader loader = new Loader(10);
		assertEquals(View.VISIBLE, loader.getPreloaderWrapper().getVisibility());
		run(1000);
		assertEquals(View.GONE, loader.getPreloaderWrapper().getVisibility());

		// Dialog mode shows a ProgressDialog, and the IOException yields the network error text.
		mFull = false;
		mWork = 0;
		mAnswer = null;
		new Loader(10);
		run(500);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Offline, the loader reports no internet without running its work.
		Global.setDebugNetworkConnection(Global.NETWORK_NONE);
		new Loader(10);
		run(100);
		Global.setDebugNetworkConnection(null);
		// 3000 ms of work against a timeout of 1: the timeout fires during the work, the unknown
		// error is recorded, and "late" never reaches onSuccess.
		mAnswer = "late";
		mWork = 3000;
		new Loader(1);
		run(100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the timeout
		AppDriver.settle(3500);
		// Four events in order: one success, then the three error texts from the three failing
		// runs.
		assertEquals("[loaded, A network error occurred, No internet connection is available, An unknown network error occurred]", mEvents.toString());
	}

	@Test
	public void popupShowsTitleMessageAndButtons() {
		// The anonymous subclass maps the popup's template ids onto layouts the app has; the
		// content callback receives the message view and records its text.
		PopupDialog popup = new PopupDialog(mActivity, "Title", "The message", true,
				(dialog, content) -> mEvents.add(((TextView) content.findViewById(R.id.txt_value)).getText())) {
			// the app has no popup layouts: its preloader serves as the template, an info row as the message
			protected int getTemplateLayout() { return R.layout.z_inc_preloader; }
			protected int getMessageLayout() { return R.layout.z_inc_info_item; }
			protected int getTitleId() { return R.id.preloader_errorMessage; }
			protected int getContentId() { return R.id.preloader; }
			protected int getMessageId() { return R.id.txt_value; }
			protected int getFooterId() { return R.id.preloader; }
			protected int getCancelId() { return R.id.preloader_tryAgainButton; }
			protected int getButtonLayout() { return R.layout.z_spinner_item; }
		};
		// addButton appends to the footer, so the new button is its last child.
		popup.addButton("OK", (dialog, button) -> mEvents.add(dialog));
		AlertDialog dialog = popup.getDialog();
		assertEquals("Title", ((TextView) dialog.findViewById(R.id.preloader_errorMessage)).getText().toString());
		assertEquals("The message", mEvents.get(0).toString());
		ViewGroup footer = (ViewGroup) dialog.findViewById(R.id.preloader);
		footer.getChildAt(footer.getChildCount() - 1).performClick();
		// The button's listener receives the dialog itself, and the dialog stays open afterwards.
		assertSame(dialog, mEvents.get(1));
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.preloader_tryAgainButton).performClick(); // cancel
		assertFalse(dialog.isShowing());
	}

	@Test
	public void smsIsSentAndItsResultsHeard() throws Exception {
		// One listener serves both the sent and the delivery receiver, so both results land in
		// mEvents.
		SmsMessage.SmsEventListener listener = new SmsMessage.SmsEventListener() {
			public void onSuccess() { mEvents.add("ok"); }
			public void onError(int code) { mEvents.add(code); }
		};
		SmsMessage sms = new SmsMessage(mActivity, "+38761000000", "Hello").setSendReceiver(listener).setDeliveryReceiver(listener);
		sms.sendSMS();
		// The shadow keeps the last sent message with its PendingIntents, which the test fires by
		// hand.
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+38761000000 Hello", sent.getDestinationAddress() + " " + sent.getText());
		// The sent receiver passes the result code through, so RESULT_ERROR_NO_SERVICE is heard as
		// 4; RESULT_OK on delivery becomes onSuccess.
		sent.getSentIntent().send(mActivity, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		sent.getDeliveryIntent().send(mActivity, Activity.RESULT_OK, null);
		// The broadcasts are delivered on the main looper, so it is idled before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[4, ok]", mEvents.toString());
		sms.unregisterReceivers();
	}

	@Test
	public void listAdapterSwapsEmptyViewAndRecords() {
		// The empty-view id is static, so it also applies to adapters built later in the same
		// process.
		RecordSetAdapter.setEmpty(R.id.empty);
		ViewGroup panel = (ViewGroup) View.inflate(mActivity, R.layout.z_inc_list, null);
		View list = panel.findViewById(R.id.list), empty = panel.findViewById(R.id.empty);
		GridView grid = new GridView(mActivity);
		panel.addView(grid);
		// An empty set hides the grid and shows the empty view found in the same panel.
		new RecordSetAdapter(mActivity, new RecordSet(), R.layout.z_inc_info_item, grid);
		assertEquals(View.GONE, grid.getVisibility());
		assertEquals(View.VISIBLE, empty.getVisibility());
		// a list emptied and then loaded again
		RecordSetAdapter adapter = new RecordSetAdapter(mActivity, new RecordSet(new Record("title", "One")), R.layout.z_inc_info_item, list);
		// Clearing hides the list; adding records shows it again and hides the empty view.
		adapter.clear();
		assertEquals(View.GONE, list.getVisibility());
		adapter.add(new RecordSet(new Record("title", "Two")));
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, empty.getVisibility());
	}

	@Test
	public void xmlIsReadFromTheAnswer() throws Exception {
		AppDriver.startServer();
		// the stand-in answers no XML; a missing address fails as an IO error in both URL forms
		for (Record post : new Record[] { null, new Record("id", "1") }) {
			try {
				RemoteContent.readXML("http://www.news-portal.example/mobile/missing.xml", null, post, mActivity);
				fail();
			} catch (IOException e) {
				// expected
			}
		}
		// the answer's form, through the stream parser readXML hands it to: the caller's address
		String answer = "<root><meta><ip>10.0.0.1</ip><error></error></meta></root>";
		// Parses a sample answer directly; getChild takes a slash-separated path and read returns
		// the named child's text.
		XMLNode root = new XMLNode().new PullHandler().parse(new ByteArrayInputStream(answer.getBytes("UTF-8")));
		assertEquals("10.0.0.1", root.getChild("root/meta").read("ip"));
	}

	@Test
	public void recordSetsCheckBoxesAndDatePickers() {
		LinearLayout layout = new LinearLayout(mActivity);
		CheckBox agreed = new CheckBox(mActivity);
		agreed.setTag("+agreed");
		DatePicker starts = new DatePicker(mActivity);
		starts.setTag("+starts");
		layout.addView(agreed);
		layout.addView(starts);
		// Views are matched to record keys by tags of the form "+key": a boolean checks the box,
		// and a yyyy-MM-dd string sets the date picker.
		mActivity.applyRecordOnLayout(new Record("agreed", true, "starts", "2026-12-24"), layout);
		assertTrue(agreed.isChecked());
		// DatePicker months are zero-based, hence the +1, which turns 11 back into 12.
		assertEquals("2026-12-24", starts.getYear() + "-" + (starts.getMonth() + 1) + "-" + starts.getDayOfMonth());
	}

	@Test
	public void cameraResultWithoutAnImageGivesNoPath() {
		// a media store without images
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return new MatrixCursor(projection); }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String selection, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
		});
		// A null result intent gives no path rather than an exception.
		assertNull(mActivity.getImageFromResult(null));
	}

	@Test
	public void taskRunsAgainAfterAnErrorAndReportsCancel() throws Exception {
		// A single task object is executed three times, so it must run again after an error or a
		// success.
		RemoteAsyncTask<Void, String> task = new RemoteAsyncTask<Void, String>() {
			protected void onPreExecute() {}
			protected String doInBackground(Void... params) throws IOException {
				for (long end = System.currentTimeMillis() + mWork; System.currentTimeMillis() < end; ) {
					Thread.onSpinWait();
				}
				if (mAnswer == null) throw new IOException("no answer");
				return mAnswer;
			}
			protected void onSuccess(String result) { mEvents.add(result); }
			protected void onError_NoNetwork() { mEvents.add("no network"); }
			protected void onError_NetworkTimeout() { mEvents.add("timeout"); }
			protected void onError_Unknown() { mEvents.add("error"); }
			protected void onCancelled() { mEvents.add("cancelled"); }
		};
		// mAnswer is still null and mWork 0, so the first run fails at once and reports "error"
		// through onError_Unknown.
		task.execute(10);
		AppDriver.settle(300);
		mAnswer = "loaded";
		task.execute(10);
		AppDriver.settle(300);
		mWork = 2000;
		// 2000 ms of work is cancelled after 300 ms; cancel returns true, onCancelled is heard and
		// the answer never arrives.
		task.execute(10);
		AppDriver.settle(300);
		assertTrue(task.cancel(true));
		AppDriver.settle(2500);
		assertEquals("[error, loaded, cancelled]", mEvents.toString());
	}

	@Test
	public void smsReceiversAreUnregisteredOnceEach() {
		SmsMessage sms = new SmsMessage(mActivity, "+38761000000", "Hello").setSendReceiver(new SmsMessage.SmsEventListener() {
			public void onSuccess() {}
			public void onError(int code) {}
		});
		// Unregistering twice in a row, and again after a new send, must not throw; the test
		// passes on no exception.
		sms.sendSMS();
		sms.unregisterReceivers();
		sms.sendSMS();
		sms.unregisterReceivers();
		sms.unregisterReceivers();
	}

	@Test
	public void distanceAndDeviceIdWithoutLocationOrTelephony() {
		// Global needs a context before getUUID can read ANDROID_ID.
		Global.setContext(mActivity);
		android.provider.Settings.Secure.putString(mActivity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "device-1");
		// 36 characters is the hyphenated UUID string form, 8-4-4-4-12 digits plus four hyphens.
		assertEquals(36, Global.getUUID().length());
		// Without a known location the distance to the given coordinates is null.
		assertEquals(null, Global.getDistance(mActivity, "43.85, 18.41"));
	}

	/**
	 * Records a loaded image as "widthxheight" and a failure as its code.
	 */
	private final TaskListener<BitmapDrawable> mHeard = new TaskListener<BitmapDrawable>() {
		public void onSuccess(BitmapDrawable image) { mEvents.add(image.getIntrinsicWidth() + "x" + image.getIntrinsicHeight()); }
		public void onError(int code) { mEvents.add(code); }
	};

	/** Lets loads land until the given number of events is heard (at most 10 s). */
	private void await(int events) throws InterruptedException {
		// Polls in 100 ms steps for up to 10 s and returns silently on timeout, leaving the
		// failure to the assertion that follows.
		for (long end = System.currentTimeMillis() + 10000; mEvents.size() < events && System.currentTimeMillis() < end; ) {
			AppDriver.settle(100);
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void imageRecordsLoadOrReportFailure() throws Exception {
		AppDriver.startServer();
		// Width 90 and height 65 with "match" give a 90x65 drawable.
		ImageRecord remote = new ImageRecord(mActivity, "http://www.news-portal.example/images/news.png?v=2&size=large", 90, 65, false, "match");
		remote.getDrawable(mHeard); // the source's own query stays in src
		await(1);
		// Only a weak reference remains after the load, so after gc it clears if the finished load
		// holds no reference to the record.
		WeakReference<ImageRecord> loaded = new WeakReference<ImageRecord>(remote);
		remote = null;
		System.gc();
		assertNull(loaded.get()); // a finished load keeps no record
		// an answer that is no image: three tries, then an error
		new ImageRecord(mActivity, "http://www.news-portal.example/mobile/documentList.php", 0, 0, false, null).getDrawable(mHeard);
		await(2);
		// Offline, the error is reported before getDrawable returns, since the assertion follows
		// without waiting.
		Global.setDebugNetworkConnection(Global.NETWORK_NONE);
		new ImageRecord(mActivity, "http://www.news-portal.example/images/event.png", 90, 65, false, "match").getDrawable(mHeard);
		assertEquals("[90x65, -1, -1]", mEvents.toString());
		// A null source shows nothing and returns false.
		assertFalse(new ImageRecord(mActivity, null, 120, 60, true, "clip").showImage(new ImageView(mActivity)));
	}

	@Test
	public void localImageWithoutSizeLoadsWhole() throws Exception {
		File photo = new File(mActivity.getCacheDir(), "photo.png");
		Files.copy(Paths.get("stubs/feed/data/images/news.png"), photo.toPath()); // 80x60
		// Width and height 0 load the file at its own size.
		new ImageRecord(mActivity, photo.getPath(), 0, 0, false, null).getDrawable(mHeard);
		await(1);
		assertEquals("[80x60]", mEvents.toString());
	}
}
