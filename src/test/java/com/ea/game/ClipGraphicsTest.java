package com.ea.game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ClipGraphicsTest {
    private static Rect rect(int x, int y, int w, int h) {
        Rect r = new Rect();
        r.set(x, y, w, h);
        return r;
    }

    @Test
    public void fillsStayInsideTheClipAndPopRestoresIt() {
        TestEmulator.init();
        Image image = Image.createImage(10, 10);
        ClipGraphics g = new ClipGraphics(image.getGraphics(), 10, 10);
        g.setClip(0, 0, 10, 10);
        g.pushClip();
        assertTrue(g.intersectClip(rect(2, 2, 3, 3)));
        assertTrue(g.fillRect(null, 0xFF000000));
        assertFalse(g.fillRect(rect(6, 6, 2, 2), 0xFF000000));
        assertFalse(g.fillRoundRect(rect(6, 6, 2, 2), 2, 0xFF000000));
        g.popClip();
        g.translate(1, 1);
        assertTrue(g.fillRect(rect(5, 5, 2, 2), 0xFF000000));

        int[] rgb = new int[100];
        image.getRGB(rgb, 0, 10, 0, 0, 10, 10);
        int black = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0) {
                black++;
            }
        }
        assertEquals(9 + 4, black);
        assertEquals(0, rgb[2 * 10 + 2] & 0xFFFFFF);
        assertEquals(0, rgb[7 * 10 + 7] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[5 * 10 + 5] & 0xFFFFFF);
    }
}
