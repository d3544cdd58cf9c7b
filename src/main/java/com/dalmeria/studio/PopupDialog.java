/*
 * Builds and shows an AlertDialog from a template layout; the subclass's abstract getters supply
 * the layout and the ids for the title, content, footer, message and cancel button. The body may
 * be a String, placed into an inflated message layout, a layout resource id inflated into the
 * content area, or a View added directly. Any other value leaves the content empty.
 * OnReadyListener sees the dialog and the content once the body is in place, and addButton appends
 * footer buttons afterwards.
 */
package com.dalmeria.studio;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public abstract class PopupDialog {

    private final DalmeriaActivity mContext;
    private final AlertDialog mDialog;
    private final ViewGroup mContent;
    private final ViewGroup mFooter;

    public PopupDialog(DalmeriaActivity context, int title, Object view, boolean showCancelButton,
            OnReadyListener onReadyListener) {
        this(context, context.getString(title), view, showCancelButton, onReadyListener);
    }
    
    public PopupDialog(DalmeriaActivity context, String title, Object view, boolean showCancelButton,
            OnReadyListener onReadyListener) {
        mContext = context;

        mDialog = new AlertDialog.Builder(mContext).create();
        // The dialog is shown before setContentView, so the template replaces the content
        // AlertDialog installs when it is first shown.
        mDialog.show();
        View dialogTemplate = View.inflate(mContext, getTemplateLayout(), null);
        mDialog.setContentView(dialogTemplate);

        mFooter = (ViewGroup) dialogTemplate.findViewById(getFooterId());

        mContent = (ViewGroup) dialogTemplate.findViewById(getContentId());

        TextView mTitleView = (TextView) dialogTemplate.findViewById(getTitleId());
        mTitleView.setText(title);

        if (view instanceof String) {
            TextView mMessageView = (TextView) View.inflate(mContext, getMessageLayout(), mContent)
                    .findViewById(getMessageId());
            mMessageView.setText((String) view);
        } else if (view instanceof Integer) {
            View.inflate(mContext, (Integer) view, mContent);
        } else if (view instanceof View) {
            mContent.addView((View) view);
        }

        if (onReadyListener != null) {
            onReadyListener.onReady(mDialog, mContent);
        }

        // The cancel button only dismisses the dialog; without this flag it keeps the visibility
        // the template gives it.
        if (showCancelButton) {
            View mCancelButton = dialogTemplate.findViewById(getCancelId());
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                }
            });
        }

        // Resizes the dialog for the soft keyboard and clears the flags that keep an AlertDialog
        // window from taking focus and the input method, so text fields in custom content can open
        // the keyboard.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public PopupDialog addButton(int label, OnClickListener onClickListener) {
        return addButton(mContext.getString(label), onClickListener);
    }
    
    /**
     * Inflated with attachToRoot false so the returned view is the button itself, then added to
     * the footer; the listener receives the dialog and the button, and the dialog is not dismissed
     * on its own.
     */
    public PopupDialog addButton(String label, OnClickListener onClickListener) {
        TextView button = (TextView) LayoutInflater.from(mContext).inflate(getButtonLayout(),
                mFooter, false);
        button.setText(label);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                onClickListener.onClick(mDialog, button);
            }
        });
        mFooter.addView(button);
        return this;
    }

    public AlertDialog getDialog() {
        return mDialog;
    }

    protected abstract int getTemplateLayout();

    protected abstract int getMessageLayout();

    protected abstract int getTitleId();

    protected abstract int getContentId();

    protected abstract int getMessageId();

    protected abstract int getFooterId();

    protected abstract int getCancelId();

    protected abstract int getButtonLayout();

    public interface OnReadyListener {
        /**
         * Called once from the constructor, after the body is in the content area and before the
         * cancel button and window flags are set.
         */
        public void onReady(AlertDialog dialog, View content);
    }

    public interface OnClickListener {
        public void onClick(AlertDialog dialog, View button);
    }
}
