/*
 * Info tab that fills the version text from the activity and sets the last-update label. It also
 * binds three links, each of which checks for a connection first and shows a toast instead of
 * opening an intent when offline.
 */
package com.dalmeria.ekapija.bih.info;

import android.view.View;
import android.widget.TextView;

import com.dalmeria.ekapija.bih.R;
import com.dalmeria.studio.Global;

public class TabInfo {
	private final InfoActivity mContext;

	public TabInfo(InfoActivity context) {
		mContext = context;

		((TextView) mContext.findViewById(R.id.txt_lastUpdate)).setText("07. Nov 2013.");
		((TextView) mContext.findViewById(R.id.txt_appVersion)).setText(mContext.getVersionName());

		// Opens the portal's web address through the activity's intent helper.
		mContext.onClick(R.id.txt_ekapija, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Global.hasNetworkConnection()) {
					mContext.triggerIntent("http://www.news-portal.example");
				}
				else
					mContext.showToast(R.string.network_connection_is_not_available);
			}
		});
		
		// A market: URI hands off to the platform app store; this one runs a store search.
		mContext.onClick(R.id.txt_dalmeria, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Global.hasNetworkConnection()) {
					mContext.triggerIntent("market://search?q=devstudio");
				}
				else
					mContext.showToast(R.string.google_play_requires_internet_connection);
			}
		});
		
		// Builds the store details URI from this app's own package name, so it points at whatever
		// package is installed.
		mContext.onClick(R.id.new_version, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Global.hasNetworkConnection()) {
					mContext.triggerIntent("market://details?id="+mContext.getPackageName());
				}
				else
					mContext.showToast(R.string.google_play_requires_internet_connection);
			}
		});
	}
}
