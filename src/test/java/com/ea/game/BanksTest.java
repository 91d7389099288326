/*
 * Checks the shipped resource banks and the readers that parse them. Some tests write a fake bank
 * 4 straight into NumberCodec's data buffer by reflection and mark it as already held, so the
 * readers parse exactly those bytes. The @After step clears that mark so that later tests read
 * real banks again. The other tests read real records and check counts, bit-packed schedule
 * fields, sprite frame bounds, animation event codes and one pose's measured width.
 */
package com.ea.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The shipped banks /0.v .. /9.v (tools/MakeBanks.java, tools/BANKS.md) read through the game's readers. */
public class BanksTest {
    @Before
    public void buffers() {
        // Each test starts with a 55000-byte read buffer, the limit the bank-size check below also
        // applies to each shipped bank, and a 26000-byte decode buffer.
        NumberCodec.ensureDataBuffer(55000);
        NumberCodec.ensureDecodeBuffer(26000);
    }

    @After
    public void rereadBanks() throws Exception {
        // Marks no bank as held, so the next openChunk reads a bank file instead of a fake one
        // left by bank4.
        TestEmulator.field(NumberCodec.class, "currentBank").setInt(null, -1);
    }

    /** Lays the records out as bank 4 (ids 1024 + slot) in the read buffer, as openChunk keeps a bank. */
    private static void bank4(byte[]... records) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // 24 header bytes, all zero here, then one 16-byte directory entry per record: its offset,
        // its length and 8 zero bytes.
        out.write(new byte[24]);
        // Offsets count from the start of the bank, so the first record begins right after the
        // directory; two 25-byte records get offsets 56 and 81.
        int offset = 24 + 16 * records.length;
        for (byte[] record : records) {
            out.writeInt(offset);
            out.writeInt(record.length);
            out.write(new byte[8]);
            offset += record.length;
        }
        for (byte[] record : records) {
            out.write(record);
        }
        // Overwrites the front of the live buffer, then marks bank 4 as held so that reads of id
        // 1024 plus a slot find these bytes.
        System.arraycopy(bytes.toByteArray(), 0, TestEmulator.field(NumberCodec.class, "dataBuffer").get(null), 0, offset);
        TestEmulator.field(NumberCodec.class, "currentBank").setInt(null, 4);
    }

    private static byte[] track(int[][] events) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Track layout: the event count, then for each event its code, its time and whether it
        // repeats every period.
        out.writeInt(events.length);
        for (int[] e : events) {
            out.writeInt(e[0]);
            // Times are scaled by 65536/1000, so 125 ms is written as 8192 and 1500 ms as 98304.
            out.writeInt(e[1] * 65536 / 1000);
            out.writeBoolean(e[2] != 0);
        }
        return bytes.toByteArray();
    }

    private static int[] window(FrameTable2 track, int from, int to) {
        // getValue indexes the events this countFramesBetween call found, so the count must come
        // first.
        int[] values = new int[track.countFramesBetween(from, to)];
        for (int i = 0; i < values.length; i++) {
            values[i] = track.getValue(i);
        }
        return values;
    }

    @Test
    public void onlyRepeatingEventsFollowThePeriodEnd() throws Exception {
        // Events 1 and 3 repeat; 2 and 4 (at 1500 ms, kept at the 1000 ms period end) fire once.
        bank4(track(new int[][] {{1, 125, 1}, {2, 500, 0}, {3, 875, 1}, {4, 1500, 0}}));
        FrameTable2 events = new FrameTable2();
        events.load(1024, 1000);
        // Event 1 shows up again at 1125 ms, 125 ms into the second period, after 3 at 875 and 4
        // held at 1000.
        assertArrayEquals(new int[] {3, 4, 1}, window(events, 800, 1200));
        // In the third period only the repeating events come back: 3 at 1875 and 1 at 2125.
        assertArrayEquals(new int[] {3, 1}, window(events, 1800, 2200));
    }

    @Test
    public void rgbImageIsReadFromTheGivenEntry() throws Exception {
        TestEmulator.init();
        // Little-endian width 1, height 1 and 5 data bytes: a run of one pixel, R, G, B, A.
        byte[] red = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 5, 0, 0, 0, 1, (byte) 255, 0, 0, (byte) 255};
        // The copy differs only at byte 21 (R, cleared) and byte 23 (B, set), so the two entries
        // can be told apart by colour.
        byte[] blue = red.clone();
        blue[21] = 0;
        blue[23] = (byte) 255;
        bank4(red, blue);
        int[] pixel = new int[1];
        // 1025 is slot 1, the blue record; slot 0 would give red.
        NumberCodec.loadRgbImage(1025, false).getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // A blue pixel with full alpha, packed as ARGB.
        assertEquals(0xFF0000FF, pixel[0]);
    }

    private static void range(Set<Integer> ids, int first, int last) {
        for (int id = first; id <= last; id++) {
            ids.add(id);
        }
    }

    @Test
    public void everyIdTheStartMatchAndSeasonReadIsInItsBank() throws Exception {
        for (int bank : new int[] {0, 1, 2, 3, 9}) {
            InputStream in = BanksTest.class.getResourceAsStream("/" + bank + ".v");
            int size = 0;
            // Counts the bank's size byte by byte so it can be compared with the read buffer.
            while (in.read() >= 0) {
                size++;
            }
            in.close();
            assertTrue("bank " + bank + " fits the 55000-byte buffer", size <= 55000);
        }
        Set<Integer> ids = new HashSet<Integer>();
        range(ids, 0, 4);
        range(ids, 6, 169);
        range(ids, 256, 257);
        range(ids, 260, 277);
        range(ids, 512, 513);
        range(ids, 519, 519);
        range(ids, 523, 534);
        range(ids, 546, 548);
        range(ids, 581, 648);
        range(ids, 769, 836);
        range(ids, 2334, 2347);
        // Every listed id, with each range inclusive at both ends, must read back non-empty.
        for (int id : ids) {
            assertTrue("record " + id, NumberCodec.readBytes(id).length > 0);
        }
        // Resource 6 is the language list that ImageDecoder.parseCount reads: one language,
        // English, whose string table is resource 7.
        DataInputStream languages = NumberCodec.openChunk(6);
        assertEquals(1, languages.readUnsignedByte());
        assertEquals("English", languages.readUTF());
        assertEquals(7, languages.readShort());
        assertEquals((byte) 0x89, NumberCodec.readBytes(519)[0]);
    }

    @Test
    public void everyScheduledGameIsOnAListedDay() throws Exception {
        DataInputStream in = NumberCodec.openChunk(2);
        in.readInt();
        in.readInt();
        int games = in.readShort();
        int firstPlayoff = in.readShort();
        // Each game record takes recordSize bytes and each day entry takes daySize bytes; the
        // seven widths that follow are bit counts of the packed fields.
        int recordSize = in.readByte();
        int days = in.readShort();
        int daySize = in.readByte();
        int[] widths = new int[7];
        int[] starts = new int[7];
        for (int i = 0; i < 7; i++) {
            widths[i] = in.readByte();
            // starts holds each field's bit offset inside a game record as the sum of the widths
            // before it; for example, widths 5 and 3 give starts 0, 5 and 8.
            starts[i] = i == 0 ? 0 : starts[i - 1] + widths[i - 1];
        }
        // Skips the rest of the header, so the day entries come next.
        in.skipBytes(14);
        assertEquals(1230, firstPlayoff);
        // Games from index 1230 on are playoffs, and there are 105 of them.
        assertEquals(1230 + 105, games);
        Set<Integer> listed = new HashSet<Integer>();
        int lastFirst = -1;
        for (int d = 0; d < days; d++) {
            byte[] entry = new byte[daySize];
            in.readFully(entry);
            // Day entries pack fields 2 and 3 first and field 0 after them, unlike game records,
            // and field 0 must rise strictly from one day to the next.
            int first = bits(entry, widths[2] + widths[3], widths[0]);
            assertTrue(first > lastFirst);
            lastFirst = first;
            // A day is keyed as field 2 shifted left 8 bits, ORed with field 3, the same key built
            // from each game below.
            listed.add(bits(entry, 0, widths[2]) << 8 | bits(entry, widths[2], widths[3]));
        }
        for (int g = 0; g < games; g++) {
            byte[] record = new byte[recordSize];
            in.readFully(record);
            int day = bits(record, starts[2], widths[2]) << 8 | bits(record, starts[3], widths[3]);
            assertTrue("game " + g, listed.contains(day));
            // Field 6 must be above 3 for exactly the games at or after firstPlayoff.
            assertEquals(g >= firstPlayoff, bits(record, starts[6], widths[6]) > 3);
        }
    }

    private static int bits(byte[] data, int start, int count) {
        int value = 0;
        for (int k = 0; k < count; k++) {
            // Reads bits least significant first: bit start+k comes from byte (start+k)>>3 at
            // position (start+k)&7, because + binds tighter than >> and &. For example, start 3
            // and count 2 over byte 0x18 give 1 | 1<<1 = 3. A negative byte's sign extension does
            // not matter because &1 keeps one bit.
            value |= (data[start + k >> 3] >> (start + k & 7) & 1) << k;
        }
        return value;
    }

    @Test
    public void sheetFramesLieInsideTheirImages() {
        TestEmulator.init();
        // Each row gives an image id, then a second id for loadComposite or -1 for a plain
        // loadImage, then the sheet id.
        int[][] sheets = {{114, -1, 115}, {260, 585, 261}, {262, 648, 263}, {264, 582, 265}, {266, 584, 267},
            {268, -1, 269}, {526, -1, 527}, {528, -1, 529}, {546, -1, 547}, {829, -1, 830}, {831, -1, 832},
            {835, -1, 836}};
        for (int[] s : sheets) {
            Image image = s[1] < 0 ? NumberCodec.loadImage(s[0], false) : NumberCodec.loadComposite(s[0], s[1], false);
            SpriteSheet sheet = NumberCodec.loadSheet(s[0], s[1], s[2], false);
            assertTrue(sheet.frameCount > 0);
            for (int f = 0; f < sheet.frameCount; f++) {
                // sources and sizes hold an x, y pair and a width, height pair per frame, and each
                // frame's right and bottom edges must stay inside its image.
                assertTrue("sheet " + s[2] + " frame " + f, sheet.sources[2 * f] + sheet.sizes[2 * f] <= image.getWidth()
                        && sheet.sources[2 * f + 1] + sheet.sizes[2 * f + 1] <= image.getHeight());
            }
        }
        SpriteSheet legs = NumberCodec.loadTexturedSheet(272, 273, false);
        // For the textured legs, frame 1's right edge must reach exactly the texture's width.
        assertEquals(legs.sizes[2] + legs.sources[2], legs.getTexture().width);
    }

    private static Set<Integer> events(AnimationPlayer moves, int mode) throws Exception {
        // Resource 117 + mode holds the mode's events, and it is read with the period of the
        // matching animation sequence.
        int period = moves.getSequenceDuration(Unit.animationLookup[mode]);
        FrameTable2 track = new FrameTable2();
        track.load(117 + mode, period);
        Set<Integer> codes = new HashSet<Integer>();
        // The window is one period long and starts at 1, so it collects each code the track fires
        // in a cycle.
        int count = track.countFramesBetween(1, period + 1);
        for (int i = 0; i < count; i++) {
            codes.add(track.getValue(i));
        }
        return codes;
    }

    @Test
    public void actionTracksFireWhatTheirStatesWaitFor() throws Exception {
        AnimationPlayer moves = NumberCodec.loadAnimation(256, false);
        // jump shot: start of the arc, then the release
        assertTrue(events(moves, 12).contains(-852150587));
        assertTrue(events(moves, 12).contains(557322702));
        // pass: the pass, then back to state 0
        assertTrue(events(moves, 9).contains(1677192755));
        assertTrue(events(moves, 9).contains(-1062034221));
        // free throw: stance starts it, the throw shoots
        assertTrue(events(moves, 14).contains(1159191206));
        assertTrue(events(moves, 15).contains(1395520005));
        // drive: shot at the end of the dash, then the hang ends in state 0
        assertTrue(events(moves, 16).contains(574021816));
        assertTrue(events(moves, 47).contains(-1062034221));
        // steal and jump ball
        assertTrue(events(moves, 23).contains(296876602));
        assertTrue(events(moves, 37).contains(-1236687124));
        // Mode 0's track fires nothing over a period.
        assertTrue(events(moves, 0).isEmpty());
    }

    // The unit's elements as Unit.initAnimator adds them: head, arms, jersey, shorts, ball, legs.
    // A jump shot is the reach pose, whose arms are arm frame 1: 16 wide from column 16.
    @Test
    public void poseGroupsMeasureTheFramesTheirPartsDraw() {
        TestEmulator.init();
        AnimationPlayer unit = new AnimationPlayer(NumberCodec.loadAnimation(256, false));
        // Six slots, one for each addElement call below.
        unit.setCapacity(6);
        unit.loadTable(257, false);
        int[][] sheets = {{266, 584, 267}, {264, 582, 265}, {260, 585, 261}, {262, 585, 263}, {268, -1, 269}};
        for (int[] s : sheets) {
            unit.addElement(NumberCodec.loadSheet(s[0], s[1], s[2], false));
        }
        unit.addElement(NumberCodec.loadTexturedSheet(272, 273, false));
        unit.setSequence(Unit.animationLookup[12], 0);
        // 32 is the arm frame's right edge, column 16 plus its width of 16, so the arms set the
        // pose's width.
        assertEquals(32, unit.getWidth());
    }
}
