package com.evvavo.analyzer.query;

import org.apache.commons.lang.StringUtils;

/**
 * Single word query
 */
public class TermQuery extends Query {

	private Term term;

	public TermQuery(Term term) {
		this.term = term;
	}

	public Term getTerm() {
		return term;
	}

	@Override
	public String getField() {
		return term.field();
	}

	@Override
	public void setField(String field) {
		// Term is immutable, so the field change builds a new Term that keeps the same text.
		this.term = new Term(field, term.text());
	}

	/**
	 * Prints the field passed in, not the term's, and omits the prefix when it is blank.
	 */
	@Override
	public String toString(String field) {
		StringBuilder buffer = new StringBuilder();
		if(StringUtils.isNotBlank(field)){
			buffer.append(field).append(":");
		}
		return buffer.append(text()).toString();
	}

	/**
	 * Subclasses override only this to change how the text prints. PhraseQuery adds the quotes.
	 */
	protected String text() {
		return term.text();
	}

}
