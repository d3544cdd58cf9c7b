package com.dalmeria.studio;

/**
 * Base callback with empty success and error hooks that subclasses may override.
 */
public class ThreadListener {
    public void onSuccess() {

    }

    public void onError() {

    }
}
