/*
 * Drives ClipGraphics over emulator images and counts the pixels it paints. Fills must land only
 * inside the current clip, popClip must restore the clip saved by pushClip, and translate must
 * shift later fills. A mirrored image cut on its left edge must show the columns that mirroring
 * puts there.
 */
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
        // Saves the full 10x10 clip so popClip can bring it back after the clip is narrowed below.
        g.pushClip();
        assertTrue(g.intersectClip(rect(2, 2, 3, 3)));
        // With no rect the fill covers the whole current clip: the 3x3 block from (2,2) to (4,4),
        // 9 pixels.
        assertTrue(g.fillRect(null, 0xFF000000));
        // This rect lies wholly outside the 2..4 clip, so nothing is drawn and both fills report
        // false.
        assertFalse(g.fillRect(rect(6, 6, 2, 2), 0xFF000000));
        assertFalse(g.fillRoundRect(rect(6, 6, 2, 2), 2, 0xFF000000));
        g.popClip();
        g.translate(1, 1);
        // After translate(1, 1) the 2x2 fill at (5,5) lands on (6,6)-(7,7), adding 4 pixels while
        // (5,5) stays white.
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

    // A 4x1 image (red, green, blue, black) mirrored at x 0 under a clip from x 2: screen columns 2
    // and 3 show image columns 1 and 0.
    @Test
    public void mirroredImageClippedOnTheLeftShowsItsOwnColumns() {
        TestEmulator.init();
        Image screen = Image.createImage(10, 1);
        ClipGraphics g = new ClipGraphics(screen.getGraphics(), 10, 1);
        g.setClip(2, 0, 8, 1);
        assertTrue(g.drawImageRightAligned(Image.createRGBImage(new int[] {0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF000000}, 4, 1, false), 0, 0, Integer.MIN_VALUE));
        int[] rgb = new int[10];
        screen.getRGB(rgb, 0, 10, 0, 0, 10, 1);
        assertEquals(0x00FF00, rgb[2] & 0xFFFFFF);
        assertEquals(0xFF0000, rgb[3] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[4] & 0xFFFFFF);
    }
}
