/*
 * Runs the app's first-run setup and its splash screen. __Splash shows the animated logo and syncs
 * feed data on a background thread, then opens the articles screen. __Start needs a network
 * connection. It builds the array of setup steps, resets preferences and hands the steps to Steps,
 * which shows one step at a time and records history for going back. Each step_ method binds its
 * step's buttons to parent.go jumps. The login and registration steps post form data through
 * FeedReader in an AsyncTask and move on only when the response reports success. The settings and
 * finish steps mark setup completed and open the articles screen.
 */
package com.dalmeria.ekapija.bih.setup;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Patterns;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.FeedReader;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.articles.ArticlesActivity;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.ekapija.bih.sync.Sync;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;

import java.nio.channels.NoConnectionPendingException;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class SetupActivity extends AppActivity {

	/**
	 * Each value is an index into the array built in startSetup, so the constants and the array
	 * order must stay in step; 0 is territory and 7 is finished.
	 */
	public static final int STEP_TERRITORY = 0;
	public static final int STEP_WELCOME_SCREEN = 1;
	public static final int STEP_LOGIN_FORM = 2;
	public static final int STEP_UNREGISTERED_USER = 3;
	public static final int STEP_REGISTRATION_FORM = 4;
	public static final int STEP_AFTER_REGISTRATION = 5;
	public static final int STEP_SETTINGS = 6;
	public static final int STEP_FINISH = 7;

	/**
	 * Index of the step setup began at; onBackPressed will not go back past it.
	 */
	private int mStart;

	private Steps mSteps;
	/**
	 * Set by the first back press on the starting step and cleared 2 seconds later, so a second
	 * press inside that window exits.
	 */
	private boolean confirmedExit = false;

	/**
	 * Syncs feed data in the background, then opens the "News" articles action and closes this
	 * activity.
	 */
	public void __Splash() {
		// -- Initial layout
		setContentLayout(null, null);
		setContentView(R.layout.setup__splash);

		animateIn(R.id.logo_left, R.anim.splash_left);
		animateIn(R.id.logo_right, R.anim.splash_right);

		// -- Start sync on background and sleep at least 850ms
		AsyncTask<Object, Integer, Boolean> register = new AsyncTask<Object, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(Object... params) {
				try {
					// Online sync runs only when a network is present and the mode preference is
					// offline; otherwise only the local source is synced.
					if (Global.hasNetworkConnection() && Preferences.getMode() == MODE_OFFLINE) {
						// Get feed data from online source first
						Sync.synchronize(SetupActivity.this, true, false);
					} else {
						// Otherwise update from local source only
						Sync.synchronize(SetupActivity.this, false, false);
					}
					// Sleep at least 850ms
					Thread.sleep(850);
				} catch (InterruptedException e) {
					// Do nothing
				}
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				triggerAction(ArticlesActivity.class, "News");
				finish();
			}
		};

		// From Honeycomb on, plain execute runs AsyncTasks one at a time, so the thread pool
		// executor is used to keep this task from queuing behind others.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			register.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			register.execute();
		}
	}

	/**
	 * Shows the steps layout and starts setup only when a network connection is present. Missing
	 * network shows the "acquire a connection" message; any other exception from startSetup shows
	 * the generic network error. Both go to the same retry screen.
	 */
	public void __Start() {
		// -- Initial layout
		setContentLayout(null, null);
		setContentView(R.layout.setup__steps);

		try {
			if (!Global.hasNetworkConnection()) {
				// Thrown only to reach the first catch below, which passes false so the screen
				// shows the no-connection message.
				throw new NoConnectionPendingException();
			}
			startSetup();
		} catch (NoConnectionPendingException e) {
			v("No connection");
			showNetworkRequiredScreen(false);
		} catch (Exception e) {
			v("Connection error");
			showNetworkRequiredScreen(true);
			e.printStackTrace();
		}
	}

	private void startSetup() {
		// Array position is the step index used by parent.go. Each Step binds one layout view id
		// to its step_ method, which runs every time that step is shown.
		Step steps[] = {
		// -- Choose territory step
		new Step(R.id.step_territory) {
			@Override
			public void onShow(Steps parent, ViewGroup stepView) {
				step_Territory(parent, stepView);
			}
		},
		// -- Welcome screen step
		new Step(R.id.step_welcome) {
			@Override
			public void onShow(Steps parent, ViewGroup stepView) {
				step_WelcomeScreen(parent, stepView);
			}
		},
		// -- Login form step
		new Step(R.id.step_login_form) {
			@Override
			public void onShow(Steps parent, ViewGroup stepView) {
				step_LoginForm(parent, stepView);
			}
		},
		// -- Unregistred user
		new Step(R.id.step_unregistered) {
			@Override
			public void onShow(Steps parent, ViewGroup stepView) {
				step_UnregistredUser(parent, stepView);
			}
		},
		// -- Registration form step
		new Step(R.id.step_register_form) {
			@Override
			public void onShow(Steps parent, ViewGroup stepView) {
				step_RegistrationForm(parent, stepView);
			}
		},
		// -- After registration step
		new Step(R.id.step_afterRegistration) {
			@Override
			public void onShow(Steps parent, ViewGroup stepView) {
				step_AfterRegistration(parent, stepView);
			}
		},
		// -- Settings steps
		new Step(R.id.step_preferences) {
			@Override
			public void onShow(Steps parent, ViewGroup stepView) {
				step_Settings(parent, stepView);
			}

		},
		// -- Finished step
		new Step(R.id.step_finished) {
			@Override
			public void onShow(Steps parent, ViewGroup stepView) {
				step_Finish(parent, stepView);
			}
		} };

		// -- Reset preferences
		Preferences.reset();

		// -- Steps manager (Initialize steps)
		mStart = !Preferences.isLanguage(Preferences.LANGUAGE_SR) ? STEP_SETTINGS : STEP_TERRITORY;
		// The Steps constructor hides every step view, then shows and calls onShow on step mStart.
		this.mSteps = new Steps(this, mStart, steps, R.anim.step_in, R.anim.step_out, R.anim.step_in_reverse, R.anim.step_out_reverse);
	}

	/**
	 * Binds the two territory buttons. A tap stores that territory and jumps straight to settings
	 * (6), passing over the welcome, login and registration steps.
	 */
	protected void step_Territory(final Steps parent, ViewGroup stepView) {
		v("Step: Territory");
		final SparseIntArray territoryButtonMap = new SparseIntArray(2);
		territoryButtonMap.put(R.id.btn_territory_srb, TERRITORY_SRB);
		territoryButtonMap.put(R.id.btn_territory_bih, TERRITORY_BIH);

		for (int i = 0; i < territoryButtonMap.size(); i++) {
			// Copied into a final local on each pass, so every listener keeps its own territory
			// value.
			final int territory = territoryButtonMap.valueAt(i);
			View button = stepView.findViewById(territoryButtonMap.keyAt(i));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v("Selected territory: " + territory);
					Preferences.setTerritory(territory);
					parent.go(STEP_SETTINGS);
				}
			});
		}
	}

	/**
	 * Branches to the login form for registered users or to the unregistered-user step.
	 */
	protected void step_WelcomeScreen(final Steps parent, ViewGroup stepView) {
		v("Step: Welcome screen");
		stepView.findViewById(R.id.btn_registered).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.go(STEP_LOGIN_FORM);
			}
		});
		stepView.findViewById(R.id.btn_unregistered).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.go(STEP_UNREGISTERED_USER);
			}
		});
	}

	/**
	 * On submit, posts the username and password to loginService.php and reads the "login" object
	 * from the reply, which carries message, success and user_id.
	 */
	protected void step_LoginForm(final Steps parent, ViewGroup stepView) {
		v("Step: Login form");
		stepView.findViewById(R.id.btn_submit_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String username = ((TextView) findViewById(R.id.input_username)).getText().toString();
				final String password = ((TextView) findViewById(R.id.input_password)).getText().toString();

				// Either field empty shows a toast, and no request is sent.
				if (username.equals("") || password.equals("")) {
					showToast(R.string.please_enter_your_username_and_password);
				} else {
					new AsyncTask<Object, Integer, JSONObject>() {
						ProgressDialog progressDialog;

						@Override
						protected void onPreExecute() {
							// Created here on the UI thread; it is dismissed in both onPostExecute
							// and onCancelled.
							progressDialog = showCancelableDialog(this, getString(R.string.please_wait));
						}

						@Override
						protected JSONObject doInBackground(Object... params) {
							try {
								Record data = new Record("username", username, "password", password);
								JSONObject json = FeedReader.readJSON("loginService.php", data);
								return json.getJSONObject("login");
							} catch (NoConnectionPendingException e) {
								showToast(R.string.no_active_network_connection);
							} catch (Exception e) {
								showToast(R.string.unknown_network_error_occured);
								e.printStackTrace();
							}
							// Reached after any exception; onPostExecute then only dismisses the
							// dialog.
							return null;
						}

						@Override
						protected void onPostExecute(JSONObject response) {
							progressDialog.dismiss();
							if (response != null) {
								try {
									String message = response.getString("message");
									// The server message is shown whether or not success is true.
									if (message != null && !message.equals("")) {
										showToast(message);
									}
									// On success the user id and the typed username are stored and
									// setup moves to settings; otherwise the form stays open.
									if (response.getBoolean("success")) {
										debug("User id: " + response.getInt("user_id"), Global.DEBUG);
										Preferences.setUser(response.getInt("user_id"), username);
										showToast(R.string.you_have_logged_in_successfully);
										parent.go(STEP_SETTINGS);
									}
								} catch (Exception e) {
									showToast(R.string.unknown_network_error_occured);
									e.printStackTrace();
								}
							}
						}

						@Override
						protected void onCancelled() {
							progressDialog.dismiss();
						}
					}.execute();
				}
			}
		});
	}

	protected void step_UnregistredUser(final Steps parent, ViewGroup stepView) {
		v("Step: Unregistered user");
		stepView.findViewById(R.id.btn_register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.go(STEP_REGISTRATION_FORM);
			}
		});
		stepView.findViewById(R.id.btn_skip_registration).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.go(STEP_SETTINGS);
			}
		});
	}

	/**
	 * On submit, checks that all six fields are filled and that the email is valid, then posts
	 * them to registerService.php and reads the "register" object from the reply.
	 */
	protected void step_RegistrationForm(final Steps parent, ViewGroup stepView) {
		v("Step: Registration form");
		stepView.findViewById(R.id.btn_submit_registration).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String firstname = ((TextView) findViewById(R.id.input_firstname)).getText().toString();
				final String lastname = ((TextView) findViewById(R.id.input_lastname)).getText().toString();
				final String company = ((TextView) findViewById(R.id.input_company)).getText().toString();
				final String position = ((TextView) findViewById(R.id.input_position)).getText().toString();
				final String email = ((TextView) findViewById(R.id.input_email)).getText().toString();
				final String phone = ((TextView) findViewById(R.id.input_phone)).getText().toString();

				// -- Please fill each field
				if (firstname.equals("") || lastname.equals("") || company.equals("") || position.equals("") || email.equals("") || phone.equals("")) {
					showToast(R.string.all_fields_are_reqired);
				}

				// -- Validate the email address
				else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
					showToast(R.string.email_does_not_seems_valid);
				} else {
					new AsyncTask<Object, Integer, JSONObject>() {
						// Unlike the login task, the dialog is opened when the task object is
						// built inside the click handler, before execute.
						ProgressDialog progressDialog = showCancelableDialog(this, getString(R.string.please_wait));

						@Override
						protected JSONObject doInBackground(Object... params) {
							// Any failure, including a missing "register" key, leaves null, and
							// onPostExecute reports that as a network error.
							JSONObject json = null;
							try {
								Record data = new Record("firstname", firstname, "lastname", lastname, "email", email, "phone", phone, "company_name", company, "position", position);
								json = FeedReader.readJSON("registerService.php", data);
								json = json.getJSONObject("register");
							} catch (Exception e) {
								e.printStackTrace();
								json = null;
							}
							return json;
						}

						@Override
						protected void onPostExecute(JSONObject response) {
							progressDialog.dismiss();
							if (response != null) {
								try {
									String message = response.getString("message");
									if (message != null && !message.equals("")) {
										showToast(message);
									}
									if (response.getBoolean("success")) {
										// Here the email, not a username, is stored with the user
										// id.
										Preferences.setUser(response.getInt("user_id"), email);
										// Goes to STEP_AFTER_REGISTRATION (5), whose next button
										// leads to settings.
										parent.go(STEP_AFTER_REGISTRATION);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								showToast(R.string.unknown_network_error_occured);
							}
						}

						@Override
						protected void onCancelled() {
							progressDialog.dismiss();
						}
					}.execute();
				}
			}
		});
	}

	protected void step_AfterRegistration(final Steps parent, ViewGroup stepView) {
		v("Step: After registration");
		stepView.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				parent.go(STEP_SETTINGS);
			}
		});
	}

	/**
	 * Sets up the mode and notification controls and binds the submit button, which finishes setup
	 * and opens the articles screen.
	 */
	protected void step_Settings(final Steps parent, ViewGroup stepView) {
		v("Step: Settings");
		final SetupActivity that = this;

		// -- Initialize settings
		handleMode(true);
		handleNotifications(true);

		// -- Submit current settings
		stepView.findViewById(R.id.btn_submit_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Offline mode may finish setup only if a full sync has completed; otherwise the
				// mode is reset to online and the controls are refreshed.
				if (Preferences.isModeOnLine() || Sync.isSyncComplete(SetupActivity.this)) {
					// Stored before the articles screen opens, so completion is recorded even
					// though this activity then finishes.
					Preferences.setSetupCompleted();
					if (Global.isDebugValue(Global.DEBUG)) {
						Preferences.debug();
					}
					triggerAction(ArticlesActivity.class, "News");
					that.finish();
				} else {
					showToast(R.string.no_complete_sync);
					Preferences.setMode(MODE_ONLINE);
					handleMode(false);
				}
			}
		});
	}

	/**
	 * Marks setup completed as soon as this step is shown, not when the button is pressed; the
	 * button only navigates.
	 */
	protected void step_Finish(final Steps parent, ViewGroup stepView) {
		v("Step: Finished");
		Preferences.setSetupCompleted();
		if (Global.isDebugValue(Global.DEBUG)) {
			Preferences.debug();
		}
		onClick(R.id.btn_finish, new View.OnClickListener() {
			@Override
			public void onClick(final View button) {
				triggerAction(ArticlesActivity.class, "News");
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// When mSteps is null, as on the splash or network-required screens, a back press does
		// nothing.
		if (mSteps != null) {
			int currentStep = mSteps.getCurrentStep();
			// Compares step indices. For example, with start 6 and current 7 the press goes back
			// through history, while at 6 it asks for the exit confirmation.
			if (currentStep > mStart) {
				mSteps.goBackward();
			} else if (!confirmedExit) {
				showToast(R.string.press_back_button_again_to_exit_ekapija);
				confirmedExit = true;
				// Posts to this thread's looper to clear the flag after 2000 ms.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						confirmedExit = false;
					}
				}, 2000L);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * hasNetwork true means a connection exists but setup failed, so the generic error is shown;
	 * false asks the user to get a connection.
	 */
	private void showNetworkRequiredScreen(boolean hasNetwork) {
		setContentView(R.layout.setup__network_required);
		int messageResource = hasNetwork ? R.string.unknown_network_error_occured : R.string.in_order_to_complete_the_application_setup_please_acquire_an_internet_connection;
		((TextView) findViewById(R.id.txt_message)).setText(getString(messageResource));
		onClick(R.id.btn_exit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		onClick(R.id.btn_try_Again, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Global.hasNetworkConnection()) {
					showToast(R.string.network_connection_is_not_available);
				} else {
					// Restarts through the "Start" action and closes this instance, so __Start and
					// startSetup run again from scratch.
					triggerAction(SetupActivity.class, "Start");
					finish();
				}
			}
		});
	}
}
