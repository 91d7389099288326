/*
 * Builds a three-glyph bitmap font with ImageDecoder.decode and checks that measuring and drawing
 * text use it. The tests then lay text out in that font through TextLayout, using a ResourceLoader
 * whose private handle and size fields are written by reflection. The layout tests cover word
 * wrapping, '|' breaks, paging up to a cap, centred dialog layout and blank text. makeFont runs
 * before each test and needs TestEmulator.init so that images can be made.
 */
package com.ea.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.ImageDecoder;
import unnamed.TextBuffer;

public class FontTextTest {
    private static final int RED = 0xFFFF0000;
    private Object font;

    // Glyphs ' ' (2 px, blank), '!' (3 px, black), '"' (4 px, red), 4 px high, in one row.
    @Before
    public void makeFont() throws Exception {
        TestEmulator.init();
        // The image is 9 px wide. Columns 0-1 stay transparent for ' ', columns 2-4 are black for
        // '!', and columns 5-8 are red for '"'.
        int[] rgb = new int[9 * 4];
        for (int y = 0; y < 4; y++) {
            for (int x = 2; x < 9; x++) {
                rgb[y * 9 + x] = x < 5 ? 0xFF000000 : RED;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The table is written as big-endian shorts: the first character, the glyph count 3 and
        // the height 4. Then comes an offset/width pair per glyph (0/2, 2/3, 5/4), matching the
        // columns painted above.
        out.writeShort(' ');
        out.writeShort(3);
        out.writeShort(4);
        int[] glyphs = { 0, 2, 2, 3, 5, 4 };
        for (int i = 0; i < glyphs.length; i++) {
            out.writeShort(glyphs[i]);
        }
        font = ImageDecoder.decode(Image.createRGBImage(rgb, 9, 4, true), bytes.toByteArray());
    }

    @Test
    public void measuresAndDrawsClampedRegions() {
        assertNotNull(font);
        assertEquals(4, ImageDecoder.currentSize());
        TextBuffer t = new TextBuffer("!\"x");
        assertEquals(3 + 4 + 2, ImageDecoder.measure(t));   // 'x' has no glyph: width of ' '
        // Starting at index 1 with a limit of 10, past the text's length of 3, only '"' and 'x'
        // are counted: 4 + 2 px.
        assertEquals(4 + 2, ImageDecoder.measureAt(t, 1, 10));
        assertNull(ImageDecoder.decode(null, new byte[0]));

        Image target = Image.createImage(12, 4);
        ImageDecoder.bind(target.getGraphics());
        // Drawing from index 1 puts the red '"' in columns 0-3 and the blank 2 px used for 'x' in
        // columns 4-5. Column 4 must therefore stay white whatever its alpha.
        ImageDecoder.drawRegion(t, 1, 10, 0, 0, 0);
        int[] row = new int[12];
        target.getRGB(row, 0, 12, 0, 0, 12, 1);
        assertEquals(RED, row[0]);
        assertEquals(RED, row[3]);
        assertEquals(0xFFFFFFFF, row[4] | 0xFF000000);
    }

    private ResourceLoader loader() throws Exception {
        ResourceLoader loader = new ResourceLoader(77);
        set(loader, "handle", font);
        set(loader, "size", new Integer(ImageDecoder.currentSize()));
        return loader;
    }

    private static Rect rect(int height) {
        Rect rect = new Rect();
        rect.set(0, 0, 20, height);  // 16 px for text after the 4 px margin
        return rect;
    }

    private TextLayout layout(String text, int height) throws Exception {
        return new TextLayout(loader(), new TextBuffer(text), rect(height), null, -1, -1, 0, 0);
    }

    /** As a dialog lays out its message: centred. */
    private TextLayout dialog(String text, int height) throws Exception {
        return new TextLayout(loader(), new TextBuffer(text), rect(height), 0);
    }

    /**
     * Writes a private ResourceLoader field by reflection, which puts the decoded font and its
     * height into the loader without loading any resource.
     */
    private static void set(Object o, String name, Object value) throws Exception {
        Field f = ResourceLoader.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    @Test
    public void wrapsWordsAndPages() throws Exception {
        // "!! !!" is 14 px wide; a third word does not fit and wraps.
        TextLayout two = layout("!! !! !!", 12);
        assertFalse(two.canScroll());
        assertEquals(8, two.measureTallest().height);
        // '|' forces a line break, so this gives the same two 4 px lines, 8 px in all.
        assertEquals(8, layout("!!|!!", 12).measureTallest().height);
        // One line per page: the second line becomes page 1.
        TextLayout paged = layout("!! !! !!", 4);
        assertTrue(paged.canScroll());
        assertEquals(1, paged.countLaterPages());
    }

    @Test
    public void dialogLowerThanALineShowsOneLinePerPage() throws Exception {
        // A 3 px rect is lower than one 4 px line, yet the dialog still places one line per page,
        // so the two wrapped lines give one later page.
        assertEquals(1, dialog("!! !! !!", 3).countLaterPages());
    }

    @Test
    public void pagesLongTextUpToThePageCap() throws Exception {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 35; i++) {
            text.append("!!|");
        }
        // Each 4 px page holds one line, and 35 lines are asked for. The asserts expect nextPage
        // to stop at index 28 and 29 later pages to be counted.
        TextLayout paged = layout(text.toString(), 4);
        for (int i = 0; i < 35; i++) {
            paged.nextPage();
        }
        assertEquals(28, paged.getPageIndex());
        assertEquals(4, paged.measureTallest().height);
        assertEquals(29, paged.countLaterPages());
    }

    @Test
    public void blankTextLaysOutAndDraws() throws Exception {
        ClipGraphics g = new ClipGraphics(Image.createImage(20, 12).getGraphics(), 20, 12);
        // An empty string and one made only of a space, a '|' break and '^' must both lay out and
        // render without error and without scrolling.
        String[] blanks = {"", " | ^"};
        for (int i = 0; i < blanks.length; i++) {
            TextLayout page = layout(blanks[i], 12);
            page.render(g);
            assertFalse(page.canScroll());
            dialog(blanks[i], 12).render(g);
        }
    }
}
