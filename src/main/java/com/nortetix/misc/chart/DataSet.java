/*
 * Returns chart objects of type E for a range given by two non-null Comparable bounds.
 */
package com.nortetix.misc.chart;

import org.jetbrains.annotations.NotNull;

public interface DataSet<E> {
    Iterable<E> getObjects(@NotNull Comparable from, @NotNull Comparable to);
}
