package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import com.ea.game.NumberCodec;

/**
 * The text of the selected language and the bitmap fonts that draw it.
 *
 * Resource 6 lists the languages: a byte count, then per language its name (UTF) and the
 * resource id (short) of its string table. A string table is a short count and that many UTF
 * strings; string 0 is the language's own name.
 *
 * Font metrics: first char code, glyph count, line height (shorts), then per glyph its x and
 * width (shorts) in the one row of glyphs of the font image.
 */
public class ImageDecoder {
    private static int count;
    private static int[] tables;
    private static String[] strings;
    private static int current = -1;
    private static int mode;

    private static Font font;
    private static Graphics graphics;

    private static final class Font {
        Image image;
        int first;
        int height;
        int[] xs;
        int[] widths;
    }

    public static void open(MIDlet midlet) {
        current = -1;
        strings = null;
    }

    /**
     * Reads the language list and returns the number of languages.
     */
    public static int parseCount(byte[] data) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            count = in.readUnsignedByte();
            tables = new int[count];
            for (int i = 0; i < count; i++) {
                in.readUTF();
                tables[i] = in.readShort();
            }
            return count;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Keeps a saved language that exists (n, or -1-n when it was picked automatically); anything
     * else becomes -1, the automatic choice of language 0.
     */
    public static int clampSelected(int saved) {
        if (saved >= count || saved < -count) {
            return -1;
        }
        return saved;
    }

    public static boolean tryLoad(int lang) {
        if (lang < 0 || lang >= count) {
            return false;
        }
        load(lang);
        return true;
    }

    public static void load(int lang) {
        if (lang != current) {
            strings = readTable(tables[lang], -1);
            current = lang;
        }
    }

    public static int getCurrent() {
        return current;
    }

    /**
     * Mode 1 serves the current language's strings from the loaded table; mode 0 reads each
     * string from its resource.
     */
    public static void setMode(int m) {
        mode = m;
    }

    public static TextBuffer readText(int lang, int id, TextBuffer buf) {
        return fill(buf, readTable(tables[lang], id)[0]);
    }

    public static TextBuffer readText(int id, TextBuffer buf) {
        if (mode == 1 && strings != null) {
            return fill(buf, strings[id]);
        }
        return readText(current, id, buf);
    }

    private static TextBuffer fill(TextBuffer buf, String s) {
        if (buf == null) {
            return new TextBuffer(s);
        }
        buf.setLength(0);
        buf.append(s);
        return buf;
    }

    // Reads the whole table (id -1) or just string id, returned as the only element
    private static String[] readTable(int res, int id) {
        try {
            DataInputStream in = NumberCodec.openChunk(res);
            int n = in.readShort();
            if (id >= 0) {
                for (int i = 0; i < id; i++) {
                    in.readUTF();
                }
                return new String[] { in.readUTF() };
            }
            String[] all = new String[n];
            for (int i = 0; i < n; i++) {
                all[i] = in.readUTF();
            }
            return all;
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    public static Image decode(byte[] data, int off, int len) {
        return Image.createImage(data, off, len);
    }

    /**
     * Builds a font from its glyph image and metrics and makes it the current font. Returns null
     * when either is missing or the metrics are short.
     */
    public static Object decode(Image image, byte[] metrics) {
        if (image == null || metrics == null) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(metrics));
            Font f = new Font();
            f.image = image;
            f.first = in.readShort();
            int n = in.readShort();
            f.height = in.readShort();
            f.xs = new int[n];
            f.widths = new int[n];
            for (int i = 0; i < n; i++) {
                f.xs[i] = in.readShort();
                f.widths[i] = in.readShort();
            }
            font = f;
            return f;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Makes the font of handle h current again.
     */
    public static void setFont(Object h) {
        font = (Font) h;
    }

    public static int currentSize() {
        return font == null ? 0 : font.height;
    }

    public static void bind(Graphics g) {
        graphics = g;
    }

    // Glyph index of c, or -1 when the font has no glyph for it
    private static int glyph(char c) {
        int g = c - font.first;
        return g >= 0 && g < font.widths.length ? g : -1;
    }

    // A char without a glyph takes the width of ' ', or 0
    private static int advance(char c) {
        int g = glyph(c);
        if (g < 0) {
            g = glyph(' ');
        }
        return g < 0 ? 0 : font.widths[g];
    }

    public static int measure(TextBuffer t) {
        return measureAt(t, 0, t.length());
    }

    public static int measureAt(TextBuffer t, int start, int len) {
        int end = Math.min(start + len, t.length());
        int w = 0;
        for (int i = start; i < end; i++) {
            w += advance(t.charAt(i));
        }
        return w;
    }

    public static void draw(TextBuffer t, int x, int y, int anchor) {
        drawRegion(t, 0, t.length(), x, y, anchor);
    }

    /**
     * Draws len characters from start, top-left at (x, y); the part past the end of t is left
     * out.
     */
    public static void drawRegion(TextBuffer t, int start, int len, int x, int y, int anchor) {
        int end = Math.min(start + len, t.length());
        for (int i = start; i < end; i++) {
            char c = t.charAt(i);
            int g = glyph(c);
            if (g >= 0 && font.widths[g] > 0) {
                graphics.drawRegion(font.image, font.xs[g], 0, font.widths[g], font.height, 0, x, y,
                        Graphics.TOP | Graphics.LEFT);
            }
            x += advance(c);
        }
    }
}
