package com.evvavo.analyzer.query;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * AND/OR query over a flat list of clauses
 */
public class BooleanQuery extends Query {

	/**
	 * Only getField reads this. toString prints the field passed to it instead.
	 */
	private String field;

	private List<BooleanClause> clauses = new ArrayList<BooleanClause>();

	public void add(Query query, BooleanClause.Occur occur) {
		clauses.add(new BooleanClause(query, occur));
	}

	public BooleanClause[] getClauses() {
		// Returns a new array, so changing it leaves the clause list untouched.
		return clauses.toArray(new BooleanClause[0]);
	}

	@Override
	public String getField() {
		return field;
	}

	@Override
	public void setField(String field) {
		this.field = field;
	}

	/**
	 * Prints the field passed in and renders children with an empty field; each joining word comes
	 * from the occur of the clause after it, e.g. (a AND b OR c).
	 */
	@Override
	public String toString(String field) {
		StringBuilder buffer = new StringBuilder();
		if(StringUtils.isNotBlank(field)){
			buffer.append(field).append(":");
		}
		buffer.append("(");
		for (int i = 0; i < clauses.size(); i++) {
			BooleanClause clause = clauses.get(i);
			if (i > 0) {
				// The first clause's occur is never printed, so "a and b" and "a or b" with a
				// first clause of either occur render the same way before b.
				buffer.append(clause.getOccur() == BooleanClause.Occur.MUST ? " AND " : " OR ");
			}
			// Children get an empty field, so only the outer prefix is printed, as in body:(a AND
			// b).
			buffer.append(clause.getQuery().toString(""));
		}
		buffer.append(")");
		return buffer.toString();
	}

}
