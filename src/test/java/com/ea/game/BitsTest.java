/*
 * Checks the bit helpers of NumberCodec. setBit and hasBit work on int flags, and withBit and
 * hasFlag work on short flags; each bit is set, tested and cleared again.
 */
package com.ea.game;

import static org.junit.Assert.*;

import org.junit.Test;

public class BitsTest {
    @Test
    public void setClearAndTestBits() {
        // Bit 7 on its own is 1 << 7, so setting it on zero gives exactly 128.
        int flags = NumberCodec.setBit(0, 7, true);
        assertEquals(128, flags);
        assertTrue(NumberCodec.hasBit(flags, 7));
        assertFalse(NumberCodec.hasBit(flags, 6));
        assertEquals(0, NumberCodec.setBit(flags, 7, false));
    }

    @Test
    public void hasFlagTestsTheGivenBitOfAShort() {
        short flag = NumberCodec.withBit((short) 0, 0, true);
        assertTrue(NumberCodec.hasFlag(flag, 0));
        assertFalse(NumberCodec.hasFlag(flag, 1));
        assertFalse(NumberCodec.hasFlag(flag, 2));
        assertTrue(NumberCodec.hasFlag((short) 4, 2));
    }

    @Test
    public void withBitClearsTheBitWhenAskedTo() {
        // 5 is binary 101, so clearing bit 2 leaves 001 (1), and setting bit 2 on 1 gives back 5.
        assertEquals(1, NumberCodec.withBit((short) 5, 2, false));
        assertEquals(5, NumberCodec.withBit((short) 1, 2, true));
    }
}
