/*
 * Checks NumberCodec's pools of Vector3 and Rect. Objects come back last in, first out; obtaining
 * with values overwrites the pooled object, while the form with no arguments hands it back with
 * its old values.
 */
package com.ea.game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class PointPoolTest {
    @Before
    public void fillPools() {
        // initialize runs before each test, so each starts with full pools.
        NumberCodec.initialize();
    }

    @Test
    public void pushedPointsGoBackToThePoolOnPop() {
        Vector3 a = NumberCodec.pushPoint(1, 2, 3);
        Vector3 b = NumberCodec.pushPoint();
        assertNotSame(a, b);
        assertEquals(2, a.y);
        // pushPoint with no values gives a zeroed point here.
        assertEquals(0, b.x);
        NumberCodec.popPoints(2);
        // The pool is LIFO: the last one given back (a) is the next handed out, reset to the values asked for.
        Vector3 c = NumberCodec.obtainPoint(7, 8, 9);
        assertSame(a, c);
        assertEquals(7, c.x);
        assertSame(b, NumberCodec.obtainPoint());
        NumberCodec.releasePoint(b);
        NumberCodec.releasePoint(c);
    }

    @Test
    public void rectPoolKeepsOldValuesUnlessSet() {
        Rect r = NumberCodec.obtainRect(1, 2, 3, 4);
        NumberCodec.releaseRect(r);
        // The Rect is handed back unchanged, its width still 3 from the earlier call.
        Rect again = NumberCodec.obtainRect();
        assertSame(r, again);
        assertEquals(3, again.width);
        NumberCodec.releaseRect(again);
    }
}
