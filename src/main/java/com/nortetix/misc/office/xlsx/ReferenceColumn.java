package com.nortetix.misc.office.xlsx;

import java.util.ArrayList;

/**
 * Column that refers to a string in the sharedStrings
 */
public final class ReferenceColumn implements IColumn {
	/**
	 * The reader's shared-string list, not a copy. Strings parsed after this sheet are still
	 * found.
	 */
	private final ArrayList<String> sharedStrings;
	private final int index;

	public ReferenceColumn(ArrayList<String> sharedStrings, int index) {
		this.sharedStrings = sharedStrings;
		this.index = index;
	}

	/**
	 * Returns the value
	 */
	@Override
	public Object getValue() {
		// Looked up on each call, so an index beyond the strings read so far throws
		// IndexOutOfBoundsException.
		return sharedStrings.get(index);
	}
}
