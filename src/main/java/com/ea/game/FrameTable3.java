/*
 * Holds composite frame groups read from a stream: each group is a run of parts, and each part
 * names a sheet index, a frame in that sheet, an x,y anchor and flip bits. The parts of all groups
 * are stored back to back in flat parallel arrays, and starts gives each group's first part, so
 * every getter adds a part number to its group's start. readData must succeed before the getters
 * are used, since the arrays are null until then.
 */
package com.ea.game;

import java.io.DataInputStream;

public class FrameTable3
{
    private short[] sheets;
    private short[] frames;
    private short[] anchors;
    private short[] groupAnchors;
    /**
     * Part count of each group; callers bound their part loops with it.
     */
    public short[] counts;
    private short[] flips;
    /**
     * Index of each group's first part in the flat arrays.
     */
    private short[] starts;
    
    /**
     * Returns false for a null stream or a zero marker byte; I/O errors are rethrown unchecked.
     * After the marker and an ignored int come a short group count and, for each group, a short
     * part count, an int anchor and ten bytes per part.
     */
    final boolean readData(final DataInputStream dataInputStream) {
        try {
            if (dataInputStream == null) {
                return false;
            }
            if (dataInputStream.readByte() == 0) {
                return false;
            }
            dataInputStream.readInt();
            final short groupCount = dataInputStream.readShort();
            dataInputStream.mark(0);
            this.starts = new short[groupCount];
            this.counts = new short[groupCount];
            this.groupAnchors = new short[groupCount << 1];
            int i = 0;
            short partTotal = 0;
            while (i < groupCount) {
                final short partCount = dataInputStream.readShort();
                this.counts[i] = partCount;
                dataInputStream.readInt();
                this.starts[i] = partTotal;
                partTotal += partCount;
                // Ten bytes per part: an int for sheet and frame, an int for the anchor and a
                // short of flip bits. Groups of 2 and 3 parts therefore start at 0 and 2.
                dataInputStream.skip(partCount * 10);
                ++i;
            }
            this.sheets = new short[partTotal];
            this.frames = new short[partTotal];
            this.flips = new short[partTotal];
            this.anchors = new short[partTotal << 1];
            // Returns to the mark set after the group count, so the second pass rereads each group
            // from its start.
            dataInputStream.reset();
            for (int j = 0; j < groupCount; ++j) {
                final short partCount = dataInputStream.readShort();
                final short start = this.starts[j];
                this.counts[j] = partCount;
                final int groupAnchor = dataInputStream.readInt();
                this.groupAnchors[j << 1] = SpriteSheet.highHalf(groupAnchor);
                this.groupAnchors[(j << 1) + 1] = SpriteSheet.lowHalf(groupAnchor);
                for (int k = 0; k < partCount; ++k) {
                    final int sheetAndFrame = dataInputStream.readInt();
                    this.sheets[start + k] = SpriteSheet.highHalf(sheetAndFrame);
                    this.frames[start + k] = SpriteSheet.lowHalf(sheetAndFrame);
                    final int anchor = dataInputStream.readInt();
                    // Shift binds looser than addition, so this is (start + k) << 1: part 3's x
                    // anchor is at 6 and its y anchor at 7.
                    this.anchors[start + k << 1] = SpriteSheet.highHalf(anchor);
                    this.anchors[(start + k << 1) + 1] = SpriteSheet.lowHalf(anchor);
                    // Bit 0 asks for a horizontal flip and bit 1 for a vertical one, as
                    // AnimationPlayer.draw reads them.
                    this.flips[start + k] = dataInputStream.readShort();
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    public final int getSheet(final int group, final int part) {
        return this.sheets[this.starts[group] + part];
    }
    
    public final int getFrame(final int group, final int part) {
        return this.frames[this.starts[group] + part];
    }
    
    public final short getFlips(final int group, final int part) {
        return this.flips[this.starts[group] + part];
    }
    
    public final int getAnchor(final int group, final int part, final int axis) {
        // Anchors are x,y pairs, so the part index is doubled and axis selects 0 for x or 1 for y.
        return this.anchors[(this.starts[group] + part << 1) + axis];
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
