package com.evvavo.analyzer.query;

import java.io.Serializable;

/**
 * A word or phrase text together with the field it is searched in.
 */
public class Term implements Serializable {

	private final String field;

	private final String text;

	/**
	 * Immutable. Changing a field means building a new Term.
	 */
	public Term(String field, String text) {
		this.field = field;
		this.text = text;
	}

	public String field() {
		return field;
	}

	public String text() {
		return text;
	}

}
