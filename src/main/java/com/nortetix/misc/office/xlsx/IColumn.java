package com.nortetix.misc.office.xlsx;

/**
 * A single cell of a row, holding its value.
 */
public interface IColumn {
	/**
	 * Returns the value
	 */
	Object getValue();
}
