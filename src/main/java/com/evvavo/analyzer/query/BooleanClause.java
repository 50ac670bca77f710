package com.evvavo.analyzer.query;

import java.io.Serializable;

/**
 * One child of a BooleanQuery with the way it takes part in it.
 */
public class BooleanClause implements Serializable {

	/**
	 * MUST renders as AND and SHOULD as OR. No way exists to mark a clause as excluded.
	 */
	public enum Occur {
		/** joined by AND */
		MUST,
		/** joined by OR */
		SHOULD
	}

	private final Query query;

	private final Occur occur;

	public BooleanClause(Query query, Occur occur) {
		this.query = query;
		this.occur = occur;
	}

	public Query getQuery() {
		return query;
	}

	public Occur getOccur() {
		return occur;
	}

}
