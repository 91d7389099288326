/*
 * Checks that Squad.addScore stops at 999: 997 + 3 gives 999, not 1000.
 */
package com.ea.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class SquadTest {
    @Test
    public void scoreIsCappedAt999() {
        Squad squad = new Squad();
        squad.addScore(997);
        squad.addScore(3);
        assertEquals(999, squad.getScore());
    }
}
