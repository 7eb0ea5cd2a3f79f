/*
 * Describes one table column by name, value type, declared length and nullability, and renders its
 * part of a CREATE TABLE statement.
 */
package com.yunos.tv.as.database;

/*
 * 表格列描述类
 */
public final class DataColumn {

	// 列名称
	private String colName = null;

	// 列类型
	private DataColumnTypeEnum colType = DataColumnTypeEnum.COL_STRING;

	// 列数据类型的长度
	private int length = 0;

	// 列是否可以为空
	private boolean allowNull = true;

	public DataColumn(String colName, DataColumnTypeEnum colType, int length,
			boolean allowNull) {
		this.colName = colName;
		this.colType = colType;
		this.length = length;
		this.allowNull = allowNull;
	}

	public DataColumn(String colName, DataColumnTypeEnum colType, int length) {
		this(colName, colType, length, true);
	}

	public DataColumn(String colName, DataColumnTypeEnum colType) {
		this(colName, colType, 0);
	}

	public final String getColName() {
		return colName;
	}

	public final DataColumnTypeEnum getColType() {
		return colType;
	}

	public final int getLength() {
		return length;
	}

	public final boolean getAllowNull() {
		return this.allowNull;
	}

	/**
	 * Builds the column declaration, e.g. DataColumn("title", COL_STRING, 64, false) gives "title
	 * varchar(64) not null ". Length is used only for COL_STRING, and COL_NUMERIC and COL_REAL add
	 * no type word, only the name.
	 */
	protected final String buildDeclareSql() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.colName);
		switch (colType) {
			case COL_BIGINT : {
				builder.append(" BIGINT ");
				break;
			}
			case COL_BLOB : {
				builder.append(" BLOB ");
				break;
			}
			case COL_INT : {
				builder.append(" INTEGER ");
				break;
			}
			case COL_STRING : {
				builder.append(" varchar(" + length + ") ");
				break;
			}
			case COL_TEXT : {
				builder.append(" TEXT ");
				break;
			}
			default :
				break;
		}
		if (!allowNull)
			builder.append("not null ");
		return builder.toString();
	}

}
