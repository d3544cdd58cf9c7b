package com.dalmeria.studio;

/**
 * Callback pair that returns a typed result on success or an integer error code.
 */
public interface TaskListener<CLASS> {
    public void onSuccess(CLASS result);
    public void onError(int code);
}
