package com.dalmeria.ekapija.bih.articles;

/**
 * Thrown when the feed answers "401": the item exists, but the user may not see it.
 */
public class NotOwnerException extends Exception {
	/**
	 * Exception is Serializable; a fixed id keeps its serialized form stable.
	 */
	private static final long serialVersionUID = 1L;
}
