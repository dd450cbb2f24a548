/*
 * Lets boxed numbers, BigInteger and BigDecimal be combined in pairs in add, subtract, multiply
 * and divide without manual unboxing. Mixed-type overloads reduce each operand through
 * scalarValue, where null counts as zero, BigInteger enters as long and BigDecimal as double, and
 * Java's binary numeric promotion then picks the result type. Only pairs made of BigInteger and
 * BigDecimal stay in arbitrary precision; they call those classes directly and throw
 * NullPointerException on null. Divisions between integral operands, except BigInteger by
 * BigInteger, cast the dividend to float first, so the quotient keeps its fraction. Every method
 * is static and shares no state.
 */
package com.nortetix.misc.shared;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;

/****************************************************************
 * Allow the use of wrapper objects in simple arithmetic 
 * expressions, such as ObjMath.add(myWrapper,20) instead of 
 * having scalar calculations garbed in Long.vvvValue, etc.
 * 
 * b/c the Overall Java Arithmetic enforcement is "Gradual Widening", 
 * ObjMath fully supports all combinations of add(), subtract(), 
 * multiply(), and divide() with Short, Integer, etc.
 * 
 * <p>Methods in this class include:<br>
 * [S] scalarValue(ShortWrapper)<br>
 * [S] and more scalarValue(........)<br>
 * <br>
 * [S] add(ShortWrapper,ShortWrapper)<br>
 * [S] add(ShortWrapper,IntWrapper)<br>
 * [S] add(ShortWrapper,LongWrapper)<br>
 * [S] add(ShortWrapper,FloatWrapper)<br>
 * [S] add(ShortWrapper,DoubleWrapper)<br>
 * [S] add(ShortWrapper,BigIntWrapper)<br>
 * [S] add(ShortWrapper,BigDecWrapper)<br>
 * [S] ... ... do the same for IntWrapper, LongWrapper, etc<br>
 * [S] ... ... Note it is the client's resonsibility<br>
 * [S] ... ... of knowing which is appropriate!<br>
 * [S] (see comments)<br>
 * <br>
 * [S] ...  all the same add()/multiply(), etc<br>
 ****************************************************************/
public class ObjMath {

	/***************************************************
	 * Scalar Value Methods; a null wrapper counts as zero
	 ***************************************************/
	public static short scalarValue(Short oW) {
		// A null Short yields 0, so a sum of a null Short and Integer 5 returns 5 rather than
		// throwing; each scalarValue overload applies the same null rule.
		return oW == null ? 0 : oW.shortValue(); 
	}
	public static int scalarValue(Integer oW) {
		return oW == null ? 0 : oW.intValue(); 
	}
	public static long scalarValue(Long oW) {
		return oW == null ? 0 : oW.longValue(); 
	}
	public static float scalarValue(Float oW) {
		return oW == null ? 0f : oW.floatValue(); 
	}
	public static double scalarValue(Double oW) {
		return oW == null ? 0 : oW.doubleValue(); 
	}
	/**
	 * BigInteger.longValue keeps only the low 64 bits, so 2^64 comes back as 0 and larger values
	 * can change sign; every mixed overload taking a BigInteger inherits this.
	 */
	public static long scalarValue(BigInteger oW) {
		return oW == null ? 0 : oW.longValue(); 
	}
	/**
	 * BigDecimal.doubleValue rounds to the nearest double, so a decimal 0.1 becomes the binary
	 * double nearest 0.1, and magnitudes beyond the double range become infinity.
	 */
	public static double  scalarValue(BigDecimal oW) {
		return oW == null ? 0 : oW.doubleValue(); 
	}

	/****************************************************
	 * Add() Methods
	 ****************************************************/
	/**
	 * Add()==Short
	 */
	public static int add(Short a, Short b) {
		// Both shorts are promoted to int before adding, so 32767 plus 1 returns 32768 instead of
		// wrapping to -32768 as a short sum would.
		return scalarValue(a) + scalarValue(b);
	}
	public static int add(Short a, Integer b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * The short widens to long, so the sum is long arithmetic.
	 */
	public static long add(Short a, Long b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * Every short converts to float exactly; only the float operand's own rounding shows in the
	 * result.
	 */
	public static float add(Short a, Float b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(Short a, Double b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * The BigInteger side arrives as a long, so the sum is long arithmetic and wraps past
	 * Long.MAX_VALUE instead of growing as BigInteger.add would.
	 */
	public static long add(Short a, BigInteger b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(Short a, BigDecimal b) {
		return scalarValue(a) + scalarValue(b);
	}

	/**
	 * Add()==Integer
	 */
	public static int add(Integer a, Short b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * Int addition wraps silently: Integer.MAX_VALUE plus 1 returns Integer.MIN_VALUE.
	 */
	public static int add(Integer a, Integer b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * The int widens to long first, so Integer.MAX_VALUE plus 1L returns 2147483648.
	 */
	public static long add(Integer a, Long b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * The int converts to float, which holds 24 mantissa bits, so 16777217 plus 0f returns
	 * 16777216.0.
	 */
	public static float add(Integer a, Float b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(Integer a, Double b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static long add(Integer a, BigInteger b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(Integer a, BigDecimal b) {
		return scalarValue(a) + scalarValue(b);
	}

	/**
	 * Add()==Long
	 */
	public static long add(Long a, Short b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static long add(Long a, Integer b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * Long addition wraps at Long.MAX_VALUE.
	 */
	public static long add(Long a, Long b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * The long converts to float before adding, so any long above 2^24 in magnitude can lose its
	 * low digits.
	 */
	public static float add(Long a, Float b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(Long a, Double b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static long add(Long a, BigInteger b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(Long a, BigDecimal b) {
		return scalarValue(a) + scalarValue(b);
	}

	/**
	 * Add()==Float
	 */
	public static float add(Float a, Short b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static float add(Float a, Integer b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static float add(Float a, Long b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static float add(Float a, Float b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * The float widens exactly to double, but its earlier rounding stays: 0.1f plus 0.0 returns
	 * about 0.10000000149, not 0.1.
	 */
	public static double add(Float a, Double b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * Long plus float promotes to float, so the truncated BigInteger value is further rounded to
	 * 24 mantissa bits.
	 */
	public static float add(Float a, BigInteger b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(Float a, BigDecimal b) {
		return scalarValue(a) + scalarValue(b);
	}

	/**
	 * Add()==Double
	 */
	public static double add(Double a, Short b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(Double a, Integer b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(Double a, Long b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(Double a, Float b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(Double a, Double b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * The long from the BigInteger converts to double, which is exact only up to 2^53 in
	 * magnitude.
	 */
	public static double add(Double a, BigInteger b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(Double a, BigDecimal b) {
		return scalarValue(a) + scalarValue(b);
	}

	/**
	 * Add()==BigInteger
	 */
	public static long add(BigInteger a, Short b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static long add(BigInteger a, Integer b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static long add(BigInteger a, Long b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static float add(BigInteger a, Float b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(BigInteger a, Double b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * Calls BigInteger.add directly, so the sum is exact at any size, but a null operand throws
	 * NullPointerException instead of counting as zero.
	 */
	public static BigInteger add(BigInteger a, BigInteger b) {
		return a.add(b);
	}
	/**
	 * new BigDecimal(a) gives the integer with scale 0, and the sum takes the larger scale: 5 plus
	 * 1.25 returns 6.25, and 5 plus 2.0 returns 7.0.
	 */
	public static BigDecimal add(BigInteger a, BigDecimal b) {
		return b.add(new BigDecimal(a));
	}

	/**
	 * Add()==BigDecimal
	 */
	public static double add(BigDecimal a, Short b) {
		// Both operands pass through double, so decimal exactness is lost even when b is zero.
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(BigDecimal a, Integer b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(BigDecimal a, Long b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(BigDecimal a, Float b) {
		return scalarValue(a) + scalarValue(b);
	}
	public static double add(BigDecimal a, Double b) {
		return scalarValue(a) + scalarValue(b);
	}
	/**
	 * Same conversion as the BigInteger-first overload, with the operands in the other order;
	 * since addition commutes, the results match.
	 */
	public static BigDecimal add(BigDecimal a, BigInteger b) {
		return a.add(new BigDecimal(b));
	}
	/**
	 * Exact; the result scale is the larger of the two scales, so 1.5 plus 0.25 returns 1.75.
	 */
	public static BigDecimal add(BigDecimal a, BigDecimal b) {
		return a.add(b);
	}

	/**************************************************
	 * Subtract Methods
	 *************************************************/
	/**
	 * Subtract()==Short 
	 */
	public static  int subtract(Short a, Short b) {
		// Shorts subtract in int, so -32768 minus 1 returns -32769 without wrapping.
		return scalarValue(a) - scalarValue(b);
	}
	public static int subtract(Short a, Integer b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static  long subtract(Short a, Long b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static  float subtract(Short a, Float b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(Short a, Double b) {
		return scalarValue(a) - scalarValue(b);
	}
	/**
	 * Long subtraction after the BigInteger is cut to 64 bits; wraps on overflow.
	 */
	public static  long subtract(Short a, BigInteger b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(Short a, BigDecimal b) {
		return scalarValue(a) - scalarValue(b);
	}

	/**
	 * subtract()==Integer 
	 */
	public static  int subtract(Integer a, Short b) {
		return scalarValue(a) - scalarValue(b);
	}
	/**
	 * Int subtraction wraps: Integer.MIN_VALUE minus 1 returns Integer.MAX_VALUE.
	 */
	public static  int subtract(Integer a, Integer b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static  long subtract(Integer a, Long b) {
		return scalarValue(a) - scalarValue(b);
	}
	/**
	 * The int converts to float before subtracting, so values above 2^24 may round.
	 */
	public static  float subtract(Integer a, Float b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(Integer a, Double b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static  long subtract(Integer a, BigInteger b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static  double subtract(Integer a, BigDecimal b) {
		return scalarValue(a) - scalarValue(b);
	}

	/**
	 * subtract()==Long 
	 */
	public static long subtract(Long a, Short b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static  long subtract(Long a, Integer b) {
		return scalarValue(a) - scalarValue(b);
	}
	/**
	 * Long subtraction wraps at Long.MIN_VALUE.
	 */
	public static  long subtract(Long a, Long b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static float subtract(Long a, Float b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static  double subtract(Long a, Double b) {
		return scalarValue(a) - scalarValue(b);
	}
	/**
	 * Both operands are longs here, so the difference wraps like plain long arithmetic.
	 */
	public static  long subtract(Long a, BigInteger b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static  double subtract(Long a, BigDecimal b) {
		return scalarValue(a) - scalarValue(b);
	}

	/**
	 * subtract()==Float 
	 */
	public static float subtract(Float a, Short b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static  float subtract(Float a, Integer b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static float subtract(Float a, Long b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static float subtract(Float a, Float b) {
		return scalarValue(a) - scalarValue(b);
	}
	/**
	 * The float widens to double before subtracting, so the result carries the float's rounding at
	 * double width.
	 */
	public static double subtract(Float a, Double b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static float subtract(Float a, BigInteger b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static  double subtract(Float a, BigDecimal b) {
		return scalarValue(a) - scalarValue(b);
	}

	/**
	 * subtract()==Double 
	 */
	public static double subtract(Double a, Short b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(Double a, Integer b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(Double a, Long b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(Double a, Float b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(Double a, Double b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(Double a, BigInteger b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(Double a, BigDecimal b) {
		return scalarValue(a) - scalarValue(b);
	}

	/**
	 * subtract()==BigInteger 
	 */
	public static long subtract(BigInteger a, Short b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static long subtract(BigInteger a, Integer b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static long subtract(BigInteger a, Long b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static float subtract(BigInteger a, Float b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(BigInteger a, Double b) {
		return scalarValue(a) - scalarValue(b);
	}
	/**
	 * Exact BigInteger subtraction; null in either position throws NullPointerException.
	 */
	public static BigInteger subtract(BigInteger a, BigInteger b) {
		return a.subtract(b);
	}
	/**
	 * a is converted first so the result is a minus b; the scale is the larger one, so 10 minus
	 * 0.25 returns 9.75.
	 */
	public static BigDecimal subtract(BigInteger a, BigDecimal b) {
		return new BigDecimal(a).subtract(b);
	}

	/**
	 * subtract()==BigDecimal 
	 */
	public static double subtract(BigDecimal a, Short b) {
		// Both sides go through double, so a decimal such as 0.3 minus Short 0 returns the nearest
		// double, not an exact decimal.
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(BigDecimal a, Integer b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(BigDecimal a, Long b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(BigDecimal a, Float b) {
		return scalarValue(a) - scalarValue(b);
	}
	public static double subtract(BigDecimal a, Double b) {
		return scalarValue(a) - scalarValue(b);
	}
	/**
	 * Scale follows a because b converts with scale 0, so 1.50 minus 1 returns 0.50.
	 */
	public static BigDecimal subtract(BigDecimal a, BigInteger b) {
		return a.subtract(new BigDecimal(b));
	}
	/**
	 * Exact; scale is the larger of the two, so 2 minus 0.125 returns 1.875.
	 */
	public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
		return a.subtract(b);
	}


	/**************************************************
	 * Multiply Methods
	 *************************************************/
	/**
	 * Multiply()==Short 
	 */
	public static int multiply(Short a, Short b) {
		// Shorts multiply in int, and the largest magnitude, -32768 times -32768 = 1073741824,
		// still fits, so no short pair overflows.
		return scalarValue(a) * scalarValue(b);
	}
	public static int multiply(Short a, Integer b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static long multiply(Short a, Long b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static float multiply(Short a, Float b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Short a, Double b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static long multiply(Short a, BigInteger b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Short a, BigDecimal b) {
		return scalarValue(a) * scalarValue(b);
	}

	/**
	 * Multiply()==Integer
	 */
	public static int multiply(Integer a, Short b) {
		return scalarValue(a) * scalarValue(b);
	}
	/**
	 * Int multiplication wraps: 65536 times 65536 returns 0.
	 */
	public static int multiply(Integer a, Integer b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static long multiply(Integer a, Long b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static float multiply(Integer a, Float b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Integer a, Double b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static long multiply(Integer a, BigInteger b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Integer a, BigDecimal b) {
		return scalarValue(a) * scalarValue(b);
	}

	/**
	 * Multiply()==Long 
	 */
	public static long multiply(Long a, Short b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static long multiply(Long a, Integer b) {
		return scalarValue(a) * scalarValue(b);
	}
	/**
	 * Long multiplication wraps: 2^32 times 2^32 returns 0.
	 */
	public static long multiply(Long a, Long b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static float multiply(Long a, Float b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Long a, Double b) {
		return scalarValue(a) * scalarValue(b);
	}
	/**
	 * The BigInteger is cut to its low 64 bits before the long multiplication, so large inputs
	 * give a product unrelated to the true one.
	 */
	public static long multiply(Long a, BigInteger b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Long a, BigDecimal b) {
		return scalarValue(a) * scalarValue(b);
	}

	/**
	 * Multiply()==Float 
	 */
	public static float multiply(Float a, Short b) {
		// The short converts exactly to float; the product is float arithmetic.
		return scalarValue(a) * scalarValue(b);
	}
	public static float multiply(Float a, Integer b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static float multiply(Float a, Long b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static float multiply(Float a, Float b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Float a, Double b) {
		return scalarValue(a) * scalarValue(b);
	}
	/**
	 * The long from the BigInteger is rounded to float before multiplying.
	 */
	public static float multiply(Float a, BigInteger b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Float a, BigDecimal b) {
		return scalarValue(a) * scalarValue(b);
	}

	/**
	 * Multiply()==Double 
	 */
	public static double multiply(Double a, Short b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Double a, Integer b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Double a, Long b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Double a, Float b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Double a, Double b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Double a, BigInteger b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(Double a, BigDecimal b) {
		return scalarValue(a) * scalarValue(b);
	}

	/**
	 * Multiply()==BigInteger 
	 */
	public static long multiply(BigInteger a, Short b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static long multiply(BigInteger a, Integer b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static long multiply(BigInteger a, Long b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static float multiply(BigInteger a, Float b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(BigInteger a, Double b) {
		return scalarValue(a) * scalarValue(b);
	}
	/**
	 * Exact BigInteger product; null throws NullPointerException.
	 */
	public static BigInteger multiply(BigInteger a, BigInteger b) {
		return a.multiply(b);
	}
	/**
	 * The result scale is the sum of the scales, and the integer adds 0, so 3 times 1.25 returns
	 * 3.75.
	 */
	public static BigDecimal multiply(BigInteger a, BigDecimal b) {
		return b.multiply(new BigDecimal(a));
	}

	/**
	 * Multiply()==BigDecimal 
	 */
	public static double multiply(BigDecimal a, Short b) {
		// Both sides go through double, so the product may differ from an exact decimal product in
		// its last digits.
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(BigDecimal a, Integer b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(BigDecimal a, Long b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(BigDecimal a, Float b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static double multiply(BigDecimal a, Double b) {
		return scalarValue(a) * scalarValue(b);
	}
	public static BigDecimal multiply(BigDecimal a, BigInteger b) {
		return a.multiply(new BigDecimal(b));
	}
	/**
	 * The result scale is the sum of the scales: 1.5 times 2.25 returns 3.375, and 1.0 times 1.0
	 * returns 1.00.
	 */
	public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
		return a.multiply(b);
	}


	/****************************************************
	 * Divide() Methods
	 ****************************************************/
	/**
	 * Divide()==Short 
	 */
	public static float divide(Short a, Short b) {
		// The cast applies to the dividend before the division, so 7 divided by 2 returns 3.5, not
		// 3. A zero or null divisor throws nothing: 1 by 0 gives Infinity, and 0 by 0 gives NaN.
		return (float) scalarValue(a) / scalarValue(b);
	}
	public static float divide(Short a, Integer b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	/**
	 * The long divisor converts to float along with the cast dividend, so the division is float.
	 */
	public static float divide(Short a, Long b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	/**
	 * No cast is needed here: the Float divisor already makes the division float.
	 */
	public static float divide(Short a, Float b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(Short a, Double b) {
		return scalarValue(a) / scalarValue(b);
	}
	/**
	 * The BigInteger divisor arrives as a truncated long and converts to float.
	 */
	public static float divide(Short a, BigInteger b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	/**
	 * A double divisor makes the quotient double; a null BigDecimal divisor counts as 0 and yields
	 * Infinity or NaN.
	 */
	public static double divide(Short a, BigDecimal b) {
		return scalarValue(a) / scalarValue(b);
	}

	/**
	 * Divide()==Integer
	 */
	public static float divide(Integer a, Short b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	/**
	 * Both ints become floats, so 16777217 divided by 1 returns 16777216.0.
	 */
	public static float divide(Integer a, Integer b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	public static float divide(Integer a, Long b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	public static float divide(Integer a, Float b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(Integer a, Double b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static float divide(Integer a, BigInteger b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	public static double divide(Integer a, BigDecimal b) {
		return scalarValue(a) / scalarValue(b);
	}

	/**
	 * Divide()==Long 
	 */
	public static float divide(Long a, Short b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	public static float divide(Long a, Integer b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	/**
	 * Longs are divided as floats, which hold about seven significant digits, so large quotients
	 * come back rounded.
	 */
	public static float divide(Long a, Long b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	public static float divide(Long a, Float b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(Long a, Double b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static float divide(Long a, BigInteger b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	public static double divide(Long a, BigDecimal b) {
		return scalarValue(a) / scalarValue(b);
	}

	/**
	 * Divide()==Float 
	 */
	public static float divide(Float a, Short b) {
		// The divisor converts to float; dividing by 0 gives Infinity or NaN rather than an
		// exception.
		return scalarValue(a) / scalarValue(b);
	}
	public static float divide(Float a, Integer b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static float divide(Float a, Long b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static float divide(Float a, Float b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(Float a, Double b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static float divide(Float a, BigInteger b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(Float a, BigDecimal b) {
		return scalarValue(a) / scalarValue(b);
	}

	/**
	 * Divide()==Double 
	 */
	public static double divide(Double a, Short b) {
		// Double division by a short; a zero or null divisor gives Infinity or NaN.
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(Double a, Integer b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(Double a, Long b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(Double a, Float b) {
		return scalarValue(a) / scalarValue(b);
	}
	/**
	 * Plain double division; 0.0 by 0.0 gives NaN.
	 */
	public static double divide(Double a, Double b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(Double a, BigInteger b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(Double a, BigDecimal b) {
		return scalarValue(a) / scalarValue(b);
	}

	/**
	 * Divide()==BigInteger 
	 */
	public static float divide(BigInteger a, Short b) {
		// The dividend is cut to its low 64 bits, then converted to float before dividing.
		return (float) scalarValue(a) / scalarValue(b);
	}
	public static float divide(BigInteger a, Integer b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	public static float divide(BigInteger a, Long b) {
		return (float) scalarValue(a) / scalarValue(b);
	}
	/**
	 * Long divided by float is float division without a cast.
	 */
	public static float divide(BigInteger a, Float b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(BigInteger a, Double b) {
		return scalarValue(a) / scalarValue(b);
	}
	/**
	 * Integer division truncates toward zero: 7 by 2 returns 3, and -7 by 2 returns -3. A zero
	 * divisor throws ArithmeticException, and null throws NullPointerException.
	 */
	public static BigInteger divide(BigInteger a, BigInteger b) {
		return a.divide(b);
	}
	/**
	 * DECIMAL64 rounds the quotient to 16 significant digits with half-even rounding, so 1 by 3
	 * returns 0.3333333333333333 instead of failing on a non-terminating result. A zero divisor
	 * throws ArithmeticException.
	 */
	public static BigDecimal divide(BigInteger a, BigDecimal b) {
		return new BigDecimal(a).divide(b, MathContext.DECIMAL64);
	}

	/**
	 * Divide()==BigDecimal 
	 */
	public static double divide(BigDecimal a, Short b) {
		// Both sides become doubles, so dividing by a zero or null short gives Infinity or NaN.
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(BigDecimal a, Integer b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(BigDecimal a, Long b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(BigDecimal a, Float b) {
		return scalarValue(a) / scalarValue(b);
	}
	public static double divide(BigDecimal a, Double b) {
		return scalarValue(a) / scalarValue(b);
	}
	/**
	 * This divide form keeps a's scale and rounds half up: 5 by 2 returns 3, 5.0 by 2 returns 2.5,
	 * and 1.00 by 3 returns 0.33. A zero divisor throws ArithmeticException.
	 */
	public static BigDecimal divide(BigDecimal a, BigInteger b) {
		return a.divide(new BigDecimal(b),BigDecimal.ROUND_HALF_UP);
	}
	/**
	 * Same rule: the result keeps a's scale, so 10 by 0.3 returns 33 and 1 by 4 returns 0, since
	 * 0.25 rounds half up to 0 at scale 0.
	 */
	public static BigDecimal divide(BigDecimal a, BigDecimal b) {
		return a.divide(b,BigDecimal.ROUND_HALF_UP);
	}


}
