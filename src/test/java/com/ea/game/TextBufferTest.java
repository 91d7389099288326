/*
 * Checks TextBuffer's editing and search calls, its %n template filling through join and format,
 * and overwriting digits from a cursor. Each expected string is worked out by hand from the calls
 * before it.
 */
package com.ea.game;

import static org.junit.Assert.*;

import org.junit.Test;

import unnamed.TextBuffer;

public class TextBufferTest {
    @Test
    public void appendAndSetLength() {
        TextBuffer t = new TextBuffer(2, 0);
        t.append("Q");
        t.append(-12);
        t.append(new TextBuffer("ab"));
        assertEquals("Q-12ab", t.toString());
        t.setLength(2);
        assertEquals("Q-", t.toString());
        // Growing past the current content pads with char 0. That is why charAt(3) reads 0 and the
        // text later shows \0 before the z.
        t.setLength(4);
        assertEquals(4, t.length());
        assertEquals(0, t.charAt(3));
        t.setCharAt(3, 'z');
        assertEquals("Q-\0z", t.toString());
        assertEquals("-", t.substring(1, 2).toString());
        assertEquals(3, t.indexOf(new TextBuffer("z"), 1));
        assertEquals(-1, t.indexOf(new TextBuffer("z"), 4));
    }

    @Test(expected = StringIndexOutOfBoundsException.class)
    public void charAtPastTheEndThrows() {
        new TextBuffer("ab").charAt(2);
    }

    @Test
    public void templateFill() {
        TextBuffer template = new TextBuffer("%1 passes to %0 (100%)");
        // join fills %n from array index n, so %1 takes the second buffer. The % before the
        // closing parenthesis stays as it is, and the next assert shows that the template itself
        // is not changed.
        TextBuffer out = template.join(new TextBuffer[] { new TextBuffer("Ann"), new TextBuffer("Bo") });
        assertEquals("Bo passes to Ann (100%)", out.toString());
        assertEquals("%1 passes to %0 (100%)", template.toString());
        assertEquals("Cy scores %1", new TextBuffer("%0 scores %1").format(new TextBuffer("Cy")).toString());
    }

    @Test
    public void numberAtCursor() {
        TextBuffer t = new TextBuffer("#1234");
        t.setCursor(1);
        t.setNumber(7);
        assertEquals("#7", t.toString());
    }
}
