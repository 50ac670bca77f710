package com.evvavo.analyzer.query;

/**
 * Quoted phrase query: the term's text is the whole phrase, printed in double quotes.
 */
public class PhraseQuery extends TermQuery {

	public PhraseQuery(Term term) {
		super(term);
	}

	@Override
	protected String text() {
		// The whole text goes between the quotes unchanged, with no escaping.
		return "\"" + getTerm().text() + "\"";
	}

}
