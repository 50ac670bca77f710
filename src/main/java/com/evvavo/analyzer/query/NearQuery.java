/*
 * Holds a proximity query between two sub-queries with a slop distance and renders it as text;
 * toString() goes through Query.toString() to toString(""), which leaves out the field prefix.
 */
package com.evvavo.analyzer.query;

import org.apache.commons.lang.StringUtils;

/**
 * NEAR查询
 */
public class NearQuery extends Query {
	
	private String field;
	
	private Query q1;
		
	private Query q2;
	
	/**
	 * Defaults to 8.0, which a float append renders as "8.0".
	 */
	private float slop = 8.0f;
	
	/**
	 * NEAR Query 构造器
	 * @param q1 子查询1
	 * @param q2 子查询2
	 */
	public NearQuery(Query q1, Query q2) {
		this.q1 = q1;
		this.q2 = q2;
	}
		
	@Override
	public String getField() {
		return field;
	}
	
	@Override
	public void setField(String field) {
		this.field = field;
	}
	
	public Query getQ1() {
		return q1;
	}

	public void setQ1(Query q1) {
		this.q1 = q1;
	}

	public Query getQ2() {
		return q2;
	}

	public void setQ2(Query q2) {
		this.q2 = q2;
	}

	public float getSlop() {
		return slop;
	}

	public void setSlop(float slop) {
		this.slop = slop;
	}

	@Override
	public String toString(String field) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("{");
		// isNotBlank skips null, empty and whitespace-only names. For field "title" with
		// sub-queries rendering "a" and "b", the result is "{title:[a] NEAR/8.0 [b]}".
		if(StringUtils.isNotBlank(field)){
			buffer.append(field).append(":");
		}
		buffer.append("[");
		// The sub-queries must be non-null, and each is passed an empty field name.
		buffer.append(q1.toString(""));
		buffer.append("]");
		buffer.append(" NEAR/");
		buffer.append(slop).append(" ");
		buffer.append("[");
		buffer.append(q2.toString(""));
		buffer.append("]");
		buffer.append("}");
		return buffer.toString();
	}
	
	@Override
	public String toString(){
		return super.toString();
	}

}
