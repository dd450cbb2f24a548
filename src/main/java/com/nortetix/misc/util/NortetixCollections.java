package com.nortetix.misc.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

import org.jetbrains.annotations.Nullable;

public class NortetixCollections
{
    /**
     * Sort one or more {@code List}s based on the value of the first {@code List}.
     * Each input {@code List} must be the same size; an {@code IllegalArgumentException}
     * is thrown otherwise.
     *
     * Sorting will occur based on the value at index 0.
     * Without a comparator, the first list must contain {@code Objects} that implement {@code Comparable}.
     *
     * @param comparator can be {@code null}, in which case natural ordering is used
     * @param inputs one or more {@code List}s
     */
    @SuppressWarnings("unchecked")
    public static void sort(final @Nullable Comparator comparator, final List<?> ... inputs)
    {
        // Collect all the lists, make sure they are all the same size.
        int inputSize;
        ListIterator[] iterators = new ListIterator[inputs.length];
        // At least one list is needed; with none, inputs[0] throws ArrayIndexOutOfBoundsException.
        inputSize = inputs[0].size();
        for(int i = 0; i < iterators.length; ++i)
        {
            if(inputs[i].size() != inputSize)
            {
                throw new IllegalArgumentException(
                        "All lists must contain the same number of elements, " +
                        "but the first list has " + inputSize + " elements and " +
                        "the current list does not: " + inputs[i]
                );
            }

            iterators[i] = inputs[i].listIterator();
        }

        // Create a list of object arrays which "maps" the objects we are sorting with their respective lists
        // Collection<{"key-list-x-value", "value-list-a-value", "value-list-b-value", "value-list-b-value", ...},
        //            {"key-list-y-value", ...},
        //            {"key-list-z-value", ...},
        //            ...}
        ArrayList<Object[]> rows = new ArrayList<>(inputs[0].size());
        // All iterators advance in step, so each row holds the same index from every list. For
        // keys [3, 1, 2] and values [c, a, b] the rows are {3,c}, {1,a}, {2,b}.
        while(iterators[0].hasNext())
        {
            Object[] row = new Object[iterators.length];
            for(int i = 0; i < iterators.length; ++i)
                row[i] = iterators[i].next();

            rows.add(row);
        }

        // Sort the objects in ascending order
        Collections.sort(rows, new Comparator<Object[]>()
        {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(Object[] o1, Object[] o2)
            {
                // If no comparator provided, use natural ordering
                if(comparator == null)
                    return ((Comparable)o1[0]).compareTo(o2[0]);
                else
                    return comparator.compare(o1[0], o2[0]);
            }
        });

        // Set the position of the elements in the lists to the position of the object it was paired with
        iterators = new ListIterator[inputs.length];
        // New iterators are needed because the first set is exhausted. Lists are rewritten in
        // place through ListIterator.set, so each must support set. The example ends as [1, 2, 3]
        // and [a, b, c].
        for(int i = 0; i < iterators.length; ++i)
            iterators[i] = inputs[i].listIterator();

        for(Object[] row : rows)
            for(int i = 0; i < iterators.length; ++i)
            {
                ListIterator listIterator = iterators[i];
                listIterator.next();
                listIterator.set(row[i]);
            }
    }
}
