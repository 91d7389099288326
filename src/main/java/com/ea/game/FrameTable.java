package com.ea.game;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads and caches per-key frame data (anchors, bounds, instructions)
 * from a binary stream. Supports both anchor-only and anchor+bounds
 * tables; the format tag at the start of the stream selects which.
 */
class FrameTable
{
    // =====================================================================
    //  Constants
    // =====================================================================

    /** Format tag for anchor-only tables. */
    private static final int ANCHOR_TABLE = -1887654146;

    /** Format tag for anchor+bounds tables. */
    private static final int ANCHOR_BOUNDS_TABLE = -2086258752;

    /** Record tags expected before each frame's values. */
    private static final int TYPE_ANCHOR = -1608327954;
    /**
     * Each frame record must start with the tag matching the table format, or the reader for that
     * format returns null for the frame.
     */
    private static final int TYPE_ANCHOR_BOUNDS = 1748295849;

    // =====================================================================
    //  State
    // =====================================================================

    private int format;         // ANCHOR_TABLE or ANCHOR_BOUNDS_TABLE
    private int rowCount;
    private int cachedKey;      // last-looked-up key (cache)
    private int currentRow;

    /** Per-row key arrays: the keys that belong to each row. */
    private int[][] rowData;

    /**
     * Decoded frame data.
     * [rowIndex][slot] = int[] with variable length:
     *   - anchor table:        {type, x, y, instruction, zone}  (5 elements)
     *   - anchor+bounds table:  {type, x, y, ...edges}          (7 elements)
     */
    private int[][][] frames;

    // =====================================================================
    //  Constructor
    // =====================================================================

    /** Prevent no-arg construction. */
    @SuppressWarnings("unused")
    private FrameTable()
    {
    }

    /**
     * Loads frame data from a binary stream.
     */
    public FrameTable(DataInputStream in)
    {
        // -1 marks the cache as empty, since keys read from the stream are unsigned bytes (0..255)
        // and can never equal -1.
        this.cachedKey = -1;
        load(in);
    }

    // =====================================================================
    //  Public API
    // =====================================================================

    /**
     * Returns the anchor (x, y) for a given key.
     */
    public final void getAnchor(int slot, int key, Vector3 outPoint)
    {
        // On an unknown key, outPoint is left untouched, so callers see whatever values it held
        // before the call.
        if (!selectRow(key)) {
            return;
        }

        outPoint.x = frames[currentRow][slot][1];
        outPoint.y = frames[currentRow][slot][2];
    }

    /**
     * Returns the instruction for a given key (anchor-only tables only).
     */
    public final int getInstruction(int slot, int key)
    {
        // Bounds tables store edges at index 3, so reading index 3 there would not give an
        // instruction; the format check guards that.
        if (format != ANCHOR_TABLE || !selectRow(key)) {
            return 0;
        }

        return frames[currentRow][slot][3];
    }

    /**
     * Returns the bounds for a given key (anchor+bounds tables only),
     * mirrored horizontally when {@code attacksPositive} is false.
     */
    public final void getBounds(int slot, int key, boolean attacksPositive, Rect outRect)
    {
        if (format != ANCHOR_BOUNDS_TABLE || !selectRow(key)) {
            return;
        }

        // Index 5 holds anchorY minus the third edge and index 3 holds anchorY minus the first, so
        // height is their difference.
        outRect.y = frames[currentRow][slot][5];
        outRect.height = frames[currentRow][slot][3] - outRect.y;

        if (attacksPositive) {
            outRect.x = frames[currentRow][slot][4];
            outRect.width = frames[currentRow][slot][6] - outRect.x;
        } else {
            // Mirrored about x = 0: the right edge at index 6 becomes the left edge. With left 2
            // and right 10, x becomes -10 and width -(-10 + 2) = 8, the same width as unmirrored.
            outRect.x = -frames[currentRow][slot][6];
            outRect.width = -(outRect.x + frames[currentRow][slot][4]);
        }
    }

    /**
     * Returns the zone of the anchor for a given key (anchor-only tables only).
     */
    public final int getZone(int slot, int key)
    {
        if (format != ANCHOR_TABLE || !selectRow(key)) {
            return 0;
        }

        // In anchor tables slot 4 holds the value derived in load from anchor x and y, not a value
        // read from the stream.
        return frames[currentRow][slot][4];
    }

    // =====================================================================
    //  Internal
    // =====================================================================

    /**
     * Linear scan to find the row containing the given key.
     * Caches the last-found key for the next lookup.
     */
    private boolean selectRow(int key)
    {
        // A hit on the cached key reuses currentRow with no scan. A miss leaves both cachedKey and
        // currentRow as they were.
        if (cachedKey != key) {
            boolean found = false;

            // The first row containing the key wins, so a key listed in several rows always
            // resolves to the earliest one.
            for (int i = 0; i < rowCount && !found; i++) {
                for (int j = 0; j < rowData[i].length && !found; j++) {
                    if (rowData[i][j] == key) {
                        currentRow = i;
                        found = true;
                    }
                }
            }

            if (!found) {
                return false;
            }
            cachedKey = key;
        }

        return true;
    }

    // =====================================================================
    //  Loading
    // =====================================================================

    private void load(DataInputStream stream)
    {
        // Any failure, including a null frame from an unmatched record tag, ends loading silently.
        // Rows not yet read stay null, and a later lookup that reaches them throws.
        try {
            format = NumberCodec.swapBytes(stream.readInt());
            rowCount = NumberCodec.swapBytes(stream.readShort());
            rowData = new int[rowCount][];
            frames = new int[rowCount][][];

            for (int row = 0; row < rowCount; row++) {
                int rowDataSize = NumberCodec.swapBytes(stream.readShort());

                // The row size counts five more than the number of keys, so a size of 8 gives 3
                // keys. A size below 5 throws NegativeArraySizeException, which is swallowed
                // below.
                rowData[row] = new int[rowDataSize - 5];
                frames[row] = new int[5][];

                // Read the keys for this row
                for (int k = 0; k < rowData[row].length; k++) {
                    // Masking with 255 reads each key as unsigned, 0..255.
                    rowData[row][k] = 255 & stream.readByte();
                }

                // Read 5 frames of data for this row
                for (int frame = 0; frame < 5; frame++) {
                    // Every row holds exactly 5 frames, so slot passed to the getters must
                    // be 0..4.
                    if (format == ANCHOR_TABLE) {
                        // If the record tag does not match, getAnchorFrame returns null and the
                        // slot write on the next line throws, ending the load.
                        frames[row][frame] = getAnchorFrame(stream);

                        // Fifth slot is computed from the anchor coordinates
                        frames[row][frame][4] = GameEngine.readTile(frames[row][frame][1], frames[row][frame][2], true);
                    } else {
                        frames[row][frame] = getAnchorBoundsFrame(stream);
                    }
                }
            }
        } catch (IOException e) {
            // Stream format exception - ignore
        } catch (Exception e) {
            // Malformed data - ignore
        }
    }

    /**
     * Reads an anchor-only frame: {@code [type, anchorX, anchorY, instruction]} (5 elements).
     *
     * @param stream the binary data stream
     * @return       frame data, or null if the record tag is not recognized
     */
    private int[] getAnchorFrame(DataInputStream stream) throws IOException
    {
        int[] frame = new int[5];
        // The leading byte is read as signed, so values range from -128 to 127.
        frame[0] = stream.readByte();

        if (NumberCodec.swapBytes(stream.readInt()) != TYPE_ANCHOR) {
            return null;
        }

        // The field order is fixed: x, then y, then instruction. Reordering these reads would misplace
        // every later value in the stream.
        frame[1] = NumberCodec.mul(NumberCodec.swapBytes(stream.readInt()), 0x4E07);
        // y is stored as 499384 minus the decoded value, which flips its direction relative to the
        // stream.
        frame[2] = 499384 - NumberCodec.mul(NumberCodec.swapBytes(stream.readInt()), 0x4E07);
        frame[3] = NumberCodec.mul(NumberCodec.swapBytes(stream.readInt()), 0x4E07);

        return frame;
    }

    /**
     * Reads an anchor+bounds frame: {@code [type, x, y]} followed by four
     * edge values relative to the anchor (7 elements).
     *
     * @return frame data, or null if the record tag is not recognized
     */
    private int[] getAnchorBoundsFrame(DataInputStream stream) throws IOException
    {
        int[] frame = new int[7];
        frame[0] = stream.readByte();

        if (NumberCodec.swapBytes(stream.readInt()) != TYPE_ANCHOR_BOUNDS) {
            return null;
        }

        frame[1] = NumberCodec.mul(NumberCodec.swapBytes(stream.readInt()), 0x4E07);
        frame[2] = 499384 - NumberCodec.mul(NumberCodec.swapBytes(stream.readInt()), 0x4E07);
        // Edges are stored relative to the anchor: indices 3 and 5 are y minus an offset, and 4
        // and 6 are x plus an offset. With anchor (10, 50) and offsets 20, 2, 5, 8, the frame
        // becomes {.., 10, 50, 30, 12, 45, 18}.
        frame[3] = frame[2] - NumberCodec.mul(NumberCodec.swapBytes(stream.readInt()), 0x4E07);
        frame[4] = frame[1] + NumberCodec.mul(NumberCodec.swapBytes(stream.readInt()), 0x4E07);
        frame[5] = frame[2] - NumberCodec.mul(NumberCodec.swapBytes(stream.readInt()), 0x4E07);
        frame[6] = frame[1] + NumberCodec.mul(NumberCodec.swapBytes(stream.readInt()), 0x4E07);

        return frame;
    }
}
