/*
 * Writes a script stream by hand, with ints reversed into little-endian order. The test then
 * checks that UnitScript scales unit 2's start spot by a fixed factor in x and mirrors it about
 * 499384 in z. It also checks that reset leaves every unit outside the scripted modes.
 */
package com.ea.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import org.junit.Test;

public class UnitScriptTest {
    @Test
    public void setPlayStartSpotsAreScaledAndMirroredInZ() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(Short.reverseBytes((short) 1)); // one command: the start spots
        for (int i = 1; i < 16; i++)
            out.writeInt(Integer.reverseBytes(i * 65536));
        UnitScript play = new UnitScript(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        play.reset();

        Vector3 p = new Vector3();
        play.fillPoint(2, p); // unit 2: values 7 (x) and 8 (z)
        assertEquals(NumberCodec.mul(7 * 65536, 19975), p.x);
        assertEquals(499384 - NumberCodec.mul(8 * 65536, 19975), p.z);
        // after reset no unit is in a scripted mode
        assertEquals(-1, UnitScript.classifyMode(null, 2, p));
    }
}
