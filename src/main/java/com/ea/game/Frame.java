package com.ea.game;

import java.io.DataInputStream;

public class Frame {
    public int width;
    public int height;
    public byte[] rleData;
    public int[] palette;
    private int rows;
    public int[] rowOffsets;

    public Frame() {
    }

    public Frame(DataInputStream stream, int length) {
        this.load(stream, length, null);
    }

    /**
     * A null palette is ignored and the current one stays.
     */
    public final void setPalette(int[] palette) {
        if (palette != null) {
            this.palette = palette;
        }
    }

    private void load(DataInputStream stream, int length, int[] unused) {
        try {
            stream.skip(2L);
            // The header fields are 16-bit little-endian.
            this.width = stream.readUnsignedByte() | (stream.readUnsignedByte() << 8);
            this.height = stream.readUnsignedByte() | (stream.readUnsignedByte() << 8);
            this.rows = stream.readUnsignedByte() | (stream.readUnsignedByte() << 8);
            this.palette = null;
            int headerSize = 6 + (2 + (this.rows << 2));
            this.rowOffsets = new int[this.height];
            // rleData holds length - headerSize bytes, where headerSize is 8 bytes plus 4 per row.
            // One spare byte is allocated beyond that.
            this.rleData = new byte[length - headerSize + 1];
            for (int index = 0; index < length - headerSize; ++index) {
                this.rleData[index] = (byte) stream.readUnsignedByte();
            }

            // Run-length rows: high bit set means a repeated run, otherwise literal bytes follow
            int pos = 0;
            // rowOffsets[r] is the byte position in rleData where row r starts.
            // A height of 0 fails here, and the error is rethrown as is.
            this.rowOffsets[0] = 0;
            int row = 1;
            while (row < this.height) {
                int covered = 0;
                while (covered < this.width) {
                    byte code = this.rleData[pos];
                    // The low 7 bits plus one give the pixels covered. A run takes 2 bytes; a
                    // literal takes code + 2 bytes. For example, 0x83 and 0x03 both cover 4
                    // pixels, using 2 and 5 bytes.
                    covered += (code & 127) + 1;
                    if ((code & 128) != 0) {
                        pos += 2;
                    } else {
                        pos += code + 2;
                    }
                }
                this.rowOffsets[row] = pos;
                ++row;
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it. The return type only
     * lets callers write "throw".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
