/*
 * Extends GregorianCalendar so that date arithmetic stays on weekdays. An add on DAY_OF_WEEK
 * counts only Monday to Friday. Every add, whatever the field, then moves a Saturday or Sunday
 * result onto a weekday. Ordering compares instants in milliseconds.
 */
package com.nortetix.misc.shared;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BusinessCalendar extends GregorianCalendar {
	@Override
	public int compareTo(Calendar anotherCalendar) {
		return Long.compare(this.getTimeInMillis(), anotherCalendar.getTimeInMillis());
	}

	@Override
	public void add(int field, int amount) {

		// Under DAY_OF_WEEK, amount counts weekdays: Friday plus 1 steps onto Saturday, the inner
		// loop skips Saturday and Sunday, and the date lands on Monday; minus 1 from Monday lands
		// on Friday.
		switch (field) {
		case DAY_OF_WEEK:
			// step one day at a time, skipping weekends
			int value = 1;
			if (amount < 0) {
				value = -1;
			}
			while (amount != 0) {
				super.add(field, value);
				amount -= value;
				while (isNonBusinessDay()) {
					super.add(field, value);
				}
			}
			break;
		default:
			super.add(field, amount);
			break;
		}
		// Runs after both branches. The weekday loop has already brought amount to zero, so this
		// moves forward; other fields keep their sign, so DAY_OF_MONTH minus 1 from Monday reaches
		// Sunday, then backs up to Friday.
		adjustToBusinessDay(amount >= 0);
	}

	@Override
	public void roll(int field, boolean up) {
		super.roll(field, up);
	}

	@Override
	public int getMinimum(int field) {
		return super.getMinimum(field);
	}

	@Override
	public int getMaximum(int field) {
		return super.getMaximum(field);
	}

	@Override
	public int getGreatestMinimum(int field) {
		return super.getGreatestMinimum(field);
	}

	@Override
	public int getLeastMaximum(int field) {
		return super.getLeastMaximum(field);
	}

	private void adjustToBusinessDay(boolean forward) {
		while (isNonBusinessDay()) {
			super.add(DAY_OF_MONTH, forward ? 1 : -1);
		}
	}

	private boolean isNonBusinessDay() {
		return (get(Calendar.DAY_OF_WEEK) == SATURDAY
				|| get(Calendar.DAY_OF_WEEK) == SUNDAY);
	}

}
