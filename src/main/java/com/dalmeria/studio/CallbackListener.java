/*
 * Abstract callback with update, success and error hooks, each taking untyped arguments.
 */
package com.dalmeria.studio;

public abstract class CallbackListener {
    public abstract void onUpdate(Object... params);
    public abstract void onSuccess(Object... params);
    public abstract void onError(Object... params);
}
