package com.evvavo.analyzer.query;

import java.io.Serializable;

/**
 * 名称：Query <br>
 * 描述：查询语句抽象父类 <br>
 */
public abstract class Query implements Serializable {
	
	/**
	 * 获取查询字段
	 * @return 字段名称
	 */
	public abstract String getField();

	/**
	 * 设置字段
	 * @param field 字段名称
	 */
	public abstract void setField(String field);
	
	/**
	 * 转换为字符串
	 * @param field 字段名
	 * @return 字符串
	 */
	public abstract String toString(String field);
	
	/**
	 * 转为字符串
	 */
	@Override
	public String toString(){
		// With an empty field the text has no field prefix. Subclasses only need to implement
		// toString(String).
		return toString("");
	}

}
