package com.evvavo.analyzer.queryParser;

/**
 * Thrown when a query expression does not follow the syntax; the message says what is wrong and
 * where.
 */
public class ParseException extends Exception {

	/**
	 * Positions in messages are 0-based character offsets into the whole query string.
	 */
	public ParseException(String message) {
		super(message);
	}

}
