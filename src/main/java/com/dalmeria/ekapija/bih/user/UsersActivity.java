/*
 * Provides login, registration and password-recovery screens. Each __ method sets its layout and
 * binds its submit button to a private method. That method validates input with toasts, then runs
 * an AsyncTask that sends the fields to a service through FeedReader.readJSON and reads one nested
 * record from the reply. The reply is handled on the UI thread after a cancelable progress dialog
 * is dismissed. A successful login stores the user, enables push notifications and resets the app;
 * a successful registration or recovery swaps the form for a message view. Each private method
 * returns true only when a request was started.
 */
package com.dalmeria.ekapija.bih.user;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.AppActivity;
import com.dalmeria.ekapija.bih.FeedReader;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.articles.ArticlesActivity;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;

public class UsersActivity extends AppActivity {
	
	public void __Login(){
		setContentView(R.layout.user__login);
		
		
		
		final EditText
		formUsername	=	(EditText)findViewById(R.id.form_username),
		formPassword	=	(EditText)findViewById(R.id.form_password);
		
		// Masks the typed characters while the typeface is set to the default one.
		formPassword.setTransformationMethod(new PasswordTransformationMethod());
		formPassword.setTypeface(Typeface.DEFAULT);
		
		onClick(R.id.btn_submit, new View.OnClickListener(){
			public void onClick(View b){
				// The field text is read at click time, so the current input is sent.
				login(formUsername.getText().toString(), formPassword.getText().toString());
			}
		});
		
		onClick(R.id.txt_recovery, triggerActionOnClick(UsersActivity.class, "Recovery"));
		
		// This is only a warning: the form is still wired, and login() checks the connection again
		// on submit.
		if(!Global.hasNetworkConnection()){
			showToast(R.string.login_requires_network_connection);
		}
		
	}

	public void __Registration(){
		setContentView(R.layout.user__registration);
		
		onClick(R.id.btn_submit, new View.OnClickListener(){
			public void onClick(View b){
				// The fields are looked up on every click, so edits made after the screen opened
				// are included.
				TextView
				formFirstname	=	(TextView)findViewById(R.id.form_firstname),
				formLastname	=	(TextView)findViewById(R.id.form_lastname),
				formCompany		=	(TextView)findViewById(R.id.form_company),
				formPosition	=	(TextView)findViewById(R.id.form_position),
				formPhone		=	(TextView)findViewById(R.id.form_phone),
				formEmail		=	(TextView)findViewById(R.id.form_email);
				
				register(formFirstname.getText().toString(), formLastname.getText().toString(), formCompany.getText().toString(), formPosition.getText().toString(), formPhone.getText().toString(), formEmail.getText().toString());
			}
		});
		
		onClick(R.id.btn_proceed, new View.OnClickListener(){
			public void onClick(View b){
				// Opens the News screen and finishes this activity, so it is removed from the back
				// stack.
				triggerAction(ArticlesActivity.class, "News");
				finish();
			}
		});
		
		if(!Global.hasNetworkConnection()){
			showToast(R.string.registration_requires_network_connection);
		}
		
	}
	
	public void __Recovery(){
		setContentView(R.layout.user__recovery);
		
		onClick(R.id.btn_submit, new View.OnClickListener(){
			public void onClick(View b){
				recovery(((TextView)findViewById(R.id.form_email)).getText().toString());
			}
		});
		
		// Warns with the registration string, but the form stays usable.
		if(!Global.hasNetworkConnection()){
			showToast(R.string.registration_requires_network_connection);
		}
		
		// Opens the keyboard on the single email field straight away.
		showKeyboard(findViewById(R.id.form_email));
		
	}
	
	private boolean login(final String $username, final String $password){
		boolean continued	=	false;
		
		if(!Global.hasNetworkConnection()){
			showToast(R.string.login_requires_network_connection);
		}else{
			// The username is checked before the password, so only the first empty field is
			// reported.
			if($username.equals("")){
				showToast(R.string.please_enter_your_username);
			}else
			if($password.equals("")){
				showToast(R.string.please_enter_your_password);
			}else{
				new AsyncTask<Object, Integer, Integer>() {
					// The dialog is created when the task object is built, before execute(), and
					// is dismissed in onPostExecute.
					ProgressDialog progress	=	showCancelableDialog(this, getString(R.string.login_form_preloader_message));
					
					protected Integer doInBackground(Object... params) {
						// Stays null when the request or parsing throws, for example when the
						// reply has no "login" record or no "user_id".
						Integer user_id	=	null;
						
						try{
							Record result	=	new Record(FeedReader.readJSON("loginService.php", new Record("username", $username, "password", $password))).getRecord("login");
							user_id	=	result.getInt("user_id");
						}catch(Exception ex){ ex.printStackTrace(); }
						
						return user_id;
					}

					protected void onPostExecute(Integer $userID) {
						progress.dismiss();
						
						// Null means a network or parse failure, and a positive id means success.
						// An id of 0 or below, e.g. 0, shows login_form_error_message.
						if($userID == null){
							showToast(R.string.unknown_network_error_occured, true);
						}else
						if($userID > 0){
							showToast(R.string.login_form_success_message, true);
							// The user is saved first, so push activation and the reset run with
							// the login already stored.
							Preferences.setUser($userID, $username);
							activatePushNotification();
							resetApplication(true);
						}else{
							showToast(R.string.login_form_error_message, true);
						}
					}
				}.execute();		
				
				// True means a request was started, not that the login succeeded; the result only
				// arrives in onPostExecute.
				continued	=	true;
			}
		}
		
		return continued;
	}

	private boolean register(final String $firstname, final String $lastname, final String $company_name, final String $position, final String $phone, final String $email){
		boolean continued	=	false;
		
		// Checks run in order and stop at the first failure: network, then each field for empty,
		// then the email format via Patterns.EMAIL_ADDRESS.
		if(!Global.hasNetworkConnection()){
			showToast(R.string.registration_requires_network_connection);
		}else
		if($firstname.equals("")){
			showToast(R.string.please_enter_your_first_name);
		}else
		if($lastname.equals("")){
			showToast(R.string.please_enter_your_last_name);
		}else
		if($company_name.equals("")){
			showToast(R.string.please_enter_company_name);
		}else
		if($position.equals("")){
			showToast(R.string.please_enter_your_position_in_the_company);
		}else
		if($phone.equals("")){
			showToast(R.string.please_enter_your_phone);
		}else
		if($email.equals("")){
			showToast(R.string.please_enter_your_email_address);
		}else
		if(!Patterns.EMAIL_ADDRESS.matcher($email).matches()){
			showToast(R.string.supplied_email_address_does_not_seem_valid);
		}else{
			new AsyncTask<Object, Integer, Record>() {
				ProgressDialog progress	=	showCancelableDialog(this, getString(R.string.login_form_preloader_message));
				
				protected Record doInBackground(Object... params) {
					// If the request throws this stays null; response.get() in onPostExecute then
					// throws NullPointerException, which is caught and shown as an unknown network
					// error.
					Record	response	=	null;
					
					try{
						response	=	new Record(FeedReader.readJSON("registerService.php", new Record(
							"firstname",	$firstname,
							"lastname",		$lastname,
							"email",		$email,
							"phone",		$phone,
							"company_name",	$company_name,
							"position",		$position
						))).getRecord("register");
					}catch(Exception ex){ ex.printStackTrace(); }
					
					return response;
				}

				protected void onPostExecute(Record response) {
					progress.dismiss();
					
					try{
						String	message		=	response.get("message");
						boolean	success		=	response.getBool("success");
						
						if(success){
							// On success the form animates out and the confirmation message
							// animates in.
							animateOut(R.id.form, R.anim.frag_out);
							animateIn(R.id.message, R.anim.frag_in);
						}else{
							// An empty server message falls back to the generic login error
							// string.
							showToast(message.equals("") ? getString(R.string.login_form_error_message) : message, true);
						}
					}catch(Exception ex){
						showToast(R.string.unknown_network_error_occured, true);
					}
				}
			}.execute();		
			
			continued	=	true;
		}
		
		return continued;
	}

	private boolean recovery(final String $email){
		boolean continued	=	false;
		
		// Only the email is validated here: emptiness first, then format.
		if($email.equals("")){
			showToast(R.string.please_enter_your_email_address);
		}else
		if(!Patterns.EMAIL_ADDRESS.matcher($email).matches()){
			showToast(R.string.supplied_email_address_does_not_seem_valid);
		}else{
			new AsyncTask<Object, Integer, Record>() {
				ProgressDialog progress	=	showCancelableDialog(this, getString(R.string.login_form_preloader_message));
				
				protected Record doInBackground(Object... params) {
					Record	response	=	null;
					
					try{
						response	=	new Record(FeedReader.readJSON("recoveryService.php", new Record(
							"email",	$email
						))).getRecord("recovery");
					}catch(Exception ex){ ex.printStackTrace(); }
					
					return response;
				}

				protected void onPostExecute(Record response) {
					progress.dismiss();
					
					try{
						String	message		=	response.get("message");
						boolean	success		=	response.getBool("success");
						
						if(success){
							// On success the keyboard opened in __Recovery is closed, and the form
							// is hidden without animation while the message animates in.
							hideKeyboard();
							hideView(R.id.form);
							animateIn(R.id.message, R.anim.frag_in);
						}else{
							// An empty server message falls back to recovery_error.
							showToast(message.equals("") ? getString(R.string.recovery_error) : message, true);
						}
					}catch(Exception ex){
						showToast(R.string.unknown_network_error_occured, true);
					}
				}
			}.execute();		
			
			continued	=	true;
		}
		
		return continued;
	}

}
