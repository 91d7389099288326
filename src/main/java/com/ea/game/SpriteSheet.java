package com.ea.game;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

// Holds a set of frames on one Image or Frame, with per-frame metrics.

public class SpriteSheet {
	private Frame texture;
	private boolean textured;
	private boolean hasExtra;
	private int[] extraData;
	private int anchorX;
	private int anchorY;
	public short[] sizes, sources;

	private Image image;
	private short[] offsets;
	public int frameCount;
	public boolean ready;
	private static final int extra_Type = -1197073982;

	/**
	 * Create an empty sprite sheet that has nothing in it yet.
	 */
	SpriteSheet()
	{
	}
	
	/**
	 * Returns the signed upper 16 bits.
	 * @param i
	 * @return
	 */
    public static short highHalf(int i)
    {
        i >>>= 16;
        // Sign conversion uses a strict greater-than test, so 0x8000 stays 32768 before the cast.
        // The cast to short then wraps it to -32768 anyway.
        if (i > 32768)
        {
            i -= 65536;
        }
        return (short)i;
    }

	/**
	 * Returns the signed lower 16 bits.
	 */	
    public static short lowHalf(int i)
    {
        i &= 65535;
        if (i > 32768)
        {
            i -= 65536;
        }
        return (short)i;
    }
    
    /**
     * Loads the sprite-sheet from the given stream, or shares the data of another one.
     * @param dis Stream to read from.
     * @param sharedSet Sheet to share data with, or null.
     */
    final boolean load( DataInputStream dis, SpriteSheet sharedSet)
    {
        ready = true;
        int values, objectSize;
   
        // Shared sheets point to the same arrays without copying them, and the image or texture is
        // not shared.
        if ( sharedSet != null )
        {
        	// Sharing setup if possible
        	textured = sharedSet.textured;
        	hasExtra = sharedSet.hasExtra;
        	extraData = sharedSet.extraData;
        	anchorX = sharedSet.anchorX;
        	anchorY = sharedSet.anchorY;
        	sizes = sharedSet.sizes;
        	sources = sharedSet.sources;
        	offsets = sharedSet.offsets;
        	frameCount = sharedSet.frameCount;
            ready = sharedSet.ready;
            return true;
        }
        else
        {
	        frameCount = 0;
	        try
	        {
	            // A zero first byte means no header, and the sheet keeps a frame count of zero.
	            if (dis.readByte() == 0) // No header then don't try to load whole header.
	            {
	                return false;
	            }
	            objectSize = dis.readInt();
	            values = dis.readInt();
	            anchorX = highHalf(values);   // anchor
	            anchorY = lowHalf(values);
	            values = dis.readShort();  // number of frames
	            frameCount = (short)values;
	            int base = 0;
	            // Each frame takes two shorts, X then Y, in sizes, sources and offsets.
	            int length = frameCount << 1; // setup mem for arrays and load them
	            sizes = new short[length];
	            sources = new short[length];
	            offsets = new short[length];
	   
	            for (int idx = 0; idx < frameCount; idx++)
	            {
	                // Load size.
	                objectSize = dis.readInt();
	                sizes[base] = highHalf(objectSize);
	                sizes[base + 1] = lowHalf(objectSize);
	                
	                // Load source position.
	                objectSize = dis.readInt();
	                sources[base] = highHalf(objectSize);
	                sources[base + 1] = lowHalf(objectSize);
	                
	                // Load offset.
	                objectSize = dis.readInt();
	                offsets[base] = highHalf(objectSize);
	                offsets[base + 1] = lowHalf(objectSize);
	                base += 2;
	            }
	            // The extra chunk is optional, so reaching the end of the stream here just leaves
	            // it out.
	            try // Handle no edit boxes found.
	            {
	                objectSize = dis.readInt();
	                if (objectSize == extra_Type) // chunk name = edit boxes
	                {
	                    // anchorY is reused to hold the chunk length, so the anchor Y read earlier
	                    // is overwritten.
	                    anchorY = dis.readInt();
	                    extraData = new int[anchorY];
	                    for (int k = 0; k < anchorY; k++)
	                    {
	                        extraData[k] = dis.readInt();
	                    }
	                    hasExtra = true;
	                }
	            }
	            catch (IOException e)
	            {
	                hasExtra = false;
	                extraData = null;
	            }
	            return true;
	        }
	        catch (Throwable t)
	        {
	            // Other failures pass to the caller as they are, including checked IOExceptions.
	            throw rethrow(t);
	        }
        }
    }

    /**
     * Draws the given frame onto the given Graphics with screen-position (nX,nY).
     * @param g The ClipGraphics object to draw onto.
     * @param frame The frame index to draw.
     * @param nX Position on screen.
     * @param nY Position on screen.
     * @return
     */
    final boolean drawFrame(ClipGraphics g, int frame, int nX, int nY)
    {
        return drawFrameWithFlags(g, frame, nX, nY, 0); // No flip or crop.
    }

    // Draws the frame with the given flip flags.
    final boolean drawFrameWithFlags(ClipGraphics g, int frame, int nX, int nY, int flags)
    {
        if (g == null || frame < 0 || frame >= frameCount)
        {
            return false;
        }
        if (!ready)
        {
            return false;
        }
        if (( textured && texture == null ) ||
        	( !textured && image == null ))
        {
            return false;
        }
        // Measure offset based on flip applied to frame
        int offsetX = getOffsetX(frame, flags);
        int offsetY = getOffsetY(frame, flags);

        // After the shift, frame indexes the X element of each pair, and frame + 1 indexes the Y
        // element.
        frame <<= 1; // Whats the right data in the size/source arrays
        if ( textured )
        {
        	if ( (flags & 0x80000000) != 0 )
        	{
        		return g.drawInverseRleSpritePalOff( texture, 
        				nX + offsetX, 
        				nY + offsetY, 
            			sizes[frame], sizes[frame + 1],
            			sources[frame], sources[frame + 1],
            			(flags & 0x40000000) != 0);
        	}
        	else
        	{
        		return g.drawRleSpritePalOff( texture, 
        				nX + offsetX, 
        				nY + offsetY, 
            			sizes[frame], sizes[frame + 1],
            			sources[frame], sources[frame + 1],
            			(flags & 0x40000000) != 0);
        	}
        }
        else if (hasExtra)  // Got edit boxes: draw the frame row by row.
        {
            // With extra data, sizes hold width and height, and sources[frame + 1] is the
            // first row entry in extraData.
            int width = sizes[frame];
            int height = sizes[frame + 1];
            int row = sources[frame + 1];
            int cx = offsetX + nX;
            int cy = offsetY + nY;
            int step = 1;
            if ((flags & 0x40000000) != 0) // Draw bottom-up
            {
                cy += height - 1;
                step = -1;
            }
            boolean flip = (flags & 0x80000000) != 0;
            for (int line = 0; line < height; line++)
            {
                // Each row entry packs its source position into the top two bytes, the span into
                // bits 8 to 15 and the start column into the low byte.
                int entry = extraData[row + line];
                int span = (entry >>> 8) & 255;
                int start = (entry) & 255;
                if (flip)
                {
                    // For a horizontal flip, the span is mirrored inside the frame width. For
                    // example, with width 20, start 3 and span 5, the new start is 12.
                    start = (width - start - span);
                }
                g.drawImageTransformed(image, cx + start, cy,
                	span, 1, entry >>> 24,
                	(entry >>> 16) & 255, flags);
                cy += step;
            }
            return true;
        }
        else
        {
            return g.drawImageTransformed(image, nX + offsetX, nY + offsetY, sizes[frame], sizes[frame + 1], sources[frame], sources[frame + 1], flags);
        }
    }
    
    /**
     * Used to set an Image as the source of the frames.
     * @param image The image to set us up with.
     */
    public final void setImage(Image image)
    {
    	this.image = image;
    	texture = null;
    	textured = false;
    }

    /**
     * Used to set a Frame instead of an Image.
     * @param f
     */
    public final void setTexture( Frame f )
    {
    	texture = f;
    	image = null;
    	textured = true;
    }

    public final Frame getTexture()
    {
    	return texture;
    }
    
    /**
     * Returns the width of the given frame.
     * @param frame
     */
    public final int getWidth(int frame)
    {
        if (frame >= 0 && frame < frameCount)
        {
            return sizes[frame << 1];
        }
        return 0;
    }

    /**
     *  Returns the height of the given frame.
     * @param frame
     */
    public final int getHeight(int frame)
    {
        if (frame >= 0 && frame < frameCount)
        {
            return sizes[(frame << 1) + 1];
        }
        return 0;
    }

    /**
     * Returns x offset for sprite.
     * @param frame
     * @param flags
     * @return
     */
    public final int getOffsetX(int frame, int flags)
    {
        frame <<= 1;
        int offset = offsets[frame];
        if ((flags & 0x80000000) != 0)
        {
            // A flipped offset is mirrored around the anchor. For example, an offset of -4 on a
            // frame of width 10 becomes -6.
            offset = (-offset) - sizes[frame];
        }
        return offset;
    }

    public final int getOffsetY(int frame, int flags)
    {
        frame = (frame << 1) + 1;
        int offset = offsets[frame];
        if ((flags & 0x40000000) != 0)
        {
            offset = (-offset) - sizes[frame];
        }
        return offset;
    }

    // Passes a checked exception on to the caller without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // This unchecked cast lets a checked exception be thrown without declaring it; the return
        // type is only there so callers can write throw.
        throw (T) thrown;
    }

}
