/*
 * Callback run to repeat a failed operation, such as reloading an article.
 */
package com.dalmeria.ekapija.bih;

public interface TryAgainListener {

	void tryAgain();

}
