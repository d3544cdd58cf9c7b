package com.dalmeria.studio;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

/**
 * Stand-in for the window-hierarchy debugging server (a socket server that lets a desktop
 * hierarchy viewer inspect the app's windows). No such client exists here, so this only keeps
 * the registered windows and the focused one; it opens no socket.
 */
public class ViewServer {

	private static ViewServer sServer;

	private final ArrayList<Activity> mWindows = new ArrayList<Activity>();
	private Activity mFocusedWindow;

	public static ViewServer get(Context context) {
		// One instance per process; the context is not used.
		if (sServer == null) sServer = new ViewServer();
		return sServer;
	}

	public void addWindow(Activity activity) {
		// An activity added twice is listed twice; removeWindow drops one entry per call.
		mWindows.add(activity);
	}

	public void removeWindow(Activity activity) {
		mWindows.remove(activity);
		// Clears the focus so no removed activity stays held as focused.
		if (mFocusedWindow == activity) mFocusedWindow = null;
	}

	public void setFocusedWindow(Activity activity) {
		mFocusedWindow = activity;
	}
}
