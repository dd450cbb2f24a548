package com.nortetix.misc.office.xlsx;

import java.util.List;

/**
 * A sheet is an entire page in the spreadsheet that contains data.
 */
public class Sheet implements Comparable<Sheet> {
	/**
	 * Package-visible because the reader renames sheets after all entries are read. It can be null
	 * when no name was found.
	 */
	String						name;
	private final List<Row>	rows;
	final int					sheetNumber;

	public Sheet(String name, List<Row> rows, int sheetNumber) {
		super();
		this.name = name;
		this.rows = rows;
		this.sheetNumber = sheetNumber;
	}

	public String getName() {
		return name;
	}

	public List<Row> getRows() {
		return rows;
	}

	@Override
	public int compareTo(Sheet o) {
		// Orders sheets by their worksheet file number, ascending.
		return sheetNumber - o.sheetNumber;
	}

}
