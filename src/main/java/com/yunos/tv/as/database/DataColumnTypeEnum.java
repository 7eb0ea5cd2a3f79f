/*
 * Lists the column types, each with the byte code DataCell writes to its stream and a Java type
 * for values.
 */
package com.yunos.tv.as.database;

import java.math.BigInteger;

// int/varchar/text/numeric(blob)/real,bigint
public enum DataColumnTypeEnum {

	// 整型列
	COL_INT(1, int.class),

	// varchar 列
	COL_STRING(2, String.class),

	// blob 二进制通道流列
	COL_BLOB(3, byte[].class),

	// text 文本列
	COL_TEXT(4, String.class),

	// numeric 数值列
	COL_NUMERIC(5, double.class),

	// real 实数
	COL_REAL(6, float.class),

	// bigint 最大整型
	COL_BIGINT(7, BigInteger.class);

	// 列标识
	private byte code;

	// 列类型
	private Class<?> dataType;

	/**
	 * Codes are narrowed to a byte and appear in stored data, so changing one stops older bytes
	 * from reading back as the same type.
	 */
	DataColumnTypeEnum(int code, Class<?> dataType) {
		this.code = (byte) code;
		this.dataType = dataType;
	}

	public final byte getCode() {
		return code;
	}

	public final Class<?> getDataType() {
		return dataType;
	}

	/**
	 * Linear search over all values by code; an unknown code returns null.
	 */
	public static DataColumnTypeEnum getDataTypeByCode(byte datacode) {
		DataColumnTypeEnum[] types = DataColumnTypeEnum.values();
		for (DataColumnTypeEnum type : types) {
			if (type.getCode() == datacode)
				return type;
		}
		return null;
	}

}
