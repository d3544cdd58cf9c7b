/*
 * Preferences tab that shows whether a user is signed in and hides the territory options outside
 * Serbian. It wires registration, login and a confirmed logout. The activity handles the mode,
 * territory and notification sections during construction.
 */
package com.dalmeria.ekapija.bih.info;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.R;
import com.dalmeria.ekapija.bih.notifications.PushNotification;
import com.dalmeria.ekapija.bih.preferances.Preferences;
import com.dalmeria.ekapija.bih.user.UsersActivity;
import com.dalmeria.studio.SpannableBuilder;

public class TabPreferances {
	private final InfoActivity mContext;

	public TabPreferances(InfoActivity context) {
		mContext = context;

		// handleUser is passed true here, so its listeners are bound once, at construction.
		handleUser(true);
		mContext.handleMode(true);
		mContext.handleTerritories(true);
		mContext.handleNotifications(true);
	}

	// Handle User
	private void handleUser(boolean setListeners) {
		// A user id of 0 means nobody is signed in, so the registered panel hides and the follow
		// descriptions show. Otherwise the unregistered panel hides and the user name follows the
		// signed-in prefix in orange.
		if (Preferences.getUserId() == 0) {
			mContext.findViewById(R.id.registered).setVisibility(View.GONE);
			mContext.findViewById(R.id.desc_followEvents).setVisibility(View.VISIBLE);
			mContext.findViewById(R.id.desc_followTenders).setVisibility(View.VISIBLE);
			
		} else {
			mContext.findViewById(R.id.unregistered).setVisibility(View.GONE);

			SpannableBuilder details = new SpannableBuilder(mContext.getString(R.string.you_are_signed_in_as_) + " ");
			details.append(Preferences.getUserName(), new ForegroundColorSpan(mContext.getResources().getColor(R.color.txt_orange)));
			((TextView) mContext.findViewById(R.id.txt_userDetails)).setText(details.toSpannable());
		}
		
		// As in search, territory options exist only for Serbian.
		if (!Preferences.isLanguage(Preferences.LANGUAGE_SR))
			mContext.findViewById(R.id.optionsTerritory).setVisibility(View.GONE);
		
		// Listeners are attached only when asked, so a call with false updates visibility without
		// adding handlers again.
		if (setListeners) {
			mContext.onClick(R.id.btn_register, mContext.triggerActionOnClick(UsersActivity.class, "Registration"));
			mContext.onClick(R.id.btn_login, mContext.triggerActionOnClick(UsersActivity.class, "Login"));
			mContext.onClick(R.id.btn_logout, new View.OnClickListener() {
				public void onClick(View v) {
					new AlertDialog.Builder(mContext).setMessage(R.string.are_you_sure_you_want_to_logout_)
							.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
								// No action is needed for "no"; the dialog closes on its own.
								public void onClick(DialogInterface dialog, int id) {}
							}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Clears the stored user to id 0 with an empty name,
									// unregisters push notifications, then resets the application,
									// in that order.
									Preferences.setUser(0, "");
									new PushNotification(mContext, PushNotification.STATE_UNREGISTER);
									mContext.resetApplication(true);
								}
							}).show();
				}
			});
		}
	}
}
