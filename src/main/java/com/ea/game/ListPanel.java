/*
 * Draws a vertical position indicator: one tile at the top, one at the bottom, an outline around
 * both, and a bar whose height depends on the model's current page index. init() first walks the
 * model forward through its later pages to find the last page index, then calls reset on it, and
 * divides the free height between tiles into one slot per page. init() must run before paint(),
 * which reads the tiles, model and sizes it stores.
 */
package com.ea.game;

public class ListPanel {
    private AnimationPlayer tiles;
    private int firstTile;
    private int lastTile;
    private int outlineColor;
    private int cursorColor;
    private int firstHeight;
    private int lastHeight;
    private int left;
    private int firstTileY;
    private int viewHeight;
    private int rowSpacing;
    private Rect bounds = new Rect();
    private Rect labelBounds = new Rect();
    private Rect tempRect = new Rect();
    private TextLayout model;

    public ListPanel() {
        this.outlineColor = -0xffff01;
        this.cursorColor = -0xffff01;
    }

    private int measureWidth(int index) {
        this.tiles.setSequence(index, 0);
        return this.tiles.getWidth();
    }

    private int measureHeight(int index) {
        this.tiles.setSequence(index, 0);
        return this.tiles.getHeight();
    }

    public final void init(AnimationPlayer tiles, int firstTile, int lastTile, int left, int unused, int viewHeight, TextLayout model) {
        this.tiles = tiles;
        this.firstTile = firstTile;
        this.lastTile = lastTile;
        this.left = left;
        this.firstTileY = 10;
        this.viewHeight = viewHeight;
        this.model = model;
        // Steps through every later page to learn the last page index. The reset afterwards
        // returns the model to its starting position before painting.
        int lineCount = model.countLaterPages();
        int lastIndex = 0;
        while (lineCount-- > 0) {
            model.nextPage();
            lastIndex = model.getPageIndex();
        }
        // With no later pages this is 1, so the division below never divides by zero.
        int slots = lastIndex + 1;
        model.reset();

        this.firstHeight = this.measureHeight(firstTile);
        this.lastHeight = this.measureHeight(lastTile);
        // The height between the two tiles, less a 4 px margin, is split into equal rows. For a
        // view height of 200, tiles 10 high and 4 slots, each row is (200 - 24) / 4 = 44.
        this.rowSpacing = (viewHeight - (this.firstHeight + this.lastHeight + 4)) / slots;

        int firstSpan = this.measureWidth(firstTile);
        int lastSpan = this.measureWidth(lastTile);
        int widest;
        if (firstSpan > lastSpan) {
            widest = firstSpan;
        } else {
            widest = lastSpan;
        }
        // The outline is 2 px wider than the widest tile on each side.
        this.bounds.set(left - 2, 9, widest + 4, viewHeight);
        // The bar is inset 1 px inside the outline on each side and is one row tall.
        this.labelBounds.set(left - 1, 0, this.bounds.width - 2, this.rowSpacing);
    }

    public final void paint(ClipGraphics canvas) {
        this.tiles.setSequence(this.firstTile, 0);
        this.tiles.draw(canvas, this.left, this.firstTileY);
        this.tiles.setSequence(this.lastTile, 0);
        this.tiles.draw(canvas, this.left, this.viewHeight);
        canvas.drawOutline(this.bounds, this.outlineColor);
        this.tempRect.set(this.labelBounds.x, this.labelBounds.y, this.labelBounds.width, this.labelBounds.height);
        int lineIndex = this.model.getPageIndex();
        // For page 3 with the numbers above, the bar starts at 9 + 10 + 2 + 44 * 3 = 153.
        this.tempRect.y = this.bounds.y + this.firstHeight + 2 + (this.rowSpacing * lineIndex);
        canvas.fillRect(this.tempRect, this.cursorColor);
    }

    public final void setOutlineWhite(int unused) {
        this.outlineColor = -1;
    }

    public final void setCursorColor(int cursorColor) {
        this.cursorColor = cursorColor;
    }
}
