package com.ea.game;

import javax.microedition.lcdui.Image;

// Class used for loading resources. The decoder remembers which
// resource is active at the moment.
public class ResourceLoader {
		
	///////////////////////////////
	// Variables
	///////////////////////////////
	// Resource IDs
	private int resourceId;
	// State variables.
	private int size, frameIndex;
	private byte[] bytes;
	// Handles
	private Object handle;
	private Image image;
	// Current cache
	private static int loadedId = -1; // None currently.

	///////////////////////////////
	// Functions
	///////////////////////////////
	/**
	 * Initialize a resource loader.
	 */
	ResourceLoader(int res)
	{
		new Rect();
		resourceId = res;
	}
	
	/**
	 * If the decoder isn't already pointing at this resource, set it that way.
	 * @return true if we made a change.
	 */
	private boolean activate()
	{
		// ImageDecoder.setFont makes this loader's handle the decoder's current font again; it is
		// called only when a different resource was active.
		if (loadedId != resourceId )
		{
			unnamed.ImageDecoder.setFont(handle);
			loadedId = resourceId;	
			return true;
		}
		return false;
	}
	
	/**
	 * Loads the font's glyph image and hands it to the decoder
	 * together with its metrics.
	 */
	public final boolean loadFont(int imageId, int metricsId, boolean cache)
	{
		// The image must be set before loadData, because decoding uses both the image and the data
		// bytes.
		image = NumberCodec.loadImage(imageId, cache);
		return loadData(metricsId);
	}

	public final boolean loadPalettedFont(int imageId, int paletteId, int metricsId,
			 boolean cache)
	{
		image = NumberCodec.loadComposite(imageId, paletteId, cache);
		return loadData(metricsId);
	}
	
	private boolean loadData(int metricsId)
	{
		bytes = NumberCodec.readBytes(metricsId);
		handle = unnamed.ImageDecoder.decode(image, bytes);
		// loadData activates this resource, so currentSize reads this resource's size and not the
		// previous one's.
		activate();
		size = unnamed.ImageDecoder.currentSize();
		frameIndex = 0;
		// A null handle means decoding failed; the loader still becomes the active resource.
		return ( handle == null ) ? false : true;
	}
	
	/**
	 * Same as measureNow.
	 * @param p
	 */
	final int measure(unnamed.TextBuffer p)
	{
		return measureNow(p);
	}
	
	/**
	 * Activates this resource, then measures.
	 */
	final int measureNow(unnamed.TextBuffer p)
	{
		activate();
		return unnamed.ImageDecoder.measure(p);
	}
	
	/**
	 * Activates this resource, then measures length characters from start.
	 * @param p
	 * @param start
	 * @param length
	 */
	final int measureAt(unnamed.TextBuffer p, int start, int length)
	{
		activate();
		return unnamed.ImageDecoder.measureAt(p, start, length);
	}
		
	/**
	 * Bind the decoder to our clipGraphics thingy,
	 * then draw.
	 */
	final void draw(ClipGraphics g, unnamed.TextBuffer p, int x, int y)
	{
		// The graphics are bound before each draw, because the decoder is shared by every loader.
		unnamed.ImageDecoder.bind( g.getGraphics() );
		activate();
		unnamed.ImageDecoder.draw( p, x + g.getOffsetX(),
					y + g.getOffsetY(), 0 );
	}

	/**
	 * Just binds and draws.
	 */
	final void drawRegion(ClipGraphics g, unnamed.TextBuffer p, int start, int length,
			int x, int y)
	{
		unnamed.ImageDecoder.bind(g.getGraphics());
		activate();
		unnamed.ImageDecoder.drawRegion(p, start, length, x + g.getOffsetX(),
				y + g.getOffsetY(), 0 );
	}

	/**
	 * Return the size that was found when we loaded the resource.
	 */
	final int getSize()
	{
		return size;
	}

	/**
	 * Return the handle for this image.
	 * @return
	 */
	final Object getHandle()
	{
		return handle;
	}

}
