/*
 * Wraps a MIDP Graphics with a software clip rectangle, a translation offset and a cached current
 * color. Most draw calls add the offset, intersect their target with the clip in the shared
 * scratch tmpRect, and return false without drawing when nothing is visible. Images are drawn
 * through drawRegion, with the source region shifted by the part that was clipped off. RLE
 * paletted sprites are decoded row by row into the pixels scratch row, which is flushed with
 * drawRGB at each transparent run. bind must run before any drawing, since it sets the screen size
 * that the clip and scratch row depend on, and clip changes go both to the software rect and to
 * the Graphics without the offset.
 */
package com.ea.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ClipGraphics {
  private Graphics graphics;
  /**
   * Last color set on graphics; setColor skips the Graphics call when the new color already
   * matches it.
   */
  private int color;
  /**
   * Current clip in screen coordinates, never shifted by the translation offset.
   */
  private Rect clip = new Rect();
  private int offsetX;
  private int offsetY;
  private int width;
  private int height;
  /**
   * True while offsetX or offsetY is nonzero, so draw calls can skip adding the offset.
   */
  private boolean hasOffset;
  /**
   * Scratch rect shared by every draw and clip method, so its value only holds within one call.
   */
  private Rect tmpRect = new Rect();
  /**
   * Saved clips for pushClip and popClip, preallocated so that pushing only copies into them.
   */
  private Rect[] clipStack = new Rect[16];
  private int clipDepth;
  /**
   * One screen row of ARGB pixels indexed by screen x, filled by the RLE sprite decoders.
   */
  private int[] pixels;

  public ClipGraphics(Graphics graphics, int screenWidth, int screenHeight) {
    if (graphics != null) bind(graphics, screenWidth, screenHeight);
    // With a null graphics, bind has to be called before any drawing.
    for (int i = 0; i < 16; i++) clipStack[i] = new Rect();
  }

  public final void bind(Graphics graphics, int screenWidth, int screenHeight) {
    this.graphics = graphics;
    color = graphics.getColor();

    // The row buffer is reallocated only when the width changes; width starts at 0, so the first
    // bind with a nonzero width allocates it.
    if (screenWidth != width)
      pixels = new int[screenWidth];

    width = screenWidth;
    height = screenHeight;
    // Resets the software clip to the full screen; the Graphics clip is left as it is.
    clip.set(0, 0, screenWidth, screenHeight);
  }

  // Draws an RLE-encoded paletted sprite row by row; palette index 0 in a run is transparent.
  public final boolean drawRleSpritePalOff(Frame sprite, int x, int y, int dstWidth, int dstHeight,
                                        int srcStartX, int srcStartY, boolean flipY) {
    if (hasOffset) {
      x += offsetX;
      y += offsetY;
    }

    tmpRect.set(x, y, dstWidth, dstHeight);
    if (!tmpRect.intersect(clip)) return false;

    // clipStartX is the first source column still visible: x = -3, srcStartX = 0 and a clip
    // starting at 0 give tmpRect.x = 0 and clipStartX = 3. Rows are shifted the same way.
    int clipStartX = srcStartX - x + tmpRect.x;
    int clipStartY;
    int clipEndY = clipStartY =
        srcStartY - y + tmpRect.y;
    clipEndY += tmpRect.height;

    // i is a source row; its screen row is tmpRect.y + i - clipStartY.
    for (int i = clipStartY; i < clipEndY; i++) {
      int dstCurX = tmpRect.x;
      // runStartX is the left end of the opaque stretch gathered in pixels but not yet drawn.
      int runStartX = tmpRect.x;
      // With flipY set the source rows are read bottom to top, flipping the sprite vertically.
      int rleIdx = !flipY ? sprite.rowOffsets[i] : sprite.rowOffsets[clipEndY - i + clipStartY - 1];

      int skippedColumns = 0;
      byte rleEntry = sprite.rleData[rleIdx];

      // Each header byte holds a length minus one in its low 7 bits. With the high bit set, one
      // palette byte follows for the whole run; otherwise that many palette bytes follow. This
      // loop skips whole entries that end left of clipStartX.
      while (skippedColumns + (rleEntry & 127) + 1 <= clipStartX) {
        skippedColumns += (rleEntry & 127) + 1;
        if ((rleEntry & 128) != 0) {
          // column is a run of same type
          rleIdx++;
        } else {
          rleIdx += rleEntry + 1;
        }
        rleIdx++;
        rleEntry = sprite.rleData[rleIdx];
      }

      // cpyCol is how many columns of the current entry stay visible: an entry of 5 starting at
      // column 3 with clipStartX 5 leaves 3.
      int cpyCol = (rleEntry & 127) + 1 - clipStartX + skippedColumns;

      // The entry is rewritten to cover only the visible columns, and rleIdx is moved to its first
      // remaining data byte, where the main loop expects it after a header. With the numbers
      // above, a literal skips its header and 2 palette bytes, so rleIdx grows by 1 + (4 - 2) = 3.
      if ((rleEntry & 128) != 0) {
        //column is a run of same type
        rleEntry = (byte) (128 | ((byte) (cpyCol - 1) & 127));
        rleIdx++;
      } else {
        // copy split of pixels
        rleIdx += (1 + ((rleEntry & 127) - (cpyCol - 1)));
        rleEntry = (byte) (cpyCol - 1);
      }

      while (dstCurX < tmpRect.x + tmpRect.width) {
        if ((rleEntry & (byte) 128) != 0) {
          rleEntry = (byte) (rleEntry & (byte) 127);
          int clrIdx = sprite.rleData[rleIdx] & 0xff;
          rleIdx++;
          // Palette index 0 ends the opaque stretch: what was gathered so far is drawn, and the
          // next stretch starts just after this run.
          if (clrIdx == 0) {
            int preEndX = dstCurX - 1;
            if (preEndX >= runStartX) {
              // Draws one row straight from the scratch buffer at offset runStartX with scanlength
              // sprite.width; pixels and destination share the same x.
              graphics.drawRGB(pixels, runStartX, sprite.width, runStartX,
                  (tmpRect.y + i) - clipStartY, (preEndX - runStartX) +
                  1, 1, false);
            }

            runStartX = (dstCurX + rleEntry) + 1;
          } else {
            int newColor = sprite.palette[clrIdx];
            // last clamps the entry to the clipped right edge, so pixels past it are never
            // written.
            int last = tmpRect.x + tmpRect.width - dstCurX - 1;
            if (rleEntry <= last) {
              last = rleEntry;
            }

            for (int j = 0; j <= last; j++) {
              pixels[dstCurX + j] = newColor;
            }
          }
        } else {
          //copy split of pixels
          int last = tmpRect.x + tmpRect.width - dstCurX - 1;
          if (rleEntry <= last) {
            last = rleEntry;
          }
          for (int j = 0; j <= last; j++) {
            int index = sprite.rleData[rleIdx + j] & 255;
            pixels[dstCurX + j] = sprite.palette[index];
          }
          // Moves past every byte of the literal, including those clamped off at the right edge.
          rleIdx = rleIdx + (1 + rleEntry);
        }

        // Reading the next header and then moving rleIdx past it leaves rleIdx on that entry's
        // first data byte, the same state set up before the loop.
        dstCurX = dstCurX + (1 + rleEntry);
        rleEntry = sprite.rleData[rleIdx];
        rleIdx++;
      }

      // Draws the stretch still pending at the end of the row, up to the clipped right edge. If
      // the row ended in a transparent run, runStartX is past that edge and nothing is drawn.
      int postEndX =
          (tmpRect.x + tmpRect.width) - 1;
      if (postEndX >= dstCurX) {
        postEndX = dstCurX;
      }

      if (postEndX >= runStartX) {
        graphics.drawRGB(pixels, runStartX, sprite.width, runStartX,
            (tmpRect.y + i) - clipStartY, (postEndX - runStartX) +
            1, 1, false);
      }
    }

    return true;
  }

  // Same as drawRleSpritePalOff, but mirrored horizontally.
  public final boolean drawInverseRleSpritePalOff(Frame sprite, int dstRectX, int dstRectY, int dstWidth,
                                             int dstHeight, int srcStartX, int srcStartY, boolean flipY) {
    if (hasOffset) {
      dstRectX += offsetX;
      dstRectY += offsetY;
    }

    tmpRect.set(dstRectX, dstRectY, dstWidth, dstHeight);
    if (!tmpRect.intersect(clip)) return false;

    // Mirrored, the sprite's first columns land at the right edge of the destination. Clipping on
    // the right hides those columns, so dstWidth - tmpRect.width of them are skipped: 20 wide with
    // 15 visible starts at srcStartX + 5. Clipping on the left hides the last columns, so decoding
    // starts at srcStartX and stops at the clip width.
    int clipStartX = srcStartX - dstRectX + tmpRect.x;
    if (tmpRect.width < dstWidth) {
      if (dstRectX < tmpRect.x) {
        clipStartX = srcStartX;
      } else {
        clipStartX += dstWidth - tmpRect.width;
      }
    }

    int clipStartY;
    int clipEndY = clipStartY =
        srcStartY - dstRectY + tmpRect.y;
    clipEndY += tmpRect.height;

    // Decoded column x is stored at mirrorCentralX - x. With tmpRect.x 10 and width 20,
    // mirrorCentralX is 39, mapping 10 to 29 and 29 to 10.
    int mirrorCentralX = tmpRect.x + (tmpRect.x + tmpRect.width) - 1;
    for (int i = clipStartY; i < clipEndY; i++) {
      int dstCurX = tmpRect.x;
      int rleIdx = !flipY ? sprite.rowOffsets[i] : sprite.rowOffsets[clipEndY - i + clipStartY - 1];

      int skippedColumns = 0;
      int runStartX = tmpRect.x;
      int prevDstCurX;
      byte rleEntry = sprite.rleData[rleIdx];
      while (skippedColumns + (rleEntry & 127) + 1 <= clipStartX) {
        skippedColumns += (rleEntry & 127) + 1;
        if ((rleEntry & 128) != 0) {
          // column is a run of same type
          rleIdx++;
        } else {
          rleIdx += rleEntry + 1;
        }
        rleIdx++;
        rleEntry = sprite.rleData[rleIdx];
      }

      int cpyCol = (rleEntry & 127) + 1 - clipStartX + skippedColumns;

      if ((rleEntry & 128) != 0) {
        //column is a run of same type
        rleEntry = (byte) (128 | ((byte) (cpyCol - 1) & 127));
        rleIdx++;
      } else {
        // copy split of pixels
        rleIdx += (1 + ((rleEntry & 127) - (cpyCol - 1)));
        rleEntry = (byte) (cpyCol - 1);
      }

      while (dstCurX < tmpRect.x + tmpRect.width) {
        if ((rleEntry & (byte) 128) != 0) {
          rleEntry = (byte) (rleEntry & (byte) 127);
          int clrIdx = sprite.rleData[rleIdx] & 0xff;
          rleIdx++;
          if (clrIdx == 0) {
            prevDstCurX = (dstCurX - 1);
            if (prevDstCurX >= runStartX) {
              // A stretch decoded from runStartX to prevDstCurX lies mirrored from mirrorCentralX
              // - prevDstCurX to mirrorCentralX - runStartX, so drawing starts at that mirrored
              // left end with the same length.
              graphics.drawRGB(pixels, (mirrorCentralX - prevDstCurX), sprite.width, (mirrorCentralX - prevDstCurX),
                  (tmpRect.y + i) - clipStartY, (prevDstCurX - runStartX) +
                  1, 1, false);
            }

            runStartX = (dstCurX + rleEntry) + 1;
          } else {
            int newColor = sprite.palette[clrIdx];
            int last = tmpRect.x + tmpRect.width - dstCurX - 1;
            if (rleEntry <= last) {
              last = rleEntry;
            }

            for (int j = 0; j <= last; j++) {
              pixels[mirrorCentralX - (dstCurX + j)] = newColor;
            }
          }
        } else {
          int last = tmpRect.x + tmpRect.width - dstCurX - 1;
          if (rleEntry <= last) {
            last = rleEntry;
          }
          for (int j = 0; j <= last; j++) {
            int index = sprite.rleData[rleIdx + j] & 255;
            pixels[mirrorCentralX - (dstCurX + j)] = sprite.palette[index];
          }
          rleIdx = rleIdx + (1 + rleEntry);
        }

        dstCurX = dstCurX + (1 + rleEntry);
        rleEntry = sprite.rleData[rleIdx];
        rleIdx++;
      }

      // Flushes the pending stretch at the end of the row, mirrored in the same way.
      prevDstCurX = (tmpRect.x + tmpRect.width) - 1;
      if (prevDstCurX >= dstCurX) {
        prevDstCurX = dstCurX;
      }

      if (prevDstCurX >= runStartX) {
        graphics.drawRGB(pixels, (mirrorCentralX - prevDstCurX), sprite.width, (mirrorCentralX - prevDstCurX),
            (tmpRect.y + i) - clipStartY, (prevDstCurX - runStartX) +
            1, 1, false);
      }
    }

    return true;
  }

  public final boolean drawImage(Image image, int rectX, int rectY) {
    if (hasOffset) {
      rectX += offsetX;
      rectY += offsetY;
    }

    tmpRect.set(rectX, rectY, image.getWidth(), image.getHeight());
    if (!tmpRect.intersect(clip)) return false;

    // The source offset equals the amount clipped off the top-left.
    graphics.drawRegion(image, tmpRect.x - rectX, tmpRect.y - rectY, tmpRect.width, tmpRect.height, 0, tmpRect.x, tmpRect.y, Graphics.TOP | Graphics.LEFT);
    return true;
  }

  public final boolean drawImageRightAligned(Image image, int rectX, int rectY, int transform) {
    if (hasOffset) {
      rectX += offsetX;
      rectY += offsetY;
    }

    tmpRect.set(rectX, rectY, image.getWidth(), image.getHeight());
    if (!tmpRect.intersect(clip)) return false;

    // Transform 2 mirrors the region horizontally, so a part hidden on one side of the screen
    // comes from the opposite side of the image. Unclipped on the left, the visible width is taken
    // from the image's right end. Clipped on the left by d, the source starts d further left:
    // width 30, d = 5 and no right clip give source x 30 - 25 - 5 = 0.
    if (tmpRect.x <= rectX) {
      graphics.drawRegion(image, image.getWidth() - tmpRect.width, tmpRect.y - rectY, tmpRect.width, tmpRect.height, 2, tmpRect.x, tmpRect.y, Graphics.TOP | Graphics.LEFT);
    } else {
      graphics.drawRegion(image, (image.getWidth() - tmpRect.width) + rectX - tmpRect.x, tmpRect.y - rectY, tmpRect.width, tmpRect.height, 2, tmpRect.x, tmpRect.y, Graphics.TOP | Graphics.LEFT);
    }

    return true;
  }

  public final boolean drawImageRegion(Image image, int rectX, int rectY, int dstWidth, int dstHeight, int srcStartX, int srcStartY) {
    if (hasOffset) {
      rectX += offsetX;
      rectY += offsetY;
    }

    // The destination size is cut to what the image holds past the source start: a 40-wide image
    // with srcStartX 30 allows at most 10 columns.
    if (dstWidth > (image.getWidth() - srcStartX))
      dstWidth = image.getWidth() - srcStartX;


    if (dstHeight > (image.getHeight() - srcStartY))
      dstHeight = image.getHeight() - srcStartY;

    tmpRect.set(rectX, rectY, dstWidth, dstHeight);
    if (!tmpRect.intersect(clip)) return false;
    // The source start moves by the amount clipped off the top-left of the destination.
    graphics.drawRegion(image, (srcStartX + tmpRect.x) - rectX, (srcStartY + tmpRect.y) - rectY,
        tmpRect.width, tmpRect.height, 0, tmpRect.x, tmpRect.y, Graphics.TOP | Graphics.LEFT);

    return true;
  }

  public final boolean drawImageTransformed(Image image, int rectX, int rectY, int dstWidth, int dstHeight, int srcStartX, int srcStartY, int transform) {
    if (hasOffset) {
      rectX += offsetX;
      rectY += offsetY;
    }

    if (dstWidth > (image.getWidth() - srcStartX))
      dstWidth = image.getWidth() - srcStartX;

    if (dstHeight > (image.getHeight() - srcStartY))
      dstHeight = image.getHeight() - srcStartY;

    tmpRect.set(rectX, rectY, dstWidth, dstHeight);
    if (!tmpRect.intersect(clip)) return false;
    int srcX;
    int srcY;
    int flag = 0;

    // Bit 31 asks for a horizontal mirror and bit 30 for a vertical flip. flag is the matching
    // drawRegion transform: 2 mirrors, 1 mirrors and rotates 180 (a vertical flip), and 3 rotates
    // 180 (both flips).
    if ((transform & 0x80000000) != 0) {
      if ((transform & 0x40000000) != 0) {
        flag = 3;
        // A flipped axis takes the source from the opposite side: srcX = srcStartX + (rectX +
        // dstWidth) - (tmpRect.x + tmpRect.width). That shifts it by the amount clipped off the
        // right, because that part of the destination shows the left of the source.
        srcX = (srcStartX - tmpRect.x) - tmpRect.width;
        srcX += rectX + dstWidth;
        srcY = (srcStartY - tmpRect.y) - tmpRect.height;
        srcY += rectY + dstHeight;
      } else {
        flag = 2;
        srcX = (srcStartX - tmpRect.x) - tmpRect.width;
        srcX += rectX + dstWidth;
        srcY = srcStartY + tmpRect.y;
        srcY -= rectY;
      }
    } else if ((transform & 0x40000000) != 0) {
      flag = 1;
      srcX = srcStartX + tmpRect.x;
      srcX -= rectX;
      srcY = (srcStartY - tmpRect.y) - tmpRect.height;
      srcY += rectY + dstHeight;
    } else {
      srcX = srcStartX + tmpRect.x;
      srcX -= rectX;
      srcY = srcStartY + tmpRect.y;
      srcY -= rectY;
    }

    graphics.drawRegion(image, srcX, srcY, tmpRect.width, tmpRect.height, flag, tmpRect.x, tmpRect.y, Graphics.TOP | Graphics.LEFT);
    return true;
  }

  /**
   * Fills with fillColor and then outlines with outlineColor; a null rect means the whole screen.
   */
  public final boolean drawBox(Rect rect, int outlineColor, int fillColor) {
    // The outline is drawn only when the fill left something visible.
    if (rect == null) {
      tmpRect.set(0, 0, width, height);
      if (fillRect(tmpRect, fillColor)) {
        drawOutline(tmpRect, outlineColor);
        return true;
      }
    } else if (fillRect(rect, fillColor)) {
      drawOutline(rect, outlineColor);
      return true;
    }

    return false;
  }

  /**
   * Draws through the Graphics clip whatever the outcome; the return value only reports the final
   * intersect of the offset rect with the software clip.
   */
  public final boolean drawOutline(Rect rect, int color) {
    if (rect != null) {
      if (hasOffset) {
        tmpRect.set(rect.x + offsetX, rect.y + offsetY, rect.width, rect.height);
      } else {
        tmpRect.set(rect.x, rect.y, rect.width, rect.height);
      }
    } else {
      // With no rect, the outline follows the clipped screen, one row shorter.
      tmpRect.set(0, 0, width, height);
      tmpRect.intersect(clip);
      tmpRect.height--;
    }

    setColor(color);
    // Graphics.drawRect covers width + 1 pixels, so subtracting 1 keeps the outline inside the
    // rect.
    graphics.drawRect(tmpRect.x, tmpRect.y, tmpRect.width - 1, tmpRect.height - 1);
    return tmpRect.intersect(clip);
  }

  public final boolean fillRect(Rect rect, int color) {
    if (rect != null) {
      if (hasOffset) {
        tmpRect.set(rect.x + offsetX, rect.y + offsetY, rect.width, rect.height);
      } else {
        tmpRect.set(rect.x, rect.y, rect.width, rect.height);
      }
    } else {
      // A null rect fills the whole screen, still limited by the clip, with no offset applied.
      tmpRect.set(0, 0, width, height);
    }

    if (!tmpRect.intersect(clip)) return false;
    setColor(color);
    graphics.fillRect(tmpRect.x, tmpRect.y, tmpRect.width, tmpRect.height);
    return true;
  }

  public final boolean fillRoundRect(Rect rect, int arc, int color) {
    int x = rect.x;
    int y = rect.y;
    if (hasOffset) {
      x += offsetX;
      y += offsetY;
    }

    // The clip only decides visibility; the corners stay where the whole rect puts them.
    tmpRect.set(x, y, rect.width, rect.height);
    if (!tmpRect.intersect(clip)) return false;
    setColor(color);
    graphics.fillRoundRect(x, y, rect.width, rect.height, arc, arc);
    return true;
  }

  /**
   * Lines and points skip the software clip test and always return true; only the Graphics clip
   * limits them.
   */
  public final boolean drawLine(int startX, int startY, int endX, int endY, int color) {
    if (hasOffset) {
      startX += offsetX;
      startY += offsetY;
      endX += offsetX;
      endY += offsetY;
    }

    setColor(color);
    graphics.drawLine(startX, startY, endX, endY);
    return true;
  }

  public final boolean drawPoint(int x, int y, int color) {
    if (hasOffset) {
      x += offsetX;
      y += offsetY;
    }

    setColor(color);
    // A single pixel is drawn as a line from the point to itself.
    graphics.drawLine(x, y, x, y);
    return true;
  }

  /**
   * Saves the clip without touching Graphics. Each push needs one popClip, and more than 16
   * unpopped pushes run past the end of the stack array.
   */
  public final void pushClip() {
    clipStack[clipDepth++].set(clip);
  }

  /**
   * Restores the last saved clip and reapplies it to Graphics.
   */
  public final void popClip() {
    clip.set(clipStack[--clipDepth]);
    graphics.setClip(clip.x, clip.y, clip.width, clip.height);
  }

  public final void setClip(int rectX, int rectY, int rectWidth, int rectHeight) {
    tmpRect.set(rectX, rectY, rectWidth, rectHeight);
    setClipRegion(tmpRect);
  }

  /**
   * Replaces the clip rather than narrowing it. Starting from the full screen, the result is the
   * rect limited to the screen, or the full screen for null.
   */
  public final void setClipRegion(Rect rect) {
    clip.set(0, 0, width, height);
    if (rect != null)
      clip.intersect(rect);

    graphics.setClip(clip.x, clip.y, clip.width, clip.height);
  }

  /**
   * Narrows the current clip and reapplies it, returning Rect.intersect's result.
   */
  public final boolean intersectClip(Rect rect) {
    boolean intersects = clip.intersect(rect);
    graphics.setClip(clip.x, clip.y, clip.width, clip.height);
    return intersects;
  }

  /**
   * Offsets add up across calls, so a translate is undone by translating by the negated values.
   */
  public final void translate(int renderOffsetX, int renderOffsetY) {
    offsetX += renderOffsetX;
    offsetY += renderOffsetY;
    hasOffset = offsetX != 0 || offsetY != 0;
  }

  public final int getOffsetX() {
    return offsetX;
  }

  public final int getOffsetY() {
    return offsetY;
  }

  public final int getHeight() {
    return height;
  }

  public final Graphics getGraphics() {
    return graphics;
  }

  private void setColor(int newColor) {
    if (color != newColor) {
      graphics.setColor(newColor);
      color = newColor;
    }
  }

  /**
   * Reloads the cached color from Graphics. This is needed after other code sets the Graphics
   * color directly; otherwise setColor could skip a change it wrongly thinks is already in place.
   */
  public final void syncColor() {
    color = graphics.getColor();
  }
}
