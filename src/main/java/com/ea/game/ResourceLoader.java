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
		// ImageDecoder.release makes this loader's handle the decoder's current font again; it is
		// called only when a different resource was active.
		if (loadedId != resourceId )
		{
			unnamed.ImageDecoder.release(handle);
			loadedId = resourceId;	
			return true;
		}
		return false;
	}
	
	/**
	 * Loads an image from the resource and hands it to the decoder
	 * together with its data.
	 */
	public final boolean loadSprite(int res, int Id, boolean trans)
	{
		// The image must be set before loadData, because decoding uses both the image and the data
		// bytes.
		image = NumberCodec.loadImage(res, trans);
		return loadData(Id);
	}

	public final boolean loadSpriteSheet(int res, int nFrames, int Id,
			 boolean trans)
	{
		image = NumberCodec.loadComposite(res, nFrames, trans);
		return loadData(Id);
	}
	
	private boolean loadData(int Id)
	{
		bytes = NumberCodec.readBytes(Id);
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
	 * Activates this resource, then measures at the given point.
	 * @param p
	 * @param x
	 * @param y
	 */
	final int measureAt(unnamed.TextBuffer p, int x, int y)
	{
		activate();
		return unnamed.ImageDecoder.measureAt(p, x, y);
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
	final void drawClipped(ClipGraphics g, unnamed.TextBuffer p, int left, int top,
			int x, int y)
	{
		unnamed.ImageDecoder.bind(g.getGraphics());
		activate();
		unnamed.ImageDecoder.drawRegion(p, left, top, x + g.getOffsetX(),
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
