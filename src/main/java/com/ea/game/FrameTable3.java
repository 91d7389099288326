package com.ea.game;

import java.io.DataInputStream;

public class FrameTable3
{
    private short[] offsetsX;
    private short[] offsetsY;
    private short[] anchors;
    private short[] groupAnchors;
    public short[] counts;
    private short[] durations;
    private short[] starts;
    
    /**
     * Format: a nonzero byte, an int, a group count, then per group a count, an anchor int and
     * ten-byte parts. Returns false on null or a leading zero.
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
            final short n = 0;
            final short short1 = dataInputStream.readShort();
            // First pass sizes the flat arrays; reset then re-reads the groups to fill them.
            dataInputStream.mark(0);
            this.starts = new short[short1];
            this.counts = new short[short1];
            this.groupAnchors = new short[short1 << 1];
            int i = 0;
            short n2 = n;
            while (i < short1) {
                final short short2 = dataInputStream.readShort();
                this.counts[i] = short2;
                dataInputStream.readInt();
                // starts[i] is the index of group i's first part in the flat arrays.
                this.starts[i] = n2;
                n2 += short2;
                // Each part is two ints and a short, ten bytes.
                dataInputStream.skip(short2 * 10);
                ++i;
            }
            this.offsetsX = new short[n2];
            this.offsetsY = new short[n2];
            this.durations = new short[n2];
            this.anchors = new short[n2 << 1];
            dataInputStream.reset();
            for (int j = 0; j < short1; ++j) {
                final short short3 = dataInputStream.readShort();
                final short n3 = this.starts[j];
                this.counts[j] = short3;
                final int int1 = dataInputStream.readInt();
                this.groupAnchors[j << 1] = SpriteSheet.highHalf(int1);
                this.groupAnchors[(j << 1) + 1] = SpriteSheet.lowHalf(int1);
                for (int k = 0; k < short3; ++k) {
                    final int n4 = dataInputStream.readInt();
                    this.offsetsX[n3 + k] = SpriteSheet.highHalf(n4);
                    this.offsetsY[n3 + k] = SpriteSheet.lowHalf(n4);
                    final int n5 = dataInputStream.readInt();
                    this.anchors[n3 + k << 1] = SpriteSheet.highHalf(n5);
                    this.anchors[(n3 + k << 1) + 1] = SpriteSheet.lowHalf(n5);
                    this.durations[n3 + k] = dataInputStream.readShort();
                }
            }
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    public final int getOffsetX(final int n, final int n2) {
        return this.offsetsX[this.starts[n] + n2];
    }
    
    public final int getOffsetY(final int n, final int n2) {
        return this.offsetsY[this.starts[n] + n2];
    }
    
    public final short getDuration(final int n, final int n2) {
        return this.durations[this.starts[n] + n2];
    }
    
    public final int getAnchor(final int n, final int n2, final int n3) {
        // Anchors are x,y pairs, so the part index is doubled and n3 selects 0 for x or 1 for y.
        return this.anchors[(this.starts[n] + n2 << 1) + n3];
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
