/*
 * Checks ObjMath arithmetic on mixed Number wrappers, where null counts as zero and the result
 * takes the wider type. Adding an Integer to a Long gives a Long, dividing two ints gives the
 * Float 0.5, and a BigInteger mixed with a BigDecimal gives a BigDecimal.
 */
package com.nortetix.misc.shared;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class ObjMathTest {
    @Test
    void arithmeticOnWrappersWithNullAsZero() {
        assertEquals(25L, ObjMath.add(5, 20L));
        assertEquals(20, ObjMath.add((Integer) null, 20));
        assertEquals(-1.5, ObjMath.subtract(Short.valueOf((short) 1), 2.5));
        assertEquals(new BigInteger("200000000000000000000"), ObjMath.multiply(new BigInteger("100000000000000000000"), BigInteger.TWO));
        assertEquals(0.5f, ObjMath.divide(1, 2));
        // The quotient 10.00 / 3 does not terminate, yet a rounded 3.33 is expected rather than an
        // exception. BigDecimal equality checks scale, so both this case and the 0.25 below must
        // come back with scale 2.
        assertEquals(new BigDecimal("3.33"), ObjMath.divide(new BigDecimal("10.00"), new BigDecimal("3")));
        assertEquals(new BigDecimal("1.3"), ObjMath.add(BigInteger.ONE, new BigDecimal("0.3")));
        assertEquals(new BigDecimal("0.25"), ObjMath.divide(BigInteger.ONE, new BigDecimal("4")));
    }
}
