/*
 * Holds two values of any types in public fields that callers may reassign.
 */
package com.nortetix.data.tuple;

public class Pair<A, B> {
    public A a;
    public B b;

    public Pair(A a, B b) {
        this.a = a;
        this.b = b;
    }
}
