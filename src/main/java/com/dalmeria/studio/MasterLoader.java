/*
 * Runs a background load and shows its progress and failures in one of two modes. In full mode the
 * loader inflates its own preloader layout; in quick mode it uses a cancelable progress dialog and
 * subclass-provided error messages. The constructor gets the LayoutDefinition from the subclass,
 * inflates the preloader in full mode, and posts the first RemoteAsyncTask run 200 ms later on a
 * Handler tied to the constructing thread's looper. A successful run hides the preloader and
 * passes doInBackground's result to onSuccess, while each kind of network failure has its own
 * message and icon. Tapping the error area starts a new run when a network connection exists.
 */
package com.dalmeria.studio;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;

public abstract class MasterLoader<RESULT> {

    protected final DalmeriaActivity mContext;
    private final MasterLoader<RESULT>.LayoutDefinition mLayoutDefinition;
    private final int mTimeout;
    /**
     * Root of the inflated preloader layout; it stays null in quick mode, and the view getters
     * look up their children in it.
     */
    private View mLayout = null;

    public MasterLoader(DalmeriaActivity context, int timeout) {
        // The timeout is given in seconds, as RemoteAsyncTask.execute takes it.
        mTimeout = timeout;
        mContext = context;
        // Called from the superclass constructor, so a subclass implementation runs before the
        // subclass's own field initializers and constructor body; the same holds for the
        // useFullLayout call below.
        mLayoutDefinition = defineLayoutDefinition();

        if (useFullLayout()) {
            buildPreloader();
        }

        // Each run, here and in the error-area retry, gets a new task object from getTask.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getTask().execute(mTimeout);
            }
        }, 200);

    }

    /**
     * Quick mode passes the message resource to showQuickErrorMessage; full mode writes the
     * message and icon into the error area and shows it, leaving the preloader's visibility as it
     * is. The two methods below follow the same pattern.
     */
    protected void showNetworkError() {
        if (!useFullLayout()) {
            showQuickErrorMessage(mContext, getNetworkErrorMessage());
        } else {
            getErrorTextView().setText(getNetworkErrorMessage());
            getErrorImageView().setImageResource(getNetworkErrorIcon());
            getErrorWrapper().setVisibility(View.VISIBLE);
        }
    }

    protected void showNoNetwork() {
        if (!useFullLayout()) {
            showQuickErrorMessage(mContext, getNoNetworkMessage());
        } else {
            getErrorTextView().setText(getNoNetworkMessage());
            getErrorImageView().setImageResource(getNoNetworkIcon());
            getErrorWrapper().setVisibility(View.VISIBLE);
        }
    }

    protected void showNetworkTimeout() {
        if (!useFullLayout()) {
            showQuickErrorMessage(mContext, getNetworkTimeoutMessage());
        } else {
            getErrorTextView().setText(getNetworkTimeoutMessage());
            getErrorImageView().setImageResource(getNetworkTimeoutIcon());
            getErrorWrapper().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Within this class it is reached only in full mode, from buildPreloader and onPreExecute;
     * full mode hides the error area and shows the preloader.
     */
    protected void showPreloader() {
        if (!useFullLayout()) {
            showQuickErrorMessage(mContext, getNetworkTimeoutMessage());
        } else {
            getErrorWrapper().setVisibility(View.GONE);
            getPreloaderWrapper().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades out both areas with the platform fade_out animation through the activity's animateOut;
     * quick mode has no layout to hide.
     */
    protected void hide() {
        if (useFullLayout()) {
            mContext.animateOut(this.getErrorWrapper(), android.R.anim.fade_out);
            mContext.animateOut(this.getPreloaderWrapper(), android.R.anim.fade_out);
        }
    }

    /**
     * Builds a new anonymous task on each call, whose callbacks hand off to this loader's own
     * methods.
     */
    private RemoteAsyncTask<Void, RESULT> getTask() {
        return new RemoteAsyncTask<Void, RESULT>() {

            @Override
            protected void onPreExecute() {
                if (!useFullLayout()) {
                    // getTask() here is RemoteAsyncTask's own, so the cancelable dialog cancels
                    // the running task.
                    setProgressDialog(mContext.showCancelableDialog(getTask(),
                            mContext.getString(getLoadingMessage())));
                } else {
                    showPreloader();
                }
            }

            @Override
            protected RESULT doInBackground(Void... params) throws Exception {
                return MasterLoader.this.doInBackground();
            }

            @Override
            protected void onSuccess(RESULT result) {
                hide();
                MasterLoader.this.onSuccess(result);
            }

            @Override
            protected void onCancelled() {
                // A cancel closes the activity only when the subclass returned no
                // LayoutDefinition; otherwise the current error or preloader state stays.
                if (mLayoutDefinition == null) {
                    mContext.finish();
                }
            }

            @Override
            protected void onError_NoNetwork() {
                showNoNetwork();
            }

            @Override
            protected void onError_NetworkTimeout() {
                showNetworkTimeout();
            }

            @Override
            protected void onError_Unknown() {
                showNetworkError();
            }

        };
    }

    /**
     * Inflates the layout into the target group through the activity, wires error-area taps to a
     * retry and gives the preloader a no-op listener, then shows the preloader.
     */
    private View buildPreloader() {
        ViewGroup wrapper = getTargetLayout();
        mLayout = mContext.inflate(getLayout(), wrapper);

        getErrorWrapper().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry checks connectivity first; with no connection only a toast appears and
                // no task starts.
                if (Global.hasNetworkConnection()) {
                    getTask().execute(mTimeout);
                } else {
                    mContext.showToast(getNoNetworkMessage());
                }
            }
        });
        // A click listener makes the preloader clickable, so it consumes taps instead of letting
        // them fall through to views beneath it while loading.
        getPreloaderWrapper().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View wrapper) {
                // no clicking here
            }
        });
        showPreloader();
        return mLayout;

    }

    /**
     * The getters below read the definition. The view getters search the inflated layout, so they
     * work only after buildPreloader has run in full mode; the resource getters work in both
     * modes.
     */
    public ViewGroup getTargetLayout() {
        return mLayoutDefinition.mTargetLayout;
    }

    public int getLoadingMessage() {
        return mLayoutDefinition.mLoadingMessage;
    }

    public int getLayout() {
        return mLayoutDefinition.mLayout;
    }

    public View getPreloaderWrapper() {
        return mLayout.findViewById(mLayoutDefinition.mPreloaderWrapper);
    }

    public View getErrorWrapper() {
        return mLayout.findViewById(mLayoutDefinition.mErrorWrapper);
    }

    public ImageView getErrorImageView() {
        return (ImageView) mLayout.findViewById(mLayoutDefinition.mErrorImageView);
    }

    public TextView getErrorTextView() {
        return (TextView) mLayout.findViewById(mLayoutDefinition.mErrorTextView);
    }

    public int getNoNetworkIcon() {
        return mLayoutDefinition.mNoNetworkIcon;
    }

    public int getNoNetworkMessage() {
        return mLayoutDefinition.mNoNetworkMessage;
    }

    public int getNetworkErrorIcon() {
        return mLayoutDefinition.mNetworkErrorIcon;
    }

    public int getNetworkErrorMessage() {
        return mLayoutDefinition.mNetworkErrorMessage;
    }

    public int getNetworkTimeoutIcon() {
        return mLayoutDefinition.mNetworkTimeoutIcon;
    }

    public int getNetworkTimeoutMessage() {
        return mLayoutDefinition.mNetworkTimeoutMessage;
    }

    /**
     * Picks the mode; it is read in the constructor and again on each display call.
     */
    protected abstract boolean useFullLayout();

    protected abstract void showQuickErrorMessage(Context context, int resId);

    protected abstract MasterLoader<RESULT>.LayoutDefinition defineLayoutDefinition();

    public abstract void onSuccess(RESULT result);

    /**
     * Runs inside the task's doInBackground; its result reaches onSuccess only after hide has run.
     */
    public abstract RESULT doInBackground() throws IOException, JSONException;

    /**
     * An inner, non-static class, so instances are created through a loader, e.g. this.new
     * LayoutDefinition(...) inside defineLayoutDefinition. Except for the target ViewGroup, every
     * field is a resource id: a layout, a view id, a drawable or a string.
     */
    public class LayoutDefinition {
        private final ViewGroup mTargetLayout;
        private final int mLoadingMessage;
        private final int mLayout;
        private final int mErrorWrapper;
        private final int mErrorImageView;
        private final int mErrorTextView;
        private final int mPreloaderWrapper;
        private final int mNoNetworkIcon;
        private final int mNoNetworkMessage;
        private final int mNetworkErrorIcon;
        private final int mNetworkErrorMessage;
        private final int mNetworkTimeoutIcon;
        private final int mNetworkTimeoutMessage;

        public LayoutDefinition(final ViewGroup targetLayout, final int loadingMessage,
                final int layout, final int preloaderWrapper, final int errorWrapper,
                final int errorImageView, final int errorTextView, final int noNetworkIcon,
                final int noNetworkMessage, final int networkErrorIcon,
                final int networkErrorMessage, final int networkTimeoutIcon,
                final int networkTimeoutMessage) {
            this.mTargetLayout = targetLayout;
            this.mLoadingMessage = loadingMessage;
            this.mLayout = layout;
            this.mPreloaderWrapper = preloaderWrapper;
            this.mErrorWrapper = errorWrapper;
            this.mErrorImageView = errorImageView;
            this.mErrorTextView = errorTextView;
            this.mNoNetworkIcon = noNetworkIcon;
            this.mNoNetworkMessage = noNetworkMessage;
            this.mNetworkErrorIcon = networkErrorIcon;
            this.mNetworkErrorMessage = networkErrorMessage;
            this.mNetworkTimeoutIcon = networkTimeoutIcon;
            this.mNetworkTimeoutMessage = networkTimeoutMessage;
        }
    }

}
