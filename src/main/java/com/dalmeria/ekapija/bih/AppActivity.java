/*
 * Base activity that the app's screens extend, hooked into the parent activity's action cycle.
 * beforeAction sets the shared layout and creates Navigation, and afterAction then wires the
 * header and footer. In between, subclasses call helpers while they build their content: loading
 * and error panels with retry, info rows, settings toggles stored in Preferences, in-app routing
 * of web links, and fragment hosting. The category fields are static, so every screen shares them.
 * The startActivity overrides and onRestart use backFromInsideApplication to decide whether a
 * Details screen closes when the user returns to it.
 */
package com.dalmeria.ekapija.bih;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.articles.ArticlesActivity;
import com.dalmeria.ekapija.bih.companies.CompaniesActivity;
import com.dalmeria.ekapija.bih.events.EventsActivity;
import com.dalmeria.ekapija.bih.info.InfoActivity;
import com.dalmeria.ekapija.bih.notifications.PushNotification;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.ekapija.bih.setup.SetupActivity;
import com.dalmeria.ekapija.bih.tenders.TendersActivity;
import com.dalmeria.ekapija.bih.user.UsersActivity;
import com.dalmeria.studio.DevelopmentActivity;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.DalmeriaActivity;
import com.dalmeria.studio.DalmeriaFragment;
import com.dalmeria.studio.data.Record;
import com.dalmeria.studio.data.RecordSetAdapter;
import com.dalmeria.studio.view.WideLinearLayout;

import java.io.NotActiveException;
import java.net.URI;
import java.nio.channels.NoConnectionPendingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ConnectionClosedException;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@SuppressLint("Registered")
public class AppActivity extends DalmeriaActivity {
	public static final String		SHARED_FONT_SIZE							= "shared_font_size";

	public static final int			LIST_ITEM_WIDTH								= 90;
	public static final int			LIST_ITEM_HEIGHT							= 65;
	public static final int			LIST_HEADER_WIDTH							= 100;
	public static final int			LIST_HEADER_HEIGHT							= 72;

	public static final String		LOCALE_SR									= "sr";
	public static final String		LOCALE_BH									= "bh";
	public static final String		LOCALE_DE									= "de";
	public static final String		LOCALE_EN									= "en";

	/**
	 * Territory codes that handleTerritories stores with Preferences.setTerritory and matches
	 * against Preferences.getTerritory.
	 */
	public static final int			TERRITORY_SRB								= 1;
	public static final int			TERRITORY_BIH								= 5;

	/**
	 * Visibility commands passed to Categories.toggleCategoriesMenu and Navigation.toogleFontSize.
	 */
	public static final int			TOGGLE										= 2;

	public static final int			HIDE										= 0;
	public static final int			SHOW										= 1;

	/**
	 * Mode values that handleMode stores and compares against Preferences.getMode.
	 */
	public static final int			MODE_OFFLINE								= 1;

	public static final int			MODE_ONLINE									= 0;

	/**
	 * Notification keys passed to Preferences.getNotification and setNotification.
	 */
	public static final int			NOTIFICATIONS_TENDERS						= 2;
	public static final int			NOTIFICATIONS_EVENTS						= 4;
	/**
	 * Static, so every AppActivity instance shares the same categories object and list.
	 */
	public static Categories		mCategories;
	public static final ArrayList<Category>mCategoriesList						= new ArrayList<Category>();
	public Navigation				mNavigation;

	/**
	 * Set by the startActivity overrides when this screen opens another one; onRestart reads it
	 * and then clears it.
	 */
	private boolean					backFromInsideApplication					= false;
	public int						mArticleGroup								= 0;

	/**
	 * Runs after the subclass action has built the content, so mNavigation, created in
	 * beforeAction, already exists here.
	 */
	@Override
	public void afterAction() {
		Categories.toggleCategoriesMenu(this, HIDE, false);
		mNavigation.setActiveBottomTab();
		mNavigation.setBottomClickListeners();

		onClick(R.id.btn_menu, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The menu button acts as a toggle: on the Info screen it closes that screen, and
				// anywhere else it opens the Info index.
				boolean isInfo = AppActivity.this instanceof InfoActivity;
				if (isInfo) {
					finish();
				} else {
					triggerAction(InfoActivity.class, "Index");
				}
			}
		});

		// In debug builds the logo opens the development screen; otherwise it resets the app at
		// once.
		onClick(R.id.logo, Global.isDebugValue(Global.DEBUG) ? triggerActionOnClick(DevelopmentActivity.class, "Index") : new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppActivity.this.resetApplication(true);
			}
		});

		// Details screens show no bottom tab bar.
		if (mAction.equals("Details")) {
			hideView(R.id.footer_tabs);
		}
	}

	/**
	 * Returns true only when a stored user id is above zero. Otherwise it replaces the whole
	 * content with the not-allowed layout and its register and login buttons, so a caller that
	 * gets false must not go on building its own layout.
	 */
	public boolean isAllowed(int actionTitle) {
		boolean isLoggedIn = false;
		if (Preferences.getUserId() > 0) {
			isLoggedIn = true;
		} else {
			setContentView(R.layout.z_inc_not_allowed);
			onClick(R.id.btn_registerBig, triggerActionOnClick(UsersActivity.class, "Registration"));
			onClick(R.id.btn_loginBig, triggerActionOnClick(UsersActivity.class, "Login"));
		}


		return isLoggedIn;
	}

	/**
	 * Swaps the loading panel for the content view. Both views are looked up in postloaderView, or
	 * in the activity when it is null. Nothing happens unless the preloader is still visible, so a
	 * repeated call does nothing.
	 */
	public void clearPreloader(int elementId, View postloaderView) {
		View preloader;
		if (postloaderView != null) {
			preloader = postloaderView.findViewById(R.id.preloader);
		} else {
			preloader = findViewById(R.id.preloader);
		}
		if (preloader != null && preloader.getVisibility() == View.VISIBLE) {
			AppActivity.this.animateOut(preloader, android.R.anim.fade_out);
			View postloader;
			if (postloaderView != null) {
				postloader = postloaderView.findViewById(elementId);
			} else {
				postloader = findViewById(elementId);
			}
			// A ViewStub target is inflated first, and the inflated view is the one animated in.
			if (postloader instanceof ViewStub) {
				v("Postloader from stub");
				View inflated = ((ViewStub) postloader).inflate();
				AppActivity.this.animateIn(inflated, android.R.anim.fade_in);
			} else {
				AppActivity.this.animateIn(postloader, android.R.anim.fade_in);
			}
		}
	}

	/**
	 * Turns the loading panel into an error panel instead of showing content. The panel keeps this
	 * state until showPreloader resets it.
	 */
	public void clearPreloader(final Exception e, View postloaderView, final TryAgainListener tryAgainListener) {
		View preloader;
		if (postloaderView != null) {
			preloader = postloaderView.findViewById(R.id.preloader);
		} else {
			preloader = findViewById(R.id.preloader);
		}
		if (preloader != null && preloader.getVisibility() == View.VISIBLE) {

			View preloaderProgress = preloader.findViewById(R.id.preloader_progress);
			preloaderProgress.setVisibility(View.GONE);

			TextView errorMessage = (TextView) preloader.findViewById(R.id.preloader_errorMessage);
			// The message and icon depend on the exception type: NotActiveException means no
			// content, NoConnectionPendingException means offline, and anything else is a general
			// network error.
			int drawable = R.drawable.ic_error;
			int text = R.string.network_error;
			if (e instanceof NotActiveException) {
				drawable = R.drawable.ic_nocontent;
				text = R.string.article_no_longer_available;
			} else if (e instanceof NoConnectionPendingException) {
				drawable = R.drawable.ic_offline;
				text = R.string.network_connection_is_not_available;
			}
			errorMessage.setText(text);
			errorMessage.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(drawable), null, null);
			errorMessage.setVisibility(View.VISIBLE);

			View btnTryAgain = preloader.findViewById(R.id.preloader_tryAgainButton);
			btnTryAgain.setVisibility(View.VISIBLE);
			btnTryAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// While the device is still offline after a connection error, the retry button
					// only shows a toast and never calls the listener.
					if (e instanceof NoConnectionPendingException && !Global.hasNetworkConnection()) {
						showToast(R.string.network_still_not_available);
					} else if (tryAgainListener != null) {
						tryAgainListener.tryAgain();
					}
				}
			});
		}
	}

	/**
	 * Error handling for the footer of a paged list. Nothing is changed unless the footer contains
	 * a progress view.
	 */
	public void clearFooterPreloader(final Exception e, final View footerPreloader, final TryAgainListener tryAgainListener) {
		final View preloaderProgress = footerPreloader.findViewById(R.id.preloader_progress);
		if (preloaderProgress != null) {
			preloaderProgress.setVisibility(View.GONE);

			final TextView errorMessage = (TextView) footerPreloader.findViewById(R.id.txt_footerPreloader);
			int text = R.string.network_error;
			// Here ConnectionClosedException, not NotActiveException, selects the "no longer
			// available" text.
			if (e instanceof ConnectionClosedException) {
				text = R.string.article_no_longer_available;
			} else if (e instanceof NoConnectionPendingException) {
				text = R.string.network_connection_is_not_available;
			}
			errorMessage.setText(text);

			footerPreloader.findViewById(R.id.img_footerRefresh).setVisibility(View.VISIBLE);
			footerPreloader.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (e instanceof NoConnectionPendingException && !Global.hasNetworkConnection()) {
						showToast(R.string.network_still_not_available);
					} else if (tryAgainListener != null) {
						// Before retrying, the footer goes back to its loading state and its click
						// listener is removed, so repeated taps during the reload cannot call
						// tryAgain twice.
						preloaderProgress.setVisibility(View.VISIBLE);
						errorMessage.setText(R.string.please_wait___);
						footerPreloader.findViewById(R.id.img_footerRefresh).setVisibility(View.GONE);
						footerPreloader.setOnClickListener(null);
						tryAgainListener.tryAgain();
					}
				}
			});
		}
	}

	/**
	 * Counterpart of clearPreloader: it shows the spinner, hides the error parts and hides the
	 * target view. If no preloader is found, the target is left unchanged.
	 */
	public void showPreloader(int elementId, View postloaderView) {
		View preloader;
		if (postloaderView != null) {
			preloader = postloaderView.findViewById(R.id.preloader);
		} else {
			preloader = findViewById(R.id.preloader);
		}
		if (preloader != null) {
			preloader.setVisibility(View.VISIBLE);
			preloader.findViewById(R.id.preloader_progress).setVisibility(View.VISIBLE);
			preloader.findViewById(R.id.preloader_errorMessage).setVisibility(View.GONE);
			preloader.findViewById(R.id.preloader_tryAgainButton).setVisibility(View.GONE);
			View postloader;
			if (postloaderView != null) {
				postloader = postloaderView.findViewById(elementId);
			} else {
				postloader = findViewById(elementId);
			}
			postloader.setVisibility(View.GONE);
		}
	}

	/**
	 * Inflates a key/value row and adds it to parent. With useColon, a value that is null, blank,
	 * "0" or "()" produces no row and the method returns null. Without useColon the row is always
	 * added, so value must not be null.
	 */
	public View appendInfoItem(ViewGroup parent, String key, final String value, boolean useColon) {
		View infoItem = View.inflate(this, R.layout.z_inc_info_item, null);
		TextView txt_key = (TextView) infoItem.findViewById(R.id.txt_key);
		TextView txt_value = (TextView) infoItem.findViewById(R.id.txt_value);

		if (useColon && (value == null || value.toString().trim().equals("") || value.toString().trim().equals("0") || value.toString().trim().equals("()"))) {
			txt_value.setVisibility(View.GONE);
			txt_key.setVisibility(View.GONE);
			infoItem = null;
		} else {
			txt_key.setText(key + (useColon ? ":" : ""));
			txt_value.setText(value.toString());
			parent.addView(infoItem);

			// Rows without a colon use the primary and dimmed text colours instead of the layout
			// defaults.
			if (!useColon) {
				txt_key.setTextColor(getResources().getColor(R.color.txt_primary));
				txt_value.setTextColor(getResources().getColor(R.color.txt_dimmed));
			}

			// Values that look like web addresses are underlined and open through triggerIntent
			// after Global.validURL.
			if (value.startsWith("www.") || value.startsWith("http")) {
				txt_value.setPaintFlags(txt_value.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
				txt_value.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						triggerIntent(Global.validURL(value));
					}
				});
			}
		}
		return infoItem;
	}

	/**
	 * Same as the String overload, with the key taken from a string resource.
	 */
	public View appendInfoItem(ViewGroup parent, int key, String value, boolean useColon) {
		String keyCaption = getString(key);
		return appendInfoItem(parent, keyCaption, value, useColon);
	}

	/**
	 * Returns a resource id: a drawable for an active tab and a colour for an inactive one.
	 */
	public int getLineColor(Boolean status) {
		return (status ? R.drawable.tab_active : R.color.bg_none);
	}

	public void setLineColor(View tab) {
	}

	public void hideFooter() {
		animateOut(R.id.footer_tabs, R.anim.footer_out);
	}

	/**
	 * Only when a network connection exists, it stores under key an HTML block with a floated
	 * image and an optional author caption, followed by the record's "text". It then removes
	 * "image" and "image_author" from the record. Without a connection the record is left
	 * unchanged.
	 */
	public void inlineImage(Record data, String key) {
		if (Global.hasNetworkConnection()) {

			// Screen width in dp
			int dp = (int) (getWindowManager().getDefaultDisplay().getWidth() / getResources().getDisplayMetrics().density);

			// The image is sized from the screen width in dp. For example, 360 dp gives a width of
			// 360 / 2.5 = 144 and a height of 144 / 1.5 = 96.
			int width = (int) (dp / 2.5f);
			int height = (int) (width / 1.5f);
			String caption = "";
			if (!data.get("image_author").equals("")) {
				caption = "<div style=\"width: " + width + "; color: #888; font-style: italic; text-align: left; font-size: 0.8em; padding: 3px 2px 2px 2px;\">" + data.get("image_author") + "</div>";
			}

			String color = "#" + getHexColor(R.color.txt_orange).substring(3);
			String url = "http://images.example/?size=" + width + "x" + height + "&mode=match&bg=eee&src=" + data.get("image");
			data.put(key, "<div style=\"width: " + width + "; float: left; margin: 0 10px 2px 0; background: #333;\">" + "<img width=\"" + width + "\" height=\"" + height + "\" src=\"" + url + "\" />" + caption + "</div>\n" + data.get("text"));
			data.remove("image");
			data.remove("image_author");
		}
	}

	/**
	 * Draws the checkbox states from Preferences. The click handlers update the preference, then
	 * call this method again with false, so the icons are redrawn without adding a second set of
	 * listeners.
	 */
	public void handleNotifications(boolean addTouchListeners) {
		markCheckbox(R.id.box_notifications_events, Preferences.getNotification(NOTIFICATIONS_EVENTS));
		markCheckbox(R.id.box_notifications_tenders, Preferences.getNotification(NOTIFICATIONS_TENDERS));

		if (addTouchListeners) {
			onClick(R.id.notifications_events, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Changing a notification setting needs a network connection; offline, only a
					// toast is shown.
					if (Global.hasNetworkConnection()) {
						Preferences.setNotification(NOTIFICATIONS_EVENTS, null);
						handleNotifications(false);
					} else {
						showToast(R.string.notification_settings_requires_network_connection);
					}
				}
			});

			onClick(R.id.notifications_tenders, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Global.hasNetworkConnection()) {
						Preferences.setNotification(NOTIFICATIONS_TENDERS, null);
						handleNotifications(false);
					} else {
						showToast(R.string.notification_settings_requires_network_connection);
					}
				}
			});
		}
	}

	/**
	 * A territory code other than the two known ones leaves both radio icons unchanged. Each
	 * selection stores the territory, redraws the icons and resets the application.
	 */
	public void handleTerritories(boolean addTouchListeners) {
		int activeTerritory = Preferences.getTerritory();

		switch (activeTerritory) {
			case TERRITORY_SRB:
				markRadioButton(R.id.rdb_territory_srb, true);
				markRadioButton(R.id.rdb_territory_bih, false);
				break;
			case TERRITORY_BIH:
				markRadioButton(R.id.rdb_territory_srb, false);
				markRadioButton(R.id.rdb_territory_bih, true);
				break;
		}

		if (addTouchListeners) {
			onClick(R.id.territory_srb, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Preferences.setTerritory(TERRITORY_SRB);
					handleTerritories(false);
					resetApplication(false);
				}
			});

			onClick(R.id.territory_bih, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Preferences.setTerritory(TERRITORY_BIH);
					handleTerritories(false);
					resetApplication(false);
				}
			});
		}
	}

	/**
	 * Works like handleTerritories, but for the online/offline mode preference.
	 */
	public void handleMode(boolean addTouchListeners) {
		int activeMode = Preferences.getMode();

		switch (activeMode) {
			case MODE_ONLINE:
				markRadioButton(R.id.rdb_mode_online, true);
				markRadioButton(R.id.rdb_mode_offline, false);
				break;
			case MODE_OFFLINE:
				markRadioButton(R.id.rdb_mode_online, false);
				markRadioButton(R.id.rdb_mode_offline, true);
				break;
		}

		if (addTouchListeners) {
			onClick(R.id.mode_online, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Preferences.setMode(MODE_ONLINE);
					handleMode(false);
					resetApplication(false);
				}
			});

			onClick(R.id.mode_offline, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Preferences.setMode(MODE_OFFLINE);
					handleMode(false);
					resetApplication(false);
				}
			});
		}
	}

	/**
	 * The search icon gets its listener at once but stays hidden until the field holds at least
	 * one character, and it hides again when the field is cleared.
	 */
	public void termSearch(EditText txt_term, final View ico_search, View.OnClickListener onClickListener) {
		ico_search.setVisibility(View.GONE);
		ico_search.setOnClickListener(onClickListener);

		txt_term.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable edt) {
				String term = edt.toString();
				ico_search.setVisibility(term.length() > 0 ? View.VISIBLE : View.GONE);
			}
		});
	}

	/**
	 * The id must refer to an ImageView, because the checkbox is drawn with images.
	 */
	public void markCheckbox(int id, boolean status) {
		ImageView image = (ImageView) findViewById(id);
		image.setImageResource(status ? R.drawable.ic_check_active : R.drawable.ic_check_inactive);
	}

	/**
	 * Radio buttons are also ImageViews that switch between an active and an inactive image.
	 */
	public void markRadioButton(int id, boolean status) {
		ImageView image = (ImageView) findViewById(id);
		image.setImageResource(status ? R.drawable.ic_radio_active : R.drawable.ic_radio_inactive);
	}

	/**
	 * Removes any earlier footer before adding a new one, so the list never has two footers. The
	 * caller must keep the returned view for later calls and for clearFooterPreloader. The refresh
	 * icon stays hidden until clearFooterPreloader shows it.
	 */
	public View appendFooterPreloader(ListView listView, View footerPreloader) {
		if (footerPreloader != null) {
			listView.removeFooterView(footerPreloader);
		}
		footerPreloader = View.inflate(this, R.layout.z_inc_list_footer, null);
		listView.addFooterView(footerPreloader);
		footerPreloader.findViewById(R.id.img_footerRefresh).setVisibility(View.GONE);
		return footerPreloader;
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open categories menu or font-size panel. The activity only goes
		// back when neither call returns true.
		if (!Categories.toggleCategoriesMenu(this, HIDE, true) && !Navigation.toogleFontSize(this, HIDE, true)) {
			super.onBackPressed();
		}
	}

	/**
	 * The Preferences context and language are set first, because the push and setup steps below
	 * read Preferences.
	 */
	@Override
	public void startApplication() {
		Preferences.setContext(this);
		Preferences.setActiveLanguage();

		// A push notification with STATE_JUST_REG_KEY is always created. If setup is incomplete,
		// the Setup start screen opens, with an unregister when no user id is stored. If setup is
		// complete, the splash screen opens and the app registers.
		new PushNotification(this, PushNotification.STATE_JUST_REG_KEY);
		if (!Preferences.isSetupCompleted()) {
			v("Setup was not completed");
			triggerAction(SetupActivity.class, "Start");
			if (Preferences.getUserId() == 0) {
				new PushNotification(this, PushNotification.STATE_UNREGISTER);
			}
		} else {
			v("Setup was completed");
			triggerAction(SetupActivity.class, "Splash");
			new PushNotification(this, PushNotification.STATE_REGISTER);
		}
		RecordSetAdapter.setEmpty(R.id.empty);
	}

	@Override
	protected String[] triggerOnResume() {
		// No actions are re-run on resume.
		return new String[0];
	}

	@Override
	protected void beforeAction() {
		Preferences.setContext(this);
		// Set default layout + preloader
		setContentLayout(R.layout.zz_layout, R.id.content);
		mNavigation = new Navigation(this);
	}

	public void activatePushNotification() {
		new PushNotification(this, PushNotification.STATE_REGISTER);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onAlways() {
		Preferences.setContext(this);
		Preferences.setActiveLanguage();
	}

	/**
	 * Lets the given web view open portal links inside the app, as the matching native screen.
	 */
	public void dealWithWebLink(int webview) {
		linkWeb(webview, new WebLink() {
			private final int NEWS = 0;
			private final int ARTICLE = 1;
			private final int TENDER = 2;
			private final int COMPANY = 3;
			private final int EVENT = 4;

			@Override
			public boolean getAction(WebView view, String link) {
				// Returning true means the app handled the link; returning false leaves the link
				// to the web view. A portal link tapped while offline only shows a toast and still
				// counts as handled.
				boolean handled = link.contains("http://www.news-portal.example/");
				try {
					if (handled) {
						if (!Global.hasNetworkConnection()) {
							showToast(R.string.network_connection_is_not_available);
							return true;
						}
						Record data = new Record();
						List<NameValuePair> params;
						// The query parameters are copied into a Record. For example,
						// "?type=2&id=15" opens the Tenders Details screen for id 15.
						params = URLEncodedUtils.parse(new URI(link), "UTF-8");
						for (NameValuePair param : params) {
							data.put(param.getName(), param.getValue());
						}
						if (data.getObject("id") != null && data.getObject("type") != null) {
							Integer id = data.getInt("id");
							switch (data.getInt("type")) {
								// News and articles open the same screen and differ only in the
								// boolean argument.
								case NEWS:
									triggerAction(ArticlesActivity.class, "Details", id, false, "");
									break;

								case ARTICLE:
									triggerAction(ArticlesActivity.class, "Details", id, true, "");
									break;

								case TENDER:
									triggerAction(TendersActivity.class, "Details", id);
									break;

								case COMPANY:
									triggerAction(CompaniesActivity.class, "Details", id);
									break;

								case EVENT:
									triggerAction(EventsActivity.class, "Details", id);
									break;

								default:
									return false;
							}
							return true;
						}
						// A link without both id and type, an unknown type, or a URI that fails to
						// parse is left to the web view.
						return false;
					}
				} catch (Exception e) {
					debug("Link " + link + " no recognized as internal");
				}
				return false;
			}
		});
	}

	/**
	 * On every layout pass, a height gap between the root view and the main layout of more than a
	 * third of the screen is taken to mean the soft keyboard is open. For example, a root of 1920
	 * and a layout of 1100 give a gap of 820, which is above 640, so the tabs are hidden. When the
	 * gap is smaller, the tabs come back and the search field loses focus.
	 */
	public void hideTabs() {
		final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
		mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				try {
					View view = mainLayout;
					int screenHeight = view.getRootView().getHeight();
					int keypadHeight = screenHeight - view.getHeight();
					if (keypadHeight > screenHeight / 3) {
						findViewById(R.id.footer_tabs).setVisibility(View.GONE);
					} else {
						findViewById(R.id.footer_tabs).setVisibility(View.VISIBLE);
						findViewById(R.id.form_term).clearFocus();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * executePendingTransactions makes the replacement run at once, so the fragment is attached
	 * when this method returns.
	 */
	public void inflateFragment(int wrapperId, DalmeriaFragment<?> newFragment) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(wrapperId, newFragment);
		transaction.commit();
		getSupportFragmentManager().executePendingTransactions();
	}

	/**
	 * Hosts a single fragment in the generic fragment layout, with the app name as title.
	 */
	public void useFragment(DalmeriaFragment<?> fragment) {
		setContentView(R.string.app_name, R.layout.z_fragment, fragment);
	}

	/**
	 * The title is set only if the layout has a title view, and a fragment, if given, goes into
	 * R.id.frame.
	 */
	public void setContentView(int titleId, int layoutId, DalmeriaFragment<?> fragment) {
		setContentView(layoutId);
		TextView title = (TextView) findViewById(R.id.title);
		if (title != null) {
			title.setText(titleId);
		}
		if (fragment != null) {
			inflateFragment(R.id.frame, fragment);
		}
	}

	/**
	 * Positions start at 1. Tabs and the views after them alternate in the tab row, so a tab sits
	 * at index (position - 1) * 2 and the view after it takes that same index once the tab is
	 * removed. For position 3, panel index 2 is removed, then tab-row index 4 is removed twice if
	 * a view is still there.
	 */
	public void removePanel(int position) {
		LinearLayout layoutTabs = (LinearLayout) findViewById(R.id.tabs);
		WideLinearLayout layoutPanels = (WideLinearLayout) findViewById(R.id.panelsWrapper);

		layoutPanels.removeViewAt(position - 1);
		layoutTabs.removeViewAt(((position - 1) * 2));
		if (((position - 1) * 2) < layoutTabs.getChildCount()) {
			layoutTabs.removeViewAt(((position - 1) * 2));
		}

		// With fewer than three children left in the tab row, the remaining views are cleared.
		if (layoutTabs.getChildCount() < 3) {
			layoutTabs.removeAllViews();
		}
	}

	@Override
	public void resetApplication(boolean immidatelly) {
		if (!(this instanceof SetupActivity)) {
			super.resetApplication(immidatelly);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		backFromInsideApplication = true;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		backFromInsideApplication = true;
	}

	/**
	 * When the screen restarts without having launched anything itself, for example on return from
	 * another app, a Details screen closes. The flag is cleared on every restart.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!backFromInsideApplication) {
			if (mAction.equals("Details")) {
				finish();
			}
		}
		backFromInsideApplication = false;
	}
}
