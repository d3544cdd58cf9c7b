/*
 * Wraps an AsyncTask so that a subclass implements one set of callbacks for background work, with
 * a network check, an optional timeout, an optional progress dialog and error reporting. execute
 * checks connectivity, builds a fresh inner task through getAsyncTask, starts it, and posts a
 * delayed timer that cancels the task if it is still running. The shared mNetworkError field
 * carries the outcome from the background or timer side to onPostExecute or onCancelled. Those two
 * dismiss the dialog and dispatch to onSuccess or one of the error callbacks.
 */
package com.dalmeria.studio;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

public abstract class RemoteAsyncTask<P, R> {

	// Static fields
	private static final int ERROR_UNKNOWN = 0;
	private static final int ERROR_TIMEOUT = 1;

	// Instance fields
	private Integer mNetworkError = null;
	private AsyncTask<P, Void, R> mAsyncTask;
	private ProgressDialog mProgressDialog;

	@SuppressLint("NewApi")
	public void execute(final Integer timeout, final P... params) {
		// Reset so that an error from an earlier run does not affect this one; in the no-network
		// case the method returns before any task is made.
		mNetworkError = null;
		if(!Global.hasNetworkConnection()) {
			onError_NoNetwork();
			return;
		}

		final AsyncTask<P, Void, R> task = getAsyncTask();

		// From Honeycomb on, plain execute runs tasks one at a time, so using the thread pool lets
		// several of these run in parallel.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		else task.execute(params);

		if(timeout != null) {
			// The Handler binds to the calling thread's Looper, so execute must be called on a
			// thread that has one, such as the main thread. The timeout is in seconds: 10 gives a
			// 10000 ms delay.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Only a task that is still running is cancelled, so a timer that fires after
					// completion changes nothing.
					if(task.getStatus() == AsyncTask.Status.RUNNING) {
						mNetworkError = ERROR_TIMEOUT;
						task.cancel(true);
					}
				}
			}, timeout * 1000);
		}
	}

	private AsyncTask<P, Void, R> getAsyncTask() {
		mAsyncTask = new AsyncTask<P, Void, R>() {
			@Override
			protected void onPreExecute() {
				RemoteAsyncTask.this.onPreExecute();
			}

			@Override
			protected R doInBackground(P... params) {
				try {
					return RemoteAsyncTask.this.doInBackground(params);
				} catch(Exception e) {
					// Log connection exceptions
					e.printStackTrace();
					// Any exception from the subclass becomes ERROR_UNKNOWN with a null result.
					mNetworkError = ERROR_UNKNOWN;
				}

				return null;
			}

			@Override
			protected void onPostExecute(R result) {
				dismissProgressDialog();

				// A null result with no recorded error is also reported as an unknown error, so
				// doInBackground must return a non-null value to signal success.
				if(mNetworkError == null && result != null) RemoteAsyncTask.this.onSuccess(result);
				else {
					if(mNetworkError == null) mNetworkError = ERROR_UNKNOWN;
					showErrorIfAny();
				}
			}

			@Override
			protected void onCancelled() {
				dismissProgressDialog();
				// A timeout is reported as an error; any other cancel comes from the caller
				if(mNetworkError == null || mNetworkError != ERROR_TIMEOUT) RemoteAsyncTask.this.onCancelled();
				// On a timeout only onError_NetworkTimeout runs; if the caller cancels after a
				// background exception, both onCancelled and onError_Unknown run.
				showErrorIfAny();
			}

			private void showErrorIfAny() {
				if(mNetworkError != null) {
					switch(mNetworkError) {
					case ERROR_TIMEOUT:
						onError_NetworkTimeout();
						break;
					case ERROR_UNKNOWN:
					default:
						onError_Unknown();
						break;
					}
				}
			}
		};

		return mAsyncTask;
	}

	/**
	 * Returns true only when a running task was asked to cancel; a pending task, a finished task
	 * or no task gives false.
	 */
	public boolean cancel(boolean mayInterruptIfRunning) {
		try {
			if(mAsyncTask != null && mAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
				mAsyncTask.cancel(mayInterruptIfRunning);
				return true;
			}
		} catch(Exception e) {
		}

		return false;
	}

	public AsyncTask<P, Void, R> getTask() {
		return mAsyncTask;
	}

	protected abstract void onPreExecute();

	protected abstract R doInBackground(P... params) throws Exception;

	protected abstract void onSuccess(R result);

	protected abstract void onError_NoNetwork();

	protected abstract void onError_NetworkTimeout();

	protected abstract void onError_Unknown();

	protected abstract void onCancelled();

	/**
	 * Shows the dialog at once; it is dismissed when the task finishes or is cancelled.
	 */
	public void setProgressDialog(ProgressDialog progressDialog) {
		mProgressDialog = progressDialog;
		mProgressDialog.show();
	}

	private void dismissProgressDialog() {
		if(mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
