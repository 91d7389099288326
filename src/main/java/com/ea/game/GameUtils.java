/*
 * Provides the static services shared by the rest of the game: fixed-point maths in 16.16 form,
 * fixed-size pools of points, matrices and int arrays, resource loading from bank files with
 * caching, record-store saves, frame timing, key mapping and sound playback. Resource loaders all
 * go through openResource, which leaves the bank in resourceBuffer and the entry's place in
 * resourceOffset and resourceLength; callers read those before the next openResource call. The
 * sound methods share parallel per-slot arrays and the currentPlayer index. initialize must run
 * first, because it fills the pools, the sound arrays and the key map.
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

public class GameUtils implements PlayerListener {
	/**
	 * The single listener object registered with every player created in preparePlayer; it is
	 * created by initialize.
	 */
	private static GameUtils instance;
	
	/**
	 * Free Vector3 objects used as a stack; pointPoolSize counts how many are free, so taking more
	 * than 20 without returning them throws ArrayIndexOutOfBoundsException.
	 */
	private static Vector3[] pointPool = new Vector3[20];
	/**
	 * Points handed out by borrowPoint and borrowPointAt, kept in order so releasePoints can
	 * return the newest ones first.
	 */
	private static Vector3[] pointStack = new Vector3[20];
	private static Matrix4[] matrixPool = new Matrix4[10];
	
	/**
	 * Twenty-five reusable 16-int arrays handed out and returned in stack order through
	 * intStackSize.
	 */
	private static int[][] intStack = new int[25][16];
	private static int pointPoolSize = 20;
	private static int pointStackTop = 0;
	private static int matrixPoolSize = 10;
	private static int intStackSize = 25;
	
	private static long startTime;
	private static Random random = new Random(System.currentTimeMillis());
	private static Hashtable imageCache = new Hashtable();
	private static Hashtable dataCache = new Hashtable();
	private static Hashtable tableCache = new Hashtable();
	private static Hashtable frameCache = new Hashtable();
	
	private static byte[] resourceBuffer;
	private static byte[] decodeBuffer;
	private static int resourceOffset;
	private static byte[] tempBuffer = new byte[1024];
	/**
	 * Bank number whose file is currently in resourceBuffer; -1 means none, which forces the next
	 * openResource to read the file.
	 */
	private static int currentBank = -1;
	private static int resourceLength;
	private static int frameTicks;
	private static int elapsedTicks;
	private static int lastTick;
	private static int [] keyMap = new int [128];

	private static final String [] mimeTypes = { "audio/midi", "audio/x-wav", "audio/mpeg", "audio/vnd.qcelp", "audio/amr", "", "" };
	private static boolean soundEnabled;
	private static byte[][] soundData;
	private static int [] soundTypes;
	private static Player [] players;
	/**
	 * Per-slot player state as set in this class: 0 stopped or not ready, 3 realized, 1 started.
	 */
	private static int [] playerStates;
	private static int currentPlayer;
	private static int [] loopCounts;
	
	private static final int MAX_SOUNDS = 11;

	/**
	 * Hands out the top array without clearing it, so it may hold values from its last user.
	 */
	public static int[] popIntArray() {
		return intStack[--intStackSize];
	}

	public static void pushIntArray(int[] array) {
		intStack[intStackSize++] = array;
	}

	public static Vector3 popPoint() {
		return takePoint(0, 0, 0);
	}

	/**
	 * Takes the top free point and sets its coordinates; it must be given back with pushPoint.
	 */
	public static Vector3 takePoint(int x, int y, int z) {
		Vector3 point = pointPool[--pointPoolSize];
		point.set(x, y, z);
		return point;
	}

	public static void pushPoint(Vector3 point) {
		pointPool[pointPoolSize++] = point;
	}

	/**
	 * Takes a zeroed point and records it, so one releasePoints call can later return a whole
	 * group; for example, two borrows followed by releasePoints(2) restores both pools.
	 */
	public static Vector3 borrowPoint() {
		pointStack[pointStackTop] = takePoint(0, 0, 0);
		return pointStack[pointStackTop++];
	}

	public static Vector3 borrowPointAt(int x, int y, int z) {
		pointStack[pointStackTop] = takePoint(x, y, z);
		return pointStack[pointStackTop++];
	}

	public static void releasePoints(int count) {
		for (int i = 0; i < count; i++)
			pushPoint(pointStack[--pointStackTop]);
	}

	/**
	 * Returns the top free matrix as it was left, unlike takeMatrix, which sets its values first.
	 */
	public static Matrix4 popMatrix() {
		return matrixPool[--matrixPoolSize];
	}

	public static Matrix4 takeMatrix(int value0, int value1, int value2, int value3) {
		matrixPool[--matrixPoolSize].set(value0, value1, value2, value3);
		return matrixPool[matrixPoolSize];
	}

	public static void pushMatrix(Matrix4 matrix) {
		matrixPool[matrixPoolSize++] = matrix;
	}

	// Linear interpolation between from and to at step out of total (fixed point)
	public static int interpolate(int from, int to, int step, int total) {
		// Each end is weighted by its share of total before one division. For from 0, to 10.0,
		// step 1.0 and total 4.0, the sum is 10.0 and the result is 2.5; a total of 0 makes
		// fixedDiv throw ArithmeticException.
		int sum = fixedMul(from, total - step) + fixedMul(to, step);
		return fixedDiv(sum, total);
	}

	/**
	 * Opens the resource so AnimationData can read resourceLength bytes from its start; the stream
	 * is closed even if construction throws.
	 */
	private static AnimationData loadAnimation(int resourceId) {
		DataInputStream stream = null;
		try {
			stream = openResource(resourceId);
			int size = resourceLength;
			return new AnimationData(stream, size);
		} finally {
			closeQuietly(stream);
		}
	}

	/**
	 * Reads the resource's bytes as RGB triples starting at byte 8, leaving 12 bytes that are not
	 * colours. Each triple becomes an ARGB int with the top byte set to 0xFF; for example, bytes
	 * 0x10, 0x20, 0x30 give 0xFF102030. Any exception yields null.
	 */
	public static int[] loadPalette(int resourceId) {
		try {
			DataInputStream stream = openResource(resourceId);
			byte[] data = new byte[resourceLength];
			stream.read(data);
			closeQuietly(stream);
			int count = (data.length - 12) / 3;
			int[] palette = new int[count];
			for (int i = 0; i < count; i++) {
				int idx = 8 + i * 3;
				palette[i] = (data[idx + 2] & 0xFF) | ((data[idx + 1] & 0xFF) << 8)
						| ((data[idx] & 0xFF) << 16) | -16777216;
			}
			return palette;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Must run before the pools, the sound methods or the key map are used. Every slot starts
	 * stopped with no player, and every key map entry starts at -1.
	 */
	public static void initialize() {
		instance = new GameUtils();
		Runtime.getRuntime();
		for (int i = 0; i < 20; i++)
			pointPool[i] = new Vector3();
		for (int i = 0; i < 10; i++)
			matrixPool[i] = new Matrix4();
		startTime = System.currentTimeMillis();
		soundData = new byte[MAX_SOUNDS][];
		soundTypes = new int[MAX_SOUNDS];
		players = new Player[MAX_SOUNDS];
		playerStates = new int[MAX_SOUNDS];
		loopCounts = new int[MAX_SOUNDS];
		for (int i = 0; i < MAX_SOUNDS; i++) {
			playerStates[i] = 0;
			loopCounts[i] = 0;
		}
		currentPlayer = -1;
		keyMap = new int[128];
		for (int i = 0; i < 128; i++)
			keyMap[i] = -1;
	}

	public static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	public static final void closeQuietly(InputStream stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (Exception e) {
		}
	}

	public static final void closeQuietly(OutputStream stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (Exception e) {
		}
	}

	public static final int swapInt(int value) {
		// Reverses the byte order; 0x11223344 becomes 0x44332211.
		return (value & 0xFF) << 24 | (value << 8) & 0xFF0000 | (value >> 8) & 0xFF00
				| (value >>> 24);
	}

	public static final short swapShort(short value) {
		// Swaps the two bytes, so 0x1234 becomes 0x3412.
		return (short) ((value & 0xFF) << 8 | (value >> 8) & 0xFF);
	}

	public static final int clamp(int value, int min, int max) {
		// Because min is checked first, a range with min above max always yields min.
		if (value <= min)
			return min;
		if (value >= max)
			return max;
		return value;
	}

	public static final int fixedToInt(int value) {
		return fixedTrunc(value);
	}

	/**
	 * Rounds toward zero, as NumberCodec.truncInt: -2.0 gives -2 and -1.5 gives -1.
	 */
	public static final int fixedTrunc(int value) {
		if (value >= 0)
			return value >> 16;
		// Adding 0xFFFF before the arithmetic shift lifts a negative value's fraction up to the
		// next whole number; -0.25 is -16384, plus 65535 gives 49151, and shifting gives 0.
		return (value + 0xFFFF) >> 16;
	}

	public static final int intToFixed(int value) {
		return value << 16;
	}

	public static final int fixedFraction(int value) {
		return value & 0xFFFF;
	}

	public static final int fixedMul(int a, int b) {
		// Widening to long keeps the full 64-bit product before the shift; 2.0 times 3.0 is 131072
		// * 196608 >> 16 = 393216, which is 6.0.
		return (int) (((long) a * (long) b) >> 16);
	}

	public static final int fixedDiv(int a, int b) {
		// The dividend is shifted up in a long so the quotient keeps 16 fraction bits; 6.0 / 2.0
		// gives 196608, which is 3.0, and a zero divisor throws ArithmeticException.
		return (int) (((long) a << 16) / (long) b);
	}

	public static final int fixedSqrt(int value) {
		// Newton's method with a first guess of (value + 1.0) / 2 and eight refinement steps. For
		// 4.0 the guess goes 2.5, then about 2.05, and on towards 2.0 (131072).
		int guess = (value + 65536) >> 1;
		for (int i = 0; i < 8; i++)
			guess = (guess + fixedDiv(value, guess)) >> 1;
		return guess;
	}

	public static final int fixedInverse(int value) {
		return fixedDiv(65536, value);
	}

	public static final int fixedSin(int angle) {
		// Wraps the angle into [0, 411775), whose quarter points are 102944, 205887 and 308831.
		while (angle < 0)
			angle += 411775;
		while (angle >= 411775)
			angle -= 411775;
		int sign = 1;
		// Folds each quarter back into [0, 102944] while keeping the sign. The second quarter is
		// mirrored about 205887, and the first test's result is below 205887, so the later tests
		// cannot fire on it. The third quarter is shifted down and negated, and the fourth is
		// mirrored about 411775 and negated.
		if (angle >= 102944 && angle < 205887)
			angle = 205887 - angle;
		if (angle >= 205887 && angle < 308831) {
			angle -= 205887;
			sign = -1;
		}
		if (angle >= 308831) {
			angle = 411775 - angle;
			sign = -1;
		}
		// Evaluates an odd polynomial in the folded angle by Horner's rule on angle squared, then
		// multiplies by the angle; at angle 0 the result is 0.
		int x = fixedMul(angle, angle);
		int term = fixedMul(-13, x);
		term += 546;
		term = fixedMul(term, x);
		term -= 10923;
		term = fixedMul(term, x);
		term += 65536;
		term = fixedMul(term, angle);
		return sign * term;
	}

	public static final int fixedCos(int angle) {
		// A cosine is the sine shifted by a quarter of the 411775 period.
		return fixedSin(angle + 102944);
	}

	public static final int fixedAtan2(int y, int x) {
		int ax = Math.abs(x);
		int ay = Math.abs(y);
		int angle;
		// Only an x of more than 1/256 (256 in 16.16) is used as a divisor; smaller ones fall
		// through to the axis cases below.
		if (ax > 256) {
			int ratio = fixedDiv(y, x);
			int t2 = fixedMul(ratio, ratio);
			// A ratio under 1/256 in size squares to 0 after the shift; for example, 255 * 255 >>
			// 16 = 0, so such angles come out exactly 0 before the x < 0 adjustment.
			if (t2 == 0) {
				angle = 0;
			} else if (ratio < 65536 && ratio > -65536) {
				int term = fixedMul(5041, t2);
				term -= 5958;
				term = fixedMul(term, t2);
				term += 7282;
				term = fixedMul(term, t2);
				term -= 9362;
				term = fixedMul(term, t2);
				term += 13107;
				term = fixedMul(term, t2);
				term -= 21845;
				term = fixedMul(term, t2);
				term += 65536;
				angle = fixedMul(term, ratio);
			} else {
				// For a ratio of size 1 or more, the same polynomial is run on the reciprocal
				// square. The result is divided by -ratio and moved by a quarter period in the
				// direction of the ratio's sign.
				int inv2 = fixedDiv(65536, t2);
				int term = fixedMul(5041, inv2);
				term -= 5958;
				term = fixedMul(term, inv2);
				term += 7282;
				term = fixedMul(term, inv2);
				term -= 9362;
				term = fixedMul(term, inv2);
				term += 13107;
				term = fixedMul(term, inv2);
				term -= 21845;
				term = fixedMul(term, inv2);
				term += 65536;
				int atan = fixedDiv(term, -ratio);
				if (ratio >= 65536)
					angle = atan + 102944;
				else
					angle = atan - 102944;
			}
			// Adding half a period moves results into the left half-plane; for y 0 and x -1.0 the
			// angle is 205887. With x positive and y negative the result can be negative, because
			// it is not wrapped.
			if (x < 0)
				angle += 205887;
		} else if (ay > 256) {
			if (y >= 0)
				angle = 102944;
			else
				angle = 308831;
		} else if (ax >= ay) {
			angle = (x >= 0) ? 0 : 205887;
		} else {
			angle = (y >= 0) ? 102944 : 308831;
		}
		return angle;
	}

	// precision is ignored; one decimal digit is written
	public static TextBuffer appendFixed(int value, int precision, TextBuffer separator,
			TextBuffer output) {
		// A negative value is written as a minus sign and its magnitude.
		if (value < 0) {
			output.append('-');
			value = -value;
		}
		// For 1.5 (0x18000) this writes 1, then the separator, then (32768 * 10) >> 16 = 5.
		output.append(fixedTrunc(value));
		if ((value & 0xFFFF) > 0) {
			output.append(separator);
			int fraction = value & 0xFFFF;
			int digits = 1;
			int mult = 1;
			for (int i = 0; i < digits; i++)
				mult *= 10;
			output.append((fraction * mult) >> 16);
		}
		return output;
	}

	public static int dot(Vector3 a, Vector3 b) {
		return fixedMul(a.x, b.x) + fixedMul(a.y, b.y) + fixedMul(a.z, b.z);
	}

	public static int elapsedMillis() {
		return (int) (System.currentTimeMillis() - startTime);
	}

	public static int randomInt(int max) {
		// A negative draw is folded to its size before the remainder, so with max 5 both 7 and -7
		// give 2.
		int val = random.nextInt();
		if (val < 0)
			return -val % max;
		return val % max;
	}

	public static void setSeed(int seed) {
		random.setSeed(seed);
	}

	public static void collectGarbage() {
		System.gc();
		System.gc();
	}

	/**
	 * Drops the last references to all cached images, sprites and tables before the collector
	 * runs, then starts with empty caches.
	 */
	public static void clearCaches() {
		dataCache = null;
		tableCache = null;
		frameCache = null;
		imageCache = null;
		System.gc();
		System.gc();
		System.gc();
		System.gc();
		dataCache = new Hashtable();
		tableCache = new Hashtable();
		frameCache = new Hashtable();
		imageCache = new Hashtable();
	}

	/**
	 * A palette id of -1 loads the image directly; any other value rebuilds it with that palette.
	 * A missing image or a negative frameId yields null.
	 */
	public static Sprite loadSprite(int imageId, int paletteId, int frameId, boolean cache) {
		Sprite sprite = null;
		Image image;
		if (paletteId != -1)
			image = loadImageFromBank(imageId, paletteId, cache);
		else
			image = loadImage(imageId, cache);
		if (image == null)
			return null;
		if (image != null) {
			if (frameId >= 0) {
				Integer key = null;
				Sprite frameSprite = null;
				DataInputStream stream = null;
				if (cache) {
					key = new Integer(frameId);
					frameSprite = (Sprite) frameCache.get(key);
				}
				// With a cached sprite for this frameId, no resource is opened, and load receives
				// a null stream and the cached sprite. The new sprite then replaces the cached
				// one.
				if (frameSprite == null)
					stream = openResource(frameId);
				try {
					sprite = new Sprite();
					if (!sprite.load(stream, frameSprite))
						return null;
					sprite.setImage(image);
					if (cache)
						frameCache.put(key, sprite);
				} finally {
					closeQuietly(stream);
				}
			} else {
				return null;
			}
		}
		return sprite;
	}

	public static Sprite loadFrameSprite(int animId, int frameId, boolean useCache) {
		Sprite sprite = null;
		// Combines animation data with frame data from a second resource; both go through
		// openResource, so the animation is fully read before the frame resource replaces the
		// shared offset and length.
		AnimationData anim = loadAnimation(animId);
		if (anim != null) {
			if (frameId < 0)
				return null;
			DataInputStream stream = openResource(frameId);
			if (stream != null) {
				try {
					sprite = new Sprite();
					if (!sprite.load(stream, null))
						return null;
					sprite.setAnimation(anim);
				} finally {
					closeQuietly(stream);
				}
			}
		}
		return sprite;
	}

	public static DataTable loadDataTable(int resourceId, boolean cache) {
		if (resourceId < 0)
			return null;
		Integer key = null;
		DataTable table = null;
		// Cached tables are keyed by resource id, and only a table that loaded successfully is
		// stored.
		if (cache) {
			key = new Integer(resourceId);
			table = (DataTable) dataCache.get(key);
		}
		if (table == null) {
			table = new DataTable();
			DataInputStream stream = openResource(resourceId);
			try {
				if (stream != null) {
					if (!table.load(stream))
						return null;
					if (cache)
						dataCache.put(key, table);
				}
			} finally {
				closeQuietly(stream);
			}
		}
		return table;
	}

	public static RecordTable loadRecordTable(int resourceId, boolean useCache) {
		if (resourceId < 0)
			return null;
		Integer key = null;
		RecordTable table = null;
		if (useCache) {
			key = new Integer(resourceId);
			table = (RecordTable) tableCache.get(key);
		}
		if (table == null) {
			DataInputStream stream = openResource(resourceId);
			try {
				if (stream == null)
					return null;
				table = new RecordTable();
				if (!table.load(stream))
					return null;
				if (useCache)
					tableCache.put(key, table);
			} finally {
				closeQuietly(stream);
			}
		}
		return table;
	}

	public static void ensureResourceBuffer(int size) {
		// Reallocating discards the loaded bank, so currentBank is reset to make the next
		// openResource read the file into the new buffer.
		if (resourceBuffer == null || size != resourceBuffer.length) {
			resourceBuffer = new byte[size];
			currentBank = -1;
		}
	}

	public static void ensureDecodeBuffer(int size) {
		// Allocates a 26000-byte buffer unless one of that length already exists; decodeImage
		// writes into it.
		if (decodeBuffer == null || 26000 != decodeBuffer.length)
			decodeBuffer = new byte[26000];
	}

	// Loads the bank file if needed, sets resourceOffset and resourceLength
	// and returns a stream positioned at the resource data
	public static DataInputStream openResource(int id) {
		try {
			InputStream rawStream = null;
			ByteArrayInputStream byteStream = null;
			// The high bits pick the bank file and the low 8 bits the entry; id 0x0305 reads
			// "/3.v" and entry 5.
			int bank = id >> 8;
			DataInputStream dataStream;
			try {
				if (bank != currentBank) {
					String resourceFile = "/" + bank + ".v";
					try {
						rawStream = resourceFile.getClass().
								getResourceAsStream(resourceFile);
						// resourceBuffer must already be sized by ensureResourceBuffer to hold the
						// bank; reads go on until the file ends or the buffer is full.
						for (int got = 0, r = 0; r >= 0 && got < resourceBuffer.length; got += r)
							r = rawStream.read(resourceBuffer, got, resourceBuffer.length - got);
					} finally {
						closeQuietly(rawStream);
					}
					currentBank = bank;
				}
				byteStream = new ByteArrayInputStream(resourceBuffer);
				dataStream = new DataInputStream(byteStream);
				// Six ints, 24 bytes, precede the entry table, and each entry is 16 bytes: offset,
				// length and two ints that are skipped.
				dataStream.readInt();
				dataStream.readInt();
				dataStream.readInt();
				dataStream.readInt();
				dataStream.readInt();
				dataStream.readInt();
				int index = id & 0xFF;
				int skip = index * 16;
				if (skip > 0)
					dataStream.skipBytes(skip);
				resourceOffset = dataStream.readInt();
				resourceLength = dataStream.readInt();
				dataStream.readInt();
				dataStream.readInt();
				// After reading entry index, the stream sits at 24 + 16 * (index + 1), so this
				// skip lands on the data. For index 5 the position is 120, and an offset of 500
				// skips 380 bytes.
				int remaining = resourceOffset - 24 - 16 * (index + 1);
				if (remaining > 0)
					dataStream.skipBytes(remaining);
			} finally {
				// Closing a ByteArrayInputStream has no effect, so the returned stream stays
				// readable.
				closeQuietly(byteStream);
			}
			return dataStream;
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	public static byte[] readResourceBytes(int id) {
		try {
			byte[] data;
			DataInputStream stream = null;
			try {
				stream = openResource(id);
				// Allocates an array of exactly resourceLength bytes and fills it from the stream
				// opened just above.
				data = new byte[resourceLength];
				stream.read(data);
			} finally {
				closeQuietly(stream);
			}
			return data;
		} catch (IOException e) {
			throw rethrow(e);
		}
	}

	/**
	 * Decodes straight from the bank buffer at the entry's offset; the image is cached by resource
	 * id only when useCache is set.
	 */
	public static Image loadImage(int id, boolean useCache) {
		System.gc();
		System.gc();
		Integer key = null;
		Image image = null;
		if (useCache) {
			key = new Integer(id);
			image = (Image) imageCache.get(key);
		}
		if (image == null) {
			openResource(id);
			image = Image.createImage(resourceBuffer, resourceOffset, resourceLength);
			if (image != null && useCache)
				imageCache.put(key, image);
		}
		return image;
	}

	public static Image loadImageFromBank(int imageId, int paletteId, boolean useCache) {
		System.gc();
		System.gc();
		Integer key = null;
		Image image = null;
		if (useCache) {
			// The key packs the palette into the high 16 bits, so the two ids must each fit in
			// 16 bits to keep keys distinct.
			key = new Integer(paletteId << 16 | imageId);
			image = (Image) imageCache.get(key);
		}
		if (image == null) {
			try {
				image = decodeImage(imageId, paletteId);
			} finally {
				closeQuietly((InputStream) null);
				closeQuietly((InputStream) null);
				closeQuietly((InputStream) null);
			}
			if (image != null && useCache)
				imageCache.put(key, image);
		}
		return image;
	}

	// Rebuilds a PNG from the frame resource, replacing its palette chunk with the palette resource
	private static final Image decodeImage(int imageId, int paletteId) {
		// The palette is copied out into tempBuffer first, because opening the image may load a
		// different bank into resourceBuffer and overwrite it. The palette must therefore fit in
		// 1024 bytes.
		openResource(paletteId);
		System.arraycopy(resourceBuffer, resourceOffset, tempBuffer, 0, resourceLength);
		int paletteLength = resourceLength;
		openResource(imageId);
		// The first 33 bytes are copied unchanged, and the palette resource's bytes are placed
		// right after them.
		System.arraycopy(resourceBuffer, resourceOffset, decodeBuffer, 0, 33);
		int pos = resourceOffset + 33;
		int writePos = paletteLength + 33;
		System.arraycopy(tempBuffer, 0, decodeBuffer, 33, writePos - 33);
		int idx = pos;
		// Copies each chunk's length, type, data and CRC from the image into decodeBuffer after
		// the palette bytes.
		while (idx < resourceOffset + resourceLength) {
			int size = readBigEndianInt(resourceBuffer, idx);
			pos = idx + 4;
			int fourCC = readBigEndianInt(resourceBuffer, pos);
			pos += 4;
			// "PLTE" chunk
			if (fourCC == 1347179589) {
				// Skips this chunk's data and its 4-byte CRC without copying anything.
				idx = pos + size + 4;
				continue;
			}
			// writeBigEndianInt returns the next write position, so the length and type calls
			// chain.
			int writeStart = writeBigEndianInt(fourCC, decodeBuffer,
					writeBigEndianInt(size, decodeBuffer, writePos));
			if (size > 0) {
				System.arraycopy(resourceBuffer, pos, decodeBuffer, writeStart, size);
				pos += size;
				writeStart += size;
			}
			int crc = readBigEndianInt(resourceBuffer, pos);
			pos += 4;
			writePos = writeBigEndianInt(crc, decodeBuffer, writeStart);
			idx = pos;
			// "IEND" chunk
			if (fourCC == 1229278788)
				break;
		}
		return ImageDecoder.createImage(decodeBuffer, 0, writePos);
	}

	private static int readBigEndianInt(byte[] source, int offset) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			// Shifts each earlier byte up; bytes 0x12, 0x34, 0x56 and 0x78 give 0x12345678.
			value |= source[offset + i] & 0xFF;
			if (i < 3)
				value <<= 8;
		}
		return value;
	}

	private static int writeBigEndianInt(int value, byte[] dest, int offset) {
		for (int i = 0; i < 4; i++)
			dest[offset + i] = (byte) (value << i * 8 >> 24);
		return offset + 4;
	}

	/**
	 * Opens the store without creating it and returns record 1, or null if the store is missing or
	 * the read fails.
	 */
	public static byte[] readRecord(String name, int recordId) {
		byte[] data = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(name, false);
			data = store.getRecord(1);
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
		return data;
	}

	public static int writeRecord(String name, int recordId, byte[] data) {
		int result = -1;
		RecordStore store = null;
		try {
			// Creates the store if needed and overwrites record 1. If record 1 does not exist, the
			// data is added, and the id from addRecord is returned. Overwriting returns 1, and any
			// other store failure returns -1.
			store = RecordStore.openRecordStore(name, true);
			try {
				store.setRecord(1, data, 0, data.length);
				result = 1;
			} catch (InvalidRecordIDException e) {
				result = store.addRecord(data, 0, data.length);
			}
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
		return result;
	}

	public static boolean recordExists(String name) {
		boolean exists = false;
		RecordStore store = null;
		try {
			// Opening without creation succeeds only for an existing store.
			store = RecordStore.openRecordStore(name, false);
			exists = true;
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
		return exists;
	}

	public static void deleteRecords(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}

	public static int getFrameTicks() {
		return frameTicks;
	}

	/**
	 * The step is kept between 0 and 200 ms, and lastTick moves only on a positive step. For a
	 * lastTick of 1000 and a current time of 1500, the step is 500, clamped to 200, and frameTicks
	 * grows by 200.
	 */
	public static void updateFrameTicks() {
		int currentTick = elapsedMillis();
		int delta = currentTick - lastTick;
		if (delta > 0)
			lastTick = currentTick;
		else
			delta = 0;
		if (delta > 200)
			delta = 200;
		elapsedTicks = delta;
		frameTicks += elapsedTicks;
	}

	/**
	 * Returns the key id in the high 16 bits and the action id in the low 16 bits. Four key codes
	 * return 0 at once, and a code that matches nothing also gives 0.
	 */
	static int mapKeyCode(int keyCode) {
		GameCanvas.notifyKeyInput();
		int keyId = 0;
		int actionId = 0;

		if (keyCode != 97 && keyCode != 112 && keyCode != 106 && keyCode != 108) {
			try {
				switch (((Canvas) GameCanvas.instance).getGameAction(keyCode)) {
				case Canvas.UP:
					keyId = 15;
					actionId = 2;
					break;
				case Canvas.RIGHT:
					keyId = 14;
					actionId = 5;
					break;
				case Canvas.DOWN:
					keyId = 16;
					actionId = 3;
					break;
				case Canvas.LEFT:
					keyId = 13;
					actionId = 4;
					break;
				case Canvas.FIRE:
					keyId = 30;
					actionId = 1;
					break;
				default:
					break;
				}
			} catch (IllegalArgumentException e) {
			}
			
			// These explicit key codes override any game action found above; KEY_NUM2 ends as key
			// 3, action 2, that is (3 << 16) | 2 = 196610.
			switch (keyCode) {
			case Canvas.KEY_NUM0:
				keyId = 1;
				actionId = 12;
				break;
			case Canvas.KEY_NUM1:
			case 114:
				keyId = 2;
				actionId = 6;
				break;
			case Canvas.KEY_NUM2:
			case 116:
				keyId = 3;
				actionId = 2;
				break;
			case Canvas.KEY_NUM3:
			case 121:
				keyId = 4;
				actionId = 7;
				break;
			case Canvas.KEY_NUM4:
			case 102:
				keyId = 5;
				actionId = 4;
				break;
			case Canvas.KEY_NUM5:
			case 103:
				keyId = 6;
				actionId = 1;
				break;
			case Canvas.KEY_NUM6:
			case 104:
				keyId = 7;
				actionId = 5;
				break;
			case Canvas.KEY_NUM7:
			case 118:
				keyId = 8;
				actionId = 8;
				break;
			case Canvas.KEY_NUM8:
			case 98:
				keyId = 9;
				actionId = 3;
				break;
			case Canvas.KEY_NUM9:
			case 110:
				keyId = 10;
				actionId = 9;
				break;
			case Canvas.KEY_STAR:
				keyId = 11;
				actionId = 10;
				break;
			case Canvas.KEY_POUND:
				keyId = 12;
				actionId = 11;
				break;
			default:
				if (keyCode == -6) {
					keyId = 17;
					actionId = 15;
				} else if (keyCode == -7) {
					keyId = 18;
					actionId = 16;
				} else if (keyCode == -8 || keyCode == -8 || keyCode == 8) {
					keyId = 21;
					actionId = 13;
				} else if (keyCode == -5) {
					keyId = 20;
					actionId = 14;
				}
			}

			keyId <<= 16;
			return keyId | actionId;
		}
		return 0;
	}
    
     
    public static int setBit(int value, int bit, boolean set) {
        // Clears the bit, then sets it when asked; setBit(0b1010, 0, true) gives 0b1011.
        int cleared = value & ~(1<<bit);
        return cleared | (set ? 1<<bit : 0);
    }
    
    public static short setShortBit(short value, int bit, boolean set) {
        short cleared = (short)(value & ~(1<<bit));
        return (short)(cleared | (set ? 1<<bit : 0));
    }
    
    public static boolean testBit(int value, int bit) {
    	if ((value & (1<<bit)) != 0)
        	return true;
        return false;
    }
    
    public static boolean isFlagSet(short value, int bit) {
    	if ((value & (1<<bit)) != 0)
        	return true;
        return false;
    }
    
	public static void truncateText(TextBuffer text, int maxWidth, CharFont font) {
		int len = text.length();
		// Each pass keeps the length at len but moves the "..." one character further left. For
		// "Hello" the passes give "He...", then "H...", then "...". Text shorter than three
		// characters is left unchanged once the loop reaches it.
		while (font.stringWidth(text) > maxWidth && len > 0) {
			if (len >= 3) {
				text.setLength(len - 3);
				text.append("...");
			}
			len--;
		}
	}
	
	public static boolean isSoundOn() {
		return soundEnabled;
	}
	
	public  void playerUpdate(Player player, String event, Object eventData) {
		
	}

	public static boolean isPlaying(int index) {
		if (index < 0 || index >= MAX_SOUNDS)
			return false;
		// A slot counts as playing only while it is started and is also the slot most recently
		// started.
		return playerStates[index] == 1 && index == currentPlayer;
	}

	public static boolean preparePlayer(int resourceId, int index, int typeIndex) {
		// A slot that already holds sound bytes is not loaded again.
		if (index < 0 || index >= MAX_SOUNDS || soundData[index] != null)
			return false;
		byte[] data;
		try {
			data = readResourceBytes(resourceId);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			// an IOException while reading the sound resource
			return false;
		}
		// The bytes are stored before the player is built, so this returns true even when player
		// creation fails and the slot stays in state 0.
		soundData[index] = data;
		soundTypes[index] = typeIndex;
		int idx = index;
		if (idx >= 0 && idx < MAX_SOUNDS) {
			if (playerStates[idx] == 0) {
				try {
					if (players[idx] != null) {
						players[idx].close();
						players[idx] = null;
					}
				} catch (Exception e) {
				}
				ByteArrayInputStream stream = null;
				try {
					stream = new ByteArrayInputStream(soundData[idx]);
					// The player reads from the slot's own byte array, with the MIME type chosen
					// by typeIndex from mimeTypes.
					players[idx] = Manager.createPlayer(stream, mimeTypes[soundTypes[idx]]);
					players[idx].addPlayerListener(instance);
					players[idx].realize();
					playerStates[idx] = 3;
					VolumeControl vc = (VolumeControl) ((Controllable) players[idx])
							.getControl("javax.microedition.media.control.VolumeControl");
					if (vc != null)
						vc.setLevel(100);
				} catch (Exception e) {
					playerStates[idx] = 0;
					if (players[idx] != null) {
						players[idx].close();
						players[idx] = null;
					}
				} finally {
					closeQuietly(stream);
				}
			}
		}
		return true;
	}

	public static boolean hasSound(int index) {
		if (index < 0 || index >= MAX_SOUNDS)
			return true;
		return soundData[index] != null;
	}

	public static void playSound(int index, int loopCount) {
		if (index < 0 || index >= MAX_SOUNDS)
			return;
		if (!soundEnabled || index == -1)
			return;
		if (soundData[index] == null)
			return;
		try {
			loopCounts[index] = loopCount;
			// Under MMAPI, -1 loops forever and a count of 0 is rejected. Other values are raised
			// by one, so 0 plays once and 2 plays three times.
			if (loopCount != -1)
				loopCount++;
			players[index].setLoopCount(loopCount);
			players[index].start();
			playerStates[index] = 1;
			currentPlayer = index;
		} catch (Exception e) {
			playerStates[index] = 0;
			if (players[index] != null) {
				players[index].close();
				players[index] = null;
			}
		}
	}

	public static void updateSound() {
		stopAllSounds();
	}

	public static void stopSound(int index) {
		// Only the slot that is currently playing is stopped. Slot 0 is also fully released,
		// including its bytes, so it must be prepared again before it can play.
		if (currentPlayer == index) {
			try {
				players[index].stop();
				playerStates[index] = 0;
				currentPlayer = -1;
				if (index == 0) {
					players[index].deallocate();
					players[index].close();
					players[index] = null;
					soundData[index] = null;
				}
			} catch (Throwable t) {
			}
		}
	}

	public static void stopAllSounds() {
		try {
			currentPlayer = -1;
			// Stops every existing player but keeps the players and their data for later starts.
			for (int i = 0; i < MAX_SOUNDS; i++) {
				if (players[i] != null) {
					players[i].stop();
					playerStates[i] = 0;
				}
			}
		} catch (Exception e) {
		}
	}

	public static void releaseSounds() {
		try {
			// Closes and drops every player and its data; every slot must then be prepared again.
			for (int i = 0; i < MAX_SOUNDS; i++) {
				if (players[i] != null) {
					players[i].close();
					players[i] = null;
				}
				playerStates[i] = 0;
			}
		} catch (Exception e) {
		} finally {
			currentPlayer = -1;
		}
		for (int i = 0; i < MAX_SOUNDS; i++)
			soundData[i] = null;
	}

	public static void setSoundEnabled(boolean enabled) {
		// Stopping before clearing the flag leaves no sound running once sound is off.
		if (!enabled)
			stopAllSounds();
		soundEnabled = enabled;
	}

	public static boolean isSoundEnabled() {
		return soundEnabled;
	}

	public static void drawText(Canvas2 canvas, Sprite sprite, TextBuffer text, int startX, int startY) {
		if (text == null)
			return;
		int charCount = text.length();
		int x = startX;
		// Characters index frames by code - '0'.
		int y = startY;
		for (int i = 0; i < charCount; i++) {
			int charCode = text.charAt(i) - 48;
			sprite.drawFrame(canvas, charCode, x, y);
			sprite.getFrameWidth(charCode);
			// Each character advances x by the width of its own frame.
			x += sprite.getFrameWidth(charCode);
		}
	}

	public static void copyText(TextBuffer source, TextBuffer dest, int maxLen, boolean ellipsis) {
		dest.setLength(0);
		// Copies at most maxLen characters. When the source is longer and ellipsis is set, the
		// last kept character becomes '.', so "abcdef" with maxLen 4 gives "abc.".
		int len = (source.length() > maxLen) ? maxLen : source.length();
		dest.setLength(len);
		for (int i = 0; i < dest.length() && i < maxLen; i++)
			dest.setCharAt(i, source.charAt(i));
		if (source.length() > maxLen && ellipsis)
			dest.setCharAt(maxLen - 1, '.');
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The declared return type lets callers write "throw rethrow(e)", which satisfies the
		// compiler's return checks; the method itself never returns.
		throw (T) thrown;
	}
}
