/*
 * Plays keyframed sprite animations. Sprite sheets are added up to a fixed capacity, an optional
 * composite frame table is loaded, and readData parses the sequences into flat arrays. setSequence
 * and setTime turn a clock value in milliseconds into the current keyframe through a per-tick
 * lookup table. draw and the size queries then render or measure that keyframe. A keyframe names
 * either one frame in one sheet or, when its composite bit is set, a table group whose parts come
 * from several sheets. Sequence data must be read before setSequence or setTime have any effect,
 * since both do nothing while keyframes is null.
 */
package com.ea.game;

import java.io.DataInputStream;

public class AnimationPlayer {
    /**
     * Sprite sheets indexed by a keyframe's element number or a table part's sheet number; only
     * the first count entries are filled, and capacity is the array length.
     */
    private SpriteSheet[] sheets;
    /**
     * Composite frame groups used by keyframes with flag bit 2; while null, such keyframes are not
     * drawn.
     */
    private FrameTable3 table;
    private int count;
    private int capacity;
    private int sequenceCount;
    /**
     * Number of keyframes in each sequence.
     */
    private short[] frameCounts;
    /**
     * Ticks per second for each sequence; zero makes getSequenceDuration return -1.
     */
    private short[] rates;
    /**
     * Ticks in one pass of each sequence; setTime wraps the elapsed tick count by this value and
     * indexes frameLookup with it.
     */
    private short[] tickCounts;
    /**
     * One bit per sequence, set when the sequence loops: sequence i is bit i & 7 of byte i >> 3.
     */
    private byte[] loopBits;
    // Eight shorts per keyframe: element, frame, x, y, two unused, flags, repeat count
    private short[] keyframes;
    /**
     * Offset of each sequence's first keyframe in keyframes, already multiplied by eight.
     */
    private short[] sequenceStarts;
    /**
     * For each tick, the index of the keyframe shown during it, laid out sequence after sequence
     * from lookupStarts.
     */
    private short[] frameLookup;
    private short[] lookupStarts;
    private int reserved;
    /**
     * Bit 31 requests a horizontal flip and bit 30 a vertical flip for every drawn frame.
     */
    private int flags;
    /**
     * Last clock value passed to setTime, kept so setSequence can re-evaluate it against a new
     * sequence.
     */
    private int time;
    private int timeOffset;
    /**
     * Time after which a non-looping sequence holds its last frame; timeOffset plus one pass
     * duration.
     */
    private int endTime;
    private int sequence;
    /**
     * Index of the current keyframe within the current sequence.
     */
    private int frame;

    /**
     * Starts with room for a single element; setCapacity makes room for more.
     */
    AnimationPlayer() {
        this.capacity = 1;
        this.count = 0;
        this.sheets = new SpriteSheet[this.capacity];
    }

    /**
     * Every loaded array is shared with the source, including sheets, so elements added through
     * either instance land in the same array while each keeps its own count. Playback state is not
     * copied: time starts at zero and the source's sequence is restarted with offset zero.
     */
    AnimationPlayer(final AnimationPlayer animationPlayer) {
        this.sheets = animationPlayer.sheets;
        this.table = animationPlayer.table;
        this.count = animationPlayer.count;
        this.capacity = animationPlayer.capacity;
        this.sequenceCount = animationPlayer.sequenceCount;
        this.frameCounts = animationPlayer.frameCounts;
        this.rates = animationPlayer.rates;
        this.tickCounts = animationPlayer.tickCounts;
        this.loopBits = animationPlayer.loopBits;
        this.keyframes = animationPlayer.keyframes;
        this.sequenceStarts = animationPlayer.sequenceStarts;
        this.frameLookup = animationPlayer.frameLookup;
        this.lookupStarts = animationPlayer.lookupStarts;
        this.reserved = animationPlayer.reserved;
        this.flags = animationPlayer.flags;
        this.setSequence(animationPlayer.sequence, 0);
    }

    /**
     * Sizes outside 0 to 42 are ignored; an accepted size discards all loaded elements and starts
     * a new empty array.
     */
    public final void setCapacity(final int count) {
        if (count < 0 || count > 42) {
            return;
        }
        this.sheets = null;
        this.capacity = count;
        this.count = 0;
        this.sheets = new SpriteSheet[this.capacity];
    }

    /**
     * Returns false when imageId is negative, the element array is full, or the element fails to
     * load.
     */
    public final boolean loadElement(final int imageId, final int unused, final int sheetId, final boolean cached) {
        if (imageId < 0) {
            return false;
        }
        if (this.count == this.capacity) {
            return false;
        }
        // The slot is written before the null check; a failed load leaves count unchanged, so the
        // next load reuses that slot.
        this.sheets[this.count] = NumberCodec.loadSheet(imageId, -1, sheetId, cached);
        if (this.sheets[this.count] != null) {
            ++this.count;
            return true;
        }
        return false;
    }

    public final boolean addElement(final SpriteSheet sheet) {
        if (this.count == this.capacity) {
            return false;
        }
        // No null check, so a null sheet takes a slot and fails later when a keyframe draws from
        // it.
        this.sheets[this.count++] = sheet;
        return true;
    }

    public final boolean loadTable(final int id, final boolean cached) {
        if (id < 0) {
            return false;
        }
        // A failed load leaves table null rather than keeping the previous table.
        this.table = NumberCodec.loadFrameTable3(id, cached);
        if (this.table == null) {
            return false;
        }
        return true;
    }

    /**
     * Expects a nonzero marker byte, an ignored int, a short sequence count, then for each
     * sequence two header ints and five ints per keyframe. The first pass sizes the arrays and
     * skips keyframe bodies, reset returns to the mark for a second pass that fills keyframes, and
     * the last loops build the tick lookup. A null stream or a zero marker returns false; I/O
     * errors are rethrown unchecked.
     */
    public final boolean readData(final DataInputStream dataInputStream) {
        try {
            if (dataInputStream == null) {
                return false;
            }
            if (dataInputStream.readByte() == 0) {
                return false;
            }
            dataInputStream.readInt();
            this.sequenceCount = dataInputStream.readShort();
            this.frameCounts = new short[this.sequenceCount];
            this.rates = new short[this.sequenceCount];
            this.tickCounts = new short[this.sequenceCount];
            // Rounds up to whole bytes: 10 sequences need 2 bytes.
            this.loopBits = new byte[(this.sequenceCount >> 3) + ((this.sequenceCount & 7) != 0 ? 1 : 0)];
            this.sequenceStarts = new short[this.sequenceCount];
            dataInputStream.mark(0);
            int n = 0;
            for (int i = 0; i < this.sequenceCount; ++i) {
                int packed;
                // First header int: the high half is ticks per second and the low half the tick
                // count.
                this.rates[i] = SpriteSheet.highHalf(packed = dataInputStream.readInt());
                this.tickCounts[i] = SpriteSheet.lowHalf(packed);
                // Second header int: the high half is the keyframe count, and a nonzero low half
                // marks a looping sequence.
                final short keyframeCount = SpriteSheet.highHalf(packed = dataInputStream.readInt());
                this.frameCounts[i] = keyframeCount;
                int loops;
                if (SpriteSheet.lowHalf(packed) != 0) {
                    loops = 1;
                }
                else {
                    loops = 0;
                }
                if (loops != 0) {
                    this.loopBits[i >> 3] |= (byte)(1 << (i & 0x7));
                }
                else {
                    this.loopBits[i >> 3] &= (byte)(~(1 << (i & 0x7)));
                }
                // Each keyframe takes eight shorts, so sequences of 3 and 2 keyframes start at 0
                // and 24.
                this.sequenceStarts[i] = (short)(n << 3);
                n += keyframeCount;
                // Keyframe bodies are five ints each, read in the second pass.
                dataInputStream.skipBytes(keyframeCount * 20);
            }
            // n now holds the total keyframe count.
            this.keyframes = new short[n << 3];
            dataInputStream.reset();
            for (int j = 0; j < this.sequenceCount; ++j) {
                // Skips the two header ints already read.
                dataInputStream.skipBytes(8);
                for (int k = 0; k < this.frameCounts[j]; ++k) {
                    final int base = this.sequenceStarts[j] + (k << 3);
                    // First int: a nonzero high half marks the keyframe composite (flag bit 2),
                    // and the low half is the sheet index or table group.
                    if (SpriteSheet.highHalf(n = dataInputStream.readInt()) != 0) {
                        this.keyframes[base + 5] = NumberCodec.withBit(this.keyframes[base + 5], 2, true);
                    }
                    this.keyframes[base] = SpriteSheet.lowHalf(n);
                    // The second int holds the frame number and x offset, the third the y offset
                    // and slot 4, the fourth the x and y flip flags as bits 0 and 1, and the fifth
                    // slot 6 and the repeat count.
                    n = dataInputStream.readInt();
                    this.keyframes[base + 1] = SpriteSheet.highHalf(n);
                    this.keyframes[base + 2] = SpriteSheet.lowHalf(n);
                    n = dataInputStream.readInt();
                    this.keyframes[base + 3] = SpriteSheet.highHalf(n);
                    this.keyframes[base + 4] = SpriteSheet.lowHalf(n);
                    n = dataInputStream.readInt();
                    short flag = this.keyframes[base + 5];
                    if (SpriteSheet.highHalf(n) != 0) {
                        flag = NumberCodec.withBit(flag, 0, true);
                    }
                    if (SpriteSheet.lowHalf(n) != 0) {
                        flag = NumberCodec.withBit(flag, 1, true);
                    }
                    this.keyframes[base + 5] = flag;
                    n = dataInputStream.readInt();
                    this.keyframes[base + 6] = SpriteSheet.highHalf(n);
                    this.keyframes[base + 7] = SpriteSheet.lowHalf(n);
                }
            }
            // Each keyframe lasts its repeat count in ticks, or one tick when the count is 0 or 1,
            // so repeats 3, 1 and 0 give 5 ticks.
            int lookupSize = 0;
            this.lookupStarts = new short[this.sequenceCount];
            for (int j = 0; j < this.sequenceCount; ++j) {
                this.lookupStarts[j] = (short)lookupSize;
                int ticks = 0;
                for (int i = 0; i < this.frameCounts[j]; ++i) {
                    final short repeat = this.keyframes[this.sequenceStarts[j] + (i << 3) + 7];
                    if (repeat > 1) {
                        ticks += repeat;
                    }
                    else {
                        ++ticks;
                    }
                }
                lookupSize += ticks;
            }
            // Filled with keyframe indexes, so the repeats 3, 1, 0 above become 0, 0, 0, 1, 2.
            // setTime indexes it with the header tick count, so that count must not exceed this
            // sum.
            this.frameLookup = new short[lookupSize];
            for (int l = 0; l < this.sequenceCount; ++l) {
                final short start = this.lookupStarts[l];
                int slot = 0;
                for (short keyframe = 0; keyframe < this.frameCounts[l]; ++keyframe) {
                    final short repeat = this.keyframes[this.sequenceStarts[l] + (keyframe << 3) + 7];
                    if (repeat > 1) {
                        for (int k = 0; k < repeat; ++k) {
                            this.frameLookup[start + slot] = keyframe;
                            ++slot;
                        }
                    }
                    else {
                        this.frameLookup[start + slot] = keyframe;
                        ++slot;
                    }
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns false without drawing when no valid keyframe is current or a composite keyframe has
     * no table.
     */
    public final boolean draw(final ClipGraphics clipGraphics, final int x, final int y) {
        if (clipGraphics == null || this.sequence < 0 || this.sequence >= this.sequenceCount || this.frame < 0 || this.frame >= this.frameCounts[this.sequence]) {
            return false;
        }
        final int noFlips = 0;
        final short testFlag = this.keyframes[this.sequenceStarts[this.sequence] + (this.frame << 3) + 5];
        int flipsX = noFlips;
        // The keyframe's bit 0 and the player's bit 31 combine as an or: either one flips the
        // frame horizontally, and both together still flip it once.
        if (NumberCodec.hasFlag(testFlag, 0) && (this.flags & Integer.MIN_VALUE) == 0x0) {
            flipsX = (noFlips | Integer.MIN_VALUE);
        }
        else {
            flipsX = noFlips;
            if ((this.flags & Integer.MIN_VALUE) != 0x0) {
                flipsX = (noFlips | Integer.MIN_VALUE);
            }
        }
        int flips;
        // Vertical flip combines keyframe bit 1 and player bit 30 the same way.
        if (NumberCodec.hasFlag(testFlag, 1) && (this.flags & 0x40000000) == 0x0) {
            flips = (flipsX | 0x40000000);
        }
        else {
            flips = flipsX;
            if ((this.flags & 0x40000000) != 0x0) {
                flips = (flipsX | 0x40000000);
            }
        }
        // Keyframe offsets are added without mirroring, while the table anchors below are
        // mirrored.
        final short dx = this.keyframes[this.sequenceStarts[this.sequence] + (this.frame << 3) + 2];
        final short dy = this.keyframes[this.sequenceStarts[this.sequence] + (this.frame << 3) + 3];
        final int index = this.sequenceStarts[this.sequence] + (this.frame << 3);
        // Plain keyframe: one frame of one sheet.
        if (!NumberCodec.hasFlag(this.keyframes[index + 5], 2)) {
            this.sheets[this.keyframes[index]].drawFrameWithFlags(clipGraphics, this.keyframes[index + 1], x + dx, y + dy, flips);
            return true;
        }
        if (this.table == null) {
            return false;
        }
        // Composite keyframe: each part of the table group is drawn at the keyframe offset plus
        // its anchor, with the anchor negated on each flipped axis, so an x anchor of 5 becomes -5
        // under a horizontal flip.
        final short group = this.keyframes[index];
        for (int i = 0; i < this.table.counts[group]; ++i) {
            final int sheet = this.table.getSheet(group, i);
            final int part = this.table.getFrame(group, i);
            final short partFlips = this.table.getFlips(group, i);
            // Parts without their own flip bits use the keyframe's flips as they are.
            if ((partFlips & 0x1) == 0x0 && (partFlips & 0x2) == 0x0) {
                final int anchorX = this.table.getAnchor(group, i, 0) * (((flips & Integer.MIN_VALUE) != 0x0) ? -1 : 1);
                final int anchorY = this.table.getAnchor(group, i, 1);
                this.sheets[sheet].drawFrameWithFlags(clipGraphics, part, x + dx + anchorX, y + dy + anchorY * (((flips & 0x40000000) != 0x0) ? -1 : 1), flips);
            }
            else {
                // A part's own flip and the keyframe's flip cancel per axis: a part with x flip
                // bit 1 is drawn mirrored only when the keyframe is not flipped horizontally, and
                // a part without it only when the keyframe is.
                int flag = 0;
                int shiftX = 0;
                int shiftY = 0;
                final int anchorX = this.table.getAnchor(group, i, 0) * (((flips & Integer.MIN_VALUE) != 0x0) ? -1 : 1);
                final int anchorY = this.table.getAnchor(group, i, 1) * (((flips & 0x40000000) != 0x0) ? -1 : 1);
                if ((partFlips & 0x1) != 0x0 && (flips & Integer.MIN_VALUE) == 0x0) {
                    flag = (0x0 | Integer.MIN_VALUE);
                    if ((flips & Integer.MIN_VALUE) != 0x0) {
                        shiftX = -this.sheets[sheet].getOffsetX(part, flag);
                    }
                }
                else if ((partFlips & 0x1) == 0x0 && (flips & Integer.MIN_VALUE) != 0x0) {
                    flag = (0x0 | Integer.MIN_VALUE);
                }
                if ((partFlips & 0x2) != 0x0 && (flips & 0x40000000) == 0x0) {
                    flag |= 0x40000000;
                    if ((flips & 0x40000000) != 0x0) {
                        shiftY = -this.sheets[sheet].getOffsetY(part, flag);
                    }
                }
                else if ((partFlips & 0x2) == 0x0 && (flips & 0x40000000) != 0x0) {
                    flag |= 0x40000000;
                }
                this.sheets[sheet].drawFrameWithFlags(clipGraphics, part, x + dx + anchorX + shiftX, y + dy + anchorY + shiftY, flag);
            }
        }
        return true;
    }

    /**
     * timeOffset is the time treated as tick zero.
     */
    public final void setSequence(final int sequence, final int timeOffset) {
        // Ignored until readData has run, or for a sequence past the last. With a zero rate the
        // duration is -1, so the end time is the offset minus one. The stored time is then applied
        // again to pick the starting frame.
        if (this.keyframes == null || sequence >= this.sequenceCount) {
            return;
        }
        this.frame = 0;
        this.timeOffset = timeOffset;
        this.endTime = timeOffset + this.getSequenceDuration(sequence);
        this.sequence = sequence;
        this.setTime(this.time);
    }

    /**
     * Same as setSequence with time zero treated as tick zero.
     */
    public final void restart(final int sequence) {
        this.setSequence(sequence, 0);
    }

    /**
     * Returns one pass of the sequence in milliseconds: ticks * 1000 / ticks per second, e.g. 12
     * ticks at 10 per second is 1200. Returns -1 when sequence is out of range, nothing is loaded, or
     * the rate is zero.
     */
    public final int getSequenceDuration(final int sequence) {
        if (this.keyframes != null && sequence < this.sequenceCount) {
            final short rate = this.rates[sequence];
            final short ticks = this.tickCounts[sequence];
            if (rate != 0) {
                // Integer division truncates: 7 ticks at 3 per second gives 2333.
                return ticks * 1000 / rate;
            }
        }
        return -1;
    }

    /**
     * Stores time and picks the current keyframe. Returns false when nothing is loaded, or when a
     * non-looping sequence has passed its end time; in that case the frame stays on the keyframe
     * of the last tick.
     */
    public final boolean setTime(final int time) {
        if (this.sequence < 0 || this.keyframes == null || this.sequence >= this.sequenceCount) {
            return false;
        }
        this.time = time;
        final int elapsed = this.time - this.timeOffset;
        final short rate = this.rates[this.sequence];
        boolean ended;
        if (this.sequence >= 0 && this.sequence < this.sequenceCount) {
            if ((this.loopBits[this.sequence >> 3] & 1 << (this.sequence & 0x7)) != 0x0) {
                ended = false;
            }
            else {
                ended = (this.time > this.endTime);
            }
        }
        else {
            ended = true;
        }
        if (ended) {
            this.frame = this.frameLookup[this.lookupStarts[this.sequence] + this.tickCounts[this.sequence] - 1];
            return false;
        }
        int tick;
        // With 10 ticks per second and 12 ticks, an elapsed time of 1500 gives tick 15 % 12 = 3.
        // An elapsed time of -250 gives -2 by truncation, which wraps to 10. A zero tick count
        // makes the remainder throw ArithmeticException.
        final int wrapped = tick = elapsed * rate / 1000 % this.tickCounts[this.sequence];
        if (wrapped < 0) {
            tick = wrapped + this.tickCounts[this.sequence];
        }
        this.frame = this.frameLookup[this.lookupStarts[this.sequence] + tick];
        return true;
    }

    /**
     * Returns 0 when no valid keyframe is current.
     */
    public final int getWidth() {
        if (this.sequence < 0 || this.sequence >= this.sequenceCount || this.frame < 0 || this.frame >= this.frameCounts[this.sequence]) {
            return 0;
        }
        final int base = this.sequenceStarts[this.sequence] + (this.frame << 3);
        if (!NumberCodec.hasFlag(this.keyframes[base + 5], 2)) {
            // A sheet's sizes array holds width and height pairs per frame.
            return this.sheets[this.keyframes[base]].sizes[this.keyframes[base + 1] << 1];
        }
        // Composite width is the furthest reach among the parts: each part's width plus its entry
        // in the sheet's sources array, with 0 as the floor. Widths 16 and 10 with sources 4 and
        // 20 give 30.
        final short group = this.keyframes[base];
        int extent = 0;
        for (int i = 0; i < this.table.counts[group]; ++i) {
            final int sheet = this.table.getSheet(group, i);
            final int part = this.table.getFrame(group, i);
            final int reach = this.sheets[sheet].sizes[part << 1] + this.sheets[sheet].sources[part << 1];
            if (extent < reach) {
                extent = reach;
            }
        }
        return extent;
    }

    /**
     * Same as getWidth, using the second entry of each pair.
     */
    public final int getHeight() {
        if (this.sequence < 0 || this.sequence >= this.sequenceCount || this.frame < 0 || this.frame >= this.frameCounts[this.sequence]) {
            return 0;
        }
        final int base = this.sequenceStarts[this.sequence] + (this.frame << 3);
        if (!NumberCodec.hasFlag(this.keyframes[base + 5], 2)) {
            return this.sheets[this.keyframes[base]].sizes[(this.keyframes[base + 1] << 1) + 1];
        }
        final short group = this.keyframes[base];
        int extent = 0;
        for (int i = 0; i < this.table.counts[group]; ++i) {
            final int sheet = this.table.getSheet(group, i);
            final int part = this.table.getFrame(group, i);
            final int reach = this.sheets[sheet].sizes[(part << 1) + 1] + this.sheets[sheet].sources[(part << 1) + 1];
            if (extent < reach) {
                extent = reach;
            }
        }
        return extent;
    }

    /**
     * Changes only bit 31 and leaves the vertical flip bit as it is.
     */
    public final void setFlipX(final boolean flip) {
        if (flip) {
            this.flags |= Integer.MIN_VALUE;
        }
        else {
            this.flags &= Integer.MAX_VALUE;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
