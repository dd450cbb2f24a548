/*
 * Checks ReflectionUtils. It reads private fields along a chain of names, including fields
 * declared in a superclass, and calls private methods by name. Failures must give a readable path
 * or a hint about letter case.
 */
package com.nortetix.shared;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ReflectionUtilsTest {
    /**
     * Base declares the private field name, so the lookups below can reach it from the subclass.
     */
    static class Base {
        private String name = "base";
    }

    static class Child extends Base {
        private final Base inner = new Base();

        private String greet(CharSequence who) {
            return "hi " + who;
        }

        private int twice(int n) {
            return 2 * n;
        }
    }

    @Test
    void readsFieldChainsAndCallsMethods() throws Exception {
        Child child = new Child();
        // The chain reads child.inner first, then that object's name.
        assertEquals("base", ReflectionUtils.getFieldValue(child, "inner", "name"));
        // name is declared in Base, so the lookup has to search the superclasses of Child.
        assertEquals("base", ReflectionUtils.getFieldValue(child, "name"));
        ReflectionFieldException e = assertThrows(ReflectionFieldException.class, () -> ReflectionUtils.getFieldValue(child, "inner", "nope"));
        // Each step in the message appears as class:field, joined by " -> ".
        assertEquals(Child.class.getName() + ":inner -> " + Base.class.getName() + ":nope", e.getMessage());
        // The String argument must match the CharSequence parameter, and the boxed 3 the int
        // parameter.
        assertEquals("hi Ann", ReflectionUtils.getMethodResult(child, "greet", "Ann"));
        assertEquals(6, (int) ReflectionUtils.getMethodResult(child, "twice", 3));
        // A name that differs only in letter case fails, with a hint naming the method that does
        // exist.
        RuntimeException r = assertThrows(RuntimeException.class, () -> ReflectionUtils.getMethodResult(child, "Greet", "Ann"));
        assertTrue(r.getMessage().contains("Perhaps you meant to call 'greet'?"), r.getMessage());
    }
}
