package com.ea.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class UnitTest {
    // A unit attacking the +x hoop at (833867, 0): a spot is inside the three-point line only
    // within 7.24 of the hoop and outside the corner strips (|z| from 439458).
    @Test
    public void threePointLineSeparatesTheArcAndTheCorners() {
        NumberCodec.initialize();
        Unit unit = new Unit();
        unit.attach(new Ball());
        unit.setFlipped(true);

        unit.placeAt(833867 - 7 * 65536, 0);
        assertFalse(unit.isThreePointRange());

        unit.placeAt(833867 - 7 * 65536, 2 * 65536);
        assertTrue(unit.isThreePointRange());

        unit.placeAt(833867 - 65536, 7 * 65536);
        assertTrue(unit.isThreePointRange());
    }
}
