package com.ea.game;

import java.io.DataInputStream;

public class AnimationPlayer {
    private SpriteSheet[] frames;
    private FrameTable3 table;
    private int count;
    private int capacity;
    private int sequenceCount;
    private short[] frameCounts;
    private short[] durations;
    private short[] totalDurations;
    private byte[] flipBits;
    // Eight shorts per keyframe: element, frame, x, y, two unused, flags, repeat count
    private short[] keyframes;
    private short[] sequenceStarts;
    private short[] frameLookup;
    private short[] lookupStarts;
    private int reserved;
    private int flags;
    private int time;
    private int timeOffset;
    private int endTime;
    private int sequence;
    private int frame;

    AnimationPlayer() {
        this.capacity = 1;
        this.count = 0;
        this.frames = new SpriteSheet[this.capacity];
    }

    /**
     * Shares the loaded data arrays with the source rather than copying them; only the playback
     * state is per player.
     */
    AnimationPlayer(final AnimationPlayer animationPlayer) {
        this.frames = animationPlayer.frames;
        this.table = animationPlayer.table;
        this.count = animationPlayer.count;
        this.capacity = animationPlayer.capacity;
        this.sequenceCount = animationPlayer.sequenceCount;
        this.frameCounts = animationPlayer.frameCounts;
        this.durations = animationPlayer.durations;
        this.totalDurations = animationPlayer.totalDurations;
        this.flipBits = animationPlayer.flipBits;
        this.keyframes = animationPlayer.keyframes;
        this.sequenceStarts = animationPlayer.sequenceStarts;
        this.frameLookup = animationPlayer.frameLookup;
        this.lookupStarts = animationPlayer.lookupStarts;
        this.reserved = animationPlayer.reserved;
        this.flags = animationPlayer.flags;
        this.setSequence(animationPlayer.sequence, 0);
    }

    /**
     * Counts outside 0..42 are ignored; a valid count drops all elements added so far.
     */
    public final void setCapacity(final int count) {
        if (count < 0 || count > 42) {
            return;
        }
        this.frames = null;
        this.capacity = count;
        this.count = 0;
        this.frames = new SpriteSheet[this.capacity];
    }

    /**
     * Returns false when n is negative, the element array is full, or the element fails to load.
     */
    public final boolean loadElement(final int n, final int n2, final int n3, final boolean b) {
        if (n < 0) {
            return false;
        }
        if (this.count == this.capacity) {
            return false;
        }
        this.frames[this.count] = NumberCodec.loadSheet(n, -1, n3, b);
        if (this.frames[this.count] != null) {
            ++this.count;
            return true;
        }
        return false;
    }

    public final boolean addElement(final SpriteSheet sheet) {
        if (this.count == this.capacity) {
            return false;
        }
        this.frames[this.count++] = sheet;
        return true;
    }

    public final boolean loadTable(final int n, final boolean b) {
        if (n < 0) {
            return false;
        }
        this.table = NumberCodec.loadFrameTable3(n, b);
        if (this.table == null) {
            return false;
        }
        return true;
    }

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
            this.durations = new short[this.sequenceCount];
            this.totalDurations = new short[this.sequenceCount];
            // One bit per sequence, rounded up to whole bytes; e.g. 10 sequences need 2 bytes.
            this.flipBits = new byte[(this.sequenceCount >> 3) + ((this.sequenceCount & 7) != 0 ? 1 : 0)];
            this.sequenceStarts = new short[this.sequenceCount];
            // The stream is read twice: the first pass only sizes the arrays, then reset returns
            // here to fill them.
            dataInputStream.mark(0);
            int n = 0;
            for (int i = 0; i < this.sequenceCount; ++i) {
                int n2;
                final short highHalf = SpriteSheet.highHalf(n2 = dataInputStream.readInt());
                this.durations[i] = highHalf;
                this.totalDurations[i] = SpriteSheet.lowHalf(n2);
                final short highHalf2 = SpriteSheet.highHalf(n2 = dataInputStream.readInt());
                this.frameCounts[i] = highHalf2;
                int n3;
                if (SpriteSheet.lowHalf(n2) != 0) {
                    n3 = 1;
                }
                else {
                    n3 = 0;
                }
                if (n3 != 0) {
                    final byte[] flipBits = this.flipBits;
                    final int n4 = i >> 3;
                    final int n5 = i & 0x7;
                    flipBits[n4] |= (byte)(1 << n5);
                }
                else {
                    final byte[] flipBits2 = this.flipBits;
                    final int n6 = i >> 3;
                    final int n7 = i & 0x7;
                    flipBits2[n6] &= (byte)(~(1 << n7));
                }
                // Offsets are in shorts, eight per keyframe, so sequence i starts at eight times
                // the keyframes before it.
                this.sequenceStarts[i] = (short)(n << 3);
                n += highHalf2;
                // Each keyframe record is five ints, 20 bytes, skipped on the sizing pass.
                dataInputStream.skipBytes(highHalf2 * 20);
            }
            this.keyframes = new short[n << 3];
            dataInputStream.reset();
            for (int j = 0; j < this.sequenceCount; ++j) {
                // Skips the two per-sequence ints already read in the first pass.
                dataInputStream.skipBytes(8);
                for (int k = 0; k < this.frameCounts[j]; ++k) {
                    final int n8 = this.sequenceStarts[j] + (k << 3);
                    // A nonzero high half marks the element index as a table group rather than a
                    // single sheet (flag bit 2).
                    if (SpriteSheet.highHalf(n = dataInputStream.readInt()) != 0) {
                        this.keyframes[n8 + 5] = NumberCodec.withBit(this.keyframes[n8 + 5], 2, true);
                    }
                    this.keyframes[n8] = SpriteSheet.lowHalf(n);
                    n = dataInputStream.readInt();
                    this.keyframes[n8 + 1] = SpriteSheet.highHalf(n);
                    this.keyframes[n8 + 2] = SpriteSheet.lowHalf(n);
                    n = dataInputStream.readInt();
                    this.keyframes[n8 + 3] = SpriteSheet.highHalf(n);
                    this.keyframes[n8 + 4] = SpriteSheet.lowHalf(n);
                    n = dataInputStream.readInt();
                    short flag = this.keyframes[n8 + 5];
                    if (SpriteSheet.highHalf(n) != 0) {
                        flag = NumberCodec.withBit(flag, 0, true);
                    }
                    if (SpriteSheet.lowHalf(n) != 0) {
                        flag = NumberCodec.withBit(flag, 1, true);
                    }
                    this.keyframes[n8 + 5] = flag;
                    n = dataInputStream.readInt();
                    this.keyframes[n8 + 6] = SpriteSheet.highHalf(n);
                    this.keyframes[n8 + 7] = SpriteSheet.lowHalf(n);
                }
            }
            // The lookup table holds one entry per tick: a keyframe with a repeat count above 1
            // fills that many slots, any other count fills one.
            int n10 = 0;
            this.lookupStarts = new short[this.sequenceCount];
            for (int j = 0; j < this.sequenceCount; ++j) {
                this.lookupStarts[j] = (short)n10;
                int n2 = 0;
                for (int i = 0; i < this.frameCounts[j]; ++i) {
                    final short n11 = this.keyframes[this.sequenceStarts[j] + (i << 3) + 7];
                    if (n11 > 1) {
                        n2 += n11;
                    }
                    else {
                        ++n2;
                    }
                }
                n10 += n2;
            }
            // frameLookup maps a tick index within a sequence to its keyframe, so setTime needs no
            // search.
            this.frameLookup = new short[n10];
            for (int l = 0; l < this.sequenceCount; ++l) {
                final short n12 = this.lookupStarts[l];
                int n13 = 0;
                for (short n14 = 0; n14 < this.frameCounts[l]; ++n14) {
                    final short n15 = this.keyframes[this.sequenceStarts[l] + (n14 << 3) + 7];
                    if (n15 > 1) {
                        for (int n16 = 0; n16 < n15; ++n16) {
                            this.frameLookup[n12 + n13] = n14;
                            ++n13;
                        }
                    }
                    else {
                        this.frameLookup[n12 + n13] = n14;
                        ++n13;
                    }
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final boolean draw(final ClipGraphics clipGraphics, final int n, final int n2) {
        // Returns false and draws nothing unless a valid sequence and frame are selected.
        if (clipGraphics == null || this.sequence < 0 || this.sequence >= this.sequenceCount || this.frame < 0 || this.frame >= this.frameCounts[this.sequence]) {
            return false;
        }
        final int n3 = 0;
        final short testFlag = this.keyframes[this.sequenceStarts[this.sequence] + (this.frame << 3) + 5];
        int n4 = n3;
        // The player's horizontal flip takes priority; otherwise the keyframe's own flip bit
        // applies. Either way the result is the OR of both.
        if (NumberCodec.hasFlag(testFlag, 0) && (this.flags & Integer.MIN_VALUE) == 0x0) {
            n4 = (n3 | Integer.MIN_VALUE);
        }
        else {
            n4 = n3;
            if ((this.flags & Integer.MIN_VALUE) != 0x0) {
                n4 = (n3 | Integer.MIN_VALUE);
            }
        }
        int n5;
        if (NumberCodec.hasFlag(testFlag, 1) && (this.flags & 0x40000000) == 0x0) {
            n5 = (n4 | 0x40000000);
        }
        else {
            n5 = n4;
            if ((this.flags & 0x40000000) != 0x0) {
                n5 = (n4 | 0x40000000);
            }
        }
        final int n6 = n5;
        final short n7 = this.keyframes[this.sequenceStarts[this.sequence] + (this.frame << 3) + 2];
        final short n8 = this.keyframes[this.sequenceStarts[this.sequence] + (this.frame << 3) + 3];
        final int index = this.sequenceStarts[this.sequence] + (this.frame << 3);
        // Without flag bit 2 the keyframe names one sheet and frame; with it, the element is a
        // table group whose parts are drawn in turn.
        if (!NumberCodec.hasFlag(this.keyframes[index + 5], 2)) {
            this.frames[this.keyframes[index]].drawFrameWithFlags(clipGraphics, this.keyframes[index + 1], n + n7, n2 + n8, n6);
            return true;
        }
        if (this.table == null) {
            return false;
        }
        final short n9 = this.keyframes[index];
        // Each part's anchor is mirrored when the whole is flipped, so parts keep their places
        // around the origin.
        for (int i = 0; i < this.table.counts[n9]; ++i) {
            final int offsetX = this.table.getOffsetX(n9, i);
            final int offsetY = this.table.getOffsetY(n9, i);
            final short duration = this.table.getDuration(n9, i);
            // Duration bits 0 and 1 are per-part flips, which are XORed with the keyframe's flips
            // below.
            if ((duration & 0x1) == 0x0 && (duration & 0x2) == 0x0) {
                final int n10 = this.table.getAnchor(n9, i, 0) * (((n6 & Integer.MIN_VALUE) != 0x0) ? -1 : 1);
                final int n11 = this.table.getAnchor(n9, i, 1);
                this.frames[offsetX].drawFrameWithFlags(clipGraphics, offsetY, n + n7 + n10, n2 + n8 + n11 * (((n6 & 0x40000000) != 0x0) ? -1 : 1), n6);
            }
            else {
                int flag = 0;
                int offsetX2 = 0;
                int n12 = 0;
                final int n10 = this.table.getAnchor(n9, i, 0) * (((n6 & Integer.MIN_VALUE) != 0x0) ? -1 : 1);
                final int n11 = this.table.getAnchor(n9, i, 1) * (((n6 & 0x40000000) != 0x0) ? -1 : 1);
                if ((duration & 0x1) != 0x0 && (n6 & Integer.MIN_VALUE) == 0x0) {
                    flag = (0x0 | Integer.MIN_VALUE);
                    if ((n6 & Integer.MIN_VALUE) != 0x0) {
                        offsetX2 = -this.frames[offsetX].getOffsetX(offsetY, flag);
                    }
                }
                else if ((duration & 0x1) == 0x0 && (n6 & Integer.MIN_VALUE) != 0x0) {
                    flag = (0x0 | Integer.MIN_VALUE);
                }
                if ((duration & 0x2) != 0x0 && (n6 & 0x40000000) == 0x0) {
                    flag |= 0x40000000;
                    if ((n6 & 0x40000000) != 0x0) {
                        n12 = -this.frames[offsetX].getOffsetY(offsetY, flag);
                    }
                }
                else if ((duration & 0x2) == 0x0 && (n6 & 0x40000000) != 0x0) {
                    flag |= 0x40000000;
                }
                this.frames[offsetX].drawFrameWithFlags(clipGraphics, offsetY, n + n7 + n10 + offsetX2, n2 + n8 + n11 + n12, flag);
            }
        }
        return true;
    }

    /**
     * The first argument is the sequence index; timeOffset is the time treated as tick zero.
     */
    public final void setSequence(final int endTime, final int timeOffset) {
        if (this.keyframes == null || endTime >= this.sequenceCount) {
            return;
        }
        this.frame = 0;
        this.timeOffset = timeOffset;
        // endTime is one full pass of the sequence after timeOffset; it is negative-based if the
        // sequence has no rate.
        this.endTime = timeOffset + this.getFrameDuration(endTime);
        this.sequence = endTime;
        // Re-evaluates the frame at the current time under the new sequence.
        this.setTime(this.time);
    }

    public final void restart(final int n) {
        this.setSequence(n, 0);
    }

    /**
     * Returns one pass of sequence n in milliseconds: ticks * 1000 / ticks per second, e.g. 12
     * ticks at 10 per second is 1200. Returns -1 when n is out of range, nothing is loaded, or the
     * rate is zero.
     */
    public final int getFrameDuration(final int n) {
        if (this.keyframes != null && n < this.sequenceCount) {
            final short n2 = this.durations[n];
            final short n3 = this.totalDurations[n];
            if (n2 != 0) {
                return n3 * 1000 / n2;
            }
        }
        return -1;
    }

    public final boolean setTime(final int n) {
        if (this.sequence < 0 || this.keyframes == null || this.sequence >= this.sequenceCount) {
            return false;
        }
        this.time = n;
        final int n2 = this.time - this.timeOffset;
        final short n3 = this.durations[this.sequence];
        boolean b;
        if (this.sequence >= 0 && this.sequence < this.sequenceCount) {
            // A set bit marks a looping sequence, which never ends; otherwise playback stops once
            // time passes endTime.
            if ((this.flipBits[this.sequence >> 3] & 1 << (this.sequence & 0x7)) != 0x0) {
                b = false;
            }
            else {
                b = (this.time > this.endTime);
            }
        }
        else {
            b = true;
        }
        if (b) {
            // A one-shot sequence past its end holds the last lookup entry, the final frame of
            // playback.
            this.frame = this.frameLookup[this.lookupStarts[this.sequence] + this.totalDurations[this.sequence] - 1];
            return false;
        }
        int n5;
        // Elapsed milliseconds become a tick index, wrapped to the sequence length; e.g. 1500 ms
        // at 10 per second with 12 ticks gives 15 % 12 = 3.
        final int n4 = n5 = n2 * n3 / 1000 % this.totalDurations[this.sequence];
        // Java's % keeps the dividend's sign, so a time before timeOffset gives a negative
        // remainder that is shifted back into range.
        if (n4 < 0) {
            n5 = n4 + this.totalDurations[this.sequence];
        }
        this.frame = this.frameLookup[this.lookupStarts[this.sequence] + n5];
        return true;
    }

    public final int getWidth() {
        if (this.sequence < 0 || this.sequence >= this.sequenceCount || this.frame < 0 || this.frame >= this.frameCounts[this.sequence]) {
            return 0;
        }
        final int n = this.sequenceStarts[this.sequence] + (this.frame << 3);
        if (!NumberCodec.hasFlag(this.keyframes[n + 5], 2)) {
            // A sheet's sizes array holds width and height pairs per frame.
            return this.frames[this.keyframes[n]].sizes[this.keyframes[n + 1] << 1];
        }
        final short n2 = this.keyframes[n];
        int n3 = 0;
        // For a group, the size is the furthest extent reached by any part.
        for (int i = 0; i < this.table.counts[n2]; ++i) {
            final int offsetX = this.table.getOffsetX(n2, i);
            final int offsetY = this.table.getOffsetY(n2, i);
            final int n4 = this.frames[offsetX].sizes[offsetY << 1] + this.frames[offsetX].sources[offsetY << 1];
            if (n3 < n4) {
                n3 = n4;
            }
        }
        return n3;
    }

    public final int getHeight() {
        if (this.sequence < 0 || this.sequence >= this.sequenceCount || this.frame < 0 || this.frame >= this.frameCounts[this.sequence]) {
            return 0;
        }
        final int n = this.sequenceStarts[this.sequence] + (this.frame << 3);
        if (!NumberCodec.hasFlag(this.keyframes[n + 5], 2)) {
            return this.frames[this.keyframes[n]].sizes[(this.keyframes[n + 1] << 1) + 1];
        }
        final short n2 = this.keyframes[n];
        int n3 = 0;
        for (int i = 0; i < this.table.counts[n2]; ++i) {
            final int offsetX = this.table.getOffsetX(n2, i);
            final int offsetY = this.table.getOffsetY(n2, i);
            final int n4 = this.frames[offsetX].sizes[(offsetY << 1) + 1] + this.frames[offsetX].sources[(offsetY << 1) + 1];
            if (n3 < n4) {
                n3 = n4;
            }
        }
        return n3;
    }

    /**
     * The sign bit of flags is the player-wide horizontal flip used by draw.
     */
    public final void setFlipX(final boolean b) {
        if (b) {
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
