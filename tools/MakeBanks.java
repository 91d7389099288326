/*
 * Generates the game's resource banks offline. Each builder encodes one family of records and
 * registers it with put in the shared RECORDS map: texts, the player/team/schedule database, court
 * zones, set-play scripts and formations, match art, calendar tiles, unit sprites and animations,
 * music and fonts. A record id carries its bank in bits 8 and up and its slot in the low 8 bits.
 * main fills TEAM_RGB first, runs the builders, and then checks each image/palette composite
 * registered along the way. Last, it lays out each bank file from the map. put throws on a
 * repeated id, so two builders can never share one.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the resource banks /0.v, /1.v, /2.v, /3.v and /9.v the game reads (layouts: tools/BANKS.md).
 * Run: java tools/MakeBanks.java src/main/resources
 * All art is placeholder: flat indexed PNGs of the sizes and palettes the readers expect; the
 * fonts are drawn from a font the JDK finds. Team and player names are made up.
 */
public class MakeBanks {
    /**
     * Maps id to record bytes, where id >> 8 is the bank and id & 0xFF the slot. For example, id
     * 529 is bank 2, slot 17. put fills the map; writeBank and checkComposites read it.
     */
    static final TreeMap<Integer, byte[]> RECORDS = new TreeMap<Integer, byte[]>();

    // ------------------------------------------------------------------ texts
    /**
     * String table of language 0 (resource 7): {id, label}. Ids not listed read "Text <id>".
     * 300..389 are the menu labels GameFlow uses.
     */
    static final Object[][] TEXTS = {
        {0, "English"},
        {3, "Loading..."},
        // in-match captions (GameEngine.captionTable, reportEvent)
        {11, "Nice shot!"}, {12, "Good!"}, {13, "Scores!"},
        {14, "Three!"}, {15, "From downtown!"},
        {16, "Blocked!"}, {17, "Rejected!"},
        {18, "Steal!"}, {19, "Layup!"}, {20, "Slam dunk!"},
        {21, "Buzzer!"}, {22, "Tip-off"}, {23, "Goaltending"}, {24, "Overtime tip-off"},
        // positions, slot 0..4 (GameEngine.drawMarker, player label option)
        {27, "PG"}, {28, "SG"}, {29, "SF"}, {30, "PF"}, {31, "C"},
        // calendar legend (CalendarView)
        {34, "Home"}, {35, "Away"},
        // announcement title before "<number> <initial>. <name>"
        {47, "#"},
        // periods and ordinals (97 + period, 97 + count - 1)
        {97, "1st"}, {98, "2nd"}, {99, "3rd"}, {100, "4th"}, {101, "OT"},
        // 102 + Difficulty event type
        {102, "Backcourt violation"}, {103, "8-second violation"}, {104, "Out of bounds"},
        {106, "Shot clock violation"}, {110, "Goaltending"}, {112, "Reaching foul"},
        {115, "Shooting foul"},
        {116, "foul"}, {117, "team foul"}, {118, "Bonus"}, {119, "Fouled out"},
        // templates
        {221, "%0: %1 in for %2"}, {226, "Timeout: %0"},
        // set plays of stances 0..3 (scripts 8..11), play calls, special play (script 12)
        {227, "Give and go"}, {228, "Post entry"}, {229, "Backdoor cut"}, {230, "Corner three"},
        {231, "Screen"}, {232, "Spread out"}, {233, "Isolation"},
        // shot meter hints
        {234, "Weak"}, {235, "Fair"}, {236, "Good"}, {237, "Perfect"},
        // months 0..11, weekdays from Sunday, calendar title
        {264, "January"}, {265, "February"}, {266, "March"}, {267, "April"}, {268, "May"},
        {269, "June"}, {270, "July"}, {271, "August"}, {272, "September"}, {273, "October"},
        {274, "November"}, {275, "December"},
        {276, "Sun"}, {277, "Mon"}, {278, "Tue"}, {279, "Wed"}, {280, "Thu"}, {281, "Fri"},
        {282, "Sat"},
        {283, "Season schedule"},
        // menus (GameFlow)
        {300, "Sound on?"}, {301, "Yes"}, {302, "No"},
        {303, "Exhibition"}, {304, "Season"}, {305, "Playoffs"}, {306, "Options"}, {307, "Help"},
        {308, "Exit"},
        {309, "Difficulty"}, {310, "Easy"}, {311, "Normal"}, {312, "Hard"},
        {313, "Fouls"}, {314, "Off"}, {315, "Normal"}, {316, "Strict"},
        {317, "Off"}, {318, "On"}, {319, "Vibration"},
        {320, "Player labels"}, {321, "Name"}, {322, "Position"}, {323, "Number"},
        {324, "Aim assist"}, {325, "Music"}, {326, "Sound effects"}, {327, "Commentary"},
        {328, "Hints"},
        {329, "Home"}, {330, "Away"}, {331, "Start match"}, {332, "Resume saved match?"},
        {333, "Continue"}, {334, "Team"}, {335, "Length"},
        {336, "Short"}, {337, "Medium"}, {338, "Long"}, {339, "Full"}, {340, "New"},
        {341, "Resume"}, {342, "Plays"}, {343, "Defense"},
        {344, "Man-to-man"}, {345, "2-3 zone"}, {346, "3-2 zone"}, {347, "1-3-1 zone"},
        {348, "Substitutions"}, {349, "Quit"},
        {350, "Play next game"}, {351, "Simulate"}, {352, "Next round"}, {353, "Calendar"},
        {354, "Standings"}, {355, "Leaders"}, {356, "Bracket"}, {357, "Main menu"},
        {358, "Final"}, {359, "End of period"}, {360, "Results"}, {361, "%0 %1 - %2 %3"},
        {362, "Champions!"}, {363, "Champions! The team's legend is unlocked."},
        {364, "Won"}, {365, "Lost"}, {366, "Points"}, {367, "Games"}, {368, "Top scorer"},
        {369, "First round"}, {370, "Conference semifinals"}, {371, "Conference finals"},
        {372, "Finals"},
        // hints shown once (GameEngine.queueHint 0..6)
        {375, "Tip-off: jump for the ball!"}, {376, "Defense: you control a defender."},
        {377, "Teammate selected."}, {378, "Pass: pick a teammate."},
        {379, "Frontcourt: take your shot!"}, {380, "Ball lost!"},
        {381, "Play calls: pick one with the arrows."},
        {382, "East"}, {383, "West"},
        {384, "Basketball, five against five.|Move with the direction keys; fire passes, shoots and "
                + "steals.^Exhibition: one match between two teams.|Season: a schedule of games, then "
                + "the playoffs.|Playoffs: straight to the bracket.^Win a title to unlock that "
                + "team's legend."},
        {385, "No games"}, {386, "Timeout"}, {387, "Bench"}, {388, "Language"}, {389, "Paused"},
    };
    /**
     * The string table has exactly this many entries, ids 0..399. Every id listed in TEXTS must be
     * below it, or texts() throws ArrayIndexOutOfBoundsException.
     */
    static final int TEXT_COUNT = 400;

    // ------------------------------------------------------------------ teams
    static final String[] CITIES = {
        "Amberford", "Briarhaven", "Copperdale", "Duskmoor", "Elderport", "Fernridge",
        "Granitefield", "Harborgate", "Ironwick", "Juniperdale", "Kestrelmouth", "Larchmoor",
        "Maplehaven", "Northwick", "Oakridge Falls", "Pinegate", "Quarryford", "Ravenmoor",
        "Stoneport", "Thornfield", "Umberdale", "Valewick", "Willowmouth", "Yarrowgate",
        "Zephyr Bay", "Ashmoor", "Birchport", "Cliffhaven", "Duneford", "Emberfield",
    };
    /**
     * Indexed by team like CITIES. Both arrays need at least REAL entries, because database()
     * reads index t for t < REAL.
     */
    static final String[] NICKNAMES = {
        "Lanterns", "Herons", "Otters", "Quills", "Anchors", "Kites", "Beacons", "Drifters",
        "Embers", "Foxes", "Gales", "Hornbills", "Ibexes", "Jackals", "Kodiaks", "Narwhals",
        "Ospreys", "Sparrows", "Tortoises", "Urchins", "Walruses", "Yaks", "Badgers", "Meteors",
        "Puffins", "Bison", "Moose", "Cranes", "Ocelots", "Pikes",
    };
    /**
     * Drawn at random for each player. A repeated name is stored only once in the name pool, and
     * its offset is shared.
     */
    static final String[] FIRST = {
        "Alan", "Ben", "Carl", "Dale", "Eddie", "Frank", "Gary", "Hank", "Ivan", "Jack", "Kurt",
        "Leon", "Mark", "Neil", "Oscar", "Paul", "Quinn", "Ray", "Sam", "Tom", "Umar", "Vic",
        "Wade", "Xavier", "Yuri", "Zack", "Abe", "Bo", "Cole", "Drew", "Eli", "Finn", "Gus",
        "Hugo", "Ike", "Joel", "Kai", "Luke", "Max", "Nate",
    };
    /**
     * A surname is one LAST_A piece followed by one LAST_B piece, which gives 25 x 15 = 375
     * combinations.
     */
    static final String[] LAST_A = {
        "Bran", "Cor", "Dun", "Fal", "Gar", "Hol", "Kel", "Lind", "Mar", "Nor", "Pell", "Quen",
        "Rad", "Sel", "Tam", "Vor", "Wex", "Yar", "Zel", "Ab", "Bel", "Crom", "Dray", "Eld", "Fen",
    };
    /**
     * Appended to a LAST_A piece, so "Bran" + "ley" gives "Branley".
     */
    static final String[] LAST_B = {
        "wick", "ley", "ton", "by", "son", "ridge", "more", "well", "ford", "ham", "stead",
        "worth", "ett", "ings", "holt",
    };
    /** Team colours (R, G, B) of teams 0..29, then the two all-star teams. */
    static final int[] TEAM_RGB = new int[32];

    /**
     * Ids 30 and 31 are the two all-star teams. Only the first REAL teams get rosters, so the
     * player table holds 30 * 12 = 360 records.
     */
    static final int TEAMS = 32, REAL = 30, ROSTER = 12;
    /** Roster: position (4 C, 3 PF, 2 SF, 1 SG, 0 PG) of players 0..11; 0..4 start (lineup 4 - pos). */
    static final int[] ROSTER_POS = {4, 3, 2, 1, 0, 4, 3, 2, 1, 0, 2, 1};

    // ------------------------------------------------------------------ main
    public static void main(String[] args) throws Exception {
        // Set before any AWT use, so that fonts and BufferedImage drawing work without a display.
        System.setProperty("java.awt.headless", "true");
        // The output directory defaults to the resource folder relative to the working directory.
        String outDir = args.length > 0 ? args[0] : "src/main/resources";
        // Hues advance by 0.381966 of the colour circle per team and wrap with % 1, so team 3 gets
        // hue 0.1459. Brightness cycles through 0.65, 0.75 and 0.85 with t % 3.
        for (int t = 0; t < TEAMS; t++) {
            Color c = Color.getHSBColor((t * 0.381966f) % 1f, 0.75f, 0.65f + 0.1f * (t % 3));
            // getRGB sets the alpha byte; the mask drops it and keeps 0xRRGGBB.
            TEAM_RGB[t] = c.getRGB() & 0xFFFFFF;
        }
        // The two all-star teams replace the computed colours of 30 and 31 with fixed ones.
        TEAM_RGB[30] = 0x1040A0;
        TEAM_RGB[31] = 0xA01818;
        // Order matters. matchArt reads TEAM_RGB, set just above. units and fonts add COMPOSITES
        // entries whose palettes and images come from matchArt, units and fonts.
        texts();
        database();
        court();
        matchArt();
        calendarTiles();
        units();
        sounds();
        fonts();
        // Must run after every builder, because it reads the records, COMPOSITES entries and
        // MAX_INDEX values they registered. A failing pair stops the build before any bank file is
        // written.
        checkComposites();
        // Every id built here has one of these values in its bits 8 and up. The highest, 2347, is
        // still below 10 * 256.
        for (int bank : new int[] {0, 1, 2, 3, 9}) {
            writeBank(bank, new File(outDir, bank + ".v"));
        }
    }

    /**
     * A second put for the same id throws. The map has already replaced the entry by then, but
     * main stops either way.
     */
    static void put(int id, byte[] data) {
        if (RECORDS.put(id, data) != null) {
            throw new IllegalStateException("id " + id + " written twice");
        }
    }

    // ------------------------------------------------------------------ bank file
    /**
     * 24-byte header (magic, version, slot count, data start, file length, 0), one 16-byte entry
     * per slot 0..highest (offset, length, 0, 0), then the records in slot order.
     */
    static void writeBank(int bank, File file) throws IOException {
        // Finds the highest slot used in this bank. Lower slots that no record fills still get a
        // directory entry, with length 0.
        int last = -1;
        for (int id : RECORDS.keySet()) {
            if (id >> 8 == bank) {
                last = Math.max(last, id & 0xFF);
            }
        }
        // A bank with no records keeps last = -1, so it gets zero slots and only the header.
        int slots = last + 1;
        // The header is six ints (24 bytes) and each directory entry four ints (16 bytes). For 10
        // slots the data starts at 24 + 160 = 184.
        int dataStart = 24 + 16 * slots;
        int[] offsets = new int[slots];
        int[] lengths = new int[slots];
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int s = 0; s < slots; s++) {
            byte[] r = RECORDS.get((bank << 8) + s);
            // Offsets are absolute positions in the file. An empty slot gets the position where
            // the next record would start, so offsets never decrease.
            offsets[s] = dataStart + data.size();
            lengths[s] = r == null ? 0 : r.length;
            if (r != null) {
                data.write(r);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A magic value for a bank file, followed by the format number 1.
        out.writeInt(0x56424E4B);
        out.writeInt(1);
        out.writeInt(slots);
        out.writeInt(dataStart);
        // Total file length is the data start plus all record bytes.
        out.writeInt(dataStart + data.size());
        out.writeInt(0);
        for (int s = 0; s < slots; s++) {
            out.writeInt(offsets[s]);
            out.writeInt(lengths[s]);
            out.writeInt(0);
            out.writeInt(0);
        }
        // These ints are big-endian because DataOutputStream writes them that way, unlike the sLE
        // and iLE helpers in Out.
        data.writeTo(out);
        // The size is checked after the whole bank is built in memory and before the file is
        // opened. An oversized bank stops the build and leaves its old file untouched.
        if (bytes.size() > 55000) {
            throw new IllegalStateException(file + " is " + bytes.size() + " bytes, over 55000");
        }
        // The File was built from a directory and a name, so getParentFile returns that directory.
        file.getParentFile().mkdirs();
        FileOutputStream f = new FileOutputStream(file);
        f.write(bytes.toByteArray());
        f.close();
        System.out.println(file + ": " + slots + " slots, " + bytes.size() + " bytes");
    }

    // ------------------------------------------------------------------ binary helpers
    static final class Out {
        /**
         * Record builder. b, s, i and utf write big-endian through DataOutputStream, while sLE and
         * iLE write the low byte first. Every writer returns this, so calls chain.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream d = new DataOutputStream(bytes);

        /**
         * A ByteArrayOutputStream never fails a write. The wrap keeps the chained writers free of
         * throws clauses.
         */
        Out b(int v) { try { d.writeByte(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out s(int v) { try { d.writeShort(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out i(int v) { try { d.writeInt(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        /**
         * writeUTF writes a 2-byte length and then modified UTF-8. It throws for strings whose
         * encoding exceeds 65535 bytes.
         */
        Out utf(String v) { try { d.writeUTF(v); } catch (IOException e) { throw new RuntimeException(e); } return this; }
        Out raw(byte[] v) { bytes.write(v, 0, v.length); return this; }
        /**
         * writeByte keeps only the low 8 bits, so sLE(0x1234) writes 34 12.
         */
        Out sLE(int v) { return b(v).b(v >> 8); }
        /**
         * iLE(1) writes 01 00 00 00; negative values keep their two's-complement bytes.
         */
        Out iLE(int v) { return b(v).b(v >> 8).b(v >> 16).b(v >> 24); }
        int size() { return bytes.size(); }
        byte[] get() { return bytes.toByteArray(); }
    }

    /** Packs bit fields least significant bit first. */
    static final class Bits {
        /**
         * Sized once by the constructor; writing past its end throws
         * ArrayIndexOutOfBoundsException.
         */
        final byte[] data;
        /**
         * Next bit to write, counted from bit 0 of data[0].
         */
        int pos;

        Bits(int bytes) { data = new byte[bytes]; }

        /**
         * Writes the low width bits of value at pos, lowest bit first, and advances pos by width.
         * On an empty buffer, put(5, 3) and then put(1, 2) set bits 0, 2 and 3, so data[0] becomes
         * 0x0D.
         */
        void put(int value, int width) {
            // Negative values and values of 2^width or more throw. A width of 0 skips the check
            // and writes nothing, so zero-width fields take no space.
            if (width > 0 && (value < 0 || value >= 1 << width)) {
                throw new IllegalStateException(value + " does not fit " + width + " bits");
            }
            for (int k = 0; k < width; k++, pos++) {
                if ((value >> k & 1) != 0) {
                    data[pos >> 3] |= 1 << (pos & 7);
                }
            }
        }
    }

    /**
     * Converts to 16.16 fixed point, rounding to nearest: fixed(3) = 196608 and fixed(0.5) =
     * 32768.
     */
    static int fixed(double v) {
        return (int) Math.round(v * 65536);
    }

    // ------------------------------------------------------------------ PNG
    static byte[] chunk(String type, byte[] data) {
        Out o = new Out();
        o.i(data.length);
        byte[] t = type.getBytes();
        o.raw(t).raw(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // CRC32 returns the checksum in the low 32 bits of a long; the cast keeps exactly those
        // bits.
        o.i((int) crc.getValue());
        return o.get();
    }

    /** A palette record: a complete PLTE chunk of the given 0xRRGGBB colours. */
    static byte[] plte(int[] rgb) {
        // Three bytes per colour, so a palette of n colours is a 12 + 3n byte chunk.
        // checkComposites counts entries from that size.
        byte[] d = new byte[rgb.length * 3];
        for (int k = 0; k < rgb.length; k++) {
            // The byte casts keep the low 8 bits of each shifted value, giving red, green and blue
            // in turn.
            d[3 * k] = (byte) (rgb[k] >> 16);
            d[3 * k + 1] = (byte) (rgb[k] >> 8);
            d[3 * k + 2] = (byte) rgb[k];
        }
        return chunk("PLTE", d);
    }

    /** Indexed bitmap painted with flat rectangles. */
    static final class Img {
        final int w, h;
        /**
         * One palette index per pixel, row-major: pixel (x, y) is px[y * w + x].
         */
        final byte[] px;

        Img(int w, int h) { this.w = w; this.h = h; px = new byte[w * h]; }

        /**
         * There is no clipping. The rectangle must lie inside the image: a run past the right edge
         * spills into the next row, and one past the bottom throws.
         */
        Img fill(int x, int y, int fw, int fh, int idx) {
            for (int yy = y; yy < y + fh; yy++) {
                for (int xx = x; xx < x + fw; xx++) {
                    px[yy * w + xx] = (byte) idx;
                }
            }
            return this;
        }

        /**
         * Sets the pixels of the size x size box at (x, y) whose centres lie within size / 2 of
         * the box centre. For size 6, corner pixel (0, 0) is 2.5 off on both axes, and 12.5 > 9,
         * so it stays unset.
         */
        Img disc(int x, int y, int size, int idx) {
            double r = size / 2.0;
            for (int yy = 0; yy < size; yy++) {
                for (int xx = 0; xx < size; xx++) {
                    double dx = xx + 0.5 - r, dy = yy + 0.5 - r;
                    if (dx * dx + dy * dy <= r * r) {
                        px[(y + yy) * w + x + xx] = (byte) idx;
                    }
                }
            }
            return this;
        }

        /** PNG colour type 3, bit depth 8: IHDR, PLTE, tRNS (index 0 clear) when asked, IDAT, IEND. */
        byte[] png(int[] palette, boolean clear0) {
            Out o = new Out();
            // The fixed 8-byte PNG signature.
            o.raw(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            // IHDR data holds width, height, bit depth 8 and colour type 3 (indexed), then
            // compression, filter and interlace methods, all 0.
            o.raw(chunk("IHDR", new Out().i(w).i(h).b(8).b(3).b(0).b(0).b(0).get()));
            o.raw(plte(palette));
            if (clear0) {
                // A one-entry tRNS makes index 0 fully transparent and leaves every other index
                // opaque.
                o.raw(chunk("tRNS", new byte[] {0}));
            }
            // Each scanline starts with a filter-type byte. The zero-filled array leaves it 0 (no
            // filter), hence w + 1 bytes per row.
            byte[] raw = new byte[(w + 1) * h];
            for (int y = 0; y < h; y++) {
                // Row y starts at y * (w + 1) + 1, just past its filter byte.
                System.arraycopy(px, y * w, raw, y * (w + 1) + 1, w);
            }
            // Deflater in its default mode writes the zlib header and checksum that the IDAT
            // stream needs.
            Deflater z = new Deflater(Deflater.BEST_COMPRESSION);
            z.setInput(raw);
            z.finish();
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Drains until the whole stream is produced, since each deflate call fills at most the
            // 4096-byte buffer.
            while (!z.finished()) {
                zipped.write(buf, 0, z.deflate(buf));
            }
            o.raw(chunk("IDAT", zipped.toByteArray()));
            o.raw(chunk("IEND", new byte[0]));
            return o.get();
        }
    }

    /**
     * A solid image in which every pixel is index 1 of a two-colour palette. No transparency chunk
     * is written, so index 0 simply goes unused.
     */
    static byte[] flat(int w, int h, int rgb) {
        return new Img(w, h).fill(0, 0, w, h, 1).png(new int[] {0, rgb}, false);
    }

    /** Sprite sheet record; frames are {w, h, srcX, srcY, offX, offY}. */
    static byte[] sheet(int[][] frames) {
        // Header: byte 1, two zero ints and a 16-bit frame count. Each frame then packs its six
        // values into three ints, two 16-bit halves each.
        Out o = new Out().b(1).i(0).i(0).s(frames.length);
        for (int[] f : frames) {
            o.i(f[0] << 16 | f[1] & 0xFFFF);
            o.i(f[2] << 16 | f[3] & 0xFFFF);
            // Each half is a 16-bit two's-complement value, with the mask stopping a negative
            // second value from filling the top half. For example, offsets (-6, -13) pack as
            // 0xFFFAFFF3.
            o.i(f[4] << 16 | f[5] & 0xFFFF);
        }
        return o.get();
    }

    /** Highest pixel index of each indexed image, for the composite check. */
    static final TreeMap<Integer, Integer> MAX_INDEX = new TreeMap<Integer, Integer>();

    /**
     * Stores the PNG like put, but first records the highest palette index the image uses. Every
     * image id listed in COMPOSITES must be registered through here, because checkComposites looks
     * up its MAX_INDEX entry.
     */
    static void putImage(int id, Img img, int[] palette, boolean clear0) {
        int max = 0;
        for (byte p : img.px) {
            // & 0xFF reads each signed byte as 0..255, so indices above 127 compare correctly.
            max = Math.max(max, p & 0xFF);
        }
        MAX_INDEX.put(id, max);
        put(id, img.png(palette, clear0));
    }

    /** Composite pairs (image id, palette id) the game builds in its 26000-byte decode buffer. */
    static final List<int[]> COMPOSITES = new ArrayList<int[]>();

    static void checkComposites() {
        for (int[] c : COMPOSITES) {
            byte[] img = RECORDS.get(c[0]);
            byte[] pal = RECORDS.get(c[1]);
            // A palette record is a whole PLTE chunk, 12 bytes of framing plus 3 per colour. A
            // 24-byte record therefore has (24 - 12) / 3 = 4 entries.
            int paletteEntries = (pal.length - 12) / 3;
            // Reads the image's own PLTE length field. It sits at byte 33, after the 8-byte
            // signature and the 25-byte IHDR chunk. Adding 12 gives that chunk's full size.
            int plteLength = ((img[33] & 0xFF) << 24 | (img[34] & 0xFF) << 16 | (img[35] & 0xFF) << 8 | img[36] & 0xFF) + 12;
            // The composite's size is counted as the image without its own PLTE chunk plus the
            // palette record, and it must not exceed 26000 bytes. The palette also needs an entry
            // for every index the image uses; the jersey image uses index 13, so its palettes need
            // at least 14.
            if (img.length - plteLength + pal.length > 26000 || paletteEntries <= MAX_INDEX.get(c[0])) {
                throw new IllegalStateException("composite " + c[0] + "+" + c[1] + " too big or its palette too short");
            }
        }
    }

    // ------------------------------------------------------------------ texts (ids 6, 7)
    static void texts() {
        // Every id without a TEXTS entry reads "Text <id>". TEXTS entries then overwrite their
        // slots, and for a repeated id the later entry wins.
        String[] table = new String[TEXT_COUNT];
        for (int k = 0; k < TEXT_COUNT; k++) {
            table[k] = "Text " + k;
        }
        for (Object[] t : TEXTS) {
            table[(Integer) t[0]] = (String) t[1];
        }
        // Record 6 holds byte 1, table entry 0 in writeUTF form, and the short 7, which is the id
        // the string table is stored under next.
        put(6, new Out().b(1).utf(table[0]).s(7).get());
        // Record 7 is a 16-bit count followed by all 400 strings, each as a 2-byte length and its
        // bytes.
        Out o = new Out().s(TEXT_COUNT);
        for (String s : table) {
            o.utf(s);
        }
        put(7, o.get());
    }

    // ------------------------------------------------------------------ players, teams, schedule
    static final int[] PLAYER_WIDTHS = {
        5, 9, 13, 13, 3, 4, 7, 2, 7, 0, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 9,
    };

    /**
     * String pool: each distinct string is stored once with a trailing zero byte, and add returns
     * its byte offset. Adding "ab", "cd", "ab" returns 0, 3, 0.
     */
    static final class Pool {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final TreeMap<String, Integer> offsets = new TreeMap<String, Integer>();

        int add(String s) {
            Integer at = offsets.get(s);
            if (at == null) {
                at = bytes.size();
                offsets.put(s, at);
                byte[] b = s.getBytes();
                bytes.write(b, 0, b.length);
                bytes.write(0);
            }
            return at;
        }
    }

    static void database() {
        // A fixed seed makes the shuffles, names and ratings, and so the whole record, the same on
        // every run.
        Random rnd = new Random(2008);
        Pool names = new Pool();
        int total = REAL * ROSTER;
        int bits = 0;
        for (int w : PLAYER_WIDTHS) {
            bits += w;
        }
        // (bits + 7) / 8 rounds up to whole bytes, so 205 bits would need 26. Every player record
        // has this fixed length.
        int length = (bits + 7) / 8;
        // Header: two zero ints, the record count and the record length. Then come one width byte
        // per field and 30 zero shorts.
        Out players = new Out().i(0).i(0).i(total).s(length);
        for (int w : PLAYER_WIDTHS) {
            players.b(w);
        }
        for (int k = 0; k < 30; k++) {
            players.s(0);
        }
        int[] teamRating = new int[REAL];
        for (int t = 0; t < REAL; t++) {
            // Team strength is -10..10. It shifts every rating base and makes the team rating
            // 65..85.
            int strength = rnd.nextInt(21) - 10;
            teamRating[t] = 75 + strength;
            List<Integer> numbers = new ArrayList<Integer>();
            for (int n = 0; n < 56; n++) {
                numbers.add(n);
            }
            // Jersey numbers 0..55 are shuffled per team and players take the first 12, so numbers
            // never repeat within a team.
            java.util.Collections.shuffle(numbers, rnd);
            for (int p = 0; p < ROSTER; p++) {
                int pos = ROSTER_POS[p];
                boolean starter = p < 5;
                boolean legend = p == ROSTER - 1;
                // Base is 58 plus strength, plus 12 for players 0..4 and 18 for the last roster
                // slot. A starter on a strength -3 team gets 67.
                int base = 58 + strength + (starter ? 12 : 0) + (legend ? 18 : 0);
                Bits r = new Bits(length);
                String last;
                // A surname already in the pool is redrawn, but each draw accepts a repeat with
                // chance 1/4. Repeats therefore stay possible, and the loop ends even if the pool
                // held every combination.
                do {
                    last = LAST_A[rnd.nextInt(LAST_A.length)] + LAST_B[rnd.nextInt(LAST_B.length)];
                } while (names.offsets.containsKey(last) && rnd.nextInt(4) != 0);
                int[] v = new int[30];
                v[0] = t;
                // Field 1 is the player's index across the whole table; player 3 of team 2 is 2 *
                // 12 + 3 = 27.
                v[1] = t * ROSTER + p;
                v[2] = names.add(FIRST[rnd.nextInt(FIRST.length)]);
                v[3] = names.add(last);
                v[4] = pos;
                // Starters take slot 4 - pos, so position 0 gets slot 4 and position 4 gets slot
                // 0. Bench players keep their roster index 5..11, so every slot in a team is
                // distinct.
                v[5] = starter ? 4 - pos : p;
                v[6] = numbers.get(p);
                v[7] = 1 + rnd.nextInt(3);
                // Field 8 adds 8 for positions 0 and 1.
                v[8] = rating(rnd, base + (pos <= 1 ? 8 : 0));
                // Field 10 grows with position. Position 4 gets 85..88, the highest value, which
                // stays within 7 bits.
                v[10] = 73 + 3 * pos + rnd.nextInt(4);
                v[11] = rating(rnd, base + (pos >= 3 ? 12 : -4));
                // 8 * pos / 2 is integer arithmetic equal to 4 * pos, so the centre runs from base
                // + 12 at position 0 to base - 4 at position 4.
                v[12] = rating(rnd, base + 12 - 8 * pos / 2);
                // Fields 13..28 all get a plain rating first. Fields 15, 17, 19, 22 and 28 are
                // then drawn again, and the extra draws also shift every later random value.
                for (int f = 13; f <= 28; f++) {
                    v[f] = rating(rnd, base);
                }
                v[15] = rating(rnd, base + 8 - 3 * pos);
                // Field 17 ignores base. With strength 5 and position 3 it centres on 70 + 2 - 4 =
                // 68, using integer division for both halves.
                v[17] = rating(rnd, 70 + strength / 2 - 3 * pos / 2);
                v[19] = rating(rnd, base + 4 * pos - 6);
                v[22] = rating(rnd, base + 3 * pos - 4);
                // Field 28 is capped at 88, except for the starter whose roster index equals t % 5
                // and the last roster slot, who get 90..97.
                v[28] = Math.min(v[28], 88);
                if (starter && p == t % 5 || legend) {
                    v[28] = 90 + rnd.nextInt(8);
                }
                // Field 29 is a set of flags: 4 for roughly a third of players and 256 for the
                // last roster slot. 256 | 4 = 260 still fits 9 bits.
                v[29] = (rnd.nextInt(3) == 0 ? 4 : 0) | (legend ? 256 : 0);
                for (int f = 0; f < 30; f++) {
                    // Bits.put throws on any value too wide for its field, so a rating change that
                    // overflows stops the build here.
                    r.put(v[f], PLAYER_WIDTHS[f]);
                }
                players.raw(r.data);
            }
        }
        for (int t = 0; t < 30; t++) {
            // Per team: a zero byte, the table index of its first player (t * 12) and its player
            // count.
            players.b(0).s(t * ROSTER).b(ROSTER);
        }
        // Name offsets go into 13-bit fields (widths 2 and 3), so the whole pool must stay below
        // 8192 bytes.
        if (names.bytes.size() >= 1 << 13) {
            throw new IllegalStateException("name pool too big");
        }
        players.raw(names.bytes.toByteArray());
        put(0, players.get());

        // teams (id 1): 18 bytes each, then the strings
        Pool strings = new Pool();
        // Header: two zero ints and the team count. The fixed-size team entries follow, then their
        // string pool.
        Out teams = new Out().i(0).i(0).i(TEAMS);
        for (int t = 0; t < TEAMS; t++) {
            String city, nick, code;
            int conference, division;
            if (t < REAL) {
                city = CITIES[t];
                nick = NICKNAMES[t];
                // The code is the first three letters of the city with spaces removed,
                // upper-cased, so "Zephyr Bay" gives "ZEP". Every city needs at least three
                // letters.
                code = city.replace(" ", "").substring(0, 3).toUpperCase();
                // Conference 0 holds teams 0..14 and conference 1 holds 15..29. t / 5 gives six
                // divisions of five, numbered 0..5.
                conference = t / 15;
                division = t / 5;
            } else {
                city = t == 30 ? "East" : "West";
                nick = "All-Stars";
                code = t == 30 ? "EAS" : "WES";
                // The two all-star teams get conferences 2 and 3 and divisions 6 and 7, just past
                // the league's values.
                conference = t - 28;
                division = t - 24;
            }
            // The pool stores each city once, so both city fields hold the same offset.
            teams.b(t).s(strings.add(city)).s(strings.add(city)).s(strings.add(nick));
            teams.raw((code + " ").getBytes());
            // Only league teams carry a rating; the all-star teams get 0.
            teams.b(conference).b(division).s(0).b(t < REAL ? teamRating[t] : 0).s(0);
        }
        teams.raw(strings.bytes.toByteArray());
        put(1, teams.get());
        schedule();
    }

    /**
     * Centre plus a uniform -6..+6, clamped to 25..99. Every result fits the 7-bit rating fields.
     */
    static int rating(Random rnd, int centre) {
        return Math.max(25, Math.min(99, centre + rnd.nextInt(13) - 6));
    }

    /**
     * Field order: game index, a zero-width field, month, day of month, away team, home team,
     * stage. Team fields reach 32 + 29 = 61, within 6 bits.
     */
    static final int[] SCHEDULE_WIDTHS = {11, 0, 4, 5, 6, 6, 3};
    /**
     * February always counts 28 days.
     */
    static final int[] MONTH_DAYS = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /** Day number d (0 = 28 October 2008) as {month 0..11, day of month 1..31}. */
    static int[] date(int d) {
        // Starts at month index 9 with a zero-based day of 27 + d and carries whole months
        // forward. d = 4 gives 31, which equals month 9's length, so the result is {10, 1}.
        int month = 9;
        int day = 27 + d;
        while (day >= MONTH_DAYS[month]) {
            day -= MONTH_DAYS[month];
            month = (month + 1) % 12;
        }
        return new int[] {month, day + 1};
    }

    /**
     * Schedule (id 2): 82 rounds of a double round robin (15 games each, every team once), one round
     * per game day from 28 October to 15 April; round r has stage 0 when r % 6 == 0, else 1 when
     * r % 3 == 0, 2 when r % 3 == 1, 3 otherwise: 14, 28, 55 and 82 games a team up to stage 0..3.
     * Then 105 playoff games: 8, 4, 2, 1 series of 7 games, game g of every series of a round on one
     * day; team fields are 32 + bracket slot; game g has stage 4, 5, 5, 6, 6, 7, 7.
     */
    static void schedule() {
        // Each game entry is {day, away team, home team, stage}.
        List<int[]> games = new ArrayList<int[]>(); // {day, away, home, stage}
        int n = REAL;
        for (int round = 0; round < 82; round++) {
            // Rounds 0..28 form one circle-method round robin of 30 teams. Rounds 29..57 repeat it
            // with home and away flipped, and rounds 58..81 repeat its first 24 rounds unflipped.
            int cycle = round / 29;
            int r = round % 29;
            // Spreads the rounds over days 0..169, since round 81 gives 169. Steps are 2 or 3
            // days, so each round has its own day.
            int day = round * 169 / 81;
            int stage = round % 6 == 0 ? 0 : round % 3 == 0 ? 1 : round % 3 == 1 ? 2 : 3;
            for (int k = 0; k < n / 2; k++) {
                // Team 29 stays fixed and meets team r. Every other pairing k matches r + k with r
                // - k, mod 29, so r = 0, k = 1 pairs 1 with 28.
                int a = k == 0 ? n - 1 : (r + k) % (n - 1);
                int b = (r + n - 1 - k) % (n - 1);
                // Home and away alternate by round parity for the fixed pairing and by k for the
                // rest. Odd cycles flip them all.
                boolean swap = (k == 0 ? r % 2 == 1 : k % 2 == 1) ^ (cycle % 2 == 1);
                games.add(new int[] {day, swap ? b : a, swap ? a : b, stage});
            }
        }
        int playoffBase = games.size();
        int[] roundStart = {172, 188, 204, 219}; // 18 April, 4 May, 20 May, 4 June 2009
        // Bracket slot pairs per round. The first round pairs slots 0..7 and 8..15 outermost-first
        // within each half, and later rounds use slots 16..29. The first slot of each pair is the
        // one treated as high.
        int[][][] series = {
            {{0, 7}, {1, 6}, {2, 5}, {3, 4}, {8, 15}, {9, 14}, {10, 13}, {11, 12}},
            {{16, 19}, {17, 18}, {20, 23}, {21, 22}},
            {{24, 25}, {26, 27}},
            {{28, 29}},
        };
        int[] stageOfGame = {4, 5, 5, 6, 6, 7, 7};
        for (int round = 0; round < 4; round++) {
            // Game number runs outside the series loop, so game g of every series in a round
            // shares one day and game days stay in ascending order.
            for (int g = 0; g < 7; g++) {
                for (int[] s : series[round]) {
                    // The high slot hosts games 0, 1, 4 and 6; the low slot hosts games 2, 3 and
                    // 5.
                    boolean highHome = g == 0 || g == 1 || g == 4 || g == 6;
                    // Playoff team fields hold 32 + slot, so slot 7 gives 39, above every team id
                    // 0..31.
                    int high = TEAMS + s[0], low = TEAMS + s[1];
                    // Game g falls on roundStart + 2g. A round spans 12 days, and the next round
                    // starts 15 or 16 days after the previous one.
                    games.add(new int[] {roundStart[round] + 2 * g, highHome ? low : high, highHome ? high : low,
                            stageOfGame[g]});
                }
            }
        }
        // day entries: one per game day, with its first game
        List<int[]> days = new ArrayList<int[]>();
        // The day table gets one entry each time the day changes, holding the day and the index of
        // its first game. A decrease throws, because each day's games must be contiguous.
        for (int g = 0; g < games.size(); g++) {
            if (g == 0 || games.get(g)[0] != games.get(g - 1)[0]) {
                if (g > 0 && games.get(g)[0] < games.get(g - 1)[0]) {
                    throw new IllegalStateException("games out of date order");
                }
                days.add(new int[] {games.get(g)[0], g});
            }
        }
        int recordBits = 0;
        for (int w : SCHEDULE_WIDTHS) {
            recordBits += w;
        }
        int recordSize = (recordBits + 7) / 8;
        // A day entry holds month, day and first-game index: 4 + 5 + 11 = 20 bits, so 3 bytes.
        int daySize = (SCHEDULE_WIDTHS[2] + SCHEDULE_WIDTHS[3] + SCHEDULE_WIDTHS[0] + 7) / 8;
        // Header: two zero ints, the game count, the index of the first playoff game, the record
        // size, the day count and the day entry size. The widths and seven zero shorts follow.
        Out o = new Out().i(0).i(0).s(games.size()).s(playoffBase).b(recordSize).s(days.size()).b(daySize);
        for (int w : SCHEDULE_WIDTHS) {
            o.b(w);
        }
        for (int k = 0; k < 7; k++) {
            o.s(0);
        }
        for (int[] d : days) {
            int[] md = date(d[0]);
            Bits b = new Bits(daySize);
            b.put(md[0], SCHEDULE_WIDTHS[2]);
            b.put(md[1], SCHEDULE_WIDTHS[3]);
            b.put(d[1], SCHEDULE_WIDTHS[0]);
            o.raw(b.data);
        }
        for (int g = 0; g < games.size(); g++) {
            int[] game = games.get(g);
            int[] md = date(game[0]);
            Bits b = new Bits(recordSize);
            // Each game stores its own index in the 11-bit first field. 82 * 15 + 105 = 1335 games
            // fit below 2048.
            b.put(g, SCHEDULE_WIDTHS[0]);
            b.put(0, SCHEDULE_WIDTHS[1]);
            b.put(md[0], SCHEDULE_WIDTHS[2]);
            b.put(md[1], SCHEDULE_WIDTHS[3]);
            b.put(game[1], SCHEDULE_WIDTHS[4]);
            b.put(game[2], SCHEDULE_WIDTHS[5]);
            b.put(game[3], SCHEDULE_WIDTHS[6]);
            o.raw(b.data);
        }
        put(2, o.get());
    }

    // ------------------------------------------------------------------ court: zones, plays, formations
    /** Zone of the ball holder: 0 back court; 1 + 3 * depth + side in the front court. */
    static void court() {
        int rows = 15, cols = 12;
        // The zero int is big-endian while the row and column counts are little-endian.
        Out o = new Out().i(0).iLE(rows).iLE(cols);
        for (int c = 0; c < cols; c++) {
            if (c < 6) {
                o.b(15).b(0);
            } else {
                int depth = (c - 6) / 2;
                for (int side = 0; side < 3; side++) {
                    o.b(5).b(1 + 3 * depth + side);
                }
            }
        }
        put(3, o.get());
        scripts();
        formations();
    }

    // UnitScript keys and values
    static final int WAIT = 1143248034, MOVE = 1617574041, PLACE = 1330716123, MARK = 1332197453,
            SHOOT = 1254558999, DRIVE = 1386087462;
    /**
     * Condition values for waitFor. Like the command keys, they are written as little-endian
     * 32-bit ints.
     */
    static final int ARRIVED = 217907659, READY = 252469329, SLEEP = -1200232342;
    /**
     * Mode values passed to move and place as their last field.
     */
    static final int IDLE = 1633717102, APPROACH = -1846045530, SETTLE = 1309536080, OPEN = -1090907022;

    /** Start spots in feet: x from centre toward the attacked basket, z from the near sideline. */
    static final double[][] PLAY_START = {{24, 25}, {30, 6}, {30, 44}, {38, 14}, {38, 36}};

    static final class Script {
        final Out o = new Out();
        /**
         * Starts at 1 because the constructor's start-spot block counts as the first command.
         * UnitScriptTest writes a count of 1 for that block alone.
         */
        int count = 1;

        /**
         * Three 16.16 little-endian values per unit 0..4: x, z and a constant 3 ft.
         */
        Script() {
            for (double[] p : PLAY_START) {
                o.iLE(fixed(p[0])).iLE(fixed(p[1])).iLE(fixed(3));
            }
        }

        /**
         * Command key, unit byte, target x and z, a 3 ft value and the mode.
         */
        Script move(int unit, double x, double z, int mode) {
            count++;
            o.iLE(MOVE).b(unit).iLE(fixed(x)).iLE(fixed(z)).iLE(fixed(3)).iLE(mode);
            return this;
        }

        /**
         * The same as move except for an extra zero byte after the unit number.
         */
        Script place(int unit, double x, double z, int mode) {
            count++;
            o.iLE(PLACE).b(unit).b(0).iLE(fixed(x)).iLE(fixed(z)).iLE(fixed(3)).iLE(mode);
            return this;
        }

        /**
         * The masks used here give unit n bit 1 << n, so units 1..4 give 30. Bit 5 (32) is added
         * only on ARRIVED waits.
         */
        Script waitFor(int mask, int condition, int timeout) {
            count++;
            o.iLE(WAIT).b(mask).iLE(condition).iLE(timeout);
            return this;
        }

        Script mark(int unit) {
            count++;
            o.iLE(MARK).b(unit);
            return this;
        }

        Script key(int key) {
            count++;
            o.iLE(key);
            return this;
        }

        /**
         * Prefixes the little-endian 16-bit command count, which includes the start-spot block.
         */
        byte[] get() {
            return new Out().sLE(count).raw(o.get()).get();
        }
    }

    static void scripts() {
        // Records 8..12, one script each. Each one moves or places units, waits on them and then
        // issues a final key.
        int all = 32;
        // 8: give and go
        put(8, new Script().move(1, 33, 9, APPROACH).waitFor(all | 2, ARRIVED, 3000).mark(1)
                .waitFor(2, SLEEP, 1000).move(0, 38, 22, OPEN).waitFor(all | 1, ARRIVED, 3000).mark(0)
                .waitFor(1, SLEEP, 700).key(DRIVE).get());
        // 9: post entry
        put(9, new Script().move(3, 39, 19, APPROACH).waitFor(all | 8, ARRIVED, 3000).mark(3)
                .waitFor(8, READY, 2000).key(SHOOT).get());
        // 10: backdoor cut
        put(10, new Script().move(2, 40, 34, OPEN).waitFor(all | 4, ARRIVED, 3000).mark(2)
                .waitFor(4, SLEEP, 600).key(DRIVE).get());
        // 11: corner three
        put(11, new Script().move(1, 40, 3, APPROACH).waitFor(all | 2, ARRIVED, 3500).mark(1)
                .waitFor(2, READY, 2000).key(SHOOT).get());
        // 12: isolation (clear out, then the handler drives)
        put(12, new Script().place(1, 36, 2, SETTLE).place(2, 36, 48, SETTLE).place(3, 44, 6, SETTLE)
                .place(4, 44, 44, SETTLE).waitFor(all | 30, ARRIVED, 3000).key(DRIVE).get());
    }

    static final int ANCHOR_TABLE = -1887654146, BOUNDS_TABLE = -2086258752;
    static final int ANCHOR_TAG = -1608327954, BOUNDS_TAG = 1748295849;
    /** Rows of zones: back court, then the front court by side (z third). */
    static final int[][] ZONE_ROWS = {{0}, {1, 4, 7}, {2, 5, 8}, {3, 6, 9}};

    static final double[][][] OFFENSE = {
        {{22, 25}, {30, 7}, {30, 43}, {37, 15}, {38, 35}},   // balanced
        {{24, 25}, {36, 3}, {36, 47}, {30, 18}, {30, 32}},   // spread
        {{24, 25}, {32, 10}, {32, 40}, {40, 19}, {40, 31}},  // inside
        {{24, 25}, {28, 5}, {28, 45}, {34, 10}, {34, 40}},   // perimeter
    };
    static final double[][][] DEFENSE = {
        {{28, 18}, {28, 32}, {38, 8}, {40, 25}, {38, 42}},   // 2-3 zone
        {{26, 25}, {30, 8}, {30, 42}, {39, 17}, {39, 33}},   // 3-2 zone
        {{24, 25}, {32, 8}, {33, 25}, {32, 42}, {40, 25}},   // 1-3-1 zone
    };

    /**
     * Row 0 keeps z. Rows 1..3 shift it by -step, 0 and +step, and the result is clamped to 2..48
     * ft, so z = 45 with row 3 and step 6 gives 48.
     */
    static double side(int row, double z, double step) {
        double shifted = row == 0 ? z : z + (row - 2) * step;
        return Math.max(2, Math.min(48, shifted));
    }

    static void formations() {
        // Records 13..16, one per offense set. Each has a table key and row count, then per row a
        // little-endian entry count (zone keys plus five spots), the zone key bytes and five
        // tagged anchors.
        for (int s = 0; s < 4; s++) {
            Out o = new Out().iLE(ANCHOR_TABLE).sLE(ZONE_ROWS.length);
            for (int row = 0; row < ZONE_ROWS.length; row++) {
                o.sLE(ZONE_ROWS[row].length + 5);
                for (int key : ZONE_ROWS[row]) {
                    o.b(key);
                }
                for (double[] p : OFFENSE[s]) {
                    // In the back-court row every spot sits 14 ft further toward centre.
                    double x = row == 0 ? p[0] - 14 : p[0];
                    o.b(0).iLE(ANCHOR_TAG).iLE(fixed(x)).iLE(fixed(side(row, p[1], 6))).iLE(fixed(4));
                }
            }
            put(13 + s, o.get());
        }
        // Records 17..19, one per zone defense. The layout matches the offense records, but spots
        // shift sideways by 4 ft per row instead of 6.
        for (int m = 0; m < 3; m++) {
            Out o = new Out().iLE(BOUNDS_TABLE).sLE(ZONE_ROWS.length);
            for (int row = 0; row < ZONE_ROWS.length; row++) {
                o.sLE(ZONE_ROWS[row].length + 5);
                for (int key : ZONE_ROWS[row]) {
                    o.b(key);
                }
                for (double[] p : DEFENSE[m]) {
                    // anchor, then edges: z from y-9 to y+9 ft, x from x-8 to x+7 ft
                    o.b(0).iLE(BOUNDS_TAG).iLE(fixed(p[0])).iLE(fixed(side(row, p[1], 4)));
                    o.iLE(fixed(-9)).iLE(fixed(-8)).iLE(fixed(9)).iLE(fixed(7));
                }
            }
            put(17 + m, o.get());
        }
    }

    // ------------------------------------------------------------------ match art (banks 0, 2, 3)
    static final int MAGENTA = 0xFF00FF;

    /**
     * Scales each channel by f, capped at 255, so a factor above 1 cannot spill into the next
     * channel. 0xC89858 at 0.6 gives 0x785B34.
     */
    static int shade(int rgb, double f) {
        int r = (int) Math.min(255, (rgb >> 16 & 255) * f);
        int g = (int) Math.min(255, (rgb >> 8 & 255) * f);
        int b = (int) Math.min(255, (rgb & 255) * f);
        return r << 16 | g << 8 | b;
    }

    static void matchArt() {
        // bank 0: replay logo, crowd, stands and floor (palette-swapped per home team), logos, HUD
        put(4, flat(120, 30, 0x2050C0));
        put(20, flat(20, 20, 0x505058));
        // Images 21 and 22 paint only index 1, so their MAX_INDEX is 1 and the 4-entry palettes
        // paired with them pass the index check.
        putImage(21, new Img(340, 24).fill(0, 0, 340, 24, 1), new int[] {0, 0x303030}, false);
        putImage(22, new Img(354, 219).fill(0, 0, 354, 219, 1), new int[] {0, 0xC89858}, false);
        for (int t = 0; t < 30; t++) {
            int c = TEAM_RGB[t];
            // Two palettes per league team: 23 + t pairs with image 21 and 84 + t with image 22.
            // Entry 1, the only index those images paint, carries the per-team colour.
            put(23 + t, plte(new int[] {0, shade(c, 0.6), c, 0x202020}));
            // The floor shade factor varies with t % 15, from 0.94 up to 0.996.
            put(84 + t, plte(new int[] {0, shade(0xC89858, 0.94 + 0.004 * (t % 15)), c, 0xFFFFFF}));
            COMPOSITES.add(new int[] {21, 23 + t});
            COMPOSITES.add(new int[] {22, 84 + t});
        }
        // t runs through 30, so there are 31 logos, ids 53..83, ending just before the palettes at
        // 84.
        for (int t = 0; t <= 30; t++) {
            put(53 + t, new Img(60, 219).fill(10, 90, 40, 40, 1).png(new int[] {MAGENTA, TEAM_RGB[t]}, true));
        }
        // HUD shot meter: frame 0 the bar, frames 1..5 the half fills of levels 0..4
        int[] meterPalette = {MAGENTA, 0x202020, 0xC0C0C0, 0x40A040, 0xA0C040, 0xE0C020, 0xE08020, 0xE02020};
        // The bar fills rows 0..9. The five fills stack below it at rows 10, 16, 22, 28 and 34, 6
        // rows each, filling the 40-row image exactly.
        Img meter = new Img(124, 40).fill(0, 0, 124, 10, 1).fill(1, 1, 122, 8, 2);
        int[][] meterFrames = new int[6][];
        meterFrames[0] = new int[] {124, 10, 0, 0, 0, 0};
        for (int k = 1; k <= 5; k++) {
            int y = 10 + 6 * (k - 1);
            // Fill k uses palette index 2 + k, so the five fills take entries 3..7.
            meter.fill(0, y, 60, 6, 2 + k);
            meterFrames[k] = new int[] {60, 6, 0, y, 2, 2};
        }
        put(114, meter.png(meterPalette, true));
        put(115, sheet(meterFrames));
        put(116, flat(8, 4, 0xFFFFFF));

        // bank 2: HUD images and sprites
        put(512, arrow(false));
        put(513, arrow(true));
        put(519, flat(320, 178, 0x183060));
        put(523, flat(256, 20, 0x101828));
        put(524, flat(320, 16, 0x101828));
        put(525, flat(12, 12, 0xE0A020));
        // 526/527 player arrows: 3 rows (normal, star, other) x 7 levels
        int[] arrowPalette = {MAGENTA, 0xFFFFFF, 0x40C040, 0xE0E040, 0xC0C0C0, 0x4080FF, 0xE08020, 0xFF4040, 0xC040C0};
        Img arrows = new Img(63, 27);
        int[][] arrowFrames = new int[21][];
        for (int row = 0; row < 3; row++) {
            for (int level = 0; level < 7; level++) {
                // Rows 0 and 2 use indices 1..7 and row 1 uses 2..8, so every cell stays within
                // the nine-entry palette.
                arrows.fill(level * 9 + 1, row * 9 + 1, 7, 7, 1 + level + (row == 1 ? 1 : 0));
                arrowFrames[row * 7 + level] = new int[] {9, 9, level * 9, row * 9, -4, 4};
            }
        }
        put(526, arrows.png(arrowPalette, true));
        put(527, sheet(arrowFrames));
        // 528/529 markers 0..3 (set-play modes) and 4, 5 (help panel arrows up and left)
        Img markers = new Img(60, 10);
        int[][] markerFrames = new int[6][];
        for (int k = 0; k < 6; k++) {
            // 1 + k % 4 makes markers 4 and 5 reuse the colours of markers 0 and 1.
            markers.fill(k * 10 + 1, 1, 8, 8, 1 + k % 4);
            markerFrames[k] = new int[] {10, 10, k * 10, 0, 0, 0};
        }
        put(528, markers.png(new int[] {MAGENTA, 0x40C040, 0xE0E040, 0xFF8040, 0x40C0FF}, true));
        put(529, sheet(markerFrames));
        put(530, new Img(64, 12).fill(0, 0, 64, 12, 1).fill(2, 2, 60, 8, 2).png(new int[] {0, 0xFFFFFF, 0x202020}, false));
        put(531, flat(240, 36, 0x102048));
        put(532, flat(160, 16, 0x203868));
        put(533, flat(16, 10, 0xE02020));
        put(534, new Img(16, 6).disc(5, 0, 6, 1).fill(0, 1, 16, 4, 1).png(new int[] {MAGENTA, 0xFFE040}, true));
        // 546/547 banners: 0..3 off-screen arrows (up, right, down, left) and pass target boxes
        // index + 0, + 4, + 8 by pass rating
        Img banners = new Img(168, 14);
        int[][] bannerFrames = new int[12][];
        for (int k = 0; k < 12; k++) {
            // k / 4 gives index 1 for frames 0..3, 2 for 4..7 and 3 for 8..11.
            banners.fill(k * 14 + 1, 1, 12, 12, 1 + k / 4);
            bannerFrames[k] = new int[] {14, 14, k * 14, 0, 0, 0};
        }
        put(546, banners.png(new int[] {MAGENTA, 0x40C040, 0xE0C020, 0xE04020}, true));
        put(547, sheet(bannerFrames));
        put(548, new Img(10, 10).disc(0, 0, 10, 1).png(new int[] {MAGENTA, 0xFFFFFF}, true));
        // 581 ball
        put(581, new Img(7, 7).disc(0, 0, 7, 1).png(new int[] {MAGENTA, 0xE07020}, true));

        // kit palettes: 582..584 role kits (skin tones), 585 + 2t home, 586 + 2t away
        int[] skins = {0xF0C8A0, 0xC08858, 0x704830};
        for (int k = 0; k < 3; k++) {
            // Role kits differ only in skin tone, with a grey main colour and dark trim.
            put(582 + k, plte(kit(skins[k], 0x808080, 0x404040)));
        }
        for (int t = 0; t < TEAMS; t++) {
            // Home kits (585 + 2t) are white with team trim, and away kits (586 + 2t) swap the
            // two. t covers all 32 teams, so the ids run 585..648.
            put(585 + 2 * t, plte(kit(0xC08858, 0xF0F0F0, TEAM_RGB[t])));
            put(586 + 2 * t, plte(kit(0xC08858, TEAM_RGB[t], 0xF0F0F0)));
        }

        // bank 3: commentary slots 769..828 (AMR headers), scoreboard and shot clock
        for (int id = 769; id <= 828; id++) {
            // Each commentary slot holds only the AMR file header, with no speech frames.
            put(id, "#!AMR\n".getBytes());
        }
        // 829/830 rim (frame 0) and net swish (frame 1); 831/832 backboard
        Img rim = new Img(14, 9).fill(0, 0, 14, 2, 1).fill(2, 3, 10, 6, 2);
        put(829, rim.png(new int[] {MAGENTA, 0xE06020, 0xF0F0F0}, true));
        int[] rimFrame = {14, 2, 0, 0, -7, -1};
        int[] swishFrame = {14, 9, 0, 0, -7, -1};
        // Both frames start at the image origin. The rim frame shows rows 0..1 only, and the swish
        // frame shows all 9 rows.
        put(830, sheet(new int[][] {rimFrame, swishFrame}));
        put(831, new Img(4, 26).fill(0, 0, 4, 26, 1).png(new int[] {MAGENTA, 0xF0F0F0}, true));
        int[] board = {4, 26, 0, 0, 7, -20};
        // Both frames show the same board.
        put(832, sheet(new int[][] {board, board}));
        // One non-looping sequence: group 1 for 4 ticks, then group 0 for 4 ticks.
        put(833, animation(new int[][][] {{{1, 4}, {0, 4}}}, new int[] {8}, new boolean[] {false}));
        // Two groups of two parts each. They differ only in the frame of element 1, 0 versus 1.
        put(834, table(new int[][][] {
            {{0, 0, 0, 0}, {1, 0, 0, 0}},
            {{0, 0, 0, 0}, {1, 1, 0, 0}},
        }));
        // 835/836 shot clock: frames 0..24 (left board) and 25..49 (right board) show 0..24
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, 9);
        // 25 cells of 12 x 9 pixels, one for each value 0..24.
        Img digits = new Img(25 * 12, 9);
        int[][] digitFrames = new int[50][];
        for (int k = 0; k < 25; k++) {
            digits.fill(k * 12, 0, 12, 9, 2);
            // Ink index 1 on an index 2 background, with the baseline 8 rows down.
            text(digits, font, Integer.toString(k), k * 12 + 1, 0, 11, 9, 8, 1);
            digitFrames[k] = new int[] {12, 9, k * 12, 0, 0, 0};
            // Frames 25..49 share the arrays of 0..24, so both boards show identical digits.
            digitFrames[25 + k] = digitFrames[k];
        }
        put(835, digits.png(new int[] {MAGENTA, 0xFF3020, 0x101010}, true));
        put(836, sheet(digitFrames));
    }

    static byte[] arrow(boolean right) {
        // Column x gets 2x pixels centred on row 6, so column x = 0 stays empty. Columns run 3..8
        // when right is true and 8..3 otherwise, so the two images mirror each other.
        Img a = new Img(12, 12);
        for (int x = 0; x < 6; x++) {
            int col = right ? 3 + x : 8 - x;
            a.fill(col, 6 - x, 1, 2 * x, 1);
        }
        return a.png(new int[] {MAGENTA, 0xFFFFFF}, true);
    }

    /** 16 colours: 0 key, 1 outline, 2 skin, 3 hair, 4 white, 5 kit main, 13 kit trim, 14 shoes. */
    static int[] kit(int skin, int main, int trim) {
        int[] p = new int[16];
        p[0] = MAGENTA;
        p[1] = 0x101010;
        p[2] = skin;
        p[3] = 0x281808;
        p[4] = 0xFFFFFF;
        p[5] = main;
        for (int k = 6; k <= 12; k++) {
            // Indices 6..12 are greys from 0x808080 to 0xE0E0E0 (0x101010 times 8 through 14).
            p[k] = 0x101010 * (k + 2);
        }
        p[13] = trim;
        p[14] = 0x303030;
        p[15] = 0xFFFFFF;
        return p;
    }

    /** Draws s (baseline at y + baseline) in ink index idx into the box (x, y, w, h), clipped. */
    static void text(Img img, Font font, String s, int x, int y, int w, int h, int baseline, int idx) {
        // Draws with antialiasing off into a scratch ARGB image. Pixels with alpha above 127 are
        // copied as index idx. Columns past the target's right edge are skipped but rows are not,
        // so y + h must fit the image height.
        BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = b.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        g.drawString(s, 0, baseline);
        g.dispose();
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w && x + xx < img.w; xx++) {
                if ((b.getRGB(xx, yy) >>> 24) > 127) {
                    img.px[(y + yy) * img.w + x + xx] = (byte) idx;
                }
            }
        }
    }

    // ------------------------------------------------------------------ animation records
    /**
     * AnimationPlayer record: sequences of keyframes {group, ticks} at rate 10 ticks a second, each
     * drawing a FrameTable3 group; totals[s] ticks a pass.
     */
    static byte[] animation(int[][][] sequences, int[] totals, boolean[] loops) {
        // Header: byte 1, a zero int and the sequence count. Each sequence then has an int with
        // rate 10 high and total ticks low, an int with keyframe count high and loop flag low, and
        // five ints per keyframe.
        Out o = new Out().b(1).i(0).s(sequences.length);
        for (int s = 0; s < sequences.length; s++) {
            int sum = 0;
            for (int[] k : sequences[s]) {
                // Each keyframe counts at least 1 tick. The sum must reach totals[s], and
                // totals[s] must be positive, or the build stops.
                sum += Math.max(1, k[1]);
            }
            if (sum < totals[s] || totals[s] < 1) {
                throw new IllegalStateException("sequence " + s + " shorter than its pass");
            }
            o.i(10 << 16 | totals[s]);
            o.i(sequences[s].length << 16 | (loops[s] ? 1 : 0));
            for (int[] k : sequences[s]) {
                // 1 << 16 | group, three zero ints, then the tick count.
                o.i(1 << 16 | k[0]).i(0).i(0).i(0).i(k[1]);
            }
        }
        return o.get();
    }

    /**
     * 167..169 season calendar tiles (CalendarView): image, sheet, and an AnimationPlayer whose
     * sequence s is one keyframe of sheet frame s: 0 day, 1 home game (grey), 2 away game (blue), as the
     * calendar legend colours them (40x28 cells,
     * 7 x 6 fit under the three text lines of the 320x240 screen), 3 today mark, 4 game mark
     * (drawn from a cell's bottom-right corner), 5 cursor (outline).
     */
    static void calendarTiles() {
        // Tiles stack vertically. Rows 0, 28 and 56 hold three framed cells, row 84 an outline
        // with a clear centre, and row 112 an 8x8 square at x 0 and an 8x8 disc at x 10.
        Img tiles = new Img(40, 122).fill(0, 0, 40, 28, 1).fill(1, 1, 38, 26, 2)
                .fill(0, 28, 40, 28, 1).fill(1, 29, 38, 26, 4).fill(0, 56, 40, 28, 5).fill(1, 57, 38, 26, 6)
                .fill(0, 84, 40, 28, 3).fill(2, 86, 36, 24, 0).fill(0, 112, 8, 8, 3).disc(10, 112, 8, 7);
        put(167, tiles.png(new int[] {MAGENTA, 0x3A5A88, 0x1A3458, 0xFFE040, 0xB4B4B4, 0x80D0FF, 0x0B489F, 0xE07020}, true));
        int[] cell = {40, 28, 0, 0, 0, 0};
        // Frame order: plain cell, the cells at rows 28 and 56, the square and the disc (offset
        // -10, -10), then the outline at row 84.
        put(168, sheet(new int[][] {cell, {40, 28, 0, 28, 0, 0}, {40, 28, 0, 56, 0, 0},
            {8, 8, 0, 112, -10, -10}, {8, 8, 10, 112, -10, -10}, {40, 28, 0, 84, 0, 0}}));
        // Six sequences of one tick, each looping with one keyframe, written inline. The
        // keyframe's first int is 0, and s sits in the high half of its second int, unlike
        // animation(), which writes 1 << 16 | group followed by 0.
        Out o = new Out().b(1).i(0).s(6);
        for (int s = 0; s < 6; s++) {
            o.i(10 << 16 | 1).i(1 << 16 | 1).i(0).i(s << 16).i(0).i(0).i(1);
        }
        put(169, o.get());
    }

    /** FrameTable3 record: groups of parts {element, frame, dx, dy}. */
    static byte[] table(int[][][] groups) {
        // Header: byte 1, a zero int and the group count. Per group come a part count and a zero
        // int. Per part come element and frame in one int, dx and dy in another (dy masked to 16
        // bits), and a zero short.
        Out o = new Out().b(1).i(0).s(groups.length);
        for (int[][] parts : groups) {
            o.s(parts.length).i(0);
            for (int[] p : parts) {
                o.i(p[0] << 16 | p[1]).i(p[2] << 16 | p[3] & 0xFFFF).s(0);
            }
        }
        return o.get();
    }

    /** Unit.animationLookup: animation of each mode 0..49 for heading rows 0..2. */
    static final int[] SURFACE = {
        0, 42, 43, 44, 4, 5, 47, 48, 8, 49, 10, 50, 51, 13, 14, 15, 16, 17, 18, 52, 53, 53, 54, 56, 24, 25, 26,
        27, 28, 29, 30, 31, 32, 33, 45, 46, 36, 37, 38, 39, 72, 41, 74, 76, 78, 80, 83, 85, 87, 90,
        0, 57, 58, 59, 4, 5, 62, 63, 8, 64, 10, 65, 66, 13, 14, 15, 16, 17, 18, 67, 68, 68, 69, 71, 24, 25, 26,
        27, 28, 29, 30, 31, 32, 33, 60, 61, 36, 37, 38, 39, 73, 41, 74, 77, 78, 81, 84, 85, 88, 91,
        0, 2, 2, 3, 4, 5, 7, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
        27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 74, 75, 78, 79, 82, 85, 86, 89,
    };

    // Unit.update event codes
    static final int EV_HANG_END = -1760683980, EV_TIP = -1236687124, EV_IDLE = -1062034221,
            EV_ARC_AIM = -852150587, EV_ARC_A = -262417088, EV_ARC_B = 1440277441, EV_ARC_C = 1838503717,
            EV_ARC_D = 2001343022, EV_STEAL = 296876602, EV_RELEASE = 557322702, EV_HANG_SHOOT = 574021816,
            EV_SHOOT = 1365257524, EV_FREE_THROW = 1159191206, EV_THROW = 1395520005, EV_HANG = 1610468052,
            EV_PASS = 1677192755;
    /**
     * The pose values in MODES are also the group indices of table 257, which lists stand, run and
     * reach in that order.
     */
    static final int STAND = 0, RUN = 1, REACH = 2;

    /**
     * Per mode (Unit.subState) 0..49: {length ms, loops (1/0), pose, then event code, time ms pairs}.
     * Times follow the motion Unit computes: a dash takes dashTime / 66 ms and its jump starts at
     * takeoffTime / 66 ms; jumps land when the arc jumpSpeed * t - 240845 * t^2 returns to 0.
     */
    static final int[][] MODES = new int[50][];

    static {
        // Every mode defaults to a looping 1000 ms stand, and the assignments below override
        // selected modes.
        for (int m = 0; m < 50; m++) {
            MODES[m] = new int[] {1000, 1, STAND};
        }
        // Running modes loop every 600 ms.
        for (int m : new int[] {1, 2, 3, 6, 7, 20, 21, 22, 29}) {
            MODES[m] = new int[] {600, 1, RUN};
        }
        MODES[4] = new int[] {800, 1, STAND};
        MODES[5] = new int[] {800, 1, STAND};
        MODES[19] = new int[] {800, 1, STAND};
        MODES[46] = new int[] {800, 1, STAND};
        MODES[28] = new int[] {600, 1, STAND};
        // state 17 spin move, about one turn in 667 ms
        MODES[8] = new int[] {700, 0, RUN, EV_IDLE, 660};
        // state 5 pass to receiver
        MODES[9] = new int[] {500, 0, STAND, EV_PASS, 150, EV_IDLE, 450};
        // state 4 jump shot: start the arc, then release near the top (about 520 ms later)
        MODES[12] = new int[] {1300, 0, REACH, EV_ARC_AIM, 150, EV_RELEASE, 650};
        // Modes 12 and 13 share one array, so changing a value in it changes both.
        MODES[13] = MODES[12];
        // state 13 free-throw stance starts the throw, state 14 throws it
        MODES[14] = new int[] {1000, 0, STAND, EV_FREE_THROW, 500};
        MODES[15] = new int[] {900, 0, REACH, EV_THROW, 400, EV_IDLE, 850};
        // state 6 drives: jump at takeoffTime, shoot and hang at the end of the dash (dashTime)
        MODES[16] = new int[] {1300, 0, REACH, EV_ARC_A, 348, EV_HANG_SHOOT, 1192, EV_HANG, 1200};
        MODES[17] = new int[] {1400, 0, REACH, EV_ARC_A, 249, EV_HANG_SHOOT, 1341, EV_HANG, 1350};
        MODES[44] = new int[] {1400, 0, REACH, EV_ARC_A, 348, EV_HANG_SHOOT, 1341, EV_HANG, 1350};
        MODES[18] = new int[] {2300, 0, REACH, EV_ARC_D, 994, EV_SHOOT, 1700};
        // hang after the dunk, then drop and stand
        MODES[38] = new int[] {800, 0, REACH, EV_HANG_END, 250, EV_IDLE, 750};
        MODES[39] = MODES[38];
        MODES[47] = MODES[38];
        // state 9 steal attempt
        MODES[23] = new int[] {600, 0, REACH, EV_STEAL, 250, EV_IDLE, 550};
        // state 18 slide
        MODES[30] = new int[] {600, 0, STAND, EV_IDLE, 550};
        // state 7 jump (block, rebound) and its descent
        MODES[34] = new int[] {1000, 0, REACH, EV_ARC_B, 80};
        MODES[49] = MODES[34];
        MODES[35] = new int[] {600, 0, REACH};
        MODES[45] = MODES[35];
        // states 16 / 15 jump ball: the state 15 jumper tips it to its team
        MODES[36] = new int[] {1300, 0, REACH, EV_ARC_C, 200, EV_IDLE, 1250};
        MODES[37] = new int[] {1300, 0, REACH, EV_ARC_C, 200, EV_TIP, 680, EV_IDLE, 1250};
        // after the release of a jump shot
        MODES[40] = new int[] {800, 0, REACH};
        MODES[41] = MODES[40];
    }

    static void units() {
        // elements: 0 head 266/267, 1 arms 264/265, 2 jersey 260/261, 3 shorts 262/263 (kit palettes),
        // 4 ball in hand 268/269, 5 legs (RLE textures 270..277, drawn with the role kit palette)
        int copies = 6; // sheets get as many frames as a group has parts
        // The jersey is painted with indices 5 and 13 and stored with a kit palette whose skin,
        // main and trim are 0. The team kits paired with it in COMPOSITES supply the real colours.
        putImage(260, new Img(12, 13).fill(0, 0, 12, 13, 5).fill(3, 0, 6, 1, 13), kit(0, 0, 0), true);
        // Six identical frames anchored at the bottom centre (-6, -13).
        put(261, sheet(repeat(new int[] {12, 13, 0, 0, -6, -13}, copies)));
        putImage(262, new Img(10, 6).fill(0, 0, 10, 6, 5).fill(0, 5, 10, 1, 13), kit(0, 0, 0), true);
        put(263, sheet(repeat(new int[] {10, 6, 0, 0, -5, -6}, copies)));
        // Two arm poses sit side by side. x 0..15 holds arms from row 4 down, and x 16..31 holds
        // full-height raised arms. Sheet frame 1 picks the raised pair, which the reach pose uses.
        Img arms = new Img(32, 14).fill(0, 4, 2, 10, 2).fill(14, 4, 2, 10, 2).fill(16, 0, 2, 14, 2).fill(30, 0, 2, 14, 2);
        putImage(264, arms, kit(0, 0, 0), true);
        int[][] armFrames = repeat(new int[] {16, 10, 0, 4, -8, -10}, copies);
        armFrames[1] = new int[] {16, 14, 16, 0, -8, -14};
        put(265, sheet(armFrames));
        putImage(266, new Img(7, 8).fill(0, 0, 7, 8, 2).fill(0, 0, 7, 2, 3), kit(0, 0, 0), true);
        put(267, sheet(repeat(new int[] {7, 8, 0, 0, -3, -8}, copies)));
        put(268, new Img(6, 6).disc(0, 0, 6, 1).png(new int[] {MAGENTA, 0xE07020}, true));
        put(269, sheet(repeat(new int[] {6, 6, 0, 0, -3, -3}, copies)));
        for (int k = 0; k < 4; k++) {
            // The four leg textures are identical. Each gets its own sheet, where frame 1 is the
            // 10-pixel striding pair at x 8.
            put(270 + 2 * k, legs());
            int[][] legFrames = repeat(new int[] {8, 14, 0, 0, -4, -14}, copies);
            legFrames[1] = new int[] {10, 14, 8, 0, -5, -14};
            put(271 + 2 * k, sheet(legFrames));
        }
        // Jersey and shorts pair with each team's home and away kit palettes.
        for (int id : new int[] {260, 262}) {
            for (int t = 0; t < TEAMS; t++) {
                COMPOSITES.add(new int[] {id, 585 + 2 * t});
                COMPOSITES.add(new int[] {id, 586 + 2 * t});
            }
        }
        // Arms and head are painted with skin and hair indices, so they pair with the three role
        // kits instead.
        for (int id : new int[] {264, 266}) {
            for (int k = 0; k < 3; k++) {
                COMPOSITES.add(new int[] {id, 582 + k});
            }
        }
        // 257 poses: parts {element, frame, dx, dy}, drawn in order
        int[][] stand = {{5, 0, 0, 0}, {3, 0, 0, -13}, {2, 0, 0, -18}, {1, 0, 0, -20}, {0, 0, 0, -31}, {4, 0, 8, -20}};
        int[][] run = {{5, 1, 0, 0}, {3, 0, 0, -13}, {2, 0, 0, -18}, {1, 0, 0, -20}, {0, 0, 0, -31}, {4, 0, 8, -16}};
        int[][] reach = {{5, 0, 0, 0}, {3, 0, 0, -13}, {2, 0, 0, -18}, {1, 1, 0, -24}, {0, 0, 0, -31}, {4, 0, 0, -40}};
        put(257, table(new int[][][] {stand, run, reach}));
        // 256: animation s for every mode that shows it (its own index or through SURFACE)
        int count = 92;
        int[][][] sequences = new int[count][][];
        int[] totals = new int[count];
        boolean[] loops = new boolean[count];
        for (int s = 0; s < count; s++) {
            int primary = -1;
            int length = 0;
            // Collects every mode whose SURFACE entry in any of the three heading rows is s. The
            // first such mode supplies pose and loop flag, and the longest length wins.
            for (int k = 0; k < SURFACE.length; k++) {
                if (SURFACE[k] == s) {
                    int m = k % 50;
                    if (primary < 0) {
                        primary = m;
                    }
                    length = Math.max(length, MODES[m][0]);
                }
            }
            if (primary < 0) {
                primary = s < 50 ? s : 0; // 55 and 70 show no mode
            }
            // When s is itself a mode number, that mode's own length also counts, even if no
            // SURFACE entry points to it.
            length = Math.max(length, MODES[s < 50 ? s : primary][0]);
            // Ticks run at 10 a second, so 600 ms gives 6. A running sequence of 7 ticks splits
            // into 3 ticks of run and 4 of stand.
            int ticks = length / 100;
            totals[s] = ticks;
            loops[s] = MODES[primary][1] != 0;
            if (MODES[primary][2] == RUN) {
                sequences[s] = new int[][] {{RUN, ticks / 2}, {STAND, ticks - ticks / 2}};
            } else {
                sequences[s] = new int[][] {{MODES[primary][2], ticks}};
            }
        }
        put(256, animation(sequences, totals, loops));
        // 117..166: event track of mode m; its period is animation SURFACE[m]'s length
        for (int m = 0; m < 50; m++) {
            // The period is the length of the sequence the mode shows in heading row 0. Mode 12
            // shows sequence 51, which has 13 ticks, so its event times must lie in 1..1299 ms.
            int period = totals[SURFACE[m]] * 100;
            int[] spec = MODES[m];
            // Event count is the number of pairs after the three leading values.
            Out o = new Out().i((spec.length - 3) / 2);
            for (int k = 3; k < spec.length; k += 2) {
                // Times must lie strictly between 0 and the period and must not decrease.
                if (spec[k + 1] <= 0 || spec[k + 1] >= period || k > 3 && spec[k + 1] < spec[k - 1]) {
                    throw new IllegalStateException("event time of mode " + m);
                }
                // Converts ms to 16.16 seconds, rounding up: 150 ms gives (9830400 + 999) / 1000 =
                // 9831. A zero byte follows each event.
                o.i(spec[k]).i((spec[k + 1] * 65536 + 999) / 1000).b(0);
            }
            put(117 + m, o.get());
        }
    }

    static int[][] repeat(int[] frame, int n) {
        int[][] f = new int[n][];
        // All n entries share one array. Callers swap whole entries, such as armFrames[1], rather
        // than edit values, which would change every frame.
        Arrays.fill(f, frame);
        return f;
    }

    /** RLE texture (Frame) 18 x 14: legs at x 0..7 (standing) and 8..17 (striding). */
    static byte[] legs() {
        int w = 18, h = 14;
        // Header: two zero bytes, little-endian width and height, then a zero short.
        Out o = new Out().b(0).b(0).sLE(w).sLE(h).sLE(0);
        for (int y = 0; y < h; y++) {
            // Rows 0..6 use index 2, rows 7..10 index 13 and rows 11..13 index 14.
            int colour = y < 7 ? 2 : y < 11 ? 13 : 14;
            // {length, index} runs: standing legs, then the striding pair
            int[][] runs = {{3, colour}, {2, 0}, {3, colour}, {3, colour}, {4, 0}, {3, colour}};
            for (int[] r : runs) {
                // A run byte has the high bit set plus length - 1, so a 3-pixel run is 0x82,
                // followed by the palette index.
                o.b(0x80 | r[0] - 1).b(r[1]);
            }
        }
        return o.get();
    }

    // ------------------------------------------------------------------ sounds
    static void sounds() {
        // 2347 title music: format 0 SMF, one track, a short phrase
        Out track = new Out();
        int[] notes = {60, 64, 67, 72, 67, 64};
        for (int n : notes) {
            // Each note is a note-on at delta 0, velocity 0x50, then a note-off after 0x30 ticks.
            // Deltas below 0x80 are valid one-byte variable-length quantities.
            track.b(0).b(0x90).b(n).b(0x50).b(0x30).b(0x80).b(n).b(0);
        }
        // End-of-track meta event at delta 0.
        track.b(0).b(0xFF).b(0x2F).b(0);
        byte[] t = track.get();
        // MThd has length 6, format 0, one track and 96 ticks per quarter note, so each note lasts
        // half a quarter.
        put(2347, new Out().raw("MThd".getBytes()).i(6).s(0).s(1).s(96).raw("MTrk".getBytes()).i(t.length).raw(t).get());
    }

    // ------------------------------------------------------------------ fonts (bank 9)
    static void fonts() {
        // images 2334 (fonts 0, 1, 2, 8), 2339 (4, 5), 2342 (6, 7), 2344 (3); metrics follow each image
        glyphs(2334, new Font(Font.SANS_SERIF, Font.PLAIN, 11));
        glyphs(2339, new Font(Font.SANS_SERIF, Font.BOLD, 13));
        glyphs(2342, new Font(Font.SANS_SERIF, Font.BOLD, 11));
        glyphs(2344, new Font(Font.SANS_SERIF, Font.PLAIN, 9));
        // palettes: entry 1 is the ink
        put(2336, plte(new int[] {0, 0xFFFFFF}));
        put(2337, plte(new int[] {0, 0xFFE040}));
        put(2338, plte(new int[] {0, 0x909090}));
        put(2341, plte(new int[] {0, 0xFF5020}));
        put(2346, plte(new int[] {0, 0x80D0FF}));
        // Only these pairs are size-checked. Image 2344 has no pair here, so checkComposites never
        // looks at it.
        int[][] pairs = {{2334, 2336}, {2334, 2337}, {2334, 2338}, {2334, 2346}, {2339, 2341}, {2342, 2336}, {2342, 2346}};
        for (int[] p : pairs) {
            COMPOSITES.add(p);
        }
    }

    /** One row of glyphs for chars 32..126 (index 1 ink, 0 clear) and its metrics record. */
    static void glyphs(int id, Font font) {
        // A 1x1 scratch image exists only to obtain a Graphics2D for FontMetrics.
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        pg.setFont(font);
        FontMetrics fm = pg.getFontMetrics();
        pg.dispose();
        int first = 32, count = 95;
        int height = fm.getAscent() + fm.getDescent();
        int[] xs = new int[count];
        int[] widths = new int[count];
        int total = 0;
        for (int g = 0; g < count; g++) {
            xs[g] = total;
            // charWidth may be 0; forcing at least 1 pixel gives every glyph its own column range.
            widths[g] = Math.max(1, fm.charWidth((char) (first + g)));
            total += widths[g];
        }
        Img img = new Img(total, height);
        for (int g = 0; g < count; g++) {
            // Each glyph is drawn into its own band with the baseline at the ascent. text clips it
            // to the band width, so wide glyphs cannot overlap their neighbours.
            text(img, font, String.valueOf((char) (first + g)), xs[g], 0, widths[g], height, fm.getAscent(), 1);
        }
        putImage(id, img, new int[] {0, 0xFFFFFF}, true);
        // Metrics record at id + 1: first char, glyph count and height, then each glyph's x offset
        // and width as shorts. These ids do not collide with the font palettes, since put would
        // throw if they did.
        Out o = new Out().s(first).s(count).s(height);
        for (int g = 0; g < count; g++) {
            o.s(xs[g]).s(widths[g]);
        }
        put(id + 1, o.get());
    }
}
