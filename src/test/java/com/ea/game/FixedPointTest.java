/*
 * Checks NumberCodec's 16.16 fixed-point helpers, where ONE = 65536 stands for 1.0. It covers
 * multiply, divide, square root, sine, cosine, angle and conversion to int, and expects division
 * by zero to throw ArithmeticException.
 */
package com.ea.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class FixedPointTest {
    private static final int ONE = 65536;

    @Test
    public void arithmeticAndTrigonometryIn16Dot16() {
        // 2.0 times 1.5 is 3.0, so the product of the raw values, scaled back by 65536, must equal
        // 3 * ONE.
        assertEquals(3 * ONE, NumberCodec.mul(2 * ONE, ONE + ONE / 2));
        assertEquals(ONE / 4, NumberCodec.div(ONE, 4 * ONE));
        assertEquals(2 * ONE, NumberCodec.sqrt(4 * ONE), 2);
        assertEquals(0, NumberCodec.sin(0));
        // Angles are 16.16 radians: 102944 / 65536 is about 1.5708, and 205887 and 308831 are the
        // half and three-quarter turns.
        assertEquals(ONE, NumberCodec.sin(102944), 40);       // quarter turn
        assertEquals(-ONE, NumberCodec.sin(308831), 40);      // three quarters
        assertEquals(-ONE, NumberCodec.cos(205887), 40);      // half turn
        assertEquals(30385, NumberCodec.angle(ONE / 2, ONE), 40);    // atan(0.5)
        assertEquals(102944, NumberCodec.angle(ONE, 0));              // x = 0: straight up
        assertEquals(205887, NumberCodec.angle(0, -ONE), 40);         // left half plane
        assertEquals(-1, NumberCodec.truncInt(-ONE - ONE / 2));      // toward zero
    }

    @Test
    public void exactNegativeValuesConvertToTheirInteger() {
        assertEquals(-1, NumberCodec.toInt(-ONE));
        assertEquals(-2, NumberCodec.toInt(-2 * ONE));
    }

    @Test(expected = ArithmeticException.class)
    public void divisionByZeroThrows() {
        NumberCodec.div(ONE, 0);
    }
}
