/*
 * Feedback form on the info screen that prefills name and email from shared preferences. On submit
 * it validates the fields, saves name and email back, and posts all three fields in the
 * background. The server's reply is shown as a toast.
 */
package com.dalmeria.ekapija.bih.info;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.dalmeria.ekapija.bih.FeedReader;
import com.dalmeria.ekapija.bih.R;
import com.dalmeria.studio.Global;
import com.dalmeria.studio.data.Record;

public class TabFeedback {
	private final InfoActivity mContext;
	/**
	 * Shared-preference keys under which the last name and email are kept between visits.
	 */
	private final String SHARED_KEY_NAME = "my_name", SHARED_KEY_EMAIL = "my_email";

	public TabFeedback(InfoActivity context) {
		mContext = context;
		((EditText)mContext.findViewById(R.id.edit_email)).setText(mContext.getSharedString(SHARED_KEY_EMAIL, ""));
		((EditText)mContext.findViewById(R.id.edit_name_and_last_name)).setText(mContext.getSharedString(SHARED_KEY_NAME, ""));
		mContext.onClick(R.id.btn_submit, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndSend();
			}
		});
	}

	protected void checkAndSend() {
		EditText editName = (EditText) mContext.findViewById(R.id.edit_name_and_last_name);
		EditText editEmail = (EditText) mContext.findViewById(R.id.edit_email);
		EditText editMessage = (EditText) mContext.findViewById(R.id.edit_message);

		final Record data = new Record();
		data.put("name", editName.getText().toString());
		data.put("email", editEmail.getText().toString());
		data.put("message", editMessage.getText().toString());

		// Checks run in order and stop at the first failure, so only one toast shows: empty name,
		// empty email, email not matching the platform address pattern, then empty message.
		if (data.get("name").equals(""))
			mContext.showToast(R.string.no_name);
		else if (data.get("email").equals(""))
			mContext.showToast(R.string.no_email);
		else if (!Patterns.EMAIL_ADDRESS.matcher(data.get("email")).matches())
			mContext.showToast(R.string.email_incorect);
		else if (data.get("message").equals(""))
			mContext.showToast(R.string.no_message);
		else {
			// Name and email are saved as soon as validation passes, before the connection check,
			// so they are kept even when sending is not possible.
			mContext.putShared(SHARED_KEY_NAME, data.get("name"));
			mContext.putShared(SHARED_KEY_EMAIL, data.get("email"));
			if (Global.hasNetworkConnection()) {
				new AsyncTask<Object, Integer, Record>() {
					// The progress dialog is created as the task object is built, so it is already
					// showing before execute runs.
					ProgressDialog progress = mContext.showCancelableDialog(this, mContext.getString(R.string.message_sending));
					protected Record doInBackground(Object... params) {
						Record result = null;
						try {
							// Any failure in the request or parsing is only logged and leaves
							// result null.
							result = new Record(FeedReader.readJSON("feedback.php", data)).getRecord("feedback");
						} catch (Exception e) {
							e.printStackTrace();
						}
						return result;
					}
					protected void onPostExecute(Record result) {
						progress.dismiss();
						mContext.closeContextMenu();
						// A null result or a missing field throws here and falls through to the
						// generic network error toast.
						try {
							String message = result.get("message");
							boolean success = result.getBool("success");
							// Only success clears the message field, while name and email stay.
							// The server's message is used when non-empty; otherwise a default
							// success or error string is shown.
							if (success) {
								editMessage.setText("");
								mContext.showToast(message.equals("") ? mContext.getString(R.string.feedback_form_success) : message, false);
							}
							else
								mContext.showToast(message.equals("") ? mContext.getString(R.string.feedback_form_error) : message, true);
						} catch (Exception e) {
							mContext.showToast(R.string.unknown_network_error_occured, true);
						}
					}
				}.execute();
			} else {
				mContext.showToast(R.string.network_connection_is_not_available);
			}
		}
	}
}
