/*
 * Checks that Rect.intersect clips the receiver to the overlap and returns false, with zero size,
 * when rects only touch.
 */
package com.ea.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class RectTest {
    @Test
    public void intersectClipsOverlapAndZeroesDisjointRects() {
        Rect r = new Rect();
        r.set(0, 0, 10, 10);
        Rect other = new Rect();
        other.set(5, 5, 10, 10);
        // (0, 0, 10, 10) against (5, 5, 10, 10) leaves (5, 5, 5, 5).
        assertTrue(r.intersect(other));
        assertEquals(5, r.x);
        assertEquals(5, r.y);
        assertEquals(5, r.width);
        assertEquals(5, r.height);

        r.set(0, 0, 5, 5);
        assertFalse(r.intersect(other)); // only touching: edges are exclusive
        assertEquals(0, r.width);
        assertEquals(0, r.height);
    }
}
