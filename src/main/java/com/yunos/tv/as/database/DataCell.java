/*
 * Holds one value of a row, with its column and edit state, and turns it to and from a binary
 * stream. write emits the type code, state and column name, then the value in a form chosen by the
 * column type. read consumes the same fields in the same order, so both switches must stay in
 * step. DataRow calls write for each cell of a row and read for each cell it counts, then
 * reattaches the column by name.
 */
package com.yunos.tv.as.database;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * 序列化或反序列化时单元格类
 */
final class DataCell {

	// 单元格 列名
	private String colName;

	// 单元格所描述的列
	private DataColumn column;

	// 描述该列类型 {int\varchar\text\numberic\blob}
	private byte columnType;

	// 单元格数据
	private Object value = null;

	// 单元格状态
	private byte state = DataRow.CELL_NORMAL;

	public DataCell() {
		this.value = null;
	}

	protected final String getColName() {
		return this.colName;
	}

	protected final byte getState() {
		return this.state;
	}

	protected final void setState(byte state) {
		this.state = state;
	}

	protected final DataColumn getColumn() {
		return this.column;
	}

	/**
	 * Copies name and type code from the column, so colName and columnType match the column set
	 * last.
	 */
	protected final void setColumn(DataColumn column) {
		this.colName = column.getColName();
		this.columnType = column.getColType().getCode();
		this.column = column;
	}

	protected final Object getValue() {
		return this.value;
	}

	protected final void setValue(Object value) {
		this.value = value;
	}

	/*
	 * 根据列类型进行写到外部存储流中
	 */
	protected static void write(DataOutputStream ops,
			DataCell cell) throws DatabaseErrorException {
		// A null value is replaced in the cell itself by a typed default before writing: 0 for
		// numbers, a one-byte array for blobs, an empty string for text. Numbers pass through
		// toString, so a String "42" in an INT column writes the int 42, and non-numeric text
		// throws NumberFormatException.
		try {
			ops.writeByte(cell.columnType);
			ops.writeByte(cell.state);
			ops.writeUTF(cell.colName);
			switch (cell.column.getColType()) {
				case COL_BIGINT : {
					if (cell.value == null)
						cell.value = 0;
					ops.writeLong(Long.valueOf(cell.value.toString()));
					break;
				}
				case COL_BLOB : {
					if (cell.value == null)
						cell.value = new byte[1];
					byte[] buffer = (byte[]) cell.value;
					ops.writeInt(buffer.length);
					ops.write(buffer);
					break;
				}
				case COL_INT : {
					if (cell.value == null)
						cell.value = 0;
					ops.writeInt(Integer.valueOf(cell.value.toString()));
					break;
				}
				case COL_NUMERIC : {
					if (cell.value == null)
						cell.value = 0;
					ops.writeDouble(Double.valueOf(cell.value.toString()));
					break;
				}
				case COL_STRING :
				case COL_TEXT : {
					if (cell.value == null)
						cell.value = "";
					ops.writeUTF(cell.value.toString());
					break;
				}
				case COL_REAL : {
					if (cell.value == null)
						cell.value = 0;
					ops.writeFloat(Float.valueOf(cell.value.toString()));
					break;
				}
				// Other types write only the header, with no value bytes.
				default :
					break;
			}
		} catch (IOException e) {
			throw new DatabaseErrorException(DataCell.class,
					"database row transfer to bytearray error", e);
		}
	}

	/*
	 * 根据列类型进行读取
	 */
	protected static DataCell read(DataInputStream ips, DataCell dc)
			throws DatabaseErrorException {
		try {

			// Fields are read in the order write produced them; the column object is not stored,
			// so the caller must set it afterwards.
			dc.columnType = ips.readByte();
			dc.state = ips.readByte();
			dc.colName = ips.readUTF();
			DataColumnTypeEnum colType = DataColumnTypeEnum
					.getDataTypeByCode(dc.columnType);
			switch (colType) {
				case COL_BIGINT : {
					dc.value = ips.readLong();
					break;
				}
				case COL_BLOB : {
					int len = ips.readInt();
					byte[] buffer = new byte[len];
					// A read shorter than len is only logged, and the partly filled buffer is
					// still stored as the value.
					int rc = ips.read(buffer, 0, len);
					if (rc != len)
						DatabaseErrorException.printException(DataCell.class,
								"read blob data error",
								null);
					dc.value = buffer;
					break;
				}
				case COL_INT : {
					dc.value = ips.readInt();
					break;
				}
				case COL_STRING :
				case COL_TEXT : {
					dc.value = ips.readUTF();
					break;
				}
				case COL_NUMERIC : {
					dc.value = ips.readDouble();
					break;
				}
				case COL_REAL : {
					dc.value = ips.readFloat();
					break;
				}
				default :
					break;
			}
		} catch (IOException e) {
			throw new DatabaseErrorException(DataCell.class,
					"read database row form bytearray error", e);
		}
		return dc;
	}

}
