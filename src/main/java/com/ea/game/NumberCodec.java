/*
 * Static toolkit for a MIDP game. It covers 16.16 fixed-point math, small pools of reusable
 * Vector3, Rect and int arrays, and resource loaders that read entries of packed "/<bank>.v" files
 * through openChunk into one shared buffer. It also covers record store saves, key code mapping,
 * and one MMAPI Player that plays sounds held in numbered slots. Call initialize before using the
 * point or rect pools, sound slots or keyMap, and call ensureDataBuffer before any loader. Every
 * loader reads the shared dataBuffer, currentBank, dataOffset and dataLength, so each result must
 * be consumed before the next openChunk call. The single instance exists only to receive player
 * events that count down loops.
 */
package com.ea.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.ImageDecoder;
import unnamed.TextBuffer;

public class NumberCodec implements PlayerListener
{
    /**
     * The one object registered as listener on every Player that playSound creates; set by
     * initialize.
     */
    private static NumberCodec instance;
    /**
     * Stack of free points. pointPoolTop counts how many entries from index 0 are free. The static
     * block sets that count to 20, but the entries stay null until initialize fills them.
     */
    private static Vector3[] pointPool;
    /**
     * Points handed out by pushPoint, kept so popPoints can return them to pointPool in reverse
     * order.
     */
    private static Vector3[] pointStack;
    /**
     * Stack of free rectangles, managed like pointPool. initialize fills the 10 entries.
     */
    private static Rect[] rectPool;
    /**
     * 25 preallocated arrays of 16 ints, lent out by popIntArray and returned by pushIntArray.
     */
    private static int[][] intStack;
    private static int pointPoolTop;
    private static int pointStackTop;
    private static int rectPoolTop;
    private static int intStackTop;
    /**
     * Base time for elapsedMillis. It is set when the class loads and set again by initialize.
     */
    private static long startTime;
    private static Random random;
    private static Hashtable imageCache;
    private static Hashtable animationCache;
    private static Hashtable frameTableCache;
    private static Hashtable spriteSheetCache;
    /**
     * Holds the whole packed file named by currentBank. Every loader reads entries straight out of
     * it.
     */
    private static byte[] dataBuffer;
    /**
     * Work area where composeImage assembles a PNG. Its fixed 26000 bytes bound the size of the
     * composed image.
     */
    private static byte[] decodeBuffer;
    /**
     * Start of the last opened entry in dataBuffer, written by openChunk.
     */
    private static int dataOffset;
    /**
     * 1024-byte holding area for a palette entry while composeImage reopens the image entry.
     */
    private static byte[] copyBuffer;
    /**
     * Bank number whose file is in dataBuffer. -1 means none, so the next openChunk must read from
     * the resource.
     */
    private static int currentBank;
    /**
     * Byte length of the last opened entry, written by openChunk.
     */
    private static int dataLength;
    /**
     * Game clock in milliseconds. It only grows by the capped steps that updateElapsed adds.
     */
    private static int totalElapsed;
    private static int elapsedDelta;
    private static int lastTime;
    /**
     * initialize sets each of its 128 entries to -1.
     */
    private static int[] keyMap;
    private static final String[] mimeTypes;
    /**
     * Checked first by playSound. While false, nothing starts.
     */
    private static boolean soundEnabled;
    /**
     * Raw sound file bytes per slot (63 slots). A null entry marks a free slot.
     */
    private static byte[][] soundData;
    /**
     * Index into mimeTypes for each slot's data, stored by loadSound.
     */
    private static int[] soundTypes;
    /**
     * The only Player. Starting a sound in a different slot closes it and builds a new one.
     */
    private static Player player;
    /**
     * 1 after a successful start, 0 after a stop, a close, a failure, or end of media with no
     * loops left.
     */
    private static int playerState;
    /**
     * Slot whose data the current player was built from, or -1 when there is none.
     */
    private static int currentSound;
    /**
     * Loop count last passed to playSound. playerUpdate decrements it at each end of media, and -1
     * never changes.
     */
    private static int loopsLeft;
    
    /**
     * Takes the array on top of the stack. Popping more than 25 times without pushing drives the
     * index below 0 and throws ArrayIndexOutOfBoundsException.
     */
    public static int[] popIntArray() {
        return NumberCodec.intStack[--NumberCodec.intStackTop];
    }
    
    /**
     * Returns an array to the stack. Pushing when all 25 are present overruns the array and
     * throws.
     */
    public static void pushIntArray(final int[] array) {
        NumberCodec.intStack[NumberCodec.intStackTop++] = array;
    }
    
    public static Vector3 obtainPoint() {
        return obtainPoint(0, 0, 0);
    }
    
    /**
     * Takes a pooled point and overwrites its coordinates. More than 20 points out at once
     * underflows the pool and throws. Each point must be given back once through releasePoint or
     * popPoints.
     */
    public static Vector3 obtainPoint(final int x, final int y, final int z) {
        final Vector3 vector3 = NumberCodec.pointPool[--NumberCodec.pointPoolTop];
        vector3.set(x, y, z);
        return vector3;
    }
    
    /**
     * Puts the point back on the free stack. Releasing one point twice would let two later obtains
     * share it.
     */
    public static void releasePoint(final Vector3 vector3) {
        NumberCodec.pointPool[NumberCodec.pointPoolTop++] = vector3;
    }
    
    /**
     * Obtains a zeroed point and records it on pointStack, so a later popPoints(n) can release it
     * without the caller keeping a reference.
     */
    public static Vector3 pushPoint() {
        NumberCodec.pointStack[NumberCodec.pointStackTop] = obtainPoint(0, 0, 0);
        return NumberCodec.pointStack[NumberCodec.pointStackTop++];
    }
    
    public static Vector3 pushPoint(final int x, final int y, final int z) {
        NumberCodec.pointStack[NumberCodec.pointStackTop] = obtainPoint(x, y, z);
        return NumberCodec.pointStack[NumberCodec.pointStackTop++];
    }
    
    /**
     * Releases the n most recently pushed points, last first. n must not exceed the number still
     * pushed.
     */
    public static void popPoints(final int n) {
        for (int i = 0; i < n; ++i) {
            releasePoint(NumberCodec.pointStack[--NumberCodec.pointStackTop]);
        }
    }
    
    public static Rect obtainRect() {
        // Returns the rectangle as its last user left it, with no reset. Use the four-argument
        // form to get set values.
        return NumberCodec.rectPool[--NumberCodec.rectPoolTop];
    }
    
    public static Rect obtainRect(final int x, final int y, final int width, final int height) {
        // Decrements the top first, so the following line returns the same entry it just set.
        NumberCodec.rectPool[--NumberCodec.rectPoolTop].set(x, y, width, height);
        return NumberCodec.rectPool[NumberCodec.rectPoolTop];
    }
    
    public static void releaseRect(final Rect rect) {
        NumberCodec.rectPool[NumberCodec.rectPoolTop++] = rect;
    }
    
    /**
     * Blends from toward to in 16.16 fixed point as step goes from 0 to total. For example, from =
     * 0, to = 10.0, step = 1.0 and total = 4.0 give 2.5. total must not be 0.
     */
    public static int interpolate(final int from, final int to, final int step, final int total) {
        // Each endpoint is weighted through mul and the sum is rescaled through div. Both steps
        // drop low bits, so the last fixed-point unit can differ from exact arithmetic.
        return div(mul(from, total - step) + mul(to, step), total);
    }
    
    /**
     * Frame reads dataLength bytes from the entry stream. The finally block closes the stream even
     * when the constructor throws.
     */
    private static Frame loadFrame(final int id) {
        DataInputStream openChunk = null;
        try {
            openChunk = openChunk(id);
            return new Frame(openChunk, NumberCodec.dataLength);
        }
        finally {
            closeQuietly(openChunk);
        }
    }
    
    /**
     * Returns null on any exception, including a missing file or a bad id.
     */
    public static int[] loadPalette(final int id) {
        try {
            final DataInputStream openChunk = openChunk(id);
            final byte[] buf = new byte[NumberCodec.dataLength];
            openChunk.read(buf);
            closeQuietly(openChunk);
            int i = 0;
            // Skips 8 leading bytes and ignores 4 trailing ones, taking 3 bytes per colour. A
            // 44-byte entry gives (44 - 12) / 3 = 10 colours from bytes 8 to 37.
            final int[] colours = new int[(buf.length - 12) / 3];
            while (i < colours.length) {
                final int pos = i * 3 + 8;
                // Packs the bytes as R, G, B into an opaque ARGB value. Bytes 0x12 0x34 0x56 give
                // 0xFF123456.
                colours[i] = ((buf[pos + 2] & 0xFF) | (buf[pos + 1] & 0xFF) << 8 | (buf[pos] & 0xFF) << 16 | 0xFF000000);
                ++i;
            }
            return colours;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Must run before obtainPoint, obtainRect, any sound call or keyMap use. Before it runs, the
     * pools hold null entries and soundData is null.
     */
    public static void initialize() {
        NumberCodec.instance = new NumberCodec();
        Runtime.getRuntime();
        for (int i = 0; i < 20; ++i) {
            NumberCodec.pointPool[i] = new Vector3();
        }
        for (int j = 0; j < 10; ++j) {
            NumberCodec.rectPool[j] = new Rect();
        }
        startTime = System.currentTimeMillis();
        // Sound slots are created here, so hasSound or playSound before initialize throws
        // NullPointerException.
        NumberCodec.soundData = new byte[63][];
        NumberCodec.soundTypes = new int[63];
        NumberCodec.playerState = 0;
        NumberCodec.currentSound = -1;
        NumberCodec.loopsLeft = 0;
        NumberCodec.keyMap = new int[128];
        for (int k = 0; k < 128; ++k) {
            NumberCodec.keyMap[k] = -1;
        }
    }
    
    /**
     * An interruption ends the wait early with no signal to the caller.
     */
    public static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {}
    }
    
    /**
     * Null streams are ignored and close failures are swallowed, so loaders can call this in
     * finally blocks unconditionally.
     */
    public static final void closeQuietly(final InputStream inputStream) {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        catch (Exception ex) {}
    }
    
    public static final void closeQuietly(final OutputStream outputStream) {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reverses byte order, e.g. 0x11223344 becomes 0x44332211. loadRgbImage uses it to turn
     * little-endian header fields into values, because DataInputStream reads big-endian.
     */
    public static final int swapBytes(final int n) {
        return (n & 0xFF) << 24 | (n << 8 & 0xFF0000) | (n >> 8 & 0xFF00) | n >>> 24;
    }
    
    /**
     * Swaps the two bytes, e.g. 0x1234 becomes 0x3412.
     */
    public static final short swapBytes(final short n) {
        return (short)((n & 0xFF) << 8 | (n >> 8 & 0xFF));
    }
    
    /**
     * The bounds are inclusive. If min is above max, a value at or below min still returns min.
     */
    public static final int clamp(final int value, final int min, final int max) {
        if (value <= min) {
            return min;
        }
        if (value >= max) {
            return max;
        }
        return value;
    }
    
    public static final int toInt(final int n) {
        return truncInt(n);
    }
    
    // 16.16 fixed point to int, rounding toward zero
    public static final int truncInt(final int n) {
        if (n >= 0) {
            return n >> 16;
        }
        // Adding 0xFFFF before the shift turns flooring into truncation for negatives. -1.5
        // (-98304) becomes -32769 >> 16 = -1, while a plain shift would give -2.
        return (n + 0xFFFF) >> 16;
    }
    
    /**
     * Only integers in -32768 to 32767 survive the shift. Larger magnitudes overflow.
     */
    public static final int toFixed(final int n) {
        return n << 16;
    }
    
    /**
     * For a negative fixed value this is the fraction of its two's-complement form, e.g. -0.25
     * (-16384) gives 49152, not 16384.
     */
    public static final int fractionBits(final int n) {
        return n & 0xFFFF;
    }
    
    public static final int mul(final int n, final int n2) {
        // Multiplies in long to avoid overflow, then drops 16 bits. 1.5 (98304) times 2.0 (131072)
        // gives 196608, which is 3.0.
        return (int)((long)n * (long)n2 >> 16);
    }
    
    public static final int div(final int n, final int n2) {
        // Shifts the dividend up in long before dividing. 1.0 / 4.0 gives 16384, which is 0.25. A
        // zero divisor throws ArithmeticException.
        return (int)(((long)n << 16) / n2);
    }
    
    public static final int sqrt(final int n) {
        // Newton's method with a fixed 8 steps, starting at (n + 1.0) / 2. For n = 4.0 the guesses
        // run 2.5, about 2.05, and on toward 2.0. For n = 0 each step only halves the guess,
        // ending at 128.
        int guess = n + 65536 >> 1;
        for (int i = 0; i < 8; ++i) {
            guess = (guess + div(n, guess) >> 1);
        }
        return guess;
    }
    
    public static final int reciprocal(final int n) {
        // A zero argument throws ArithmeticException through div.
        return div(65536, n);
    }
    
    // Fixed point sine; 411775 is a full turn, 102944 a quarter turn
    public static final int sin(int angle) {
        int sign = 1;
        // Brings the angle into one full turn. Each loop runs once per whole turn outside that
        // range.
        while (angle < 0) {
            angle += 411775;
        }
        while (angle >= 411775) {
            angle -= 411775;
        }
        // Folds the second quadrant onto the first. 150000 becomes 205887 - 150000 = 55887, and
        // the sign stays positive.
        if (angle >= 102944 && angle < 205887) {
            angle = 205887 - angle;
        }
        // The third quadrant is shifted back by a half turn and negated.
        if (angle >= 205887 && angle < 308831) {
            angle -= 205887;
            sign = -1;
        }
        // The fourth quadrant is mirrored to the full turn minus the angle, then negated. After
        // folding, the angle lies in the first quarter turn.
        if (angle >= 308831) {
            angle = 411775 - angle;
            sign = -1;
        }
        // Evaluates a polynomial in the squared angle by nested mul calls, then multiplies by the
        // angle, so the result is odd in the angle.
        final int square = mul(angle, angle);
        int term = mul(-13, square) + 546;
        term = mul(term, square) - 10923;
        return mul(mul(term, square) + 65536, angle) * sign;
    }
    
    public static final int cos(final int angle) {
        // Cosine is sine advanced by a quarter turn.
        return sin(angle + 102944);
    }
    
    // Fixed point angle of the vector (x, y), using a polynomial arctangent
    public static final int angle(final int y, final int x) {
        // Magnitudes of 256 or less (under 0.004) count as zero, which keeps div(y, x) from using
        // a near-zero divisor.
        final int absX = java.lang.Math.abs(x);
        final int absY = java.lang.Math.abs(y);
        int result;
        if (absX > 256) {
            // The ratio y/x feeds the arctangent. For x > 0 the result lies between minus and plus
            // a quarter turn and can be negative. For x < 0 a half turn is added below.
            final int ratio = div(y, x);
            final int square = mul(ratio, ratio);
            int atan;
            if (square == 0) {
                atan = 0;
            }
            else if (ratio < 65536 && ratio > -65536) {
                // A polynomial in the squared ratio, evaluated inner term first, used while |y/x|
                // is below 1.0.
                int term = mul(5041, square) - 5958;
                term = mul(term, square) + 7282;
                term = mul(term, square) - 9362;
                term = mul(term, square) + 13107;
                term = mul(term, square) - 21845;
                atan = mul(mul(term, square) + 65536, ratio);
            }
            else {
                // For |y/x| of 1.0 or more, it uses atan(r) = ±quarter turn - atan(1/r).
                // inverseSquare is 1/r², and dividing the polynomial by -ratio yields -atan(1/r).
                // A ratio of exactly 1.0 takes this branch and lands near an eighth of a turn.
                final int inverseSquare = div(65536, square);
                int term = mul(5041, inverseSquare) - 5958;
                term = mul(term, inverseSquare) + 7282;
                term = mul(term, inverseSquare) - 9362;
                term = mul(term, inverseSquare) + 13107;
                term = mul(term, inverseSquare) - 21845;
                final int minusAtanInverse = div(mul(term, inverseSquare) + 65536, -ratio);
                atan = ((ratio >= 65536) ? (minusAtanInverse + 102944) : (minusAtanInverse - 102944));
            }
            result = atan;
            if (x < 0) {
                result += 205887;
            }
        }
        else if (absY > 256) {
            // x is near zero but y is not, so the result is straight up or straight down.
            result = ((y >= 0) ? 102944 : 308831);
        }
        else if (absX >= absY) {
            // Both parts are near zero, so the larger axis decides. (0, 0) returns 0.
            result = ((x >= 0) ? 0 : 205887);
        }
        else {
            result = ((y >= 0) ? 102944 : 308831);
        }
        return result;
    }
    
    /**
     * Appends the integer part, then separator, then one decimal digit taken from the fraction.
     * For example, 1.5 gives "1", the separator and "5". The decimal part is left out when the
     * fraction is zero.
     */
    public static TextBuffer appendFixed(int value, final int precision, final TextBuffer separator, final TextBuffer out) {
        // A negative value is written as a minus sign and its magnitude.
        if (value < 0) {
            out.append('-');
            value = -value;
        }
        out.append(truncInt(value));
        // digits is fixed at 1, so scale is 10 and the tenths digit is truncated. 0.99 (64880)
        // prints 9, and 1.05 prints "1", the separator and "0".
        if ((value & 0xFFFF) > 0) {
            out.append(separator);
            final int digits = 1;
            int scale = 1;
            if (digits == 0) {
                scale = 1;
            }
            else {
                for (int j = 0; j < digits; ++j) {
                    scale *= 10;
                }
            }
            out.append((value & 0xFFFF) * scale >> 16);
        }
        return out;
    }
    
    public static int dot(final Vector3 vector3, final Vector3 vector4) {
        // Each component product is a fixed-point mul, so the sum is in 16.16 too. Large vectors
        // can overflow the int sum.
        return mul(vector3.x, vector4.x) + mul(vector3.y, vector4.y) + mul(vector3.z, vector4.z);
    }
    
    public static int elapsedMillis() {
        // The long difference is cast to int, which wraps after about 24.8 days of running.
        return (int)(System.currentTimeMillis() - startTime);
    }
    
    /**
     * For positive bound, the result lies in 0 to bound-1. bound must not be zero.
     */
    public static int nextRandom(final int bound) {
        final int nextInt = NumberCodec.random.nextInt();
        // The sign is removed before %, because Java's % keeps the dividend's sign. A negative
        // bound behaves like its magnitude, for the same reason.
        if (nextInt < 0) {
            return -nextInt % bound;
        }
        return nextInt % bound;
    }
    
    public static void seedRandom(final int seed) {
        // The same seed reproduces the same nextRandom sequence.
        NumberCodec.random.setSeed(seed);
    }
    
    public static void collectGarbage() {
        System.gc();
        System.gc();
    }
    
    /**
     * Replaces all four caches with empty maps, so later loads rebuild from the files. Objects
     * still referenced by callers are kept alive. currentBank is left alone, so dataBuffer stays
     * valid.
     */
    public static void clearCaches() {
        NumberCodec.animationCache = null;
        NumberCodec.frameTableCache = null;
        NumberCodec.spriteSheetCache = null;
        NumberCodec.imageCache = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        NumberCodec.animationCache = new Hashtable();
        NumberCodec.frameTableCache = new Hashtable();
        NumberCodec.spriteSheetCache = new Hashtable();
        NumberCodec.imageCache = new Hashtable();
    }
    
    /**
     * Loads an image (composited with a palette when paletteId is not -1) and attaches the sheet
     * data from entry sheetId. With cache set, a cached sheet for sheetId is passed to load and the
     * result replaces it in the cache. The stream is opened only on a cache miss, so load must
     * accept a null stream when given a cached sheet.
     */
    public static SpriteSheet loadSheet(final int imageId, final int paletteId, final int sheetId, final boolean cache) {
        DataInputStream openChunk = null;
        Integer key = null;
        SpriteSheet sheet = null;
        SpriteSheet cachedSheet = null;
        // The image must be loaded before openChunk(sheetId), since image loading reuses the
        // shared buffers.
        final Image image = (paletteId != -1) ? loadComposite(imageId, paletteId, cache) : loadImage(imageId, cache);
        // A failed image ends the load before any sheet entry is opened.
        if (image == null) {
            return null;
        }
        if (image != null) {
            if (sheetId < 0) {
                return null;
            }
            if (cache) {
                key = new Integer(sheetId);
                cachedSheet = (SpriteSheet)NumberCodec.spriteSheetCache.get(key);
            }
            // When cache is off, cachedSheet stays null, so the sheet entry is always read.
            if (cachedSheet == null) {
                openChunk = openChunk(sheetId);
            }
            try {
                sheet = new SpriteSheet();
                if (!sheet.load(openChunk, cachedSheet)) {
                    return null;
                }
                sheet.setImage(image);
                if (cache) {
                    NumberCodec.spriteSheetCache.put(key, sheet);
                }
            }
            finally {
                closeQuietly(openChunk);
            }
        }
        return sheet;
    }
    
    /**
     * The result is never cached or taken from a cache. It returns null if the frame, the sheet
     * entry or the sheet's load fails.
     */
    public static SpriteSheet loadTexturedSheet(final int frameId, final int sheetId, final boolean b) {
        Frame loadFrame = null;
        SpriteSheet textureSheet = null;
        // The frame is read fully before entry sheetId is opened, because both go through the same
        // shared buffer.
        if ((loadFrame = loadFrame(frameId)) != null) {
            if (sheetId < 0) {
                return null;
            }
            final DataInputStream openChunk;
            if ((openChunk = openChunk(sheetId)) != null) {
                try {
                    textureSheet = new SpriteSheet();
                    if (!textureSheet.load(openChunk, null)) {
                        return null;
                    }
                    textureSheet.setTexture(loadFrame);
                }
                finally {
                    closeQuietly(openChunk);
                }
                return textureSheet;
            }
        }
        return textureSheet;
    }
    
    /**
     * With cache set, results are cached by entry id, and later calls return the same object. It
     * returns null for negative ids or failed reads.
     */
    public static AnimationPlayer loadAnimation(final int id, final boolean cache) {
        if (id < 0) {
            return null;
        }
        DataInputStream openChunk = null;
        Integer key = null;
        AnimationPlayer animationPlayer = null;
        if (cache) {
            key = new Integer(id);
            animationPlayer = (AnimationPlayer)NumberCodec.animationCache.get(key);
        }
        // With cache off, each call builds a new player from the file.
        if (animationPlayer == null) {
            animationPlayer = new AnimationPlayer();
            openChunk = openChunk(id);
            try {
                // A null stream returns the new, unread player without caching it, unlike
                // loadFrameTable3, which returns null.
                if (openChunk != null) {
                    if (!animationPlayer.readData(openChunk)) {
                        return null;
                    }
                    if (cache) {
                        NumberCodec.animationCache.put(key, animationPlayer);
                    }
                }
            }
            finally {
                closeQuietly(openChunk);
            }
        }
        return animationPlayer;
    }
    
    /**
     * Same cache-by-id scheme as loadAnimation. Any null stream or failed readData yields null,
     * and nothing is cached then.
     */
    public static FrameTable3 loadFrameTable3(final int id, final boolean cache) {
        if (id < 0) {
            return null;
        }
        DataInputStream openChunk = null;
        Integer key = null;
        FrameTable3 table = null;
        if (cache) {
            key = new Integer(id);
            table = (FrameTable3)NumberCodec.frameTableCache.get(key);
        }
        if (table == null) {
            openChunk = openChunk(id);
            try {
                if (openChunk == null) {
                    return null;
                }
                table = new FrameTable3();
                if (!table.readData(openChunk)) {
                    return null;
                }
                if (cache) {
                    NumberCodec.frameTableCache.put(key, table);
                }
            }
            finally {
                closeQuietly(openChunk);
            }
        }
        return table;
    }
    
    /**
     * Reallocates whenever the size differs, smaller or larger, so the buffer always equals the
     * last requested size. Going from 40000 to 50000 drops the old buffer and its loaded file.
     */
    public static void ensureDataBuffer(final int n) {
        if (NumberCodec.dataBuffer == null || n != NumberCodec.dataBuffer.length) {
            NumberCodec.dataBuffer = new byte[n];
            // A new buffer holds no file yet. Resetting currentBank forces openChunk to reload
            // instead of trusting stale contents.
            NumberCodec.currentBank = -1;
        }
    }
    
    public static void ensureDecodeBuffer(final int n) {
        if (NumberCodec.decodeBuffer == null || 26000 != NumberCodec.decodeBuffer.length) {
            NumberCodec.decodeBuffer = new byte[26000];
        }
    }
    
    // The high bits select the packed file, the low byte the entry inside it
    public static DataInputStream openChunk(final int id) {
        // Resolves an entry id to a stream positioned at that entry's data. The id's high bits
        // pick the file "/<bank>.v" and the low byte picks the directory slot, so one file holds at
        // most 256 entries. The whole file is read into dataBuffer and kept there, so later
        // entries from the same file skip the read. The returned stream and the static dataOffset
        // and dataLength all refer to dataBuffer. They are only valid until the next call that
        // loads a different file, so read the stream before opening another entry.
        try {
            InputStream resourceAsStream = null;
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            final int bank = id >> 8;
            try {
                if (bank != NumberCodec.currentBank) {
                    final String string = "/" + bank + ".v";
                    try {
                        resourceAsStream = NumberCodec.class.getResourceAsStream(string);
                        // Reads until the file ends or the shared buffer is full, so
                        // ensureDataBuffer must already have sized dataBuffer to hold the file.
                        for (int got = 0, r = 0; r >= 0 && got < NumberCodec.dataBuffer.length; got += r) {
                            r = resourceAsStream.read(NumberCodec.dataBuffer, got, NumberCodec.dataBuffer.length - got);
                        }
                    }
                    finally {
                        closeQuietly(resourceAsStream);
                    }
                    NumberCodec.currentBank = bank;
                }
                byteArrayInputStream = new ByteArrayInputStream(NumberCodec.dataBuffer);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // Skips the file's 24-byte header of six ints. Directory slots follow it.
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                final int slot = id & 0xFF;
                // Each directory slot is 16 bytes: entry offset, entry length, and two ints that
                // are not read here.
                final int slotSkip = slot * 16;
                if (slotSkip > 0) {
                    dataInputStream.skipBytes(slotSkip);
                }
                NumberCodec.dataOffset = dataInputStream.readInt();
                NumberCodec.dataLength = dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                // After the slot is read, the stream sits at 24 + 16 × (slot + 1). Skipping the
                // rest lands on dataOffset. For slot 2 with offset 200, the stream is at 72 and
                // skips 128.
                final int remaining = NumberCodec.dataOffset - 24 - 16 * (slot + 1);
                if (remaining > 0) {
                    dataInputStream.skipBytes(remaining);
                }
            }
            finally {
                // Closing a ByteArrayInputStream has no effect, so the returned DataInputStream
                // can still be read.
                closeQuietly(byteArrayInputStream);
            }
            return dataInputStream;
        }
        catch (Throwable thrown) {
            // A missing resource makes read throw NullPointerException, and I/O errors surface
            // unchanged. Both propagate unchecked, and currentBank is not updated in either case.
            throw rethrow(thrown);
        }
    }
    
    /**
     * Copies the entry into a new array, so the bytes survive later openChunk calls that replace
     * dataBuffer.
     */
    public static byte[] readBytes(final int id) {
        try {
            DataInputStream openChunk = null;
            try {
                openChunk = openChunk(id);
                final byte[] buf = new byte[NumberCodec.dataLength];
                openChunk.read(buf);
                return buf;
            }
            finally {
                closeQuietly(openChunk);
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    public static Image loadImage(final int id, final boolean cache) {
        System.gc();
        System.gc();
        Integer key = null;
        Image image = null;
        if (cache) {
            key = new Integer(id);
            image = (Image)NumberCodec.imageCache.get(key);
        }
        if (image == null) {
            // Only the side effects matter: the entry's bounds are left in dataOffset and
            // dataLength.
            openChunk(id);
            // Decodes straight from the shared buffer. The resulting Image does not depend on
            // dataBuffer afterwards.
            image = Image.createImage(NumberCodec.dataBuffer, NumberCodec.dataOffset, NumberCodec.dataLength);
            if (image != null && cache) {
                NumberCodec.imageCache.put(key, image);
            }
        }
        return image;
    }
    
    /**
     * With cache set, imageId 5 and paletteId 3 share the key 0x30005.
     */
    public static Image loadComposite(final int imageId, final int paletteId, final boolean cache) {
        System.gc();
        System.gc();
        Integer key = null;
        Image image = null;
        if (cache) {
            // Image and palette ids are packed into one cache key. This assumes imageId fits in 16
            // bits.
            key = new Integer(paletteId << 16 | imageId);
            image = (Image)NumberCodec.imageCache.get(key);
        }
        if (image == null) {
            try {
                image = composeImage(imageId, paletteId);
            }
            finally {
                closeQuietly((InputStream)null);
                closeQuietly((InputStream)null);
                closeQuietly((InputStream)null);
            }
            if (image != null && cache) {
                NumberCodec.imageCache.put(key, image);
            }
        }
        return image;
    }
    
    /**
     * Every decoded image is stored in imageCache under the plain id, the same key loadImage uses,
     * so both methods return one object for that id.
     */
    public static Image loadRgbImage(final int id, final boolean b) {
        try {
            System.gc();
            System.gc();
            final Integer key = new Integer(id);
            Image image;
            if ((image = (Image)NumberCodec.imageCache.get(key)) == null) {
                final DataInputStream openChunk = openChunk(id);
                // Two header ints are skipped. Width, height and the payload byte count follow,
                // stored little-endian.
                openChunk.readInt();
                openChunk.readInt();
                final int width = swapBytes(openChunk.readInt());
                final int height = swapBytes(openChunk.readInt());
                int remaining = swapBytes(openChunk.readInt());
                final int[] pixels = new int[width * height];
                int pos = 0;
                // Run length encoded ARGB: a positive count repeats one pixel, a negative count lists raw pixels
                while (remaining > 0) {
                    // The count byte is signed, so runs hold at most 127 pixels. A count of 0
                    // takes the raw branch and reads no pixels.
                    final int count = openChunk.readByte();
                    --remaining;
                    if (count > 0) {
                        // The pixel bytes are stored as R, G, B, A. A count of 3 followed by FF 00
                        // 00 80 writes three pixels of 0x80FF0000.
                        final int pixel = ((0 | (openChunk.readByte() & 0xFF) << 16) | (openChunk.readByte() & 0xFF) << 8 | (openChunk.readByte() & 0xFF)) | (openChunk.readByte() & 0xFF) << 24;
                        remaining -= 4;
                        // The decoded pixel total must not exceed width × height, or the pixels
                        // array overflows.
                        for (int i = 0; i < count; ++i) {
                            pixels[pos++] = pixel;
                        }
                    }
                    else {
                        final int rawCount = -count;
                        for (int j = 0; j < rawCount; ++j) {
                            pixels[pos++] = (((0 | (openChunk.readByte() & 0xFF) << 16) | (openChunk.readByte() & 0xFF) << 8 | (openChunk.readByte() & 0xFF)) | (openChunk.readByte() & 0xFF) << 24);
                            remaining -= 4;
                        }
                    }
                }
                // The last argument keeps the decoded alpha channel.
                image = Image.createRGBImage(pixels, width, height, true);
                if (image != null) {
                    NumberCodec.imageCache.put(key, image);
                }
            }
            return image;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    // Builds a PNG from the header of entry imageId, the palette in entry paletteId and the remaining chunks of entry imageId
    private static final Image composeImage(final int imageId, final int paletteId) {
        // The palette entry is copied into copyBuffer first, because the following
        // openChunk(imageId) may load another file over dataBuffer. The palette must fit in
        // copyBuffer's 1024 bytes.
        openChunk(paletteId);
        System.arraycopy(NumberCodec.dataBuffer, NumberCodec.dataOffset, NumberCodec.copyBuffer, 0, NumberCodec.dataLength);
        final int paletteLength = NumberCodec.dataLength;
        openChunk(imageId);
        // The first 33 bytes of the image entry are copied unchanged, and the palette entry's
        // bytes are placed directly after them.
        System.arraycopy(NumberCodec.dataBuffer, NumberCodec.dataOffset, NumberCodec.decodeBuffer, 0, 33);
        int i = NumberCodec.dataOffset + 33;
        System.arraycopy(NumberCodec.copyBuffer, 0, NumberCodec.decodeBuffer, 33, paletteLength);
        int outPos = 33 + paletteLength;
        // Each chunk is read as length, type, data and 4 trailing bytes, then copied in that order
        // to decodeBuffer. The output must fit in its 26000 bytes.
        while (i < NumberCodec.dataOffset + NumberCodec.dataLength) {
            final int length = readInt(NumberCodec.dataBuffer, i);
            i += 4;
            final int type = readInt(NumberCodec.dataBuffer, i);
            i += 4;
            // 1347179589 is the "PLTE" chunk, replaced by the palette copied above
            if (type != 1347179589) {
                final int typePos = writeInt(length, NumberCodec.decodeBuffer, outPos);
                int dataPos = writeInt(type, NumberCodec.decodeBuffer, typePos);
                if (length > 0) {
                    System.arraycopy(NumberCodec.dataBuffer, i, NumberCodec.decodeBuffer, dataPos, length);
                    i += length;
                    dataPos += length;
                }
                outPos = writeInt(readInt(NumberCodec.dataBuffer, i), NumberCodec.decodeBuffer, dataPos);
                i += 4;
                // 1229278788 is the "IEND" chunk
                if (type == 1229278788) {
                    break;
                }
            }
            else {
                // Drops the entry's own palette chunk, both its data and its 4 trailing bytes.
                i += length + 4;
            }
        }
        return ImageDecoder.decode(NumberCodec.decodeBuffer, 0, outPos);
    }
    
    /**
     * Reads four bytes big-endian. Bytes 00 00 01 02 give 258.
     */
    private static int readInt(final byte[] array, final int n) {
        int n2 = 0;
        for (int i = 0; i < 4; ++i) {
            n2 |= (array[n + i] & 0xFF);
            if (i < 3) {
                n2 <<= 8;
            }
        }
        return n2;
    }
    
    private static int writeInt(final int n, final byte[] array, final int n2) {
        for (int i = 0; i < 4; ++i) {
            // Takes byte i from the top of n, writing big-endian. 258 becomes 00 00 01 02. It
            // returns the position after the fourth byte.
            array[n2 + i] = (byte)(n << i * 8 >> 24);
        }
        return n2 + 4;
    }
    
    public static byte[] readRecord(final String name, final int recordId) {
        byte[] record = null;
        RecordStore store = null;
        try {
            // The store is not created here. A missing store or record leaves the result null.
            store = RecordStore.openRecordStore(name, false);
            // Always reads record 1, the slot writeRecord fills.
            record = store.getRecord(1);
        }
        catch (RecordStoreException ex) {}
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2) {}
        }
        return record;
    }
    
    public static int writeRecord(final String name, final int recordId, final byte[] data) {
        int result = -1;
        RecordStore store = null;
        try {
            // Creates the store if needed. It returns -1 when a RecordStoreException occurs.
            store = RecordStore.openRecordStore(name, true);
            try {
                store.setRecord(1, data, 0, data.length);
                result = 1;
            }
            catch (InvalidRecordIDException ex) {
                // The first save has no record 1 yet, so it is added. In a new store that record
                // gets id 1.
                result = store.addRecord(data, 0, data.length);
            }
        }
        catch (RecordStoreException ex2) {}
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException ex3) {}
        }
        return result;
    }
    
    public static boolean recordExists(final String name) {
        boolean exists = false;
        RecordStore store = null;
        try {
            // Opening without creating succeeds only when the store exists.
            store = RecordStore.openRecordStore(name, false);
            exists = true;
        }
        catch (RecordStoreException ex) {}
        finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2) {}
        }
        return exists;
    }
    
    public static void deleteRecord(final String name) {
        try {
            // Removes the whole store. A missing store is ignored.
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException ex) {}
    }
    
    public static int getElapsed() {
        return NumberCodec.totalElapsed;
    }
    
    public static void updateElapsed() {
        // Measures from the previous call, not from startTime. lastTime moves only when time has
        // advanced.
        final int now = elapsedMillis();
        int delta = now - NumberCodec.lastTime;
        if (delta > 0) {
            NumberCodec.lastTime = now;
        }
        else {
            delta = 0;
        }
        // Each step is capped at 200 ms, so a long pause advances the clock by 200 only. With 350
        // ms since the last call, elapsedDelta is 200 and totalElapsed grows by 200.
        NumberCodec.elapsedDelta = (delta > 200) ? 200 : delta;
        NumberCodec.totalElapsed += NumberCodec.elapsedDelta;
    }
    
    // Returns two key codes packed as high and low 16 bits
    static int mapKey(final int keyCode) {
        int n = 0;
        int n2 = 0;
        try {
            // Resources.instance must be a Canvas. An invalid key code makes getGameAction throw,
            // and the catch below then leaves both codes at 0.
            final int gameAction = ((Canvas)Resources.instance).getGameAction(keyCode);
            switch (gameAction) {
                case Canvas.UP: {
                    n2 = 15;
                    n = 2;
                    break;
                }
                case Canvas.LEFT: {
                    n2 = 13;
                    n = 4;
                    break;
                }
                case Canvas.RIGHT: {
                    n2 = 14;
                    n = 5;
                    break;
                }
                case Canvas.DOWN: {
                    n2 = 16;
                    n = 3;
                    break;
                }
                case Canvas.FIRE: {
                    n2 = 30;
                    n = 1;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        catch (IllegalArgumentException ex) {}
        // Keypad keys are checked after the game action and override it. KEY_NUM2 gives (3 << 16)
        // | 2. A key matching neither switch returns 0.
        switch (keyCode) {
            case Canvas.KEY_NUM1: {
                n2 = 2;
                n = 6;
                break;
            }
            case Canvas.KEY_NUM2: {
                n2 = 3;
                n = 2;
                break;
            }
            case Canvas.KEY_NUM3: {
                n2 = 4;
                n = 7;
                break;
            }
            case Canvas.KEY_NUM4: {
                n2 = 5;
                n = 4;
                break;
            }
            case Canvas.KEY_NUM5: {
                n2 = 6;
                n = 1;
                break;
            }
            case Canvas.KEY_NUM6: {
                n2 = 7;
                n = 5;
                break;
            }
            case Canvas.KEY_NUM7: {
                n2 = 8;
                n = 8;
                break;
            }
            case Canvas.KEY_NUM8: {
                n2 = 9;
                n = 3;
                break;
            }
            case Canvas.KEY_NUM9: {
                n2 = 10;
                n = 9;
                break;
            }
            case Canvas.KEY_NUM0: {
                n2 = 1;
                n = 12;
                break;
            }
            case Canvas.KEY_STAR: {
                n2 = 11;
                n = 10;
                break;
            }
            case Canvas.KEY_POUND: {
                n2 = 12;
                n = 11;
                break;
            }
            default: {
                // Some device-specific negative key codes get their own pairs. Any other negative
                // code keeps what the game action set.
                if (keyCode == -6) {
                    n2 = 17;
                    n = 15;
                    break;
                }
                if (keyCode == -7) {
                    n2 = 18;
                    n = 16;
                    break;
                }
                if (keyCode == -8 || keyCode == -8) {
                    n2 = 21;
                    n = 13;
                    break;
                }
                if (keyCode == -5) {
                    n2 = 20;
                    n = 14;
                    break;
                }
                break;
            }
        }
        return n2 << 16 | n;
    }
    
    public static int setBit(final int value, final int bit, final boolean set) {
        // Clears the bit, then ORs it back when set is true. setBit(0b1010, 1, false) gives
        // 0b1000.
        return (value & ~(1 << bit)) | (set ? (1 << bit) : 0);
    }
    
    public static short withBit(final short value, final int bit, final boolean set) {
        return (short)((value & ~(1 << bit)) | (set ? (1 << bit) : 0));
    }
    
    public static boolean hasBit(final int value, final int bit) {
        return (value & 1 << bit) != 0x0;
    }
    
    public static boolean hasFlag(final short value, final int bit) {
        return (value & 1 << bit) != 0x0;
    }
    
    public static void trimToWidth(final TextBuffer textBuffer, final int maxWidth, final ResourceLoader font) {
        int length = textBuffer.length();
        // Each pass keeps the length but moves "..." one character left. "Hello" becomes "He...",
        // then "H...", then "...". Below 3 characters the buffer is left unchanged until length
        // counts down to 0.
        while (font.measure(textBuffer) > maxWidth && length > 0) {
            if (length >= 3) {
                textBuffer.setLength(length - 3);
                textBuffer.append("...");
            }
            --length;
        }
    }
    
    public static boolean isSoundEnabled() {
        return NumberCodec.soundEnabled;
    }
    
    public void playerUpdate(final Player player, final String event, final Object eventData) {
        // At end of media, loopsLeft 0 marks playback stopped. A positive count is decremented,
        // and -1 (endless) stays as it is.
        if (event == PlayerListener.END_OF_MEDIA) {
            if (NumberCodec.loopsLeft == 0) {
                NumberCodec.playerState = 0;
                return;
            }
            if (NumberCodec.loopsLeft > 0) {
                --NumberCodec.loopsLeft;
            }
        }
    }
    
    public static boolean isPlaying(final int slot) {
        // Stays true from start until a stop, a close, or the end of media with no loops left.
        return NumberCodec.playerState == 1 && slot == NumberCodec.currentSound;
    }
    
    /**
     * slot must be in 0 to 62 and empty. type indexes mimeTypes, so it must be 0 to 6.
     */
    public static boolean loadSound(final int id, final int slot, final int type) {
        // An occupied slot, or one outside 0 to 62, returns false without reading anything.
        if (slot >= 0 && slot < 63 && NumberCodec.soundData[slot] == null) {
            try {
                // readBytes may rethrow an undeclared IOException
                if (false) {
                    throw (IOException)null;
                }
                NumberCodec.soundData[slot] = readBytes(id);
                NumberCodec.soundTypes[slot] = type;
                return true;
            }
            catch (IOException ex) {
                return false;
            }
        }
        return false;
    }
    
    public static boolean hasSound(final int slot) {
        // The slot must be in 0 to 62, or the array access throws.
        return NumberCodec.soundData[slot] != null;
    }
    
    public static void playSound(final int slot, int loopCount) {
        if (!NumberCodec.soundEnabled) {
            return;
        }
        if (slot == -1) {
            return;
        }
        if (NumberCodec.soundData[slot] == null) {
            return;
        }
        // A different slot replaces the player: the old one is closed, and a new one is built from
        // the stored bytes, realized and set to full volume.
        if (NumberCodec.currentSound != slot) {
            NumberCodec.currentSound = -1;
            NumberCodec.playerState = 0;
            if (NumberCodec.currentSound != slot && NumberCodec.playerState == 0) {
                try {
                    if (NumberCodec.player != null) {
                        NumberCodec.player.close();
                        NumberCodec.player = null;
                    }
                }
                catch (Exception ex) {}
                ByteArrayInputStream byteArrayInputStream = null;
                try {
                    byteArrayInputStream = new ByteArrayInputStream(NumberCodec.soundData[slot]);
                    NumberCodec.player = Manager.createPlayer(byteArrayInputStream, NumberCodec.mimeTypes[NumberCodec.soundTypes[slot]]);
                    NumberCodec.player.addPlayerListener(NumberCodec.instance);
                    NumberCodec.player.realize();
                    final VolumeControl volumeControl = (VolumeControl)NumberCodec.player.getControl("javax.microedition.media.control.VolumeControl");
                    if (volumeControl != null) {
                        volumeControl.setLevel(100);
                    }
                    NumberCodec.currentSound = slot;
                }
                catch (Exception ex2) {
                    NumberCodec.currentSound = -1;
                    NumberCodec.playerState = 0;
                    if (NumberCodec.player != null) {
                        NumberCodec.player.close();
                        NumberCodec.player = null;
                    }
                }
                finally {
                    closeQuietly(byteArrayInputStream);
                }
            }
        }
        else {
            // Replaying the current slot keeps the player. It stops and rewinds to time 0, falling
            // back to 1 if 0 is rejected.
            try {
                NumberCodec.player.stop();
            }
            catch (Exception ex3) {}
            try {
                NumberCodec.player.setMediaTime(0L);
            }
            catch (Exception ex4) {
                try {
                    NumberCodec.player.setMediaTime(1L);
                }
                catch (Exception ex5) {}
            }
        }
        try {
            NumberCodec.loopsLeft = loopCount;
            // The player gets one more than loopCount, so 0 plays once and 2 plays three times. -1
            // is passed unchanged as endless looping.
            if (loopCount != -1) {
                ++loopCount;
            }
            NumberCodec.player.setLoopCount(loopCount);
            NumberCodec.player.start();
            NumberCodec.playerState = 1;
        }
        catch (Exception ex6) {
            NumberCodec.currentSound = -1;
            NumberCodec.playerState = 0;
            if (NumberCodec.player != null) {
                NumberCodec.player.close();
                NumberCodec.player = null;
            }
        }
    }
    
    public static void stopSound() {
        stopPlayback();
    }
    
    public static void stopIfCurrent(final int slot) {
        if (NumberCodec.currentSound == slot) {
            stopPlayback();
        }
    }
    
    /**
     * Stops but keeps the player, so the same slot can restart by rewinding. If stop throws,
     * currentSound and playerState are left as they were.
     */
    public static void stopPlayback() {
        try {
            if (NumberCodec.player != null) {
                NumberCodec.player.stop();
                NumberCodec.currentSound = -1;
                NumberCodec.playerState = 0;
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * The finally block clears the player and state even when close throws.
     */
    private static void closePlayer() {
        try {
            if (NumberCodec.player != null) {
                NumberCodec.player.close();
            }
        }
        catch (Exception ex) {}
        finally {
            NumberCodec.currentSound = -1;
            NumberCodec.playerState = 0;
            NumberCodec.player = null;
        }
    }
    
    /**
     * Closes the player first, then empties all 63 slots so loadSound can refill them.
     */
    public static void releaseSounds() {
        closePlayer();
        for (int i = 0; i < 63; ++i) {
            NumberCodec.soundData[i] = null;
        }
    }
    
    public static void unloadSound(final int slot) {
        // Closes the player only when it was built from this slot. A player built from another
        // slot keeps running.
        if (NumberCodec.soundData[slot] == null) {
            return;
        }
        if (NumberCodec.currentSound == slot) {
            closePlayer();
        }
        NumberCodec.soundData[slot] = null;
    }
    
    /**
     * Disabling stops the current sound. Enabling does not resume it.
     */
    public static void setSoundEnabled(final boolean soundEnabled) {
        if (!soundEnabled) {
            stopPlayback();
        }
        NumberCodec.soundEnabled = soundEnabled;
    }
    
    public static boolean isSoundEnabledNow() {
        return NumberCodec.soundEnabled;
    }
    
    // Draws the digits of the text as sprite frames, advancing by each frame's width
    public static void drawChars(final ClipGraphics clipGraphics, final SpriteSheet spriteSheet, final TextBuffer textBuffer, int x, final int y) {
        if (textBuffer == null) {
            return;
        }
        for (int length = textBuffer.length(), i = 0; i < length; ++i) {
            // Each character maps to frame (char - '0'), so "305" draws frames 3, 0 and 5.
            // Characters outside 0 to 9 pass other indexes to drawFrame.
            final int digit = textBuffer.charAt(i) - 48;
            spriteSheet.drawFrame(clipGraphics, digit, x, y);
            x += spriteSheet.getWidth(digit);
        }
    }
    
    /**
     * Copies at most maxLength characters. When the source was longer and ellipsis is set, the
     * last kept character becomes '.', so maxLength must be at least 1.
     */
    public static void copyTruncated(final TextBuffer source, final TextBuffer dest, final int maxLength, final boolean ellipsis) {
        dest.setLength(0);
        // Sizes dest to the shorter of source and maxLength. Source "abcdef", maxLength 4 and
        // ellipsis set give "abc.".
        dest.setLength((source.length() > maxLength) ? maxLength : source.length());
        for (int i = 0; i < dest.length(); ++i) {
            if (i >= maxLength) {
                break;
            }
            dest.setCharAt(i, source.charAt(i));
        }
        if (source.length() > maxLength && ellipsis) {
            dest.setCharAt(maxLength - 1, '.');
        }
    }
    
    // Rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to T is unchecked, so the original throwable passes through unchanged. Callers
        // write "throw rethrow(e)" so the compiler sees that the method ends there.
        throw (T)thrown;
    }
    
    static {
        // The pools start with their tops at full, counting null entries as free until initialize
        // creates the objects. intStack's arrays are allocated here, so popIntArray works before
        // initialize.
        NumberCodec.pointPool = new Vector3[20];
        NumberCodec.pointStack = new Vector3[20];
        NumberCodec.rectPool = new Rect[10];
        NumberCodec.intStack = new int[25][16];
        NumberCodec.pointPoolTop = 20;
        NumberCodec.pointStackTop = 0;
        NumberCodec.rectPoolTop = 10;
        NumberCodec.intStackTop = 25;
        NumberCodec.random = new Random(System.currentTimeMillis());
        NumberCodec.imageCache = new Hashtable();
        NumberCodec.animationCache = new Hashtable();
        NumberCodec.frameTableCache = new Hashtable();
        NumberCodec.spriteSheetCache = new Hashtable();
        NumberCodec.copyBuffer = new byte[1024];
        NumberCodec.currentBank = -1;
        NumberCodec.keyMap = new int[128];
        // soundTypes values select these MIME types by index when playSound builds a player.
        mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/mpeg", "audio/vnd.qcelp", "audio/amr", "", "" };
    }
}
