package com.dalmeria.studio;

/**
 * Contract with two no-argument notifications, onShow and onHide, for implementers.
 */
public interface SoftKeyboardStateListener {
    public void onShow();
    public void onHide();
}
