package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeria.studio.data.ImageRecord;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSet;
import com.dalmeria.studio.view.FragmentLayout;
import com.dalmeria.studio.view.LockingHorizontalScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public abstract class DalmeriaActivity extends FragmentActivity {

	private static final String ACTION_PREFIX = "__";
	private static final String TAG_PREFIX = "+";
	private static final ArrayList<String> mRevalidateActions = new ArrayList<String>();
	private static boolean mRevalidateAll = false;
	private static int depthTotal = 0;
	private static int depthToRevalidate = 0;

	private static DalmeriaActivity mCurrentActivilty = null;
	protected static boolean resetApplication = false;
	private static boolean confirmExitTextSet = false;
	protected String TAG = "DalmeriaActitity";

	private int depthCurrent = 0;
	protected boolean mSkipTriggerAction = false;
	private boolean mIsResumed = false;
	private boolean mFirstResume = true;
	protected String mAction = null;
	protected Object[] mActionArguments = null;
	protected Method mActionMethod = null;
	protected String mActivity = null;
	protected boolean mFinished = false;
	protected Intent mIntent;
	protected String mActionDetails = "";
	private final ArrayList<Rule> mValidationRules = new ArrayList<Rule>();

	protected abstract void startApplication();

	protected abstract void beforeAction();

	protected abstract void afterAction();

	protected abstract void onAlways();

	// HELP

	/**
	 * Returns an configured intent that will trigger an action on from any activity in the application.
	 * 
	 * @param activity The class of the activity we are starting (when you want to start an activity, pass its class in this parameter)
	 * @param action The name (without the prefix of underscores) of the method we want to trigger
	 * @param arguments Arguments that sting after any references were converted to records and recordsets.
	 * @return The built Intent
	 * 
	 */
	public Intent actionIntent(final Class<?> activity, final String action, final Object... arguments) {
		// If we start the main (current) activity, a dispatcher is used to start it.
		Class<?> intentClass = activity.equals(getClass()) ? Dispatcher.class : activity;
		return actionLaunch(new Intent(this, intentClass), activity, action, arguments);

	}

	/**
	 * Returns an configured Intent that will trigger an action on from any activity in the application.
	 * 
	 * @param context The context which starts the action
	 * @param activity A Class extending DalmeriaActivity. This is the activity to run the action on
	 * @param action The name of the method in this activity that will get triggered
	 * @param arguments Arguments that sting after any references were converted to records and recordsets.
	 * @return The built Intent
	 * 
	 */
	public static Intent actionIntent(final Context context, final Class<?> activity, final String action, final Object... arguments) {
		// Unlike the instance overload, the intent always targets the given class directly.
		return actionLaunch(new Intent(context, activity), activity, action, arguments);
	}

	// MISC

	/**
	 * Populates the action and arguments to an intent. This also checks if passed action is valid.
	 * 
	 * @param intent The intent to populate
	 * @param activity The class of the activity this action is trigger on
	 * @param action The name of the action (mthod name, without underscores)
	 * @param arguments Arguments to pass to the action
	 * @return The intent configured to trigger the given action in the given activity
	 */
	private static Intent actionLaunch(final Intent intent, final Class<?> activity, final String action, final Object... arguments) {

		ArrayList<Class<?>> argClasses = new ArrayList<Class<?>>();
		int arrayIndex = 0;

		try {
			// Arguments are stored as "_argument-0", "_argument-1" and so on, and onResume reads
			// them back in the same order using the "_arguments" count. A null argument matches no
			// branch and reaches object.getClass() in the else branch.
			for (Object object : arguments) {
				// For each argument, put it into the intent and note its type.
				if (object instanceof String) {
					intent.putExtra("_argument-" + arrayIndex, (String) object);
					argClasses.add(String.class);
				} else if (object instanceof Integer) {
					intent.putExtra("_argument-" + arrayIndex, (Integer) object);
					argClasses.add(Integer.class);
				} else if (object instanceof Double) {
					intent.putExtra("_argument-" + arrayIndex, (Double) object);
					argClasses.add(Double.class);
				} else if (object instanceof Float) {
					intent.putExtra("_argument-" + arrayIndex, (Float) object);
					argClasses.add(Float.class);
				} else if (object instanceof Long) {
					intent.putExtra("_argument-" + arrayIndex, (Long) object);
					argClasses.add(Long.class);
				} else if (object instanceof Boolean) {
					intent.putExtra("_argument-" + arrayIndex,
							(Boolean) object);
					argClasses.add(Boolean.class);
				} else if (object instanceof Record) {
					intent.putExtra("_argument-" + arrayIndex, (Record) object);
					argClasses.add(Record.class);

				} else if (object instanceof RecordSet) {
					intent.putExtra("_argument-" + arrayIndex, (RecordSet) object);
					argClasses.add(RecordSet.class);
				} else if (object instanceof ImageRecord) {
					intent.putExtra("_argument-" + arrayIndex, (ImageRecord) object);
					argClasses.add(ImageRecord.class);
				} else {
					throw new IOException("Arugment type not supported: " + object.getClass().getName());
				}
				arrayIndex++;
			}

			// Ensure that this method with the given arguments exists.
			@SuppressWarnings("unused") Method actionMethod = activity.getMethod(ACTION_PREFIX + action, argClasses.toArray(new Class[0]));

			intent.putExtra("_action", action);
			intent.putExtra("_arguments", arrayIndex);
			intent.putExtra("_activity", activity.getCanonicalName());
		} catch (IOException e) {
			debugIntentError(activity, action, argClasses, e);
		} catch (SecurityException e) {
			debugIntentError(activity, action, argClasses, e);
		} catch (NoSuchMethodException e) {
			debugIntentError(activity, action, argClasses, e);
		}
		return intent;
	}

	/**
	 * Called when the action intent could not be built.
	 */
	private static void debugIntentError(Class<?> activity, String action, ArrayList<Class<?>> argClasses, Exception e) {
		Log.e("DalmeriaActivity", "Error starting the action " + activity.getName() + "::" + ACTION_PREFIX + action);
		boolean methodExists = false;

		// Only the method name is compared here, not the parameter types.
		for (Method method : activity.getMethods()) {
			methodExists = method.getName().equals(ACTION_PREFIX + action);
			if (methodExists) {
				break;
			}
		}
		if (!methodExists) {
			Log.e("DalmeriaActivity", "Method " + activity.getName() + "::" + ACTION_PREFIX + action + " does not exist!");
		} else {
			Log.e("DalmeriaActivity", "Method  " + activity.getName() + "::" + ACTION_PREFIX + action + " does exist, but make sure it is public and included in manifest.");
			Log.e("DalmeriaActivity", "Supplied arguments: " + argClasses.toString() + ", make sure they are correct. NOTE: Integer != int");
		}
		e.printStackTrace();
	}

	/**
	 * @return True if the value was set to an view item, false if not.
	 */
	public boolean setViewItemValue(View itemInLayout, Object value) throws IOException {

		boolean hasData = true;
		if (itemInLayout == null) {
			hasData = false;
		} else {

			String stringValue = "";

			if (value != null) {
				if (value instanceof Integer) {
					stringValue = Integer.toString((Integer) value);
				} else {
					stringValue = value.toString();
				}
			}

			// CheckBox is tested before TextView because CheckBox is a TextView subclass. Values
			// other than "0", "1", "false" and "true" leave the check state as it is.
			if (itemInLayout instanceof CheckBox) {
				if (stringValue.equals("0") || stringValue.equals("false")) {
					((CheckBox) itemInLayout).setChecked(false);
				} else if (stringValue.equals("1") || stringValue.equals("true")) {
					((CheckBox) itemInLayout).setChecked(true);
				}
			} else if (itemInLayout instanceof TextView) {
				if (value instanceof Spannable) {
					((TextView) itemInLayout).setText((Spannable) value); // Support for Spannables
				} else {
					((TextView) itemInLayout).setText(stringValue);
				}
				// An empty or null value counts as no data, so applyRecordOnLayout does not make
				// the view visible.
				hasData = !stringValue.equals("");
			} else if (itemInLayout instanceof WebView) {
				if (!GLOBAL_WEBVIEW_STYLE.equals("")) {
					stringValue = "<style>" + GLOBAL_WEBVIEW_STYLE + "</style>" + stringValue;
				}
				((WebView) itemInLayout).loadDataWithBaseURL("", stringValue, "text/html", "UTF-8", "");
				((WebView) itemInLayout).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

				((WebView) itemInLayout).getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				((WebView) itemInLayout).getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
				((WebView) itemInLayout).getSettings().setSupportZoom(false);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					((WebView) itemInLayout).setBackgroundColor(0x01000000);
				} else {
					((WebView) itemInLayout).setBackgroundColor(0);
				}

				hasData = !stringValue.equals("");
			} else if (itemInLayout instanceof DatePicker) {
				// Expects "year-month-day". DatePicker months are zero-based, so month 3 becomes
				// 2. Fewer than three parts or non-numeric parts throw, and the caller's catch
				// logs this per field.
				String[] dateValues = stringValue.split("-", 3);
				((DatePicker) itemInLayout).updateDate(Integer.parseInt(dateValues[0]), Integer.parseInt(dateValues[1]) - 1, Integer.parseInt(dateValues[2]));
			} else if (itemInLayout instanceof ImageView) {
				if (value instanceof Uri) {
					((ImageView) itemInLayout).setImageBitmap(MediaStore.Images.Media.getBitmap(getContentResolver(), (Uri) value)); // Support for URI images
				} else if (value instanceof String) {
					// getIdentifier returns 0 when no "empty" drawable exists in this package.
					Integer emptyDrawableResource = getResources().getIdentifier("empty", "drawable", getPackageName());
					RemoteContent.readImage(this, (ImageView) itemInLayout, (String) value, emptyDrawableResource); // Support for Remote images
				} else if (value instanceof ImageRecord) {
					// ImageRecord decides for itself whether it produced data.
					return ((ImageRecord) value).showImage(((ImageView) itemInLayout));
				} else if (value instanceof Integer) {
					((ImageView) itemInLayout).setImageResource((Integer) value); // Support for image resources
					return hasData;
				} else {
					if (value instanceof Bitmap) {
						((ImageView) itemInLayout).setImageBitmap((Bitmap) value);
					}
					// The bytes are decoded off the UI thread and the drawable is set when done,
					// so hasData stays true before the image appears. A decode failure is caught,
					// returns null and leaves the view unchanged.
					if (value instanceof byte[]) {
						new AsyncTask<Object, Integer, Drawable>() {
							@Override
							protected void onPreExecute() {

							}

							@Override
							protected Drawable doInBackground(Object... imageData) {
								Drawable result = null;
								try {

									byte[] blob = (byte[]) imageData[0];
									Bitmap bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
									byte[] chunk = bitmap.getNinePatchChunk();
									// Bytes that carry a nine-patch chunk become a stretchable
									// NinePatchDrawable, and all others become a plain bitmap.
									if (NinePatch.isNinePatchChunk(chunk)) {
										result = new NinePatchDrawable(getResources(), bitmap, chunk, new Rect(), null);
									} else {
										result = new BitmapDrawable(getResources(), bitmap);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								return result;
							}

							@Override
							protected void onPostExecute(Drawable result) {
								if (result != null) {
									((ImageView) itemInLayout).setImageDrawable(result);
								}
							}
						}.execute(value);
					} else {
						hasData = false;
					}
				}
			} else {
				hasData = false;
			}
		}
		return hasData;
	}

	/**
	 * Sets all values in the given layout that have a tag corresponding to a field name in the record.
	 * 
	 * We iterate the record so we only check fields that are existing in the record.
	 */
	public void applyRecordOnLayout(Record record, View layout) {
		applyRecordOnLayout(record, layout, null);
	}

	@SuppressWarnings("unchecked")
	public void applyRecordOnLayout(Record record, View layout, String prefix) {
		if (record != null) {

			// Nested records build dotted keys. Field "city" inside field "address" is looked up
			// under the tag "+address.city".
			prefix = prefix == null ? "" : prefix + ".";

			View decorView = layout;
			if (layout == null) {
				decorView = getWindow().getDecorView();
			}
			decorView.setTag(record);

			Iterator<Map.Entry<String, Object>> iterator = record.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> entry = iterator.next();

				String key = prefix + entry.getKey();
				Object value = entry.getValue();

				try {
					if (value instanceof Record) {
						applyRecordOnLayout((Record) value, layout, key);
					} else {
						View itemInLayout = decorView.findViewWithTag(TAG_PREFIX + (key));
						if (itemInLayout != null) {
							if (setViewItemValue(itemInLayout, value)) {
								itemInLayout.setVisibility(View.VISIBLE);
							}
						}
					}
				} catch (Exception e) {
					Log.w("DalmeriaActivity", "On field `" + key + "` - " + e.toString() + ": " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Finishes this activity and clears the exit confirmation text.
	 */
	@Override
	public void finish() {
		this.mFinished = true;
		// Only the instance that claimed the exit text holds it, so only that one releases the
		// static flag and lets another activity claim it later.
		if (confirmExitText != null) {
			confirmExitText = null;
			confirmExitTextSet = false;
		}
		super.finish();
	}

	/**
	 * Shortcut method for finishing this activity. Note: Calls finish() afterwards. You should immediately return/break after calling this. This takes a string resource representing the text in Toast.
	 */
	public void finish(int missingRequiredField) {
		finish(getResources().getString(missingRequiredField));
	}

	/**
	 * Shortcut method for finishing this activity. Set missingRequiredField to null if you do not want to display a Toast message. Note: Calls finish() afterwards. You should immediately return/break after calling this.
	 */
	protected void finish(String missingRequiredField) {
		if (missingRequiredField != null) {
			Toast.makeText(this, missingRequiredField, Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	// EXIT CONFIRMATION

	/**
	 * Enabled the requestExitConfirmation() feature and checks if we are in the first activity.
	 * 
	 * @return Returns True if we are in the first activity, false if not.
	 */
	public boolean requestExitConfirmation(int string) {
		return requestExitConfirmation(getString(string));
	}

	/**
	 * Enabled the requestExitConfirmation() feature and checks if we are in the first activity.
	 * 
	 * @return Returns True if we are in the first activity, false if not.
	 */
	public boolean requestExitConfirmation(String text) {
		// The static flag lets only the first activity to call this claim the exit confirmation;
		// later callers get the isFirstActivity of their own instance, which stays false.
		if (!confirmExitTextSet) {
			isFirstActivity = true;
			confirmExitText = text;
			confirmExitTextSet = true;
		}
		return isFirstActivity;
	}

	/**
	 * Occurs when the user presses the hard back button on the phone. This handles the requestExitConfirmation() feature.
	 * 
	 */
	@Override
	public void onBackPressed() {
		// The first back press shows the text, and a second press within 2000 ms leaves. After
		// that the flag is reset, so the next press asks again.
		if (confirmExitText != null && !confirmedExit) {
			showToast(confirmExitText);
			confirmedExit = true;

			// Allows the user to press back again to confirm the exit
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					confirmedExit = false;
				}
			}, 2000); // Two seconds
		} else {
			confirmedExit = false;
			super.onBackPressed();
		}
	}

	// LAYOUT

	/**
	 * Inflate an animation resource (ex: R.anim.text_scale) and returns that animation object.
	 */
	protected Animation inflateAnimation(int animationResource) {
		return AnimationUtils.loadAnimation(this, animationResource);
	}

	/**
	 * Easy way to assign a click listener to a button.
	 */
	public void onClick(Integer view, View.OnClickListener listener) {
		onClick(findViewById(view), listener);
	}

	/**
	 * Easy way to assign a click listener to a button.
	 */
	public void onClick(View view, View.OnClickListener listener) {
		if (view != null) {
			view.setOnClickListener(listener);
		}
	}

	/**
	 * Easy way to assign a touch listener to a button.
	 */
	protected void onTouch(Integer view, View.OnTouchListener listener) {
		View viewObject = findViewById(view);
		if (viewObject != null) {
			viewObject.setOnTouchListener(listener);
		}
	}

	// AUTOMATED ACTIONS

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Global.setContext(this);
		mIntent = getIntent();
		mFirstResume = true;
		ViewServer.get(this).addWindow(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ViewServer.get(this).removeWindow(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Set by resetApplication(): every activity except the one that claimed the exit
		// confirmation finishes as it resumes, until the first activity resumes and clears the
		// flag.
		if (resetApplication) {
			if (isFirstActivity) {
				resetApplication = false;
			} else {
				finish();
			}
		}
		// Holds the last activity to pass onResume.
		mCurrentActivilty = this;
		// False on the first resume after onCreate and true on every later one; restartAction()
		// uses it to run the action only once unless revalidated.
		mIsResumed = !mFirstResume;
		mFirstResume = false;
		Intent currentIntent = mIntent;
		String action = currentIntent.getStringExtra("_action");

		if (action != null && !mSkipTriggerAction) {

			try {

				int numberOfArguments = currentIntent.getIntExtra("_arguments", 0);
				ArrayList<Object> arguments = new ArrayList<Object>();
				ArrayList<Class<?>> argumentClasses = new ArrayList<Class<?>>();

				for (int x = 0; x < numberOfArguments; x++) {
					Object currentArgument = currentIntent.getExtras().get("_argument-" + x);
					Class<?> argumentClass = currentArgument.getClass();

					// A plain HashMap or ArrayList extra is rewrapped, and its class replaced, so
					// the method lookup uses the Record or RecordSet parameter types that
					// actionLaunch checked against.
					if (argumentClass == HashMap.class) {
						argumentClass = Record.class;
						currentArgument = new Record((HashMap<String, Object>) currentArgument);
					} else if (argumentClass == ArrayList.class) {
						argumentClass = RecordSet.class;
						currentArgument = new RecordSet((ArrayList<HashMap<String, Object>>) currentArgument);
					}

					arguments.add(currentArgument);
					argumentClasses.add(argumentClass);
				}

				String activity = this.getClass().getName();
				mActivity = activity.substring(activity.lastIndexOf('.') + 1);
				mActionArguments = arguments.toArray(new Object[] {});
				// The lookup needs the exact boxed classes read back from the extras, so the
				// action must be public and declare Integer, Boolean and so on rather than
				// primitives.
				mActionMethod = getClass().getMethod(ACTION_PREFIX + action, argumentClasses.toArray(new Class[0]));
				mAction = action;

				restartAction(false);

			} catch (Exception ioe) {
				Log.e("DalmeriaActivity", "Error starting the action " + getClass().getName() + "::" + ACTION_PREFIX + action);
				Log.e("DalmeriaActivity", "Method  " + getClass().getName() + "::" + ACTION_PREFIX + action + " does exist, but make sure it is public and included in manifest.");
				ioe.printStackTrace();
			}
		}
		onAlways();
		ViewServer.get(this).setFocusedWindow(this);
	}

	// PANEL INDICATOR

	protected void setDotedLayout(int pagedView, int linearLayout, final int activeIcon, final int inactiveIcon, final int startPosition) {
		final ViewGroup dots = (ViewGroup) findViewById(linearLayout);
		final LockingHorizontalScrollView pager = (LockingHorizontalScrollView) findViewById(pagedView);
		// One dot is made for each child of the pager's first child. A page at or beyond that
		// count leaves every dot inactive.
		final int size = ((ViewGroup) pager.getChildAt(0)).getChildCount();
		for (int i = 0; i < size; i++) {
			ImageView image = new ImageView(this);
			image.setImageResource(i == startPosition ? activeIcon : inactiveIcon);
			image.setPadding(2, 2, 2, 2);
			dots.addView(image);
		}
		pager.setOnChangeListener(new LockingHorizontalScrollView.OnChangeListener() {
			@Override
			public void onChange(LockingHorizontalScrollView container, Integer page, Integer move) {
				for (int i = 0; i < size; i++) {
					((ImageView) dots.getChildAt(i)).setImageResource(inactiveIcon);
				}

				if (page < size) {
					((ImageView) dots.getChildAt(page)).setImageResource(activeIcon);
				}
			}
		});

		pager.setPosition(startPosition);
	}

	// FRAGMENTS

	/**
	 * Return a FragmentLayout GUI object in the given layout/view.
	 * 
	 * @param resource A int reference to the frame layout, this is found within the XML.
	 * @return The FragmentLayout object.
	 */
	public FragmentLayout getFragmentLayout(int resource) {
		return (FragmentLayout) findViewById(resource);
	}

	/**
	 * Adds a FragmentLayout to be used whenever we inflate fragments.
	 */
	public void addFragmentLayout(FragmentLayout fragmentLayout) {
		this.mFragmentLayouts.add(fragmentLayout);

	}

	/**
	 * The current frament being viewed in a FragmentLayout.
	 */
	public DalmeriaFragment<?> getFragment(int resource) {
		return (DalmeriaFragment<?>) getSupportFragmentManager().findFragmentById(resource);
	}

	public FragmentTransaction inflateFragment(DalmeriaFragment<?> fragment, int viewGroup) {
		return inflateFragment(fragment, viewGroup, true);
	}

	/**
	 * Inflates a given dalmeria fragment into a viewgroup (FragmentLayout). This will clear previous fragments.
	 */
	@SuppressLint("CommitTransaction")
	public FragmentTransaction inflateFragment(DalmeriaFragment<?> fragment, int viewGroup, boolean commit) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(viewGroup, fragment);
		// With commit false, the caller gets an uncommitted transaction and must commit it.
		if (commit) {
			transaction.commit();
			// Runs the transaction now, so the fragment can be found right after this call
			// returns.
			getSupportFragmentManager().executePendingTransactions();
		}
		return transaction;
	}

	/**
	 * Inflates a fragment into a FragmentLayout but does not replace/clear existing fragments.
	 */
	@SuppressLint("CommitTransaction")
	public DalmeriaFragment<?> addFragment(DalmeriaFragment<?> fragment, int layout) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(layout, fragment);
		transaction.commit();
		getSupportFragmentManager().executePendingTransactions();
		return fragment;

	}

	// SHARED STORAGE

	public void removeShared(String ... keys) {
		SharedStorage.remove(this, keys);
	}

	public void putShared(String key, Boolean value) {
		SharedStorage.put(this, key, value);
	}

	public void putShared(String key, Integer value) {
		SharedStorage.put(this, key, value);
	}

	public void putShared(String key, Float value) {
		SharedStorage.put(this, key, value);
	}

	public void putShared(String key, String value) {
		SharedStorage.put(this, key, value);
	}

	public Boolean getSharedBoolean(String key, Boolean defaultValue) {
		return SharedStorage.getBoolean(this, key, defaultValue);
	}

	public Integer getSharedInt(String key, Integer defaultValue) {
		return SharedStorage.getInt(this, key, defaultValue);
	}

	public Float getSharedFloat(String key, Float defaultValue) {
		return SharedStorage.getFloat(this, key, defaultValue);
	}

	public String getSharedString(String key, String defaultValue) {
		return SharedStorage.getString(this, key, defaultValue);
	}

	// MISC

	/**
	 * Return a palette HEX color. Use this to get a reference to a palette item.
	 * 
	 * @return The hex string, example #FFFFFF
	 */
	public String getHexColor(int colorResource) {
		// Gives all eight ARGB digits in lower case without leading zeros. Example: 0xFFFFFFFF
		// gives "#ffffffff", while 0x00FF0000 gives "#ff0000".
		return "#" + Integer.toHexString(getResources().getColor(colorResource));
	}

	/**
	 * Sets the background of a view (without garentees to scale correctly), and keep the EXACT same previous padding.
	 */
	@SuppressWarnings("deprecation")
	public void setBackgroundResourceWithPadding(View view, int drawableResource) {
		setBackgroundDrawableWithPadding(view, getResources().getDrawable(drawableResource));
	}

	/**
	 * Sets the background of a view (without garentees to scale correctly), and keep the EXACT same previous padding.
	 */
	@SuppressWarnings("deprecation")
	public void setBackgroundDrawableWithPadding(View view, Drawable background) {
		int paddingTop = view.getPaddingTop();
		int paddingLeft = view.getPaddingLeft();
		int paddingRight = view.getPaddingRight();
		int paddingBottom = view.getPaddingBottom();
		// Setting a background can replace the padding with the drawable's own padding, so the
		// saved values are put back.
		view.setBackgroundDrawable(background);
		view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	/**
	 * @return The version name as defined in the manifest (ex: 1.0.2)
	 */
	public String getVersionName() {
		// An empty string means the package info could not be read.
		String versionName = "";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * @return The android:versionCode number as defined in the manifest.
	 */
	public int getVersionCode() {
		// -1 means the package info could not be read.
		int versionNumber = -1;
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionNumber = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionNumber;
	}

	/**
	 * Resets the current activity by killing it and restarting it.
	 * 
	 */
	public void refresh() {
		// The same intent still carries "_action", so the restarted activity runs its action
		// again.
		startActivity(getIntent());
		finish();
	}

	/**
	 * Sets a wrapping layout; content layouts set later are inflated into the given parent inside it.
	 * 
	 * @param mainLayoutToAdd The wrapping layout
	 * @param layoutParent The id of the parent view inside the wrapping layout
	 */
	protected void setContentLayout(Integer mainLayoutToAdd, Integer layoutParent) {
		// Must be called before setContentView() to take effect.
		this.layout = mainLayoutToAdd;
		this.layoutParent = layoutParent;
	}

	/**
	 * Makes shouldRevalidate() return true for all actions in lower level activities.
	 */
	public void revalidateAll() {
		mRevalidateAll = true;
		depthToRevalidate = depthCurrent;

	}

	/**
	 * Makes shouldRevalidate() return true when running the given action in the lowest level activity.
	 */
	public void revalidateAction(Class<?> activity, String action) {
		// The key must match the one built in shouldRevalidate(): the activity's Class.toString(),
		// "~", and the action name without prefix.
		mRevalidateActions.add(activity.toString() + "~" + action);
		depthToRevalidate = depthCurrent;
	}

	/**
	 * Runs the current action if it needs to be triggered and sets mActionDetails.
	 */
	private void restartAction(boolean forceReevaluate) {

		// beforeAction() and the locale update run on every resume that carries an action, even
		// when the action is then skipped.
		beforeAction();
		updateLocale();

		// The action runs on the first resume after onCreate, and again on later resumes only when
		// forced, when a deeper activity asked for revalidation, or when triggerOnResume() lists
		// it.
		boolean trigger = forceReevaluate || !mIsResumed || shouldRevalidate();

		if (!trigger && triggerOnResume() != null) {
			whileFinding: for (String actionName : triggerOnResume()) {
				if (actionName.equals(mAction)) {
					trigger = true;
					break whileFinding;
				}
			}
		}

		if (trigger) {
			try {
				// Each triggered action takes a new, higher depth than any before it. Example: A
				// runs at depth 1 and B at depth 2; B calls revalidateAll(), so depthToRevalidate
				// becomes 2; back in A, 1 < 2 reruns A's action, which then takes depth 3.
				depthCurrent = ++depthTotal;
				setActionDetails(mActionMethod, mActionArguments);
				mActionMethod.invoke(this, mActionArguments);
				// Fragment layouts are told the activity is ready only after the action has run.
				for (FragmentLayout fragmentFrame : mFragmentLayouts) {
					fragmentFrame.onReady(this);
				}
			} catch (IllegalArgumentException iae) {
				Log.w("DalmeriaActivity", "Could not start action  `" + mAction + "` in the activity: " + iae.getMessage());
				iae.printStackTrace();
			} catch (IllegalAccessException iae) {
				Log.w("DalmeriaActivity", "Could not start action  `" + mAction + "` in the activity: " + iae.getMessage());
				iae.printStackTrace();
			} catch (InvocationTargetException ite) {
				Log.w("DalmeriaActivity", "Could not start action  `" + mAction + "` in the activity: " + ite.getMessage());

				ite.printStackTrace();
			}
			afterAction();
		}

	}

	/**
	 * Tells the DalmeriaActivity what actions to trigger again upon coming to foreground from pause.
	 */
	protected String[] triggerOnResume() {
		// Subclasses return the action names, without prefix, to rerun on every resume.
		return new String[] {};
	}

	/**
	 * Builds a more detailed description of the action.
	 */
	private String setActionDetails(Method triggerMethod, Object[] triggerArguments) {
		mActionDetails = getClass().getSimpleName() + "::";
		mActionDetails += triggerMethod.getName();
		mActionDetails += "(";
		for (int x = 0; x < triggerArguments.length; x++) {
			mActionDetails += triggerArguments[x].toString() + (x + 1 < triggerArguments.length ? ", " : "");

		}
		mActionDetails += ")";
		return mActionDetails;
	}

	/**
	 * Returns true if this action should be triggered again although the activity is only resumed. This is true when a deeper activity has requested a revalidation of all actions or of this action.
	 */
	private boolean shouldRevalidate() {
		// Only actions whose depth is below the depth of the activity that asked for revalidation
		// qualify. The key is Class.toString() plus "~" plus the action, so it only matches when
		// revalidateAction() was given this exact runtime class.
		return depthCurrent < depthToRevalidate && (mRevalidateAll || mRevalidateActions.contains(this.getClass().toString() + "~" + mAction));
	}

	// SMART TEXT LINKS

	/**
	 * Makes a part of a text view clickable.
	 * 
	 * @param contentTextField The TextView to make clickable.
	 * @param clickText The text in the contentTextField to make clickable
	 * @param textColorResource Change the text color of the link
	 * @param underlineContent True to underline the link text
	 * @param clickResponse Defines the action to take
	 */
	public void link(final View contentTextField, String clickText, final int textColorResource, final boolean underlineContent, final android.view.View.OnClickListener clickResponse) {
		try {
			if (contentTextField != null) {
				final TextView textView = (TextView) contentTextField;
				CharSequence text = textView.getText();
				String string = text.toString();

				// Only the first occurrence of clickText is linked; when it is absent, the text is
				// left unchanged.
				int start = string.indexOf(clickText);
				int end = start + clickText.length();
				if (start != -1) {

					ClickableSpan clickableSpan = new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							if (clickResponse != null) {
								clickResponse.onClick(contentTextField);
							}
						}

						@Override
						public void updateDrawState(TextPaint ds) {
							super.updateDrawState(ds);
							ds.setUnderlineText(underlineContent);
							// The color is resolved on every draw, not once when the link is made.
							int textColor = getResources().getColor(textColorResource);
							ds.setColor(textColor);
						}
					};

					// Handles support for Spannables in the text view.
					if (text instanceof Spannable) {
						((Spannable) text).setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					} else {
						SpannableString fullText = SpannableString.valueOf(text);
						fullText.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						textView.setText(fullText);
					}

					// If we use Linkify or similar to give links to phone
					// numbers,
					// we may lose important user interactions from the spannable
					// (i.e. not firing clicks on the spans)
					MovementMethod m = textView.getMovementMethod();
					// Span clicks are only delivered with a LinkMovementMethod; an existing one is
					// kept.
					if (m == null || !(m instanceof LinkMovementMethod)) {
						textView.setMovementMethod(LinkMovementMethod.getInstance());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Attaches a fragment to an activity by using a Support Fragment manager.
	 */
	public void putFragment(int frameId, DalmeriaFragment<?> fragment) {
		// No pending transactions are executed, so the fragment is attached later, not by the time
		// this returns.
		getSupportFragmentManager().beginTransaction().replace(frameId, fragment).commit();
	}

	// BREADCRAMBS

	public final ArrayList<DalmeriaFragment<? extends DalmeriaActivity>> mFragmentStack = new ArrayList<DalmeriaFragment<? extends DalmeriaActivity>>();
	public final ArrayList<FragmentLayout> mFragmentLayouts = new ArrayList<FragmentLayout>();

	/**
	 * Adds a fragment to the default stack.
	 */
	public void addFragment(DalmeriaFragment<?> fragment) {
		mFragmentStack.add(fragment);
	}

	/**
	 * Removes a fragment from the default stack.
	 */
	public void removeFragment(DalmeriaFragment<?> fragment) {
		mFragmentStack.remove(fragment);
	}

	/**
	 * Checks if only one fragment is left in the stack.
	 */
	public boolean isLastFragment() {
		// True only for exactly one fragment, not for an empty stack.
		return mFragmentStack.size() == 1;
	}

	/**
	 * Like Android's original but allows use to attach data to it. Added using addView().
	 */
	public View inflate(int resource, ViewGroup parent) {
		return inflate(null, resource, parent);
	}

	/**
	 * Like Android's original but allows use to attach data to it. Added using addView().
	 */
	public View inflate(Record data, int resource, ViewGroup parent) {
		return inflate(data, resource, parent, -1);
	}

	/**
	 * Like Android's original but allows use to attach data to it. Added using addView(view, index), or addView(view) if the index is negative.
	 */
	public View inflate(Record data, int resource, ViewGroup parent, int index) {
		// Inflated without attaching, so the parent's layout params apply but the view is added
		// below by position.
		View layout = getLayoutInflater().inflate(resource, parent, false);

		if (data != null) {
			applyRecordOnLayout(data, layout);
		}

		if (parent != null) {
			// A negative index appends the view at the end.
			if (index < 0) {
				parent.addView(layout);
			} else {
				parent.addView(layout, index);
			}
		}
		return layout;
	}

	/**
	 * Used for retrieving the file path from an image result after capturing from the camera.
	 */
	public String getImageFromResult(Intent data) {
		String imageFilePath = "";
		if (data != null && data.getData() != null) {
			imageFilePath = getRealPathFromURI(data.getData());
		} else {
			final String[] imageColumns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE };

			// sleeps so the image can be created
			try {
				Thread.sleep(1250);
			} catch (InterruptedException e) {
			}

			// Takes the newest image by descending _ID, assuming the capture has just been stored.
			// The sleep above blocks the calling thread for 1250 ms.
			Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null, MediaStore.Images.Media._ID + " DESC");

			if (imageCursor != null && imageCursor.getCount() > 0 && imageCursor.moveToFirst()) {
				String filePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));

				imageFilePath = filePath;
				Global.debug("Image read from: " + imageFilePath, Global.VERBOSE);

				imageCursor.close();
			} else {
				if (imageCursor != null) {
					imageCursor.close();
				}
				imageFilePath = getRealPathFromURI(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(0)));
			}
		}

		return imageFilePath;
	}

	/**
	 * Since the method getRealPathFromURI(Uri) returns the original file path of an image, if we apply manipulatons in our program and use them - it doesn't reflect in the saved file.
	 * 
	 * This fixes the problem: it will rotate images if it needs to (Samsung EXIF fix) and resize them to a smaller scale.
	 */
	@SuppressWarnings("deprecation")
	public File getFileFromURI(Uri uri, Integer width, Integer height) {

		// Gets and decodes the seleted image from the given file path, scaled to the given size.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String image_path = cursor.getString(column_index);
		System.gc();

		Bitmap image = ImageRecord.decodeScaledFile(image_path, width, height);

		if (android.os.Build.MANUFACTURER.equalsIgnoreCase("samsung")) {
			// On Samsung devices the picture is rotated according to its EXIF orientation.
			Matrix matrix = new Matrix();
			try {
				ExifInterface exif = new ExifInterface(image_path);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				int rotationAngle = 0;
				// Orientations other than 90, 180 and 270 give a rotation of 0, which leaves the
				// bitmap as decoded.
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
					rotationAngle = 90;
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
					rotationAngle = 180;
				else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
					rotationAngle = 270;

				matrix.postRotate(rotationAngle);

				image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Uses the external cache directory if available, the internal one otherwise
		String path = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && getExternalCacheDir() != null ? getExternalCacheDir().getPath() : getCacheDir().getPath();
		File resizedImage = null;

		// Saves the resized image into the cache directory
		try {
			// The cached copy keeps the source file name, so a later image with the same name
			// overwrites it. It is always written as JPEG at quality 90, whatever the source
			// format.
			resizedImage = new File(path + File.separator + ".resized" + File.separator + new File(image_path).getName());
			// Only one directory level is created; the cache directory itself already exists.
			resizedImage.getParentFile().mkdir();
			FileOutputStream out = new FileOutputStream(resizedImage);
			try {
				image.compress(Bitmap.CompressFormat.JPEG, 90, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.gc();
		return resizedImage;
	}

	public String GLOBAL_WEBVIEW_STYLE = "";

	/**
	 * All webviews use this defined styling (ex: paddings, margins, colors). The style defining what would ordinarly be in between <style></style>.
	 */
	public void setGlobalWebViewStyle(String style) {
		this.GLOBAL_WEBVIEW_STYLE = style;
	}

	/**
	 * Gets the currently resumed/focused/desplayed activity.
	 */
	public static DalmeriaActivity getCurrentActivity() {
		return mCurrentActivilty;
	}

	/**
	 * Pushes a message to the log utility at verbose debug level.
	 * 
	 * @param variable The value to display
	 */
	public void v(Object variable) {
		Global.debug(variable, Global.VERBOSE);
	}

	public void debug(Object variable) {
		Global.setContext(this);
		Global.debug(variable, Global.ASSERT);
	}

	/**
	 * Pushes a message to the log utility at a defined level of debug mode.
	 * 
	 * @param variable The value to display
	 * @param debugLevel The debug level
	 */
	public void debug(Object variable, int debugLevel) {
		Global.debug(variable, debugLevel);
	}

	/**
	 * Standard Android method. If a wrapping layout was set with setContentLayout(), the layout is inflated into it.
	 * 
	 * @param mainLayout The layout to be only visible
	 */
	@Override
	public void setContentView(int mainLayout) {
		setContentView(null, mainLayout);

	}

	/**
	 * Sets the content view of an acitivity and allows to bind values to it.
	 */
	protected void setContentView(Record data, Integer mainLayout) {
		if (this.layout != null) {
			try {
				// The wrapping layout set by setContentLayout() is applied first, and the content
				// is inflated into its parent view. A missing parent is logged.
				super.setContentView(this.layout); // sets the wrapping layout first
				View.inflate(this, mainLayout, ((ViewGroup) findViewById(this.layoutParent)));
			} catch (NullPointerException e) {
				Log.e("DalmeriaActivity", "Layout parent not found in layout.");
				e.printStackTrace();
			}
		} else {
			super.setContentView(mainLayout);
		}

		if (data != null) {
			applyRecordOnLayout(data, findViewById(mainLayout));
		}
	}

	/**
	 * Resets the apllication to the first activity.
	 * 
	 * requires that requestExitConfimration is set in the first opened activity.
	 * 
	 * @param finishCurrentActivity If the current activity is restarted immediately
	 */
	public void resetApplication(boolean finishCurrentActivity) {
		// Outside the first activity this marks the reset and forces revalidation of lower
		// activities. In the first activity it only refreshes. Before any activity has claimed the
		// exit confirmation it does nothing.
		if (confirmExitTextSet && !isFirstActivity) {
			resetApplication = true;
			revalidateAll();
			if (finishCurrentActivity) {
				refresh();
			}
		} else if (isFirstActivity) {
			if (finishCurrentActivity) {
				refresh();
			}
		}
	}

	// VALIDATION CODE

	/**
	 * Applies a set of rules to a given field, recording their values on change and auto insert them upon a restart.
	 * 
	 * @param contentTextField The view to prepare
	 * @param setSavedValue A boolean on wether to set the saved value of that input
	 * @param rules A set of rules to add
	 */
	public View prepareField(final View contentTextField, boolean setSavedValue, Rule... rules) {

		// Prepares the field to be saved after each value change
		String spInputFieldName = null;
		// Values are saved under "sp_input_" plus the view id, and only for views with a positive
		// id.
		if (setSavedValue && contentTextField.getId() > 0) {
			spInputFieldName = "sp_input_" + contentTextField.getId();
		}

		// Apply (batch) input validation to the view
		for (Rule rule : rules) {

			// Assigns each rule to a UI element.
			rule.setView(contentTextField);

			// Saves the rule for validatePreparedInputFields().
			mValidationRules.add(rule);
		}

		// Grab saved user value and apply it.
		if (spInputFieldName != null) {
			if (contentTextField instanceof EditText) {

				// Reads saved user value
				((EditText) contentTextField).setText(getSharedString(spInputFieldName, ""));

				// Saves changes to user input field.
				final String key = spInputFieldName;
				((EditText) contentTextField).addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						putShared(key, s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
					}
				});
			} else if (contentTextField instanceof CheckBox) {

				// Reads saved user value
				((CheckBox) contentTextField).setChecked(getSharedBoolean(spInputFieldName, false));

				// Saves changes to user input field.
				final String key = spInputFieldName;
				((CheckBox) contentTextField).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton checkbox, boolean checked) {
						putShared(key, checked);
					}
				});
			}
		}
		return contentTextField;
	}

	/**
	 * Applies a set of rules to a given field, recording their values on change and auto insert them upon a restart.
	 * 
	 * @param contentTextFieldRecourse The view to prepare (by resource ID)
	 * @param setSavedValue A boolean on wether to set the saved value of that input
	 * @param rules A set of rules to add
	 */
	public View prepareField(int contentTextFieldRecourse, boolean setSavedValue, Rule ... rules) {
		return prepareField(findViewById(contentTextFieldRecourse), setSavedValue, rules);
	}

	/**
	 * Validates the prepared input fields in this activity, this is used to insure all user inputs are correct and filled in correctly.
	 * 
	 * @param contentTextFields The views to validate, all prepared views if none are given
	 * 
	 * @returns If all fields are correct.
	 */
	public boolean validatePreparedInputFields(View ... contentTextFields) {
		boolean success = true;
		for (Rule rule : mValidationRules) {
			// With no views given, every rule is checked. Rules run in the order they were
			// prepared, and only the first failing rule's message is shown.
			if (contentTextFields.length == 0 || Arrays.asList(contentTextFields).contains(rule.getView())) {
				// A null result means the rule passed.
				String result = rule.validates();
				if (result != null) {
					showToast(result);
					success = false;
					break;
				}
			}
		}
		return success;
	}

	/**
	 * Shows a view with an animation if it is not visible yet.
	 */
	public void animateIn(View view, int resource) {
		if (view != null && view.getVisibility() != View.VISIBLE) {
			view.setVisibility(View.VISIBLE);
			view.startAnimation(AnimationUtils.loadAnimation(this, resource));
		}
	}

	public void animateIn(int view, int resource) {
		animateIn(findViewById(view), resource);
	}

	/**
	 * Hides a visible view after an animation.
	 */
	public void animateOut(final View view, int resource) {
		if (view != null && view.getVisibility() == View.VISIBLE) {

			Animation animation = AnimationUtils.loadAnimation(this, resource);
			view.startAnimation(animation);

			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}
			});
		}
	}

	public void animateOut(int view, int resource) {
		animateOut(findViewById(view), resource);
	}

	/**
	 * Links a text in an existing view to another action.
	 */
	public void link(int view, final String clickText, int textColorResource, final View.OnClickListener clickResponse) {
		link(findViewById(view), clickText, textColorResource, false, clickResponse);
	}

	/**
	 * Shows a cancelable progress dialog that cancels the given task when the dialog is cancelled.
	 * 
	 * @return The dialog, or null if it could not be shown
	 */
	public ProgressDialog showCancelableDialog(final AsyncTask<?, ?, ?> task, String content) {
		ProgressDialog progressDialog;
		try {
			progressDialog = ProgressDialog.show(this, null, content);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					task.cancel(true);
				}
			});
		} catch (Exception e) {
			progressDialog = null;
		}
		return progressDialog;
	}

	/**
	 * Shows a Toast, a standard Android popup message bubble.
	 * 
	 * @param resource The text to display
	 */
	public void showToast(int resource) {
		showToast(resource, false);
	}

	/**
	 * Shows a Toast, a standard Android popup message bubble.
	 * 
	 * @param resource The text to display
	 * @param displayLonger If it should last longer
	 */

	public void showToast(int resource, boolean displayLonger) {
		String message = getString(resource);
		if (message != null) {
			showToast(message, displayLonger);
		} else {
			Log.e("DalmeriaActivity", "Resource for toast not found.");
		}
	}

	/**
	 * Shows a Toast, a standard Android popup message bubble.
	 * 
	 * @param message The text to display
	 */
	public void showToast(String message) {
		showToast(message, false);
	}

	/**
	 * Shows a Toast, a standard Android popup message bubble.
	 * 
	 * @param message The text to display
	 * @param displayLonger If it should last longer
	 */
	public void showToast(String message, boolean displayLonger) {
		Toast toast = Toast.makeText(this, message, displayLonger ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		// The toast view may be null, in which case the message keeps its default gravity.
		TextView messageField = toast.getView() != null ? (TextView) toast.getView().findViewById(android.R.id.message) : null;
		if (messageField != null) {
			messageField.setGravity(Gravity.CENTER);
		}
		toast.show();
	}

	/**
	 * Displays the mobile keyboard for an EditText or CustomSearchField.
	 * 
	 * @param view The view to focus
	 */
	public void showKeyboard(final View view) {
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		// Shown after 200 ms, once the requested focus has been applied.
		view.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			}
		}, 200);
	}

	/**
	 * Displays the mobile keyboard for an EditText or CustomSearchField.
	 * 
	 * @param view The recourse of the item
	 */
	public void showKeyboard(int view) {
		showKeyboard(findViewById(view));
	}

	/**
	 * Hides the mobile keyboard from any input fields.
	 */
	public void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(findViewById(android.R.id.content).getWindowToken(), 0);
	}

	/**
	 * Triggers an intent from from the Android framework such as a phone call intent.
	 * 
	 * @param action The action (ex: Intent.ACTION_CALL
	 * @param data The data (such as a phone number)
	 * @return False if it throw an exception
	 */
	public boolean triggerIntent(String action, String data) {
		boolean success = false;
		try {
			Intent intent = new Intent(action, Uri.parse(data));
			startActivity(intent);
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Allows a Activity to open an interent URI or SMS message
	 * 
	 * @param data The URI to view
	 * @return False if it throw an exception
	 */
	public boolean triggerIntent(String data) {
		return triggerIntent(Intent.ACTION_VIEW, data);
	}

	/**
	 * Prepares the action to the triggered for a click event.
	 * 
	 * @param triggerActivity The activity the event should start
	 * @param actionName The name of the action to fire
	 * @param arguments The arguments for the action
	 * @return The onClick event
	 */
	public View.OnClickListener triggerActionOnClick(final Class<?> triggerActivity, final String actionName, final Object ... arguments) {

		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				triggerAction(triggerActivity, actionName, arguments);
			}
		};
	}

	/**
	 * Triggers any action an any activity. Supports any number and types of arguments. A new activity will always be started. Uses actionIntent() to configure the action.
	 * 
	 * @param activity The name of the activity to trigger it on
	 * @param action The action to call (ex: add, read, update, remove)
	 * @param arguments pass in any number of serializable objects as arguments. They must be in order, correct amount and correct data type. Example: record, recordset, integer, float, double, boolean
	 */
	public void triggerAction(final Class<?> activity, final String action, final Object ... arguments) {
		v("Started " + activity.toString() + " $ " + action);
		startActivity(actionIntent(activity, action, arguments));
	}

	/**
	 * Holds only the most recently added listener; passing null removes that one.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mKeyboardLayoutListener = null;

	/**
	 * Sets a listener that is notified when the keyboard is shown/hidden.
	 * 
	 * @param softKeyboardStateListener A listener to fire when the keyboard is hidden / shown.
	 */
	@SuppressWarnings("deprecation")
	public void setSoftKeyboardStateListener(final SoftKeyboardStateListener softKeyboardStateListener) {
		final View view = findViewById(android.R.id.content);
		if (softKeyboardStateListener != null) {
			view.getViewTreeObserver().addOnGlobalLayoutListener(mKeyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					try {
						// The keyboard counts as shown when the content view is shorter than the
						// root view by more than a third of the root. Example: root 1920, content
						// 1200, difference 720 > 640, so onShow() is called.
						if (view.getRootView().getHeight() - view.getHeight() > view.getRootView().getHeight() / 3) {
							softKeyboardStateListener.onShow();
						} else {
							softKeyboardStateListener.onHide();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		} else {
			// Before Jelly Bean only the deprecated removal method exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				view.getViewTreeObserver().removeGlobalOnLayoutListener(mKeyboardLayoutListener);
			} else {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(mKeyboardLayoutListener);
			}
		}
	}

	/**
	 * Applies the locale chosen through Polyglot to the resources.
	 */
	public void updateLocale() {
		String locale = Polyglot.getLocale(this);

		if (locale != null) {
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			android.content.res.Configuration conf = res.getConfiguration();
			// Lower-casing uses Locale.US so the result does not depend on the current locale's
			// case rules.
			conf.locale = new Locale(locale.toLowerCase(Locale.US));
			res.updateConfiguration(conf, dm);
		}
	}

	public void hideView(int view) {
		if (findViewById(view) != null) {
			findViewById(view).setVisibility(View.GONE);
		}
	}

	public void showView(View view) {
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
	}

	public void hideView(View view) {
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	public void showView(int view) {
		if (findViewById(view) != null) {
			findViewById(view).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hooks into the web view to intercept any url click.
	 */
	public abstract class WebLink {
		public abstract boolean getAction(WebView webView, String URL);
	}

	public void linkWeb(int widgetView, final WebLink webLink) {
		View view = findViewById(widgetView);
		if (view != null) {
			((WebView) view).setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String URL) {

					// Returning true stops the WebView loading any URL itself. URLs the WebLink
					// does not handle are opened through ACTION_VIEW.
					if (!webLink.getAction(webView, URL)) {
						triggerIntent(URL);

					}
					return true;
				}
			});
		}
	}

	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// Returns null when the query has no rows.
		if (cursor.moveToFirst()) {
			res = cursor.getString(column_index);
		}
		return res;
	}

	public void setKeyboardAction(int inputField, int action, View.OnClickListener onClickListener) {
		setKeyboardAction((EditText) findViewById(inputField), action, onClickListener);
	}

	public void setKeyboardAction(EditText inputField, final int action, final View.OnClickListener onClickListener) {
		if (inputField != null) {
			inputField.setImeOptions(action);
			// The field is made single line so the keyboard offers the action key instead of a new
			// line.
			inputField.setSingleLine();
			if (onClickListener != null) {
				inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						boolean handled = false;
						// Only the configured IME action is consumed; others fall through to
						// default handling.
						if (actionId == action) {
							onClickListener.onClick(v);
							handled = true;
						}
						return handled;
					}
				});
			}
		}
	}

	// BAKEIN STUFF

	protected Integer layout = null;
	protected Integer layoutParent = null;
	private boolean isFirstActivity = false;
	private String confirmExitText = null;
	private boolean confirmedExit = false;
}
