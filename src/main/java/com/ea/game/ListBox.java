/*
 * Lays out, draws and drives a menu list whose items live in flat int arrays of seven slots each,
 * with optional grid rows of text cells sharing the same slots. Setup runs first: setItemCapacity,
 * then addItem, addItemFull or addRow, with allocRows and setColumnCount needed before any grid
 * row. layout() turns item data, fonts and sprite sizes into per-item positions and the scroll or
 * paging state, and sets laidOut. The paint variants call drawHeader and then drawItems, while
 * handleKey moves the selection, changes item values and posts events through Resources.postEvent.
 * The shared AnimationPlayer must have its sequence set before every size query or draw.
 */
package com.ea.game;

import javax.microedition.lcdui.Image;

import unnamed.TextBuffer;

/**
 * A single instance can be reused: reset() drops items, rows, colours, title and scroll state, but
 * keeps fonts, sizes, spacing, sprite ids, alignment and wrap flags.
 */
class ListBox {
    /**
     * Capacity set by setItemCapacity; addItemFull ignores further items once itemCount reaches
     * it.
     */
    private int maxItems;
    private int itemCount;
    /**
     * Index of the highlighted item; -1 after reset until layout() sets it to 0.
     */
    int selected;
    /**
     * Selection before the current key press; handleKey puts the selection back to it when a move
     * ends on an unselectable last or first item without wrap-around.
     */
    private int lastSelected;
    // Each item takes 7 ints: type, id, text id, first value text id, value count, current value, flags.
    int[] itemData;
    /**
     * Action id posted as event 0 by the back key (key type 5); -1 means no back action.
     */
    private int backAction;
    /**
     * Action id posted as event 0 by the confirm key (key type 0); when it is 0 or above it takes
     * priority over the per-item events.
     */
    private int confirmAction;
    // Each item takes 7 ints: text x, y, value x, frame x, frame y, width, height.
    private int[] itemLayout;
    /**
     * 2, the default, places every item at y 0 and draws only the selected one with arrows beside
     * it; 0 and 1 stack items vertically and allow scrolling.
     */
    private int alignMode;
    /**
     * Horizontal placement for item types 1, 2 and 6: 0 centres them, 1 puts them at the left
     * padding and 2 right-aligns them.
     */
    private int columnMode;
    /**
     * Stepped between -4 and 4 by drawItems each time blinkTimer has reached 50 while an item with
     * flag bit 2 is drawn; blinkUp gives the direction.
     */
    private int blinkPhase;
    int blinkTimer;
    private boolean blinkUp;
    /**
     * Clip rectangle of the visible list area in screen coordinates, rebuilt by each drawItems
     * call; drawGridRow draws only cells that lie wholly inside it horizontally.
     */
    private Rect viewport = new Rect();
    private ResourceLoader normalFont;
    private ResourceLoader selectedFont;
    private ResourceLoader titleFont;
    /**
     * True when layout is up to date. Setters that change geometry set it false; layout() sets it
     * true and drawItems, handleKey and the getters do nothing or return -1 while it is false.
     */
    boolean laidOut;
    /**
     * wrapAround lets the selection run from the last item to the first and back; wrapValues does
     * the same for the value index of value items.
     */
    private boolean wrapAround;
    private boolean wrapValues;
    private boolean fullScreen;
    /**
     * Passed to sprites.setTime before frames, arrows, decorations and scroll indicators are
     * drawn.
     */
    int textColor;
    /**
     * Set by layout() when alignMode is not 2 and the stacked items are taller than the visible
     * height.
     */
    private boolean scrollable;
    /**
     * First item index drawItems loops from; clampScroll only ever lowers it.
     */
    private int firstVisible;
    /**
     * Pixels the list is scrolled up; drawItems subtracts it from the item y positions.
     */
    private int scrollOffset;
    /**
     * totalHeight minus contentHeight as computed by layout; clampScroll keeps scrollOffset at or
     * below it.
     */
    private int maxScroll;
    /**
     * Horizontal shift of grid columns, 0 or negative, set from pageIndex by layout and by the
     * keys 12 and 13.
     */
    private int xOffset;
    /**
     * Index of the first grid column scrolled into view when orientation is 1; it also places the
     * horizontal bar cursor.
     */
    private int pageIndex;
    /**
     * Bar cursor position for vertical grid paging, moved by the page keys 10 and 11 and limited
     * by maxPage.
     */
    private int pageCursor;
    int originX;
    int originY;
    /**
     * Size of the scrolling area as found by layout(); drawItems clips to contentHeight and uses
     * contentWidth for centring and for the bit 10 highlight bar.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Upper size limits from setMaxSize; a scrolling layout can lower availHeight to the top of
     * the item cut off by the bottom edge.
     */
    private int availWidth;
    private int availHeight;
    private int minWidth;
    private int minHeight;
    /**
     * Default 5 pixels each: padding is horizontal margin, spacing the vertical gap between items
     * and lines, indent the gap after labels and values.
     */
    private int padding;
    private int spacing;
    private int indent;
    /**
     * When true and the list scrolls, drawItems draws a bar with a page cursor instead of the two
     * scroll arrows.
     */
    private boolean showScrollBar;
    /**
     * When true, layout keeps the bar position given to setScrollBarPosition instead of deriving
     * it from the origin and available size.
     */
    private boolean reposition;
    /**
     * 0 lays the bar along the vertical axis and pages rows; 1 lays it horizontally and pages grid
     * columns.
     */
    private int orientation;
    private int scrollBarStartId;
    private int scrollBarEndId;
    private int borderColor;
    private int cursorColor;
    /**
     * Lengths of the bar's start and end sprites measured along the bar, kept clear of the cursor.
     */
    private int leftExtent;
    private int rightExtent;
    /**
     * Start corner and length of the scroll bar in screen pixels; listExtent is -1 after reset
     * until layout or setScrollBarPosition sets it.
     */
    private int listX;
    private int listY;
    private int listExtent;
    /**
     * Pixels the bar cursor moves per page: the bar length minus both end sprites and 4 pixels,
     * divided by maxPage.
     */
    private int stepSize;
    /**
     * Highest page number the bar can show: itemCount - 1 without grid columns, or the count found
     * by the paging passes in layout.
     */
    private int maxPage;
    /**
     * bounds is the bar outline; cursorRect is the filled cursor, one step long, repositioned on
     * every draw.
     */
    private Rect bounds;
    private Rect cursorRect;
    /**
     * Shared sprite player; because size queries read the current sequence, each width or height
     * lookup here is preceded by setSequence.
     */
    private AnimationPlayer sprites;
    /**
     * Sprite sequence ids for item frames, arrows, scroll indicators and side decorations; -1
     * means the piece is not drawn and takes no space.
     */
    private int frameId;
    private int selectedFrameId;
    private int upArrowId;
    private int downArrowId;
    private int scrollUpId;
    private int scrollDownId;
    private int leftDecoId;
    private int rightDecoId;
    private int centerDecoId;
    int pendingScroll;
    /**
     * With flag bit 11 on an item, makes drawItems use the selected font for that item even when
     * it is not selected.
     */
    boolean useSelectedFont;
    private Image bgImage;
    private Frame bgFrame;
    private int titleFrameId;
    /**
     * Background fill colour and corner arc for drawHeader; -1 means no fill, and no arc gives a
     * plain rectangle.
     */
    int bgColor;
    int bgArc;
    int titleColor;
    private int itemColor;
    private int selectedColor;
    private TextBuffer titleText;
    private int titleWidth;
    private int headerWidth;
    private int headerHeight;
    private int width;
    private int height;
    private int titleAlign;
    private int titleOffset;
    /**
     * Lines per grid row; addRow always stores 1.
     */
    private int[] rowSizes;
    private int columnCount;
    /**
     * Start index of each row inside its cell array; cell (line, col) is at offset + line *
     * columnCount + col.
     */
    private int[] rowOffsets;
    private TextBuffer[][] rows;
    /**
     * Widest cell per column, refilled by each layout; the array comes from
     * NumberCodec.popIntArray and goes back through pushIntArray.
     */
    private int[] columnWidths;
    /**
     * 0 until allocRows, which makes it 20; addRow stops at this many rows.
     */
    private int maxRows;
    private int rowCount;
    private int pinnedRow;
    /**
     * Decoration and arrow sizes cached by updateDecorationSizes; each is 0 when sprites is null
     * or its id is below 0.
     */
    private int leftDecoW;
    private int rightDecoW;
    private int upArrowW;
    private int downArrowW;
    private int leftDecoH;
    private int rightDecoH;
    private int upArrowH;
    private int downArrowH;
    /**
     * Label text of each item, looked up once when the item is added; grid rows hold null.
     */
    private TextBuffer[] itemTexts;
    /**
     * Only tested for null: confirm, selection and move events for items are posted only while it
     * is set.
     */
    private Resources listener;
    /**
     * Reused buffer that drawItems fills with each item's label text through Resources.loadText.
     */
    private TextBuffer scratchText;

    /**
     * Sets drawing defaults and ends with reset(); no item storage exists yet, so setItemCapacity
     * must run before any item is added.
     */
    public ListBox() {
        new Rect();
        bounds = new Rect();
        cursorRect = new Rect();
        itemTexts = null;
        scratchText = new TextBuffer();
        columnMode = 0;
        titleAlign = 0;
        alignMode = 2;
        wrapValues = true;
        indent = 5;
        spacing = 5;
        padding = 5;
        selectedFrameId = -1;
        frameId = -1;
        downArrowId = -1;
        upArrowId = -1;
        scrollDownId = -1;
        scrollUpId = -1;
        centerDecoId = -1;
        rightDecoId = -1;
        leftDecoId = -1;
        listExtent = -1;
        pageCursor = 0;
        pendingScroll = 0;
        useSelectedFont = false;
        // The viewport starts empty until the first drawItems call sets it.
        viewport.set(0, 0, 0, 0);
        reset();
    }

    /**
     * Gives room for 20 grid rows and drops any earlier ones; columnWidths is left null, so
     * setColumnCount must follow before layout measures rows.
     */
    public final void allocRows(int i) {
        // Only a list that already had rows needs its old rows cleared and its column-width array
        // returned to the pool.
        if (maxRows > 0) {
            clearRows();
            rows = null;
            rowSizes = null;
            rowOffsets = null;
        }
        maxRows = 20;
        rowCount = 0;
        columnCount = 0;
        rows = new TextBuffer[maxRows][];
        rowSizes = new int[maxRows];
        rowOffsets = new int[maxRows];
        columnWidths = null;
        for (int row = 0; row < maxRows; row++) {
            rows[row] = null;
        }
    }

    /**
     * Scrolls just enough that the selected item is fully visible. Example: contentHeight 100,
     * item top 120 and height 20, scrollOffset 0; 140 is past 100, so scrollOffset becomes 40.
     * Only works after layout(), since it reads itemLayout.
     */
    private void clampScroll() {
        if (!scrollable) {
            return;
        }
        int i = selected * 7;
        // An item above the view becomes the first one drawn and its top becomes the scroll
        // offset.
        if (itemLayout[i + 1] < scrollOffset) {
            firstVisible = selected;
            scrollOffset = itemLayout[i + 1];
        }
        if (itemLayout[i + 1] + itemLayout[i + 6] > contentHeight + scrollOffset) {
            scrollOffset = itemLayout[i + 1] + itemLayout[i + 6] - contentHeight;
        }
        // Offsets of 0 or 1 snap to 0, so the list sits flush at the top.
        if (scrollOffset <= 1) {
            scrollOffset = 0;
            return;
        }
        // Never scroll past the last item.
        if (scrollOffset > maxScroll) {
            scrollOffset = maxScroll;
        }
    }

    /**
     * Repeats a single up or down move until the scroll offset changes, giving at most maxItems
     * tries so a list that cannot scroll further stops.
     */
    private void scrollStep(int key) {
        if (!scrollable) {
            return;
        }
        int startOffset = scrollOffset;
        for (int tries = maxItems; tries > 0 && scrollOffset == startOffset; tries--) {
            handleKey(key);
        }
    }

    /**
     * Returns the list to an empty, unlaid-out state; selected goes back to -1 and only layout()
     * sets it to 0 again.
     */
    final void reset() {
        lastSelected = -1;
        selected = -1;
        itemCount = 0;
        backAction = -1;
        confirmAction = -1;
        laidOut = false;
        scrollOffset = 0;
        firstVisible = 0;
        xOffset = 0;
        pageIndex = 0;
        bgImage = null;
        bgFrame = null;
        titleFrameId = -1;
        bgColor = -1;
        bgArc = -1;
        titleColor = -1;
        itemColor = -1;
        selectedColor = -1;
        titleText = null;
        listExtent = -1;
        pageCursor = 0;
        clearRows();
    }

    /**
     * Nulls every row slot and hands columnWidths back to the pool; that happens at most once,
     * because the field is nulled after the first pass. Before allocRows, maxRows is 0 and only
     * rowCount is reset.
     */
    private void clearRows() {
        for (int i = 0; i < maxRows; i++) {
            rows[i] = null;
            if (columnWidths != null) {
                NumberCodec.pushIntArray(columnWidths);
            }
            columnWidths = null;
            columnCount = 0;
        }
        rowCount = 0;
    }

    /**
     * Recomputes all item positions and sizes and sets laidOut to true. Returns at once if already
     * up to date, and does nothing at all unless both normal and selected fonts are set, so
     * selected stays -1 and laidOut stays false in that case.
     */
    final void layout() {
        if (laidOut) {
            return;
        }
        if (normalFont != null && selectedFont != null) {
            int headerRow = -1;
            // First pass over grid rows: each column's width becomes its widest cell, with header
            // lines (flag bit 4) measured in the selected font. Example: cells 30 and 42 pixels
            // wide in column 0 give columnWidths[0] = 42.
            if (rowCount > 0) {
                for (int col = 0; col < columnCount; col++) {
                    columnWidths[col] = 0;
                }
                for (int item = 0; item < itemCount; item++) {
                    int base = item * 7;
                    if (itemData[base] == 6) {
                        int row = itemData[base + 1];
                        for (int line = 0; line < rowSizes[row]; line++) {
                            for (int col = 0; col < columnCount; col++) {
                                TextBuffer cell = rows[row][rowOffsets[row] + line * columnCount + col];
                                int cellWidth;
                                if (line == 0 && NumberCodec.hasBit(itemData[base + 6], 4)) {
                                    cellWidth = selectedFont.measure(cell);
                                    headerRow = item;
                                } else {
                                    cellWidth = normalFont.measure(cell);
                                }
                                if (cellWidth > columnWidths[col]) {
                                    columnWidths[col] = cellWidth;
                                }
                            }
                        }
                    }
                }
            }
            // pinnedRow is the last grid item whose flag bit 4 is set, or -1; drawItems draws it
            // above the scrolling area and skips it in the main loop.
            pinnedRow = headerRow;
            // Refreshes arrow and decoration sizes before any width below depends on them.
            updateDecorationSizes();
            int totalHeight = 0;
            int maxWidth = 0;
            int maxHeight = 0;
            int frameHeight = 0;
            int frameWidth = 0;
            int indicatorWidth = 0;
            // Without an item frame both frame sizes stay 0, so items are sized by text alone.
            if (frameId >= 0) {
                sprites.setSequence(frameId, 0);
                frameWidth = sprites.getWidth();
                frameHeight = sprites.getHeight();
            }
            // Header height is the title frame height, or the title font size, plus two spacings
            // above and below; without both title text and title font the header takes no room.
            if (titleText != null && titleFont != null) {
                titleWidth = titleFont.measure(titleText);
                if (titleFrameId >= 0) {
                    sprites.setSequence(titleFrameId, 0);
                    headerHeight = sprites.getHeight() + (spacing << 1);
                    headerWidth = sprites.getWidth();
                } else {
                    headerHeight = titleFont.getSize() + (spacing << 1);
                    headerWidth = titleFont.measure(titleText);
                }
            } else {
                headerWidth = 0;
                headerHeight = 0;
            }
            // For each item, works out its height and width, then its y position and the running
            // total height.
            for (int item = 0; item < itemCount; item++) {
                int base = item * 7;
                int itemHeight;
                if (item >= 0 && item < itemCount) {
                    updateDecorationSizes();
                    switch (itemData[base]) {
                        // Type 0 items take no space but still add one spacing to the total.
                        case 0:
                            itemHeight = 0;
                            break;
                        // Single-line text items are one normal-font line high.
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5: {
                            int lineHeight = 0;
                            if (normalFont != null) {
                                lineHeight = normalFont.getSize();
                            }
                            itemHeight = lineHeight;
                            break;
                        }
                        // Grid row height. A header row (bit 4) gets nothing for its first line,
                        // since drawItems draws it pinned above the list; any other row counts
                        // every line. Example: font 12, spacing 5, one line gives 17, or 0 for a
                        // header.
                        case 6: {
                            int row = itemData[base + 1];
                            if (rows[row] != null && rowSizes[row] > 0) {
                                int firstLine;
                                if (NumberCodec.hasBit(itemData[base + 6], 4)) {
                                    firstLine = 0;
                                } else {
                                    firstLine = 0 + (normalFont.getSize() + spacing);
                                }
                                itemHeight = firstLine + (normalFont.getSize() + spacing) * (rowSizes[row] - 1);
                                break;
                            }
                            itemHeight = 0;
                            break;
                        }
                        default:
                            itemHeight = 0;
                            break;
                    }
                } else {
                    itemHeight = 0;
                }
                int itemWidth;
                if (item >= 0 && item < itemCount) {
                    updateDecorationSizes();
                    int textWidth = 0;
                    int arrowsWidth = 0;
                    switch (itemData[base]) {
                        case 0:
                            itemWidth = 0;
                            break;
                        case 1:
                        case 2:
                            if (normalFont != null) {
                                textWidth = normalFont.measure(itemTexts[item]);
                            }
                            itemWidth = textWidth;
                            break;
                        // Value items: types 4 and 5 reserve room for both value arrows plus two
                        // paddings; type 3 shows a value without arrows.
                        case 3:
                        case 4:
                        case 5:
                            if (itemData[base] != 3) {
                                if ((arrowsWidth = upArrowW + downArrowW) > 0) {
                                    arrowsWidth += padding << 1;
                                }
                            }
                            // Flag bit 5 stretches the item to the available width less arrows and
                            // padding.
                            if (NumberCodec.hasBit(itemData[base + 6], 5)) {
                                itemWidth = availWidth - arrowsWidth - (padding << 1);
                            } else {
                                int decoWidth = arrowsWidth + (leftDecoW + rightDecoW + (padding << 1));
                                if (normalFont != null) {
                                    // Natural width is the label, the widest value and an indent
                                    // after each, plus decorations. Example: label 40, indent 5,
                                    // values 30 and 50 give 45 + 55 = 100 before decorations.
                                    int labelWidth = normalFont.measure(Resources.getText(itemData[base + 2])) + indent;
                                    int firstValue = itemData[base + 3];
                                    int widestValue = -1;
                                    for (int value = 0; value < itemData[base + 4]; value++) {
                                        int valueWidth;
                                        // Type 5 values are numbers built from firstValue plus the
                                        // index; other types use consecutive text ids starting at
                                        // firstValue.
                                        if (itemData[base] == 5) {
                                            valueWidth = normalFont.measure(makeItemText(item, value)) + indent;
                                        } else {
                                            valueWidth = normalFont.measure(Resources.getText(firstValue + value)) + indent;
                                        }
                                        if (widestValue < valueWidth) {
                                            widestValue = valueWidth;
                                        }
                                    }
                                    textWidth = labelWidth + widestValue;
                                }
                                itemWidth = textWidth + decoWidth;
                            }
                            break;
                        // Grid width is every column plus one padding each, then two more
                        // paddings. Example: columns 30 and 40, padding 5 give 35 + 45 + 10 = 90.
                        case 6:
                            if (rows != null && columnCount > 0) {
                                int rowWidth = 0;
                                for (int col = 0; col < columnCount; col++) {
                                    rowWidth += columnWidths[col] + padding;
                                }
                                itemWidth = rowWidth + (padding << 1);
                                break;
                            }
                            itemWidth = 0;
                            break;
                        default:
                            itemWidth = 0;
                            break;
                    }
                } else {
                    itemWidth = 0;
                }
                if (itemWidth > maxWidth) {
                    maxWidth = itemWidth;
                }
                if (itemHeight > maxHeight) {
                    maxHeight = itemHeight;
                }
                // Slots 5 and 6 of itemLayout hold the item's own width and height; drawing and
                // clampScroll read them.
                itemLayout[base + 5] = itemWidth;
                itemLayout[base + 6] = itemHeight;
                // Mode 2 places every item at y 0. Otherwise the taller of text and frame sits at
                // totalHeight and the other is centred on it. Example: frame 20, text 12,
                // totalHeight 0 give frame y 0 and text y 4.
                if (alignMode == 2) {
                    itemLayout[base + 1] = 0;
                    itemLayout[base + 4] = 0;
                } else if (itemHeight < frameHeight) {
                    itemLayout[base + 4] = totalHeight;
                    itemLayout[base + 1] = totalHeight + (frameHeight >> 1) - (itemHeight >> 1);
                } else {
                    itemLayout[base + 1] = totalHeight;
                    itemLayout[base + 4] = totalHeight + (itemHeight >> 1) - (frameHeight >> 1);
                }
                itemLayout[base] = 0;
                // Only type 2 items grow to the item frame size; other types advance by their
                // text height alone.
                if (itemData[base] == 2) {
                    itemHeight = frameHeight > itemHeight ? frameHeight : itemHeight;
                    maxWidth = frameWidth > maxWidth ? frameWidth : maxWidth;
                }
                // Each item is followed by one spacing gap.
                totalHeight += itemHeight + spacing;
            }
            // Drops the gap after the last item.
            if (totalHeight > 0) {
                totalHeight -= spacing;
            }
            // Width fits the widest item, kept between minWidth and availWidth by the
            // NumberCodec.clamp call.
            contentWidth = NumberCodec.clamp(maxWidth, minWidth, availWidth);
            if (alignMode == 2) {
                contentHeight = maxHeight;
            } else {
                // A pinned header row is drawn outside the scrolling area, so its font line and
                // spacing are taken off the scrolling height.
                contentHeight = totalHeight - (pinnedRow >= 0 ? selectedFont.getSize() + spacing : 0);
            }
            contentHeight = NumberCodec.clamp(contentHeight, minHeight, availHeight - headerHeight);
            width = contentWidth;
            // The overall box height adds the pinned row's font line back on top of the scrolling
            // height.
            height = contentHeight + (pinnedRow != -1 ? selectedFont.getSize() : 0);
            width = NumberCodec.clamp(maxWidth, minWidth, availWidth);
            // Full-screen lists take the whole available area for the background box; the item
            // area keeps its own size.
            if (fullScreen) {
                width = availWidth;
                height = availHeight;
            }
            // Scroll indicator width is taken off contentWidth while items are placed
            // horizontally, so centred items clear the arrows, and it is added back once they are
            // placed.
            if (alignMode != 2 && contentHeight < totalHeight) {
                scrollable = true;
                if (sprites != null) {
                    if (scrollUpId >= 0) {
                        sprites.setSequence(scrollUpId, 0);
                        indicatorWidth = sprites.getWidth();
                    }
                    if (scrollDownId >= 0) {
                        sprites.setSequence(scrollDownId, 0);
                        if (sprites.getWidth() > indicatorWidth) {
                            indicatorWidth = sprites.getWidth();
                        }
                    }
                }
                contentWidth -= indicatorWidth;
            } else {
                scrollable = false;
            }
            // When an item straddles the bottom edge of the visible area, the visible height stops
            // at the gap above it, so no item is shown cut in half.
            if (scrollable) {
                // cut the visible height at the item that straddles the bottom edge
                for (int item = 0; item < itemCount; item++) {
                    int top = itemLayout[item * 7 + 1];
                    int bottom = top + itemLayout[item * 7 + 6];
                    // Note that this writes availHeight as well as contentHeight, so a later
                    // layout uses the shortened height unless setMaxSize is called again.
                    if (availHeight - headerHeight <= bottom && availHeight - headerHeight >= top) {
                        // Example: availHeight 110, no header, an item spanning y 100 to 120,
                        // spacing 5; both heights become 95.
                        contentHeight = availHeight = itemLayout[item * 7 + 1] - spacing;
                        break;
                    }
                }
            }
            // Second pass: x positions. Slot 2 is the value column x, -1 for items without one,
            // and slot 3 is the frame x.
            for (int item = 0; item < itemCount; item++) {
                itemLayout[item * 7 + 2] = -1;
                if (alignMode == 2) {
                    // Mode 2 centres each item; the shift binds after the subtraction. Example:
                    // contentWidth 100, item 40 give x 30.
                    itemLayout[item * 7] = contentWidth - itemLayout[item * 7 + 5] >> 1;
                } else {
                    switch (itemData[item * 7]) {
                        case 1:
                        case 2:
                            // Centred: with a frame the frame is centred and the text centred
                            // inside it, otherwise the text is centred directly.
                            if (columnMode == 0) {
                                int center = contentWidth >> 1;
                                if (alignMode == 1) {
                                    center += 0;
                                }
                                if (frameId >= 0) {
                                    int frameX = center - (frameWidth >> 1);
                                    itemLayout[item * 7 + 3] = frameX;
                                    itemLayout[item * 7] = frameX + (frameWidth >> 1) - (itemLayout[item * 7 + 5] >> 1);
                                    break;
                                }
                                int textX = center - (itemLayout[item * 7 + 5] >> 1);
                                itemLayout[item * 7 + 3] = textX;
                                itemLayout[item * 7] = textX;
                                break;
                            }
                            // Left aligned at the padding; with a frame the text moves one more
                            // padding in so it sits inside the frame.
                            if (columnMode == 1) {
                                if (alignMode == 1) {
                                    itemLayout[item * 7 + 3] = 0 + padding;
                                    itemLayout[item * 7] = itemLayout[item * 7 + 3];
                                } else {
                                    itemLayout[item * 7 + 3] = padding;
                                    itemLayout[item * 7] = padding;
                                }
                                if (frameWidth > 0) {
                                    itemLayout[item * 7] += padding;
                                }
                                break;
                            }
                            // Right aligned: the frame ends one padding short of the edge and the
                            // text, with a frame, one padding in from the edge.
                            if (columnMode == 2) {
                                itemLayout[item * 7 + 3] = contentWidth - frameWidth - padding;
                                itemLayout[item * 7] = contentWidth - itemLayout[item * 7 + 5];
                                if (frameWidth > 0) {
                                    itemLayout[item * 7] -= padding;
                                }
                            }
                            break;
                        // Value items span the full width with the label at x 0; the value x
                        // leaves room for both arrows and two paddings at the right. Example:
                        // width 120, value 30, arrows 8 and 8, padding 5 give 120 - 30 - 26 = 64.
                        case 3:
                        case 4:
                        case 5:
                            itemLayout[item * 7 + 5] = contentWidth;
                            itemLayout[item * 7] = 0;
                            if (itemData[item * 7] == 5) {
                                itemLayout[item * 7 + 2] = contentWidth - normalFont.measure(getItemText(item)) - (upArrowW + downArrowW + (padding << 1));
                                break;
                            }
                            itemLayout[item * 7 + 2] = contentWidth - normalFont.measure(Resources.getText(itemData[item * 7 + 3] + itemData[item * 7 + 5])) - (upArrowW + downArrowW + (padding << 1));
                            break;
                        // Grid rows follow columnMode like text items; continue moves straight to
                        // the next item.
                        case 6:
                            switch (columnMode) {
                                case 0:
                                    itemLayout[item * 7] = (contentWidth >> 1) - (itemLayout[item * 7 + 5] >> 1);
                                    continue;
                                case 1:
                                    itemLayout[item * 7] = 0;
                                    continue;
                                case 2:
                                    itemLayout[item * 7] = contentWidth - padding - itemLayout[item * 7 + 5];
                                    continue;
                                default:
                                    continue;
                            }
                        default:
                            break;
                    }
                }
            }
            // maxScroll uses the full stacked height, including any pinned row's share.
            if (scrollable) {
                contentWidth += indicatorWidth;
                maxScroll = totalHeight - contentHeight;
                if (showScrollBar) {
                    if (columnCount > 0) {
                        // Horizontal paging: steps pageIndex by one per pass until clamping stops
                        // it changing; the last index reached becomes maxPage, then paging goes
                        // back to the first column. Example: 4 columns give passes 0, 1, 2, 3, 3,
                        // so maxPage is 3.
                        if (orientation == 1) {
                            // step through the column pages until the index stops advancing
                            int previousPage = -1;
                            int pass = 0;
                            while (true) {
                                int step = 0;
                                if (pass != 0) {
                                    step = 1;
                                }
                                int visibleWidth = columnWidths[columnCount - 1];
                                int firstHidden = columnCount - 2;
                                pageIndex += step;
                                pageIndex = NumberCodec.clamp(pageIndex, 0, columnCount - 1);
                                // Counts how many trailing columns fit in availWidth; firstHidden
                                // ends at the last column that has to be scrolled past.
                                for (; firstHidden >= 0 && visibleWidth + columnWidths[firstHidden] + padding < availWidth; visibleWidth += columnWidths[firstHidden] + padding, firstHidden--) {
                                }
                                // hiddenWidth is minus the width of all columns before the visible
                                // tail, and one more padding and the left decoration width set the
                                // furthest left xOffset may go.
                                int hiddenWidth = 0;
                                for (int col = 0; col < firstHidden + 1; col++) {
                                    hiddenWidth -= columnWidths[col] + padding;
                                }
                                int minOffset = hiddenWidth - (padding + leftDecoW);
                                xOffset = 0;
                                // xOffset is minus the widths of the columns before pageIndex and
                                // one padding per column, clamped between minOffset and 0.
                                for (int col = 0; col < pageIndex; col++) {
                                    xOffset -= columnWidths[col];
                                }
                                xOffset -= padding * pageIndex;
                                xOffset = NumberCodec.clamp(xOffset, minOffset, 0);
                                if (previousPage == pageIndex) {
                                    pageIndex = 0;
                                    maxPage = previousPage;
                                    pageIndex = 0;
                                    xOffset = 0;
                                    break;
                                }
                                previousPage = pageIndex;
                                pass++;
                            }
                        } else {
                            // Vertical paging: simulates scrolling down through the first rowCount
                            // items and counts each step that moves the view, stopping once
                            // maxScroll is reached.
                            int pages = 0;
                            for (int row = 0; row < rowCount; row++) {
                                int base = row * 7;
                                if (itemLayout[base + 1] + itemLayout[base + 6] > contentHeight + scrollOffset) {
                                    scrollOffset = itemLayout[base + 1] + itemLayout[base + 6] - contentHeight;
                                    pages++;
                                }
                                if (scrollOffset >= maxScroll) {
                                    maxPage = pages;
                                    scrollOffset = 0;
                                    break;
                                }
                            }
                        }
                    } else {
                        // Without grid columns there is one page per item, and drawItems places
                        // the cursor by the selected index.
                        maxPage = itemCount - 1;
                    }
                    // Default bar placement: horizontal along the bottom edge of the available
                    // area, vertical from the origin down to the available height.
                    if (!reposition) {
                        if (orientation == 1) {
                            listX = originX;
                            listY = availHeight;
                            listExtent = availWidth - originX;
                        } else {
                            listX = originX;
                            listY = originY;
                            listExtent = availHeight - originY;
                        }
                    }
                    leftExtent = 0;
                    rightExtent = 0;
                    // The end sprites give lengths along the bar and thicknesses across it; the
                    // larger thickness sets the bar's width.
                    sprites.setSequence(scrollBarStartId, 0);
                    sprites.setTime(0);
                    int startThickness;
                    if (orientation == 1) {
                        leftExtent = sprites.getWidth();
                        startThickness = sprites.getHeight();
                    } else {
                        leftExtent = sprites.getHeight();
                        startThickness = sprites.getWidth();
                    }
                    sprites.setSequence(scrollBarEndId, 0);
                    sprites.setTime(0);
                    int endThickness;
                    if (orientation == 1) {
                        rightExtent = sprites.getWidth();
                        endThickness = sprites.getHeight();
                    } else {
                        rightExtent = sprites.getHeight();
                        endThickness = sprites.getWidth();
                    }
                    // Example: listExtent 200 and end sprites 10 each leave 176 pixels; with
                    // maxPage 8, each page step is 22 pixels.
                    int spaceRes = leftExtent + rightExtent + 4;
                    stepSize = (listExtent - spaceRes) / maxPage;
                    int cursorSz;
                    if (startThickness > endThickness) {
                        cursorSz = startThickness;
                    } else {
                        cursorSz = endThickness;
                    }
                    // The outline is two pixels wider than the thickest end sprite on each side,
                    // and the cursor fills it across, one step long.
                    if (orientation == 0) {
                        bounds.set(listX - 2, listY - 1, cursorSz + 4, listExtent);
                        cursorRect.set(listX - 1, 0, bounds.width - 2, stepSize);
                    } else {
                        bounds.set(listX - 1, listY - 2, listExtent, cursorSz + 4);
                        cursorRect.set(0, listY - 1, stepSize, bounds.height - 2);
                    }
                }
            }
            // The first layout selects item 0 even if it is not selectable.
            if (selected == -1) {
                selected = 0;
            }
            laidOut = true;
        }
    }

    /**
     * Draws with the header's top-left at the origin, and the list one padding in and one spacing
     * below the title.
     */
    public final void paint(ClipGraphics canvas) {
        int titleHeight = drawHeader(canvas, originX, originY);
        drawItems(canvas, originX + padding, originY + titleHeight + spacing);
    }

    public final void paint(ClipGraphics canvas, int x, int y) {
        int titleHeight = drawHeader(canvas, x, y);
        drawItems(canvas, x + padding, y + titleHeight + spacing);
    }

    /**
     * Treats the origin as the centre: the background box centres on width and height, and the
     * list on contentWidth and contentHeight.
     */
    public final void paintCentered(ClipGraphics canvas) {
        int titleHeight = drawHeader(canvas, originX - (width >> 1), originY - (height >> 1));
        drawItems(canvas, originX - (contentWidth >> 1), originY - (contentHeight >> 1) + titleHeight + spacing);
    }

    /**
     * Like paintCentered, but the list starts at the top of the box plus the title and four
     * spacings rather than centring on its own height.
     */
    public final void paintCenteredSpaced(ClipGraphics canvas) {
        int titleHeight = drawHeader(canvas, originX - (width >> 1), originY - (height >> 1));
        drawItems(canvas, originX - (contentWidth >> 1), originY - (height >> 1) + titleHeight + (spacing << 2));
    }

    /**
     * The header centres on the origin while the list centres horizontally on x with its top at y.
     */
    public final void paintListAt(ClipGraphics canvas, int x, int y) {
        drawHeader(canvas, originX - (width >> 1), originY - (height >> 1));
        drawItems(canvas, x - (contentWidth >> 1), y);
    }

    /**
     * Same as paintCentered with no arguments, but centred on the given point instead of the
     * origin.
     */
    public final void paintCentered(ClipGraphics canvas, int x, int y) {
        int titleHeight = drawHeader(canvas, x - (width >> 1), y - (height >> 1));
        drawItems(canvas, x - (contentWidth >> 1), y - (contentHeight >> 1) + titleHeight + spacing);
    }

    /**
     * Draws the background and the optional title, returning the height the title took so the list
     * can be placed under it; returns 0 without a title. Needs both titleText and titleFont for the
     * title.
     */
    private int drawHeader(ClipGraphics canvas, int x, int y) {
        // The background rectangle is borrowed from NumberCodec.obtainRect and handed back before
        // returning.
        int titleHeight = 0;
        Rect rect = NumberCodec.obtainRect();
        // Full-screen lists get a border drawn by Resources.drawBorder instead of a fill colour.
        if (fullScreen) {
            Rect background = NumberCodec.obtainRect();
            background.set(x, y, width, height);
            Resources.drawBorder(canvas, background);
            NumberCodec.releaseRect(background);
        } else if (bgColor != -1) {
            rect.set(x, y, width, height);
            if (bgArc != -1) {
                canvas.fillRoundRect(rect, bgArc, bgColor);
            } else {
                canvas.fillRect(rect, bgColor);
            }
        }
        if (titleText != null && titleFont != null) {
            // The title starts two spacings below y; the height returned is one spacing plus the
            // title line. Example: spacing 5 and font 14 return 19.
            int titleY = y + (spacing << 1);
            int usedHeight = 0 + spacing;
            int centerY;
            if (titleFrameId >= 0) {
                sprites.setSequence(titleFrameId, 0);
                sprites.draw(canvas, x, titleY);
                centerY = titleY + (sprites.getHeight() >> 1);
                titleHeight = usedHeight + sprites.getHeight();
            } else {
                rect.set(x, titleY, width, titleFont.getSize());
                if (titleColor != -1) {
                    canvas.fillRect(rect, titleColor);
                }
                centerY = titleY + (rect.height >> 1);
                titleHeight = usedHeight + titleFont.getSize();
            }
            int textX;
            // 1 aligns left at the padding, 2 right-aligns by titleWidth, anything else centres by
            // headerWidth, which is the title frame width when a title frame is set.
            switch (titleAlign) {
                case 1:
                    textX = x + padding;
                    break;
                case 2:
                    textX = x + (width - titleWidth - padding);
                    break;
                default:
                    textX = x + (width >> 1) - (headerWidth >> 1);
                    break;
            }
            // The text is centred vertically on the frame or title bar.
            titleFont.draw(canvas, titleText, textX + titleOffset, centerY - (titleFont.getSize() >> 1));
        }
        NumberCodec.releaseRect(rect);
        return titleHeight;
    }

    /**
     * Draws each line of one grid row; header lines use the selected font. Ignores items of other
     * types.
     */
    private void drawGridRow(ClipGraphics canvas, int item, int x, int y) {
        int base = item * 7;
        if (itemData[base] != 6) {
            return;
        }
        int row = itemData[base + 1];
        // Grid cells start after the left decoration and a padding, or after one padding without a
        // decoration.
        int leftMargin = leftDecoW > 0 ? leftDecoW + padding : padding;
        int lineY = y + itemLayout[base + 1];
        for (int line = 0; line < rowSizes[row]; line++) {
            int cellX = x + leftMargin + itemLayout[base];
            ResourceLoader font;
            if (line == 0 && NumberCodec.hasBit(itemData[base + 6], 4)) {
                font = selectedFont;
            } else {
                font = normalFont;
            }
            for (int col = 0; col < columnCount; col++) {
                // Cells are drawn only when they lie strictly inside the viewport horizontally, so
                // cells shifted out by xOffset vanish rather than show half.
                if (cellX > viewport.x && cellX + columnWidths[col] < viewport.x + viewport.width) {
                    TextBuffer cell = rows[row][rowOffsets[row] + line * columnCount + col];
                    // Centres the text in its column; the shift binds after the subtraction.
                    // Example: column 40, text 30 give a shift of 5.
                    int centerShift = columnWidths[col] - font.measure(cell) >> 1;
                    // On the listed screens cells are left-aligned instead.
                    if (GameFlow.screenId == 26 || GameFlow.screenId == 34 || GameFlow.screenId == 35) {
                        centerShift = 0;
                    }
                    font.draw(canvas, cell, cellX + centerShift, lineY);
                }
                // Advances past every column, drawn or not, so later columns keep their positions.
                cellX += columnWidths[col] + padding;
            }
            lineY += font.getSize() + spacing;
        }
    }

    /**
     * Draws nothing until layout() has run. It pushes two clip regions, first the pinned row plus
     * list and then the list alone, and pops both before drawing the scroll indicators.
     */
    private void drawItems(ClipGraphics canvas, int x, int y) {
        if (!laidOut) {
            return;
        }
        int leftMargin = leftDecoW > 0 ? leftDecoW + padding : 0;
        int arrowMargin = upArrowW > 0 ? upArrowW + padding : 0;
        int headerRowHeight = pinnedRow >= 0 ? selectedFont.getSize() + spacing : 0;
        // The screen rectangle keeps the clip inside the display.
        Rect screen = NumberCodec.obtainRect(0, 0, Resources.width, Resources.height);
        viewport.set(x, y, width, contentHeight + headerRowHeight);
        viewport.intersect(screen);
        canvas.pushClip();
        canvas.setClipRegion(viewport);
        // The pinned header row is drawn above the clip that scrolls, so it stays put vertically
        // but still follows xOffset.
        if (pinnedRow >= 0) {
            drawGridRow(canvas, pinnedRow, x + xOffset, y);
            y += selectedFont.getSize() + spacing;
        }
        // The second clip leaves out the pinned row, so scrolled items cannot draw over it.
        viewport.set(x, y, width, contentHeight);
        viewport.intersect(screen);
        canvas.pushClip();
        canvas.setClipRegion(viewport);
        NumberCodec.releaseRect(screen);
        int left = x + xOffset;
        if (scrollable) {
            y -= scrollOffset;
        }
        // Slot base of the selected item; the arrows and decorations for the selection are placed
        // from it.
        int selectedBase = selected * 7;
        switch (alignMode) {
            case 0:
            case 1:
                if (normalFont != null && selectedFont != null) {
                    // Starts at firstVisible and skips the pinned row, which was drawn already.
                    for (int item = firstVisible; item < itemCount; item++) {
                        if (item == pinnedRow) {
                            continue;
                        }
                        int base = item * 7;
                        Resources.loadText(itemData[base + 2], scratchText);
                        if (scratchText == null) {
                            continue;
                        }
                        int itemHeight = itemLayout[base + 6];
                        int itemWidth = itemLayout[base + 5];
                        int textX = itemLayout[base];
                        int valueX = itemLayout[base + 2];
                        int itemY = itemLayout[base + 1];
                        // Items with flag bit 2 advance the blink phase once per 50 timer ticks,
                        // bouncing it between -4 and 4.
                        if (NumberCodec.hasBit(itemData[base + 6], 2) && blinkTimer >= 50) {
                            if (blinkPhase < 4 && !blinkUp) {
                                blinkPhase++;
                            } else if (blinkPhase >= 4) {
                                blinkUp = true;
                                blinkPhase = 3;
                            } else if (blinkPhase <= -4) {
                                blinkUp = false;
                                blinkPhase = -3;
                            } else {
                                blinkPhase--;
                            }
                            blinkTimer = 0;
                        }
                        switch (itemData[base]) {
                            case 6:
                                drawGridRow(canvas, item, left, y);
                                break;
                            default: {
                                int frame;
                                // The selected item uses the selected frame; flag bit 6 hides the
                                // frame.
                                if (item == selected) {
                                    frame = selectedFrameId;
                                } else {
                                    frame = frameId;
                                }
                                if (frame >= 0 && !NumberCodec.hasBit(itemData[base + 6], 6)) {
                                    sprites.setSequence(frame, 0);
                                    sprites.setTime(textColor);
                                    sprites.draw(canvas, left + leftMargin + itemLayout[base + 3], y + itemLayout[base + 4]);
                                }
                                // Flag bit 10 fills a one-line bar across the content width behind
                                // the item, in selectedColor or itemColor from setFocusColors.
                                if (NumberCodec.hasBit(itemData[base + 6], 10)) {
                                    Rect highlight = NumberCodec.obtainRect();
                                    highlight.set(left, y + itemY, contentWidth, item == selected ? selectedFont.getSize() : normalFont.getSize());
                                    canvas.fillRect(highlight, item == selected ? selectedColor : itemColor);
                                    NumberCodec.releaseRect(highlight);
                                }
                                boolean valueOnly = false;
                                // Flag bit 9 on an item with a value column hides the label, and
                                // the value is then drawn centred.
                                if (valueX != -1 && NumberCodec.hasBit(itemData[base + 6], 9)) {
                                    valueOnly = true;
                                }
                                if (!valueOnly) {
                                    // The normal font is used for unselected items without flag
                                    // bit 8, and for any item with flag bit 1; other items use the
                                    // selected font.
                                    if (item != selected && !NumberCodec.hasBit(itemData[base + 6], 8)
                                            || NumberCodec.hasBit(itemData[base + 6], 1)) {
                                        if (NumberCodec.hasBit(itemData[base + 6], 11) && useSelectedFont) {
                                            selectedFont.draw(canvas, itemTexts[item], left + textX + leftMargin, y + itemY);
                                        } else {
                                            normalFont.draw(canvas, itemTexts[item], left + textX + leftMargin, y + itemY);
                                        }
                                    } else {
                                        selectedFont.draw(canvas, itemTexts[item], left + textX + leftMargin, y + itemY);
                                    }
                                }
                                if (valueX != -1) {
                                    // Numeric type 5 values are drawn from makeItemText; other
                                    // values come from the text at firstValue plus the current
                                    // index, right of the up arrow.
                                    if (itemData[base] == 5) {
                                        normalFont.draw(canvas, getItemText(item), left + valueX + arrowMargin, y + itemY);
                                    } else if (!NumberCodec.hasBit(itemData[base + 6], 9)) {
                                        normalFont.draw(canvas, Resources.getText(itemData[base + 3] + itemData[base + 5]), left + valueX + arrowMargin, y + itemY);
                                    } else {
                                        // Centred value for flag bit 9 items, in the selected font
                                        // when the item is selected.
                                        int centerX = (contentWidth >> 1) - (normalFont.measure(Resources.getText(itemData[base + 3] + itemData[base + 5])) >> 1);
                                        if (item == selected) {
                                            selectedFont.draw(canvas, Resources.getText(itemData[base + 3] + itemData[base + 5]), left + centerX, y + itemY);
                                        } else {
                                            normalFont.draw(canvas, Resources.getText(itemData[base + 3] + itemData[base + 5]), left + centerX, y + itemY);
                                        }
                                    }
                                }
                                // Decorations need sprites and a label text; flag bit 7 turns them
                                // off for the item.
                                if (sprites != null && Resources.getText(itemData[base + 2]) != null) {
                                    if (itemData[base] == 5) {
                                        normalFont.draw(canvas, getItemText(item), left + valueX + arrowMargin, y + itemY);
                                    }
                                    if (!NumberCodec.hasBit(itemData[base + 6], 7)) {
                                        if (leftDecoId >= 0) {
                                            sprites.setSequence(leftDecoId, 0);
                                            sprites.setTime(textColor);
                                            // Each side decoration is centred vertically on the
                                            // item's text height; the shift binds after the
                                            // subtraction.
                                            int shift = leftDecoH - itemHeight >> 1;
                                            sprites.draw(canvas, left + textX, y + itemY - shift);
                                        }
                                        if (rightDecoId >= 0) {
                                            sprites.setSequence(rightDecoId, 0);
                                            sprites.setTime(textColor);
                                            int shift = rightDecoH - itemHeight >> 1;
                                            sprites.draw(canvas, left + textX + itemWidth - rightDecoW, y + itemY - shift);
                                        }
                                        if (centerDecoId >= 0) {
                                            sprites.setSequence(centerDecoId, 0);
                                            sprites.setTime(textColor);
                                            sprites.draw(canvas, left + textX, y + itemY);
                                        }
                                        // The arrows take their positions from the selected item's
                                        // layout, so every pass draws them at the same spot beside
                                        // the selection.
                                        if (itemData[selectedBase + 4] > 0 && Resources.getText(itemData[selectedBase + 2]) != null
                                                && !NumberCodec.hasBit(itemData[base + 6], 9)) {
                                            if (upArrowId >= 0) {
                                                sprites.setSequence(upArrowId, 0);
                                                sprites.setTime(textColor);
                                                int shift = upArrowH - itemLayout[selectedBase + 6] >> 1;
                                                sprites.draw(canvas, left + itemLayout[selectedBase + 2], y + itemLayout[selectedBase + 1] - shift);
                                            }
                                            if (downArrowId >= 0) {
                                                sprites.setSequence(downArrowId, 0);
                                                sprites.setTime(textColor);
                                                int shift = downArrowH - itemLayout[selectedBase + 6] >> 1;
                                                sprites.draw(canvas, left + itemLayout[selectedBase] + itemLayout[selectedBase + 5] - downArrowW,
                                                        y + itemLayout[selectedBase + 1] - shift);
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                    // After the loop, decorations and arrows are drawn again around the selected
                    // item, placed on its frame when a frame sprite exists and on its text box
                    // otherwise.
                    if (sprites != null && NumberCodec.hasBit(itemData[selectedBase + 6], 3) && !NumberCodec.hasBit(itemData[selectedBase + 6], 7)) {
                        int frameHeight = itemLayout[selectedBase + 6];
                        int frameWidth = itemLayout[selectedBase + 5];
                        int frameX = itemLayout[selectedBase];
                        int valueX = itemLayout[selectedBase + 2];
                        int frameY = itemLayout[selectedBase + 1];
                        if (frameId >= 0) {
                            sprites.setSequence(frameId, 0);
                            frameHeight = sprites.getHeight();
                            frameWidth = sprites.getWidth();
                            frameX = itemLayout[selectedBase + 3];
                            frameY = itemLayout[selectedBase + 4];
                        }
                        if (leftDecoId >= 0) {
                            sprites.setSequence(leftDecoId, 0);
                            sprites.setTime(textColor);
                            int shift = leftDecoH - frameHeight >> 1;
                            sprites.draw(canvas, left + frameX, y + frameY - shift);
                        }
                        if (rightDecoId >= 0) {
                            sprites.setSequence(rightDecoId, 0);
                            sprites.setTime(textColor);
                            int shift = rightDecoH - frameHeight >> 1;
                            sprites.draw(canvas, left + frameX + frameWidth - rightDecoW, y + frameY - shift);
                        }
                        if (itemData[selectedBase + 4] > 0 && Resources.getText(itemData[selectedBase + 2]) != null
                                && !NumberCodec.hasBit(itemData[selectedBase + 6], 9)) {
                            // The value arrows are left out on the listed screens.
                            if ((upArrowId >= 0) & (GameFlow.screenId != 7) & (GameFlow.screenId != 26) & (GameFlow.screenId != 34)
                                    & (GameFlow.screenId != 35)) {
                                sprites.setSequence(upArrowId, 0);
                                sprites.setTime(textColor);
                                int shift = upArrowH - frameHeight >> 1;
                                sprites.draw(canvas, left + valueX, y + frameY - shift);
                            }
                            if ((downArrowId >= 0) & (GameFlow.screenId != 7) & (GameFlow.screenId != 26) & (GameFlow.screenId != 34)
                                    & (GameFlow.screenId != 35)) {
                                sprites.setSequence(downArrowId, 0);
                                sprites.setTime(textColor);
                                int shift = downArrowH - frameHeight >> 1;
                                sprites.draw(canvas, left + frameX + frameWidth - downArrowW, y + frameY - shift);
                            }
                        }
                    }
                    break;
                }
                return;
            case 2:
                // Mode 2 draws only the selected label, with an up arrow unless at the first item
                // without wrap, and a down arrow unless at the last.
                normalFont.draw(canvas, Resources.getText(itemData[selectedBase + 2]), left + itemLayout[selectedBase] + arrowMargin, y + itemLayout[selectedBase + 1]);
                if (sprites != null) {
                    if ((selected > 0 || wrapAround) && upArrowId >= 0) {
                        sprites.setSequence(upArrowId, 0);
                        int shift = sprites.getHeight() - itemLayout[selectedBase + 6] >> 1;
                        sprites.draw(canvas, left + itemLayout[selectedBase], y + itemLayout[selectedBase + 1] - shift);
                    }
                    if (selected >= itemCount - 1 && !wrapAround || downArrowId < 0) {
                        break;
                    }
                    sprites.setSequence(downArrowId, 0);
                    int shift = sprites.getHeight() - itemLayout[selectedBase + 6] >> 1;
                    sprites.draw(canvas, left + itemLayout[selectedBase] + itemLayout[selectedBase + 5] - downArrowW, y + itemLayout[selectedBase + 1] - shift);
                }
                break;
            default:
                break;
        }

        canvas.popClip();
        canvas.popClip();

        // Without a bar, the scroll arrows sit at the right edge of the list area and appear only
        // when there is room to scroll that way or the list wraps.
        if (sprites != null) {
            if (!showScrollBar && scrollable) {
                if (scrollUpId >= 0 && (scrollOffset > 0 || wrapAround)) {
                    sprites.setSequence(scrollUpId, 0);
                    sprites.setTime(textColor);
                    sprites.draw(canvas, viewport.x + viewport.width - sprites.getWidth() - padding, viewport.y);
                }
                if (scrollDownId >= 0 && (scrollOffset < maxScroll || wrapAround)) {
                    sprites.setSequence(scrollDownId, 0);
                    sprites.setTime(textColor);
                    sprites.draw(canvas, viewport.x + viewport.width - sprites.getWidth() - padding, viewport.y + viewport.height - sprites.getHeight());
                }
            } else if (showScrollBar && scrollable && scrollBarStartId >= 0 && scrollBarEndId >= 0) {
                canvas.drawOutline(bounds, borderColor);
                sprites.setSequence(scrollBarStartId, 0);
                sprites.setTime(0);
                sprites.draw(canvas, listX, listY);
                sprites.setSequence(scrollBarEndId, 0);
                sprites.setTime(0);
                // Cursor position is the column page for horizontal grids, pageCursor for vertical
                // grids, and the selected index otherwise.
                int position = columnCount > 0 ? orientation == 1 ? pageIndex : pageCursor : selected;
                if (orientation == 1) {
                    sprites.draw(canvas, listX + listExtent - (rightExtent + 2) - 1, listY);
                    // The cursor moves stepSize pixels per page and is pushed back if it would run
                    // past the end sprite. Example: bar x 0, end extents 10, step 22, page 3 give
                    // x 80.
                    cursorRect.x = bounds.x + leftExtent + 4 + stepSize * position;
                    if (cursorRect.x + cursorRect.width > bounds.x + bounds.width - (rightExtent + 1)) {
                        int overflow = cursorRect.x + cursorRect.width - (bounds.x + bounds.width - (rightExtent + 1));
                        cursorRect.x -= overflow;
                    }
                } else {
                    sprites.draw(canvas, listX, listY + listExtent - (rightExtent + 2) - 1);
                    cursorRect.y = bounds.y + leftExtent + 4 + stepSize * position - 1;
                    if (cursorRect.y + cursorRect.height > bounds.y + bounds.height - (rightExtent + 1)) {
                        int overflow = cursorRect.y + cursorRect.height - (bounds.y + bounds.height - (rightExtent + 1));
                        cursorRect.y -= overflow;
                    }
                }
                canvas.fillRect(cursorRect, cursorColor);
            }
        }
    }

    /**
     * Adds a type 2 entry with no values, whose confirm event carries its id and current value.
     */
    final void addItem(int id, int textId, int flags) {
        addItemFull(2, id, textId, 0, 0, 0, flags);
    }

    /**
     * Appends one item of any type; silently ignored once maxItems is reached, so setItemCapacity
     * must run first. A non-null label text forces flag bit 3 on, making the item selectable
     * whatever flags said, and clears laidOut so layout runs again.
     */
    final void addItemFull(int type, int id, int textId, int firstValue, int valueCount, int value, int flags) {
        if (itemCount >= maxItems) {
            return;
        }
        // The label text is looked up once here and kept in itemTexts, so later text changes need
        // the item added again.
        TextBuffer text = Resources.getText(textId);
        int base = itemCount * 7;
        itemData[base] = type;
        itemData[base + 1] = id;
        itemData[base + 2] = textId;
        itemData[base + 3] = firstValue;
        itemData[base + 4] = valueCount;
        itemData[base + 5] = value;
        itemData[base + 6] = flags;
        itemTexts[itemCount] = text;
        if (text != null) {
            itemData[base + 6] = NumberCodec.setBit(itemData[base + 6], 3, true);
        }
        itemCount++;
        laidOut = false;
    }

    /**
     * Appends a grid row sharing the item slots; the cells are read from cells starting at the
     * given offset, one line. Ignored once 20 rows exist, but not bounds-checked against maxItems.
     */
    final void addRow(TextBuffer[] cells, int unused, int offset, boolean selectable, int flags) {
        // Only the row count is checked here; item slots come from the same itemData arrays.
        if (rowCount == maxRows) {
            return;
        }
        int row = rowCount;
        int base = itemCount * 7;
        rows[row] = cells;
        // Each added row has a single line, and its cells start at offset inside the given array.
        rowSizes[row] = 1;
        rowOffsets[row] = offset;
        itemData[base] = 6;
        itemData[base + 1] = row;
        itemData[base + 6] = flags;
        // The selectable argument sets or clears bit 3, so it decides whether the row can be
        // selected.
        itemData[base + 6] = NumberCodec.setBit(itemData[base + 6], 3, selectable);
        // Grid rows have no label text; their cells come from rows.
        itemTexts[itemCount] = null;
        rowCount++;
        itemCount++;
        laidOut = false;
    }

    final void setBackAction(int action) {
        backAction = action;
    }

    final void setConfirmAction(int action) {
        confirmAction = action;
    }

    /**
     * Returns the selected item's current value index from slot 5, not its position, and -1 before
     * layout.
     */
    final int getSelected() {
        return getItemValue(selected);
    }

    /**
     * Slot 5 of an item is its current value index; before layout this returns -1.
     */
    final int getItemValue(int i) {
        if (!laidOut) {
            return -1;
        }
        return itemData[i * 7 + 5];
    }

    /**
     * Indexes outside the item range are ignored; a valid one scrolls into view.
     */
    final void select(int index) {
        if (index >= 0 && index < itemCount) {
            selected = index;
            clampScroll();
            return;
        }
    }

    /**
     * Numeric text of a type 5 item at its current value index.
     */
    private TextBuffer getItemText(int i) {
        return makeItemText(i, itemData[i * 7 + 5]);
    }

    /**
     * Builds the number firstValue plus valueIndex as text. Example: firstValue 10 and index 3
     * give 13. Returns null for any other item type.
     */
    private TextBuffer makeItemText(int item, int valueIndex) {
        if (itemData[item * 7] != 5) {
            return null;
        }
        int value = itemData[item * 7 + 3] + valueIndex;
        String prefix = new String();
        String text = new StringBuffer().append(prefix).append(value).toString();
        return new TextBuffer(text);
    }

    /**
     * Key types: 0 confirm, 1 down, 2 up, 3 and 4 value change, 5 back, 10 and 11 page up and
     * down, 12 and 13 column paging. The loop only repeats through continue, to step over
     * unselectable items.
     */
    final void handleKey(int keyType) {
        lastSelected = selected;
        while (true) {
            if (!laidOut) {
                return;
            }
            switch (keyType) {
                case 0:
                    // Confirm order: the list's confirm action, then a type 2 item's id and value,
                    // then event 1 with the item id; without a listener only the confirm action
                    // can fire.
                    if (confirmAction >= 0) {
                        Resources.postEvent(0, confirmAction, -1);
                        return;
                    }
                    if (itemData[selected * 7] == 2 && listener != null) {
                        Resources.postEvent(0, itemData[selected * 7 + 1], itemData[selected * 7 + 5]);
                        return;
                    }
                    if (listener != null) {
                        Resources.postEvent(1, itemData[selected * 7 + 1], -1);
                        return;
                    }
                    break;

                case 1:
                    // Past the end, the selection stops at the last item without wrap-around and
                    // goes to 0 with it.
                    selected++;
                    if (selected >= itemCount) {
                        if (!wrapAround && itemCount >= 1) {
                            selected = itemCount - 1;
                        } else {
                            selected = 0;
                        }
                    }
                    // Flag bit 3 marks an item selectable; an unselectable last item without wrap
                    // puts the old selection back.
                    if (!NumberCodec.hasBit(itemData[selected * 7 + 6], 3)) {
                        if (selected == itemCount - 1 && !wrapAround) {
                            selected = lastSelected;
                            return;
                        }
                        // skip items that cannot be selected
                        continue;
                    }
                    // Event 2 reports a changed selection and event 3 a move that stayed put, such
                    // as pressing down on the last item.
                    if (selected != lastSelected && listener != null) {
                        Resources.postEvent(2, itemData[selected * 7 + 1], -1);
                    } else if (listener != null) {
                        Resources.postEvent(3, itemData[selected * 7 + 1], -1);
                    }
                    clampScroll();
                    return;

                case 2:
                    // Before the start, the selection goes to the last item with wrap-around and
                    // stays at 0 without it.
                    selected--;
                    if (selected < 0) {
                        if (wrapAround && itemCount != 0) {
                            selected = itemCount - 1;
                        } else {
                            selected = 0;
                        }
                    }
                    // An unselectable first item without wrap puts the old selection back.
                    if (!NumberCodec.hasBit(itemData[selected * 7 + 6], 3)) {
                        if (selected == 0 && !wrapAround) {
                            selected = lastSelected;
                            return;
                        }
                        continue;
                    }
                    if (selected != lastSelected && listener != null) {
                        Resources.postEvent(2, itemData[selected * 7 + 1], -1);
                    } else if (listener != null) {
                        Resources.postEvent(3, itemData[selected * 7 + 1], -1);
                    }
                    clampScroll();
                    return;

                case 3:
                    // Only types 4 and 5 change their value with keys 3 and 4.
                    if (itemData[selected * 7] != 4 && itemData[selected * 7] != 5) {
                        break;
                    }
                    moveCursor(selected, 3);
                    return;

                case 4:
                    if (itemData[selected * 7] != 4 && itemData[selected * 7] != 5) {
                        break;
                    }
                    moveCursor(selected, 4);
                    return;

                case 5:
                    if (backAction >= 0) {
                        Resources.postEvent(0, backAction, -1);
                        return;
                    }
                    break;

                case 10:
                    // Moves the selection up until the view scrolls, then moves the bar cursor one
                    // page, wrapping to maxPage when wrap-around is on.
                    scrollStep(2);
                    if (scrollable && showScrollBar && orientation == 0) {
                        if (pageCursor == 0 && !wrapAround) {
                            pageCursor = 0;
                            return;
                        }
                        if (pageCursor == 0 && wrapAround) {
                            pageCursor = maxPage;
                            return;
                        }
                        pageCursor--;
                        return;
                    }
                    break;

                case 11:
                    // Moves the selection down until the view scrolls, then advances the bar
                    // cursor, wrapping to 0 past maxPage when wrap-around is on.
                    scrollStep(1);
                    if (scrollable && showScrollBar && orientation == 0 && (pageCursor < maxPage || wrapAround)) {
                        pageCursor++;
                    }
                    if (pageCursor > maxPage && wrapAround) {
                        pageCursor = 0;
                        return;
                    }
                    break;

                case 12:
                case 13:
                    // Key 12 moves one column page right and key 13 one left, recomputing xOffset
                    // the same way the layout paging passes do.
                    if (columnCount > 0) {
                        int direction = 0;
                        if (keyType == 12 && pageIndex < columnCount) {
                            direction = -1;
                        }
                        if (keyType == 13 && pageIndex > 0) {
                            direction = 1;
                        }
                        if (direction != 0) {
                            int visibleWidth = columnWidths[columnCount - 1];
                            int firstHidden = columnCount - 2;
                            pageIndex -= direction;
                            pageIndex = NumberCodec.clamp(pageIndex, 0, columnCount - 1);
                            for (; firstHidden >= 0 && visibleWidth + columnWidths[firstHidden] + padding < availWidth; visibleWidth += columnWidths[firstHidden] + padding, firstHidden--) {
                            }
                            int hiddenWidth = 0;
                            for (int col = 0; col < firstHidden + 1; col++) {
                                hiddenWidth -= columnWidths[col] + padding;
                            }
                            int minOffset = hiddenWidth - (padding + leftDecoW);
                            xOffset = 0;
                            for (int col = 0; col < pageIndex; col++) {
                                xOffset -= columnWidths[col];
                            }
                            xOffset -= padding * pageIndex;
                            xOffset = NumberCodec.clamp(xOffset, minOffset, 0);
                        }
                    }
                    break;

                default:
                    break;
            }
            return;
        }
    }

    /**
     * Changing the column mode re-runs layout on its next call.
     */
    final void setColumnMode(int mode) {
        columnMode = mode;
        laidOut = false;
    }

    final void setTitleAlignLeft(int unused) {
        titleAlign = 1;
    }

    /**
     * Replaces the item arrays with empty ones of the given capacity, or drops them for 0 and
     * below; itemCount is not touched here, since reset() is what sets it to 0.
     */
    final void setItemCapacity(int capacity) {
        if (capacity > 0) {
            itemData = new int[capacity * 7];
            itemLayout = new int[capacity * 7];
            maxItems = capacity;
            itemTexts = new TextBuffer[capacity];
        } else {
            itemLayout = null;
            itemData = null;
            maxItems = 0;
        }
        laidOut = false;
    }

    /**
     * Switches to the stacked list mode and marks layout stale only when the mode really changes.
     */
    final void setAlignLeft(int dummy) {
        if (alignMode != 0) {
            alignMode = 0;
            laidOut = false;
        }
    }

    /**
     * Fixes the list to one size by making the minimum and maximum the same.
     */
    final void setSize(int width, int height) {
        setMinSize(width, height);
        setMaxSize(width, height);
    }

    final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    /**
     * Does not clear laidOut, so a new size only takes effect on a layout that something else has
     * marked stale.
     */
    final void setMaxSize(int width, int height) {
        availWidth = width;
        availHeight = height;
    }

    /**
     * Like setMaxSize, this leaves laidOut alone.
     */
    final void setMinSize(int width, int height) {
        minWidth = width;
        minHeight = height;
    }

    /**
     * Spacing changes also wait for a layout that something else marks stale.
     */
    final void setSpacing(int padding, int spacing, int indent) {
        this.padding = padding;
        this.spacing = spacing;
        this.indent = indent;
    }

    /**
     * Layout is marked stale only when one of the three fonts differs from before.
     */
    final void setFonts(ResourceLoader normal, ResourceLoader selectedStyle, ResourceLoader title) {
        if (normalFont != normal || selectedFont != selectedStyle || titleFont != title) {
            laidOut = false;
        }
        normalFont = normal;
        selectedFont = selectedStyle;
        titleFont = title;
    }

    final void setResources(Resources resources) {
        listener = resources;
        laidOut = false;
    }

    final void setFlags(boolean wrapAround, boolean wrapValues) {
        this.wrapAround = wrapAround;
        this.wrapValues = wrapValues;
    }

    /**
     * Swaps the pooled column-width array for a fresh one from the pool and sets how many columns
     * each grid line has.
     */
    final void setColumnCount(int count) {
        if (columnWidths != null) {
            NumberCodec.pushIntArray(columnWidths);
            columnWidths = null;
        }
        columnCount = count;
        columnWidths = NumberCodec.popIntArray();
    }

    final void clearImages() {
        bgImage = null;
        bgFrame = null;
    }

    /**
     * Layout is not marked stale, so the header size follows only on a later layout.
     */
    final void setTitle(int textId) {
        titleText = Resources.getText(textId);
    }

    final void setTitleOffset(int offset) {
        titleOffset = offset;
    }

    final void setTitleColor(int color) {
        titleColor = color;
    }

    /**
     * A new sprite player changes every measured sprite size, so layout must run again.
     */
    final void setSprites(AnimationPlayer sprite) {
        sprites = sprite;
        laidOut = false;
    }

    final void setUpDownIds(int i, int j) {
        laidOut = false;
        upArrowId = i;
        downArrowId = j;
    }

    final void setScrollArrowIds(int upId, int downId) {
        laidOut = false;
        scrollUpId = upId;
        scrollDownId = downId;
    }

    /**
     * Frame ids do not mark layout stale; set them before the first layout so frame sizes are
     * counted.
     */
    final void setFrameIds(int id, int selectedId) {
        frameId = id;
        selectedFrameId = selectedId;
    }

    final void setColumnIcons(int leftId, int centerId, int rightId) {
        laidOut = false;
        leftDecoId = leftId;
        centerDecoId = -1;
        rightDecoId = rightId;
    }

    /**
     * Zeroes all cached decoration and arrow sizes, then measures only those with a sprite id of 0
     * or above.
     */
    private void updateDecorationSizes() {
        leftDecoH = 0;
        leftDecoW = 0;
        rightDecoH = 0;
        rightDecoW = 0;
        upArrowH = 0;
        upArrowW = 0;
        downArrowH = 0;
        downArrowW = 0;
        if (sprites != null) {
            if (leftDecoId >= 0) {
                sprites.setSequence(leftDecoId, 0);
                leftDecoW = sprites.getWidth();
                leftDecoH = sprites.getHeight();
            }
            if (rightDecoId >= 0) {
                sprites.setSequence(rightDecoId, 0);
                rightDecoW = sprites.getWidth();
                rightDecoH = sprites.getHeight();
            }
            if (upArrowId >= 0) {
                sprites.setSequence(upArrowId, 0);
                upArrowW = sprites.getWidth();
                upArrowH = sprites.getHeight();
            }
            if (downArrowId >= 0) {
                sprites.setSequence(downArrowId, 0);
                downArrowW = sprites.getWidth();
                downArrowH = sprites.getHeight();
            }
        }
    }

    /**
     * Key 4 lowers the value index and any other key raises it, wrapping or clamping to
     * 0..valueCount-1 according to wrapValues. Example: 3 values at index 2, key 3 gives 0 with
     * wrap and stays 2 without.
     */
    private void moveCursor(int item, int key) {
        if (item < 0) {
            return;
        }
        int value = itemData[item * 7 + 5];
        if (key == 4) {
            value--;
        } else {
            value++;
        }
        if (wrapValues) {
            if (value < 0) {
                value = itemData[item * 7 + 4] - 1;
            } else if (value >= itemData[item * 7 + 4]) {
                value = 0;
            }
        } else if (value < 0) {
            value = 0;
        } else if (value >= itemData[item * 7 + 4]) {
            value = itemData[item * 7 + 4] - 1;
        }
        // The value x shifts by the change in text width, so the value keeps its right edge.
        // Example: old text 30, new text 40 moves it 10 left.
        if (itemData[item * 7 + 5] != value) {
            int widthChange;
            if (itemData[item * 7] == 5) {
                int newWidth = normalFont.measure(makeItemText(item, value));
                widthChange = normalFont.measure(getItemText(item)) - newWidth;
            } else {
                int newWidth = normalFont.measure(Resources.getText(itemData[selected * 7 + 3] + value));
                widthChange = normalFont.measure(Resources.getText(itemData[selected * 7 + 3] + itemData[selected * 7 + 5])) - newWidth;
            }
            itemLayout[selected * 7 + 2] += widthChange;
            itemData[item * 7 + 5] = value;
            // Event 4 reports a new value, and event 5 a press that left the value unchanged.
            Resources.postEvent(4, itemData[selected * 7 + 1], itemData[selected * 7 + 5]);
            return;
        }
        Resources.postEvent(5, itemData[selected * 7 + 1], itemData[selected * 7 + 5]);
    }

    /**
     * Both size getters return -1 until layout() has run.
     */
    final int getContentHeight() {
        if (laidOut) {
            return contentHeight;
        }
        return -1;
    }

    final int getContentWidth() {
        if (laidOut) {
            return contentWidth;
        }
        return -1;
    }

    /**
     * Clears the given flag bit on the first type 2 item whose id is 502, then stops; lists
     * without such an item are left unchanged.
     */
    public final void clearOptionFlag(int id, int value, int bit, boolean enable) {
        for (int item = 0; item < itemCount; item++) {
            if (itemData[item * 7] == 2 && itemData[item * 7 + 1] == 502) {
                itemData[item * 7 + 6] = NumberCodec.setBit(itemData[item * 7 + 6], bit, false);
                return;
            }
        }
    }

    final void setShowScrollBar(boolean show) {
        showScrollBar = show;
    }

    final void setReposition(boolean enable) {
        reposition = true;
    }

    /**
     * Takes effect only when reposition is on; an extent of 0 or less keeps the previous bar
     * length.
     */
    final void setScrollBarPosition(int x, int y, int extent) {
        if (reposition) {
            listX = 15;
            listY = y;
            if (extent > 0) {
                listExtent = extent;
            }
        }
    }

    final void setBarColors(int border, int cursor) {
        borderColor = -1;
        cursorColor = cursor;
    }

    final void setBarEndIds(int startId, int endId) {
        scrollBarStartId = startId;
        scrollBarEndId = endId;
    }

    /**
     * Values other than 0 and 1 fall back to 0, the vertical bar.
     */
    final void setOrientation(int i) {
        if (i != 0 && i != 1) {
            orientation = 0;
            return;
        }
        orientation = i;
    }

    public final void setFullScreen(boolean f) {
        fullScreen = f;
    }

    /**
     * Colours for the flag bit 10 highlight bar: itemColor for unselected items and selectedColor
     * for the selection.
     */
    public final void setFocusColors(int itemColor, int selectedColor) {
        this.itemColor = itemColor;
        this.selectedColor = selectedColor;
    }
}
