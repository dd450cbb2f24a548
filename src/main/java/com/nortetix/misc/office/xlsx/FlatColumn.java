package com.nortetix.misc.office.xlsx;

/**
 * A column that contains a value
 */
public final class FlatColumn implements IColumn {
	/**
	 * May be null, which stands for an empty or missing cell.
	 */
	private Object value;

	public FlatColumn(Object value) {
		this.value = value;
	}

	@Override
	public Object getValue() {
		return value;
	}
}
