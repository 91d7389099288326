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
import javax.microedition.media.Controllable;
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
    private static NumberCodec instance;
    private static Vector3[] pointPool;
    private static Vector3[] pointStack;
    private static Rect[] rectPool;
    private static int[][] intStack;
    private static int pointPoolTop;
    private static int pointStackTop;
    private static int rectPoolTop;
    private static int intStackTop;
    private static long startTime;
    private static Random random;
    private static Hashtable imageCache;
    private static Hashtable resourceCache;
    private static Hashtable frameTableCache;
    private static Hashtable spriteSheetCache;
    private static byte[] dataBuffer;
    private static byte[] decodeBuffer;
    private static int dataOffset;
    private static byte[] copyBuffer;
    private static int currentChunk;
    private static int dataLength;
    private static int totalElapsed;
    private static int elapsedDelta;
    private static int lastTime;
    private static int[] keyMap;
    private static final String[] mimeTypes;
    private static boolean soundEnabled;
    private static byte[][] soundData;
    private static int[] soundTypes;
    private static Player player;
    private static int playerState;
    private static int currentSound;
    private static int loopsLeft;
    
    /**
     * The int arrays form a LIFO stack of 25 arrays of 16 ints. Callers must push back exactly
     * what they popped. Popping more than 25 without pushing throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] popIntArray() {
        return NumberCodec.intStack[--NumberCodec.intStackTop];
    }
    
    public static void pushIntArray(final int[] array) {
        NumberCodec.intStack[NumberCodec.intStackTop++] = array;
    }
    
    /**
     * The point pool holds 20 Vector3 objects. Each obtain must be matched by a release, or the
     * pool runs dry and throws.
     */
    public static Vector3 obtainPoint() {
        return obtainPoint(0, 0, 0);
    }
    
    public static Vector3 obtainPoint(final int set, final int set2, final int set3) {
        final Vector3 vector3 = NumberCodec.pointPool[--NumberCodec.pointPoolTop];
        vector3.set(set, set2, set3);
        return vector3;
    }
    
    public static void releasePoint(final Vector3 vector3) {
        NumberCodec.pointPool[NumberCodec.pointPoolTop++] = vector3;
    }
    
    /**
     * The point comes from the pool and is also recorded on pointStack, so popPoints can release a
     * batch in reverse order.
     */
    public static Vector3 pushPoint() {
        NumberCodec.pointStack[NumberCodec.pointStackTop] = obtainPoint(0, 0, 0);
        return NumberCodec.pointStack[NumberCodec.pointStackTop++];
    }
    
    public static Vector3 pushPoint(final int set, final int set2, final int set3) {
        NumberCodec.pointStack[NumberCodec.pointStackTop] = obtainPoint(set, set2, set3);
        return NumberCodec.pointStack[NumberCodec.pointStackTop++];
    }
    
    /**
     * Releases the last n points pushed. n must not exceed the number currently pushed.
     */
    public static void popPoints(final int n) {
        for (int i = 0; i < n; ++i) {
            releasePoint(NumberCodec.pointStack[--NumberCodec.pointStackTop]);
        }
    }
    
    /**
     * The rect pool holds 10 entries. The returned rect keeps whatever values it last had.
     */
    public static Rect obtainRect() {
        return NumberCodec.rectPool[--NumberCodec.rectPoolTop];
    }
    
    public static Rect obtainRect(final int n, final int n2, final int n3, final int n4) {
        NumberCodec.rectPool[--NumberCodec.rectPoolTop].set(n, n2, n3, n4);
        return NumberCodec.rectPool[NumberCodec.rectPoolTop];
    }
    
    public static void releaseRect(final Rect rect) {
        NumberCodec.rectPool[NumberCodec.rectPoolTop++] = rect;
    }
    
    /**
     * Blends n toward n2 in 16.16 fixed point as n3 goes from 0 to n4. For example, n = 0, n2 =
     * 10.0, n3 = 1.0 and n4 = 4.0 give 2.5. n4 must not be 0.
     */
    public static int interpolate(final int n, final int n2, final int n3, final int n4) {
        return div(mul(n, n4 - n3) + mul(n2, n3), n4);
    }
    
    private static Frame loadFrame(final int n) {
        DataInputStream openChunk = null;
        try {
            openChunk = openChunk(n);
            return new Frame(openChunk, NumberCodec.dataLength);
        }
        finally {
            closeQuietly(openChunk);
        }
    }
    
    /**
     * Reads a PNG-style palette chunk into opaque ARGB colours. It returns null on any failure.
     */
    public static int[] loadPalette(final int n) {
        try {
            final DataInputStream openChunk = openChunk(n);
            final byte[] buf = new byte[NumberCodec.dataLength];
            openChunk.read(buf);
            closeQuietly(openChunk);
            int i = 0;
            // The 12 bytes skipped are the chunk's 8-byte length and type plus its 4-byte CRC. For
            // example, a 780-byte entry gives 256 colours.
            final int[] array = new int[(buf.length - 12) / 3];
            while (i < array.length) {
                final int n2 = i * 3 + 8;
                // Colours are stored as R, G, B. Alpha is forced to 0xFF.
                array[i] = ((buf[n2 + 2] & 0xFF) | (buf[n2 + 1] & 0xFF) << 8 | (buf[n2] & 0xFF) << 16 | 0xFF000000);
                ++i;
            }
            return array;
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Must run before any pool, sound or key function is used, because it fills the pools and
     * allocates the sound tables.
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
    
    public static void sleep(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex) {}
    }
    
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
    
    public static final int swapBytes(final int n) {
        return (n & 0xFF) << 24 | (n << 8 & 0xFF0000) | (n >> 8 & 0xFF00) | n >>> 24;
    }
    
    public static final short swapBytes(final short n) {
        return (short)((n & 0xFF) << 8 | (n >> 8 & 0xFF));
    }
    
    public static final int clamp(final int n, final int n2, final int n3) {
        if (n <= n2) {
            return n2;
        }
        if (n >= n3) {
            return n3;
        }
        return n;
    }
    
    public static final int toInt(final int n) {
        return truncInt(n);
    }
    
    // 16.16 fixed point to int, rounding toward zero
    public static final int truncInt(final int n) {
        if (n >= 0) {
            return n >> 16;
        }
        return (n + 0xFFFF) >> 16;
    }
    
    public static final int toFixed(final int n) {
        return n << 16;
    }
    
    public static final int fractionBits(final int n) {
        return n & 0xFFFF;
    }
    
    /**
     * The product is computed in a long so values up to about ±32768.0 do not overflow before the
     * shift. For example, 2.0 * 1.5 = 131072 * 98304 >> 16 = 196608 (3.0).
     */
    public static final int mul(final int n, final int n2) {
        return (int)((long)n * (long)n2 >> 16);
    }
    
    /**
     * The dividend is widened before the shift to keep the fractional bits. A zero divisor throws
     * ArithmeticException.
     */
    public static final int div(final int n, final int n2) {
        return (int)(((long)n << 16) / n2);
    }
    
    /**
     * Uses eight Newton steps starting from (n + 1.0) / 2. For example, sqrt(4.0) converges to
     * about 131072 (2.0). Accuracy drops for very large inputs, where eight steps are not enough.
     */
    public static final int sqrt(final int n) {
        int n2 = n + 65536 >> 1;
        for (int i = 0; i < 8; ++i) {
            n2 = (n2 + div(n, n2) >> 1);
        }
        return n2;
    }
    
    public static final int reciprocal(final int n) {
        return div(65536, n);
    }
    
    // Fixed point sine; 411775 is a full turn, 102944 a quarter turn
    public static final int sin(int n) {
        // Folding into the first quadrant keeps the Taylor polynomial accurate. Large inputs cost
        // one loop pass per full turn.
        int n2 = 1;
        while (n < 0) {
            n += 411775;
        }
        while (n >= 411775) {
            n -= 411775;
        }
        if (n >= 102944 && n < 205887) {
            n = 205887 - n;
        }
        if (n >= 205887 && n < 308831) {
            n -= 205887;
            n2 = -1;
        }
        if (n >= 308831) {
            n = 411775 - n;
            n2 = -1;
        }
        final int n3 = mul(n, n);
        // The constants are the 16.16 forms of 1/5040, 1/120 and 1/6, giving x(1 - x²/6 + x⁴/120 -
        // x⁶/5040).
        int n4 = mul(-13, n3) + 546;
        n4 = mul(n4, n3) - 10923;
        return mul(mul(n4, n3) + 65536, n) * n2;
    }
    
    public static final int cos(final int n) {
        return sin(n + 102944);
    }
    
    // Fixed point angle of the vector (n2, n), using a polynomial arctangent
    public static final int angle(final int n, final int n2) {
        final int abs = java.lang.Math.abs(n2);
        final int abs2 = java.lang.Math.abs(n);
        int result;
        // Below 1/256 (256 raw), x is treated as zero. This avoids a division that would overflow,
        // and the direction is then taken from the signs alone.
        if (abs > 256) {
            final int div = div(n, n2);
            final int mul = mul(div, div);
            int n3;
            if (mul == 0) {
                n3 = 0;
            }
            else if (div < 65536 && div > -65536) {
                // The arctangent series uses 16.16 coefficients for 1/13 down to 1/3. It is only
                // accurate when |y/x| < 1.
                int n5 = mul(5041, mul) - 5958;
                n5 = mul(n5, mul) + 7282;
                n5 = mul(n5, mul) - 9362;
                n5 = mul(n5, mul) + 13107;
                n5 = mul(n5, mul) - 21845;
                n3 = mul(mul(n5, mul) + 65536, div);
            }
            else {
                // For |y/x| >= 1 it uses atan(r) = ±quarter turn - atan(1/r), so the series still
                // sees an argument below 1.
                final int div2 = div(65536, mul);
                int n5 = mul(5041, div2) - 5958;
                n5 = mul(n5, div2) + 7282;
                n5 = mul(n5, div2) - 9362;
                n5 = mul(n5, div2) + 13107;
                n5 = mul(n5, div2) - 21845;
                final int n4 = div(mul(n5, div2) + 65536, -div);
                n3 = ((div >= 65536) ? (n4 + 102944) : (n4 - 102944));
            }
            result = n3;
            // Adding a half turn moves the result into the left half plane. Results are not
            // wrapped into 0 to a full turn, so some angles come out negative.
            if (n2 < 0) {
                result += 205887;
            }
        }
        else if (abs2 > 256) {
            result = ((n >= 0) ? 102944 : 308831);
        }
        else if (abs >= abs2) {
            result = ((n2 >= 0) ? 0 : 205887);
        }
        else {
            result = ((n >= 0) ? 102944 : 308831);
        }
        return result;
    }
    
    /**
     * Appends the integer part, then textBuffer as a separator, then one decimal digit taken from
     * the fraction. For example, 1.5 gives "1", the separator and "5". The decimal part is left
     * out when the fraction is zero.
     */
    public static TextBuffer appendFixed(int n, final int n2, final TextBuffer textBuffer, final TextBuffer textBuffer2) {
        // A negative value is written as a minus sign and its magnitude.
        if (n < 0) {
            textBuffer2.append('-');
            n = -n;
        }
        textBuffer2.append(truncInt(n));
        if ((n & 0xFFFF) > 0) {
            textBuffer2.append(textBuffer);
            final int digits = 1;
            int n3 = 1;
            if (digits == 0) {
                n3 = 1;
            }
            else {
                for (int j = 0; j < digits; ++j) {
                    n3 *= 10;
                }
            }
            textBuffer2.append((n & 0xFFFF) * n3 >> 16);
        }
        return textBuffer2;
    }
    
    public static int dot(final Vector3 vector3, final Vector3 vector4) {
        return mul(vector3.x, vector4.x) + mul(vector3.y, vector4.y) + mul(vector3.z, vector4.z);
    }
    
    public static int elapsedMillis() {
        return (int)(System.currentTimeMillis() - startTime);
    }
    
    /**
     * For positive n, the result lies in 0 to n-1. n must not be zero.
     */
    public static int nextRandom(final int n) {
        final int nextInt = NumberCodec.random.nextInt();
        if (nextInt < 0) {
            return -nextInt % n;
        }
        return nextInt % n;
    }
    
    public static void seedRandom(final int seed) {
        NumberCodec.random.setSeed(seed);
    }
    
    public static void collectGarbage() {
        System.gc();
        System.gc();
    }
    
    /**
     * References are dropped before collecting, so the cached objects can actually be freed.
     */
    public static void clearCaches() {
        NumberCodec.resourceCache = null;
        NumberCodec.frameTableCache = null;
        NumberCodec.spriteSheetCache = null;
        NumberCodec.imageCache = null;
        System.gc();
        System.gc();
        System.gc();
        System.gc();
        NumberCodec.resourceCache = new Hashtable();
        NumberCodec.frameTableCache = new Hashtable();
        NumberCodec.spriteSheetCache = new Hashtable();
        NumberCodec.imageCache = new Hashtable();
    }
    
    /**
     * Loads an image (composited with a palette when n2 is not -1) and attaches the sheet data
     * from entry n3. With b set, a cached sheet for n3 is passed to load and the result replaces
     * it in the cache. The stream is opened only on a cache miss, so load must accept a null
     * stream when given a cached sheet.
     */
    public static SpriteSheet loadSheet(final int n, final int n2, final int n3, final boolean b) {
        DataInputStream openChunk = null;
        Integer n4 = null;
        SpriteSheet textureSheet = null;
        SpriteSheet cachedSheet = null;
        // The image must be loaded before openChunk(n3), since image loading reuses the shared
        // buffers.
        final Image image = (n2 != -1) ? loadComposite(n, n2, b) : loadImage(n, b);
        if (image == null) {
            return null;
        }
        if (image != null) {
            if (n3 < 0) {
                return null;
            }
            if (b) {
                n4 = new Integer(n3);
                cachedSheet = (SpriteSheet)NumberCodec.spriteSheetCache.get(n4);
            }
            if (cachedSheet == null) {
                openChunk = openChunk(n3);
            }
            try {
                textureSheet = new SpriteSheet();
                if (!textureSheet.load(openChunk, cachedSheet)) {
                    return null;
                }
                textureSheet.setImage(image);
                if (b) {
                    NumberCodec.spriteSheetCache.put(n4, textureSheet);
                }
            }
            finally {
                closeQuietly(openChunk);
            }
        }
        return textureSheet;
    }
    
    public static SpriteSheet loadTexturedSheet(final int n, final int n2, final boolean b) {
        Frame loadFrame = null;
        SpriteSheet textureSheet = null;
        // The frame is read fully before entry n2 is opened, because both go through the same
        // shared buffer.
        if ((loadFrame = loadFrame(n)) != null) {
            if (n2 < 0) {
                return null;
            }
            final DataInputStream openChunk;
            if ((openChunk = openChunk(n2)) != null) {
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
     * With b set, results are cached by entry id, and later calls return the same object. It
     * returns null for negative ids or failed reads.
     */
    public static AnimationPlayer loadFrameTable(final int n, final boolean b) {
        if (n < 0) {
            return null;
        }
        DataInputStream openChunk = null;
        Integer n2 = null;
        AnimationPlayer animationPlayer = null;
        if (b) {
            n2 = new Integer(n);
            animationPlayer = (AnimationPlayer)NumberCodec.resourceCache.get(n2);
        }
        if (animationPlayer == null) {
            animationPlayer = new AnimationPlayer();
            openChunk = openChunk(n);
            try {
                if (openChunk != null) {
                    if (!animationPlayer.readData(openChunk)) {
                        return null;
                    }
                    if (b) {
                        NumberCodec.resourceCache.put(n2, animationPlayer);
                    }
                }
            }
            finally {
                closeQuietly(openChunk);
            }
        }
        return animationPlayer;
    }
    
    public static FrameTable3 loadFrameTable3(final int n, final boolean b) {
        if (n < 0) {
            return null;
        }
        DataInputStream openChunk = null;
        Integer n2 = null;
        FrameTable3 set = null;
        if (b) {
            n2 = new Integer(n);
            set = (FrameTable3)NumberCodec.frameTableCache.get(n2);
        }
        if (set == null) {
            openChunk = openChunk(n);
            try {
                if (openChunk == null) {
                    return null;
                }
                set = new FrameTable3();
                if (!set.readData(openChunk)) {
                    return null;
                }
                if (b) {
                    NumberCodec.frameTableCache.put(n2, set);
                }
            }
            finally {
                closeQuietly(openChunk);
            }
        }
        return set;
    }
    
    public static void ensureDataBuffer(final int n) {
        if (NumberCodec.dataBuffer == null || n != NumberCodec.dataBuffer.length) {
            NumberCodec.dataBuffer = new byte[n];
            // A new buffer holds no file yet. Resetting currentChunk forces openChunk to reload
            // instead of trusting stale contents.
            NumberCodec.currentChunk = -1;
        }
    }
    
    /**
     * The size is always 26000, whatever is passed in. composeImage writes whole PNG images into
     * this buffer, so they must fit in 26000 bytes.
     */
    public static void ensureDecodeBuffer(final int n) {
        if (NumberCodec.decodeBuffer == null || 26000 != NumberCodec.decodeBuffer.length) {
            NumberCodec.decodeBuffer = new byte[26000];
        }
    }
    
    // The high bits select the packed file, the low byte the entry inside it
    public static DataInputStream openChunk(final int n) {
        // Resolves an entry id to a stream positioned at that entry's data. The id's high bits
        // pick the file "/<n>.v" and the low byte picks the directory slot, so one file holds at
        // most 256 entries. The whole file is read into dataBuffer and kept there, so later
        // entries from the same file skip the read. The returned stream and the static dataOffset
        // and dataLength all refer to dataBuffer. They are only valid until the next call that
        // loads a different file, so read the stream before opening another entry.
        try {
            InputStream resourceAsStream = null;
            ByteArrayInputStream byteArrayInputStream = null;
            DataInputStream dataInputStream = null;
            final int n2 = n >> 8;
            try {
                if (n2 != NumberCodec.currentChunk) {
                    final String string = "/" + n2 + ".v";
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
                    // The file number is recorded only after the read succeeds. If the read
                    // throws, the next call tries again.
                    NumberCodec.currentChunk = n2;
                }
                byteArrayInputStream = new ByteArrayInputStream(NumberCodec.dataBuffer);
                dataInputStream = new DataInputStream(byteArrayInputStream);
                // The six ints are a 24-byte file header. They are skipped unread.
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                final int n3 = n & 0xFF;
                // Each directory slot is 16 bytes: offset, length and two ints that are ignored.
                // For slot 2 this skips 32 bytes, so the slot starts at byte 56.
                final int n4 = n3 * 16;
                if (n4 > 0) {
                    dataInputStream.skipBytes(n4);
                }
                NumberCodec.dataOffset = dataInputStream.readInt();
                NumberCodec.dataLength = dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                // The stream now stands at 24 + 16 * (slot + 1), and dataOffset counts from the
                // start of the file. For slot 2 with offset 200, that is 200 - 72 = 128 bytes
                // still to skip.
                final int n5 = NumberCodec.dataOffset - 24 - 16 * (n3 + 1);
                if (n5 > 0) {
                    dataInputStream.skipBytes(n5);
                }
            }
            finally {
                // Closing a ByteArrayInputStream has no effect, so the returned DataInputStream
                // stays readable.
                closeQuietly(byteArrayInputStream);
            }
            return dataInputStream;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    public static byte[] readBytes(final int n) {
        try {
            DataInputStream openChunk = null;
            try {
                openChunk = openChunk(n);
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
    
    /**
     * The image is decoded straight from dataBuffer at the entry's offset, so no copy is made.
     */
    public static Image loadImage(final int n, final boolean b) {
        System.gc();
        System.gc();
        Integer n2 = null;
        Image image = null;
        if (b) {
            n2 = new Integer(n);
            image = (Image)NumberCodec.imageCache.get(n2);
        }
        if (image == null) {
            openChunk(n);
            image = Image.createImage(NumberCodec.dataBuffer, NumberCodec.dataOffset, NumberCodec.dataLength);
            if (image != null && b) {
                NumberCodec.imageCache.put(n2, image);
            }
        }
        return image;
    }
    
    public static Image loadComposite(final int n, final int n2, final boolean b) {
        System.gc();
        System.gc();
        Integer n3 = null;
        Image image = null;
        if (b) {
            // Image and palette ids are packed into one cache key. This assumes n fits in 16 bits.
            n3 = new Integer(n2 << 16 | n);
            image = (Image)NumberCodec.imageCache.get(n3);
        }
        if (image == null) {
            try {
                image = composeImage(n, n2);
            }
            finally {
                closeQuietly((InputStream)null);
                closeQuietly((InputStream)null);
                closeQuietly((InputStream)null);
            }
            if (image != null && b) {
                NumberCodec.imageCache.put(n3, image);
            }
        }
        return image;
    }
    
    /**
     * Decodes a run-length encoded image whose header ints are little-endian, hence the swapBytes
     * calls. The header is two skipped ints, then width, height and the count of remaining data
     * bytes.
     */
    public static Image loadRgbImage(final int n, final boolean b) {
        try {
            System.gc();
            System.gc();
            final Object o = null;
            final Object o2 = null;
            final Integer n2 = new Integer(n);
            Image image;
            if ((image = (Image)NumberCodec.imageCache.get(n2)) == null) {
                final DataInputStream openChunk = openChunk(n);
                openChunk.readInt();
                openChunk.readInt();
                final int swapBytes = swapBytes(openChunk.readInt());
                final int swapBytes2 = swapBytes(openChunk.readInt());
                int n3 = swapBytes(openChunk.readInt());
                final int[] array = new int[swapBytes * swapBytes2];
                int n4 = 0;
                // Run length encoded ARGB: a positive count repeats one pixel, a negative count lists raw pixels
                while (n3 > 0) {
                    // The count byte is signed, so a run holds at most 127 pixels.
                    final int n5 = openChunk.readByte();
                    --n3;
                    if (n5 > 0) {
                        // Pixels are stored R, G, B, A and repacked here as ARGB. Each pixel
                        // consumes 4 of the remaining bytes.
                        final int n6 = ((0 | (openChunk.readByte() & 0xFF) << 16) | (openChunk.readByte() & 0xFF) << 8 | (openChunk.readByte() & 0xFF)) | (openChunk.readByte() & 0xFF) << 24;
                        n3 -= 4;
                        for (int i = 0; i < n5; ++i) {
                            array[n4++] = n6;
                        }
                    }
                    else {
                        final int n7 = -n5;
                        for (int j = 0; j < n7; ++j) {
                            array[n4++] = (((0 | (openChunk.readByte() & 0xFF) << 16) | (openChunk.readByte() & 0xFF) << 8 | (openChunk.readByte() & 0xFF)) | (openChunk.readByte() & 0xFF) << 24);
                            n3 -= 4;
                        }
                    }
                }
                image = Image.createRGBImage(array, swapBytes, swapBytes2, true);
                if (image != null) {
                    NumberCodec.imageCache.put(n2, image);
                }
            }
            return image;
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    
    // Builds a PNG from the header of entry n, the palette in entry n2 and the remaining chunks of entry n
    private static final Image composeImage(final int n, final int n2) {
        // The palette entry is copied into copyBuffer first, because the following openChunk(n)
        // may load another file over dataBuffer. The palette must fit in copyBuffer's 1024 bytes.
        openChunk(n2);
        System.arraycopy(NumberCodec.dataBuffer, NumberCodec.dataOffset, NumberCodec.copyBuffer, 0, NumberCodec.dataLength);
        final int dataLength = NumberCodec.dataLength;
        openChunk(n);
        // 33 bytes are the 8-byte PNG signature plus the IHDR chunk (4 length + 4 type + 13 data +
        // 4 CRC = 25 bytes).
        System.arraycopy(NumberCodec.dataBuffer, NumberCodec.dataOffset, NumberCodec.decodeBuffer, 0, 33);
        int i = NumberCodec.dataOffset + 33;
        // The palette entry is inserted whole, as a complete chunk, directly after IHDR.
        System.arraycopy(NumberCodec.copyBuffer, 0, NumberCodec.decodeBuffer, 33, dataLength);
        int outPos = 33 + dataLength;
        // Each chunk is laid out as length, type, data, then CRC. This loop copies them one by one
        // and stops after IEND or at the end of the entry.
        while (i < NumberCodec.dataOffset + NumberCodec.dataLength) {
            final int readInt = readInt(NumberCodec.dataBuffer, i);
            i += 4;
            final int readInt2 = readInt(NumberCodec.dataBuffer, i);
            i += 4;
            // 1347179589 is the "PLTE" chunk, replaced by the palette copied above
            if (readInt2 != 1347179589) {
                final int typePos = writeInt(readInt, NumberCodec.decodeBuffer, outPos);
                int writeInt = writeInt(readInt2, NumberCodec.decodeBuffer, typePos);
                if (readInt > 0) {
                    System.arraycopy(NumberCodec.dataBuffer, i, NumberCodec.decodeBuffer, writeInt, readInt);
                    i += readInt;
                    writeInt += readInt;
                }
                outPos = writeInt(readInt(NumberCodec.dataBuffer, i), NumberCodec.decodeBuffer, writeInt);
                i += 4;
                // 1229278788 is the "IEND" chunk
                if (readInt2 == 1229278788) {
                    break;
                }
            }
            else {
                // Skips the entry's own palette data plus its 4-byte CRC. The length and type were
                // already consumed.
                i += readInt + 4;
            }
        }
        return ImageDecoder.decode(NumberCodec.decodeBuffer, 0, outPos);
    }
    
    /**
     * Reads a big-endian int. For example, bytes 00 00 01 02 give 258.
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
    
    /**
     * Writes a big-endian int and returns the position just after it.
     */
    private static int writeInt(final int n, final byte[] array, final int n2) {
        for (int i = 0; i < 4; ++i) {
            array[n2 + i] = (byte)(n << i * 8 >> 24);
        }
        return n2 + 4;
    }
    
    /**
     * Only record 1 is used. It returns null if the store is missing or unreadable.
     */
    public static byte[] readRecord(final String s, final int n) {
        byte[] record = null;
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(s, false);
            record = open.getRecord(1);
        }
        catch (RecordStoreException ex) {}
        finally {
            try {
                if (open != null) {
                    open.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2) {}
        }
        return record;
    }
    
    public static int writeRecord(final String s, final int n, final byte[] array) {
        int addRecord = -1;
        RecordStore open = null;
        try {
            // A newly created store has no record 1, so setRecord fails and the record is added
            // instead. It returns the record id, or -1 on failure.
            open = RecordStore.openRecordStore(s, true);
            try {
                open.setRecord(1, array, 0, array.length);
                addRecord = 1;
            }
            catch (InvalidRecordIDException ex) {
                addRecord = open.addRecord(array, 0, array.length);
            }
        }
        catch (RecordStoreException ex2) {}
        finally {
            try {
                if (open != null) {
                    open.closeRecordStore();
                }
            }
            catch (RecordStoreException ex3) {}
        }
        return addRecord;
    }
    
    public static boolean recordExists(final String s) {
        boolean b = false;
        RecordStore open = null;
        try {
            open = RecordStore.openRecordStore(s, false);
            b = true;
        }
        catch (RecordStoreException ex) {}
        finally {
            try {
                if (open != null) {
                    open.closeRecordStore();
                }
            }
            catch (RecordStoreException ex2) {}
        }
        return b;
    }
    
    public static void deleteRecord(final String s) {
        try {
            RecordStore.deleteRecordStore(s);
        }
        catch (RecordStoreException ex) {}
    }
    
    public static int getElapsed() {
        return NumberCodec.totalElapsed;
    }
    
    /**
     * Time only moves forward. A non-positive step adds nothing and keeps lastTime. Each step is
     * capped at 200 ms, so a stall cannot make the game jump.
     */
    public static void updateElapsed() {
        final int n = elapsedMillis();
        int n2 = n - NumberCodec.lastTime;
        if (n2 > 0) {
            NumberCodec.lastTime = n;
        }
        else {
            n2 = 0;
        }
        final int elapsedDelta = (n2 > 200) ? 200 : n2;
        NumberCodec.elapsedDelta = elapsedDelta;
        NumberCodec.totalElapsed += NumberCodec.elapsedDelta;
    }
    
    // Returns two key codes packed as high and low 16 bits
    static int mapKey(final int keyCode) {
        int n = 0;
        int n2 = 0;
        try {
            final int gameAction = ((Canvas)Resources.instance).getGameAction(keyCode);
            switch (gameAction) {
                case 1: {
                    n2 = 15;
                    n = 2;
                    break;
                }
                case 2: {
                    n2 = 13;
                    n = 4;
                    break;
                }
                case 5: {
                    n2 = 14;
                    n = 5;
                    break;
                }
                case 6: {
                    n2 = 16;
                    n = 3;
                    break;
                }
                case 8: {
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
        switch (keyCode) {
            case 49: {
                n2 = 2;
                n = 6;
                break;
            }
            case 50: {
                n2 = 3;
                n = 2;
                break;
            }
            case 51: {
                n2 = 4;
                n = 7;
                break;
            }
            case 52: {
                n2 = 5;
                n = 4;
                break;
            }
            case 53: {
                n2 = 6;
                n = 1;
                break;
            }
            case 54: {
                n2 = 7;
                n = 5;
                break;
            }
            case 55: {
                n2 = 8;
                n = 8;
                break;
            }
            case 56: {
                n2 = 9;
                n = 3;
                break;
            }
            case 57: {
                n2 = 10;
                n = 9;
                break;
            }
            case 48: {
                n2 = 1;
                n = 12;
                break;
            }
            case 42: {
                n2 = 11;
                n = 10;
                break;
            }
            case 35: {
                n2 = 12;
                n = 11;
                break;
            }
            default: {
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
        // The high 16 bits hold the first code set above and the low 16 bits the second. A key
        // that matches nothing returns 0.
        return n2 << 16 | n;
    }
    
    public static int setBit(final int n, final int n2, final boolean b) {
        return (n & ~(1 << n2)) | (b ? (1 << n2) : 0);
    }
    
    public static short withBit(final short n, final int n2, final boolean b) {
        return (short)((short)(n & ~(1 << n2)) | (b ? (1 << n2) : 0));
    }
    
    public static boolean hasBit(final int n, final int n2) {
        return (n & 1 << n2) != 0x0;
    }
    
    public static boolean hasFlag(final short n, final int n2) {
        return (n & 1 << n2) != 0x0;
    }
    
    public static void trimToWidth(final TextBuffer textBuffer, final int n, final ResourceLoader resourceLoader) {
        int length = textBuffer.length();
        // Stops when the text fits or the length counter reaches zero.
        while (resourceLoader.measure(textBuffer) > n && length > 0) {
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
    
    public void playerUpdate(final Player player, final String s, final Object o) {
        // PlayerListener.END_OF_MEDIA is a string constant, so == matches the event. loopsLeft of
        // -1 means endless play and is never decremented.
        if (s == "endOfMedia") {
            if (NumberCodec.loopsLeft == 0) {
                NumberCodec.playerState = 0;
                return;
            }
            if (NumberCodec.loopsLeft > 0) {
                --NumberCodec.loopsLeft;
            }
        }
    }
    
    public static boolean isPlaying(final int n) {
        return NumberCodec.playerState == 1 && n == NumberCodec.currentSound;
    }
    
    /**
     * Slot n2 must be in 0 to 62 and empty. n3 indexes mimeTypes, so it must be 0 to 6.
     */
    public static boolean loadSound(final int n, final int n2, final int n3) {
        if (n2 >= 0 && n2 < 63 && NumberCodec.soundData[n2] == null) {
            try {
                // readBytes may rethrow an undeclared IOException
                if (false) {
                    throw (IOException)null;
                }
                NumberCodec.soundData[n2] = readBytes(n);
                NumberCodec.soundTypes[n2] = n3;
                return true;
            }
            catch (IOException ex) {
                return false;
            }
        }
        return false;
    }
    
    public static boolean hasSound(final int n) {
        return NumberCodec.soundData[n] != null;
    }
    
    /**
     * Restarting the current sound rewinds it instead of recreating the player. Any other sound
     * closes the old player and builds a new one from the stored bytes.
     */
    public static void playSound(final int n, int loopCount) {
        if (!NumberCodec.soundEnabled) {
            return;
        }
        if (n == -1) {
            return;
        }
        if (NumberCodec.soundData[n] == null) {
            return;
        }
        if (NumberCodec.currentSound != n) {
            NumberCodec.currentSound = -1;
            NumberCodec.playerState = 0;
            final int n2 = n;
            if (NumberCodec.currentSound != n2 && NumberCodec.playerState == 0) {
                try {
                    if (NumberCodec.player != null) {
                        NumberCodec.player.close();
                        NumberCodec.player = null;
                    }
                }
                catch (Exception ex) {}
                ByteArrayInputStream byteArrayInputStream = null;
                try {
                    byteArrayInputStream = new ByteArrayInputStream(NumberCodec.soundData[n2]);
                    NumberCodec.player = Manager.createPlayer(byteArrayInputStream, NumberCodec.mimeTypes[NumberCodec.soundTypes[n2]]);
                    NumberCodec.player.addPlayerListener(NumberCodec.instance);
                    NumberCodec.player.realize();
                    final VolumeControl volumeControl = (VolumeControl)((Controllable)NumberCodec.player).getControl("javax.microedition.media.control.VolumeControl");
                    if (volumeControl != null) {
                        volumeControl.setLevel(100);
                    }
                    NumberCodec.currentSound = n2;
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
            // Player loop counts are total plays, so n extra repeats means n + 1 plays. -1 is
            // passed through as endless.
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
    
    public static void stopIfCurrent(final int n) {
        if (NumberCodec.currentSound == n) {
            stopPlayback();
        }
    }
    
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
    
    public static void releaseSounds() {
        closePlayer();
        for (int i = 0; i < 63; ++i) {
            NumberCodec.soundData[i] = null;
        }
    }
    
    public static void unloadSound(final int n) {
        if (NumberCodec.soundData[n] == null) {
            return;
        }
        if (NumberCodec.currentSound == n) {
            closePlayer();
        }
        NumberCodec.soundData[n] = null;
    }
    
    /**
     * Playback stops before the flag changes, so the current sound does not keep playing while
     * sound is disabled.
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
    public static void drawChars(final ClipGraphics clipGraphics, final SpriteSheet spriteSheet, final TextBuffer textBuffer, int n, final int n2) {
        if (textBuffer == null) {
            return;
        }
        for (int length = textBuffer.length(), i = 0; i < length; ++i) {
            // Only characters '0' to '9' map to frames 0 to 9. The x position advances by the
            // width reported for each frame.
            final int n3 = textBuffer.charAt(i) - 48;
            spriteSheet.drawFrame(clipGraphics, n3, n, n2);
            n += spriteSheet.getWidth(n3);
        }
    }
    
    /**
     * Copies at most n characters. When the source was longer and b is set, the last kept
     * character becomes '.', so n must be at least 1.
     */
    public static void copyTruncated(final TextBuffer textBuffer, final TextBuffer textBuffer2, final int n, final boolean b) {
        textBuffer2.setLength(0);
        textBuffer2.setLength((textBuffer.length() > n) ? n : textBuffer.length());
        for (int i = 0; i < textBuffer2.length(); ++i) {
            if (i >= n) {
                break;
            }
            textBuffer2.setCharAt(i, textBuffer.charAt(i));
        }
        if (textBuffer.length() > n && b) {
            textBuffer2.setCharAt(n - 1, '.');
        }
    }
    
    // Rethrows any exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast is unchecked, so any Throwable, checked or not, escapes to the caller. The
        // declared return type only lets callers write "throw rethrow(...)".
        throw (T)thrown;
    }
    
    static {
        NumberCodec.pointPool = new Vector3[20];
        NumberCodec.pointStack = new Vector3[20];
        NumberCodec.rectPool = new Rect[10];
        // The arrays start full, so the stack tops begin at their capacity.
        NumberCodec.intStack = new int[25][16];
        NumberCodec.pointPoolTop = 20;
        NumberCodec.pointStackTop = 0;
        NumberCodec.rectPoolTop = 10;
        NumberCodec.intStackTop = 25;
        NumberCodec.random = new Random(System.currentTimeMillis());
        NumberCodec.imageCache = new Hashtable();
        NumberCodec.resourceCache = new Hashtable();
        NumberCodec.frameTableCache = new Hashtable();
        NumberCodec.spriteSheetCache = new Hashtable();
        NumberCodec.copyBuffer = new byte[1024];
        NumberCodec.currentChunk = -1;
        NumberCodec.keyMap = new int[128];
        mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/mpeg", "audio/vnd.qcelp", "audio/amr", "", "" };
    }
}
