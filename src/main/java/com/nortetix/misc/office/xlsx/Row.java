package com.nortetix.misc.office.xlsx;

import java.util.List;

/**
 * Helper class to hold rows in a spreadsheet page
 */


public class Row {
	private final List<IColumn>	columns;

	/**
	 * Keeps the given list, not a copy.
	 */
	public Row(List<IColumn> columns) {
		super();
		this.columns = columns;
	}

	public List<IColumn> getColumns() {
		return columns;
	}
}
