/*
 * Lays out and draws a one-month calendar grid inside a box centred on an origin. Setters store
 * fonts, tiles, sizes and each day's kind; setYear works out each month's starting weekday column
 * and length, and setMonth and moveSelection choose the month and the selected day. layout() turns
 * all of this into pixel offsets held in cells, titleOffset, monthOffset and weekdayOffsets.
 * paint() only reads those offsets back. Geometry setters and clearCells clear laidOut, so the
 * order is: reset or setYear, configure, layout() once all tiles and fonts are set, then paint().
 */
package com.ea.game;

import unnamed.TextBuffer;

/**
 * Month grid with a title line, weekday headings and one cell per day. Every day is 0-based here:
 * cell index, selectedDay and offset into cells all count from the first of the month. Nothing is
 * drawn until layout() has run after the last change that cleared laidOut.
 */
public class CalendarView {
    /**
     * Days per month in a common year. setYear copies it into monthLength, sets February to 29 in
     * leap years, and steps month start weekdays with it.
     */
    private static final int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    private Resources owner;
    private int state;
    private int tileTime;
    private boolean enabled;
    private boolean laidOut;
    /**
     * Weekday column 0..6 of each month's first day, built by setYear. It stays null until setYear
     * has run, so layout() needs reset() or setYear() first.
     */
    private int[] monthStart;
    /**
     * Days in each month of the current year. Layout, paint and moveSelection all bound day
     * indexes by this.
     */
    private int[] monthLength;
    // 8 ints per day: x, y, kind, day number, text index, text x, text y, mark kind
    private int[] cells;
    private int[] titleOffset;
    private int[] monthOffset;
    private int[][] weekdayOffsets;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int gap;
    private int maxGapX;
    private int maxGapY;
    private int cellWidth;
    private int cellHeight;
    private int defaultCellWidth;
    private int defaultCellHeight;
    private int year;
    private int month;
    private int firstRow;
    private int selectedDay;
    private ResourceLoader weekdayFont;
    private ResourceLoader defaultFont;
    private ResourceLoader selectedFont;
    private ResourceLoader markedFont;
    private ResourceLoader monthFont;
    private AnimationPlayer tiles;
    private int defaultTile;
    private int selectedTile;
    private int markedTile;
    private int defaultColor;
    private int selectedColor;
    private int markedColor;
    private int todayMarkTile;
    private int eventMarkTile;
    private int cursorTile;
    private int titleIndex;
    private int monthNameBase;
    private int weekdayBase;
    private TextBuffer numberText;

    public CalendarView(Resources resources) {
        this.owner = resources;
        this.enabled = false;
        this.state = 0;
        this.width = Resources.DEFAULT_WIDTH;
        this.height = Resources.DEFAULT_HEIGHT;
        this.gap = 1;
        this.cellWidth = 1;
        this.cellHeight = 1;
        this.defaultCellWidth = 1;
        this.defaultCellHeight = 1;
        this.maxGapX = 5;
        this.maxGapY = 5;
        this.monthLength = new int[12];
        // 31 days times 8 ints each, so any cell index must stay below 31.
        this.cells = new int[248];
        this.titleOffset = new int[2];
        this.monthOffset = new int[2];
        this.weekdayOffsets = new int[7][2];
        this.defaultColor = -16777216;
        this.selectedColor = -65536;
        this.markedColor = -1;
        this.defaultTile = -1;
        this.selectedTile = -1;
        this.markedTile = -1;
        this.todayMarkTile = -1;
        this.eventMarkTile = -1;
        this.cursorTile = -1;
        this.numberText = new TextBuffer(4, 1);
    }

    /**
     * Both arguments are ignored. The text bases and the season's year 2009 are fixed.
     */
    final void reset(int first, int second) {
        this.weekdayBase = 276;
        this.monthNameBase = 264;
        setYear(2009);
        // The offsets zeroed below stay zero until layout() recomputes them.
        CalendarView view = this;
        view.laidOut = false;
        view.titleIndex = -1;
        view.originX = 0;
        view.originY = 0;
        // clearCells also clears laidOut, so paint draws nothing until layout() runs again.
        view.clearCells();
        for (int i = 0; i < 2; ++i) {
            view.titleOffset[i] = 0;
            view.monthOffset[i] = 0;
        }
        for (int i = 0; i < 7; ++i) {
            view.weekdayOffsets[i][0] = 0;
            view.weekdayOffsets[i][1] = 0;
        }
    }

    /**
     * Resets every day to kind 0, mark 0 and no caption (text index -1). Day numbers become 1..31.
     * Positions are lost, so laidOut is cleared until layout() runs again.
     */
    final void clearCells() {
        this.laidOut = false;
        for (int i = 0; i < 31; ++i) {
            // Each day owns 8 consecutive ints, so day i starts at i * 8.
            int base = i << 3;
            this.cells[base] = 0;
            this.cells[base + 1] = 0;
            this.cells[base + 2] = 0;
            this.cells[base + 3] = i + 1;
            this.cells[base + 4] = -1;
            this.cells[base + 5] = 0;
            this.cells[base + 6] = 0;
            this.cells[base + 7] = 0;
        }
    }

    /**
     * Needs the tiles and all five fonts. If any is missing it returns with laidOut unchanged, so
     * paint keeps skipping.
     */
    final void layout() {
        if (this.tiles == null || this.weekdayFont == null || this.monthFont == null
            || this.defaultFont == null || this.selectedFont == null || this.markedFont == null) {
            return;
        }
        int y = 0;
        // Each layout starts from the default cell size. A default tile can only enlarge the cell,
        // never shrink it below the default.
        this.cellWidth = this.defaultCellWidth;
        this.cellHeight = this.defaultCellHeight;
        if (this.defaultTile > -1) {
            this.tiles.setSequence(this.defaultTile, 0);
            this.cellWidth = this.cellWidth < this.tiles.getWidth() ? this.tiles.getWidth() : this.cellWidth;
            this.cellHeight = this.cellHeight < this.tiles.getHeight() ? this.tiles.getHeight() : this.cellHeight;
        }
        if (this.titleIndex >= 0) {
            TextBuffer title = Resources.getText(this.titleIndex);
            // Centres the title text: for a width of 240 and text measuring 100, x = 70.
            this.titleOffset[0] = (this.width - this.monthFont.measure(title)) >> 1;
            this.titleOffset[1] = 0;
            y += this.monthFont.getSize() + this.gap;
        }
        // Month names are consecutive texts starting at monthNameBase, indexed by the 0-based
        // month.
        TextBuffer monthText = Resources.getText(this.monthNameBase + this.month);
        this.monthOffset[0] = (this.width - this.monthFont.measure(monthText)) >> 1;
        this.monthOffset[1] = y;
        y += this.monthFont.getSize() + this.gap;
        // The spare width is split over the 6 gaps between 7 columns and then capped by maxGapX.
        // For width 240 and cells 30 wide, the gap is (240 - 210) / 6 = 5. With maxGapX 3 it
        // becomes 3, the grid is 33 * 7 - 3 = 228 wide and starts at x = 6.
        int cellGapX = (this.width - (this.cellWidth * 7)) / 6;
        // The vertical gap is computed from the full height, less the weekday heading and six rows
        // of cells.
        int cellGapY = (this.height - this.weekdayFont.getSize() - this.gap - (this.cellHeight * 6)) / 6;
        int gapX = NumberCodec.clamp(cellGapX, 0, this.maxGapX);
        int gapY = NumberCodec.clamp(cellGapY, 0, this.maxGapY);
        int gridWidth = ((this.cellWidth + gapX) * 7) - gapX;
        int gridX = (this.width - gridWidth) >> 1;
        for (int col = 0; col < 7; ++col) {
            TextBuffer weekday = Resources.getText(this.weekdayBase + col);
            int colX = gridX + ((this.cellWidth + gapX) * col);
            // Each weekday heading is centred over its column.
            this.weekdayOffsets[col][0] = colX + (this.cellWidth >> 1) - (this.weekdayFont.measure(weekday) >> 1);
            this.weekdayOffsets[col][1] = y;
        }
        int cellY = y + this.weekdayFont.getSize() + this.gap;
        // Day 0 starts in its month's start column. Each later day moves one column right, and a
        // new row begins when the column wraps back to 0.
        int column = this.monthStart[this.month];
        for (int day = 0; day < this.monthLength[this.month]; ++day) {
            int base = day << 3;
            ResourceLoader font;
            // The font is chosen by kind only to place the caption: kind 1 uses the selected font,
            // kind 2 the marked font, and any other kind the default font.
            switch (this.cells[base + 2]) {
                case 1:
                    font = this.selectedFont;
                    break;
                case 2:
                    font = this.markedFont;
                    break;
                default:
                    font = this.defaultFont;
                    break;
            }
            int cellX = gridX + ((this.cellWidth + gapX) * column);
            this.cells[base] = cellX;
            this.cells[base + 1] = cellY;
            // The test also passes for the cleared index -1, so every laid-out day gets a caption
            // position: 4 px in from the left, with its bottom on the cell's bottom edge.
            if (this.cells[base + 4] >= -1) {
                this.cells[base + 5] = cellX + 4;
                this.cells[base + 6] = cellY + this.cellHeight - font.getSize();
            }
            if ((column = (column + 1) % 7) == 0) {
                cellY += this.cellHeight + gapY;
            }
        }
        // Only a finished layout sets laidOut. paint() draws nothing without it.
        this.laidOut = true;
    }

    final void paint(ClipGraphics g, boolean force) {
        int left;
        int top;
        int drawFlag;
        int cell;
        Rect rect;
        // The origin is the box centre: for origin (120, 160) and a 240 by 266 box, drawing starts
        // at (0, 27).
        left = this.originX - (this.width >> 1);
        top = this.originY - (this.height >> 1);
        drawFlag = 1;
        int borderColor = -0xffff01;

        int y = top;
        int x = left;
        ClipGraphics canvas = g;
        CalendarView view = this;
        // Both flags are checked before the pooled rect is taken, so an early return leaves
        // nothing to release.
        if (!view.enabled || !view.laidOut) {
            return;
        }
        rect = NumberCodec.obtainRect();
        if (drawFlag != 0) {
            rect.set(x, y, view.width, view.height);
            Resources.drawBorder(canvas, rect);
        }
        if (view.titleIndex >= 0) {
            TextBuffer titleText = Resources.getText(view.titleIndex);
            view.monthFont.draw(canvas, titleText, x + view.titleOffset[0], y + view.titleOffset[1]);
        }
        TextBuffer monthText = Resources.getText(view.monthNameBase + view.month);
        view.monthFont.draw(canvas, monthText, x + view.monthOffset[0], y + view.monthOffset[1]);
        for (int col = 0; col < 7; ++col) {
            TextBuffer dayText = Resources.getText(view.weekdayBase + col);
            view.weekdayFont.draw(canvas, dayText, x + view.weekdayOffsets[col][0], y + view.weekdayOffsets[col][1]);
        }

        // Every cell shares one size, so width and height are set once; only x and y change per
        // cell.
        rect.width = view.cellWidth;
        rect.height = view.cellHeight;
        int startCell;
        // Cells from firstRow * 7 up to the month length are drawn. With firstRow 1 in a 30-day
        // month, days 7..29 are drawn; with firstRow 0, all 30 are drawn.
        int lastCell = NumberCodec.clamp(
            (startCell = (view.firstRow * 7)) + view.monthLength[view.month],
            0,
            view.monthLength[view.month]);

        for (cell = startCell; cell < lastCell; ++cell) {
            int base = cell << 3;
            rect.x = x + view.cells[base];
            rect.y = y + view.cells[base + 1];
            int fillColor;
            int tile;
            ResourceLoader cellFont;
            // The kind picks colour, tile and font together: 1 is selected, 2 is marked, anything
            // else is default.
            switch (view.cells[base + 2]) {
                case 1:
                    fillColor = view.selectedColor;
                    tile = view.selectedTile;
                    cellFont = view.selectedFont;
                    break;
                case 2:
                    fillColor = view.markedColor;
                    tile = view.markedTile;
                    cellFont = view.markedFont;
                    break;
                default:
                    fillColor = view.defaultColor;
                    tile = view.defaultTile;
                    cellFont = view.defaultFont;
                    break;
            }
            int markTile;
            // Mark 1 uses the today tile and mark 2 the event tile. Any other value draws no mark.
            switch (view.cells[base + 7]) {
                case 1:
                    markTile = view.todayMarkTile;
                    break;
                case 2:
                    markTile = view.eventMarkTile;
                    break;
                default:
                    markTile = -1;
                    break;
            }
            // Cells with a tile draw it at the shared tile time. Cells without one get a filled
            // box in their kind's color.
            if (tile >= 0) {
                view.tiles.setSequence(tile, 0);
                view.tiles.setTime(view.tileTime);
                view.tiles.draw(canvas, rect.x, rect.y);
            } else {
                canvas.drawBox(rect, -1, fillColor);
            }
            // The same number buffer is reused for each cell, so it is rewound before each day
            // number is written.
            view.numberText.setCursor(0);
            view.numberText.setNumber(view.cells[base + 3]);
            cellFont.draw(canvas, view.numberText, rect.x + 4, rect.y);
            // Captions are drawn only for a real text index (0 or more), at the offsets layout()
            // stored for that day.
            if (view.cells[base + 4] >= 0) {
                cellFont.draw(canvas, Resources.getText(view.cells[base + 4]),
                    x + view.cells[base + 5], y + view.cells[base + 6]);
            }
            // The mark tile is anchored at the cell's bottom-right corner.
            if (markTile >= 0) {
                view.tiles.setSequence(markTile, 0);
                view.tiles.setTime(view.tileTime);
                view.tiles.draw(canvas, rect.x + view.cellWidth, rect.y + view.cellHeight);
            }
            // Both are 0-based day indexes. If no cursor tile is set, the cell is drawn with an
            // outline instead.
            if (cell == view.selectedDay) {
                if (view.cursorTile >= 0) {
                    view.tiles.setSequence(view.cursorTile, 0);
                    view.tiles.setTime(view.tileTime);
                    view.tiles.draw(canvas, rect.x, rect.y);
                } else {
                    canvas.drawOutline(rect, borderColor);
                }
            }
        }

        // Legend boxes with their captions
        int k = 0;
        while (k < 2) {
            // Two legend rows sit near the box's bottom-right corner; their captions are texts 34
            // and 35.
            rect.set(x + view.width - 72, y + view.height - 55 + (view.defaultFont.getSize() * k + view.gap), 10, 10);
            canvas.drawBox(rect, -1, k == 0 ? 0xB4B4B4 : 0x0B489F);
            view.defaultFont.draw(canvas, Resources.getText(k + 34), rect.x + 20, rect.y);
            ++k;
        }
        // Hands the rect back to the pool that obtainRect took it from.
        NumberCodec.releaseRect(rect);
    }

    final void advanceTime(int amount) {
        // tileTime is the animation time given to every tile drawn in paint().
        this.tileTime += amount;
    }

    /**
     * Sets the box centre that paint offsets everything from.
     */
    final void setOrigin(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
        this.laidOut = false;
    }

    /**
     * The second argument is ignored and the height is always 266.
     */
    final void setSize(int width, int unused) {
        this.width = width;
        this.height = 266;
        this.laidOut = false;
    }

    /**
     * Both arguments are ignored. laidOut is not cleared, so the new size only takes effect at the
     * next layout().
     */
    final void resetCellSize(int first, int second) {
        this.defaultCellWidth = 5;
        this.defaultCellHeight = 5;
    }

    /**
     * The argument is ignored and the gap is always 2.
     */
    final void setGap(int unused) {
        this.gap = 2;
        this.laidOut = false;
    }

    /**
     * Both arguments are ignored. laidOut is not cleared, so these caps only apply at the next
     * layout().
     */
    final void setMaxGaps(int first, int second) {
        this.maxGapX = 3;
        this.maxGapY = 3;
    }

    /**
     * layout() returns early without tiles, so this must be set before the grid can be drawn.
     */
    final void setTiles(AnimationPlayer tiles) {
        this.tiles = tiles;
        this.laidOut = false;
    }

    /**
     * A tile index of -1 makes paint fill that kind's cells with its colour. A default tile of 0
     * or more also widens cells in layout().
     */
    final void setTileIndices(int defaultTile, int selectedTile, int markedTile) {
        this.defaultTile = defaultTile;
        this.selectedTile = selectedTile;
        this.markedTile = markedTile;
        this.laidOut = false;
    }

    final void setMarkTiles(int todayMarkTile, int eventMarkTile) {
        this.todayMarkTile = todayMarkTile;
        this.eventMarkTile = eventMarkTile;
    }

    final void setCursorTile(int cursorTile) {
        this.cursorTile = cursorTile;
    }

    /**
     * These are two of the five fonts layout() requires.
     */
    final void setFonts(ResourceLoader weekdayFont, ResourceLoader monthFont) {
        this.weekdayFont = weekdayFont;
        this.monthFont = monthFont;
        this.laidOut = false;
    }

    /**
     * laidOut is not cleared here, although layout() uses these fonts to place captions. Call
     * layout() again after changing them.
     */
    final void setItemFonts(ResourceLoader defaultFont, ResourceLoader selectedFont, ResourceLoader markedFont) {
        this.defaultFont = defaultFont;
        this.selectedFont = selectedFont;
        this.markedFont = markedFont;
    }

    final void setYear(int year) {
        // Repeating the current year keeps the cells. The field starts at 0, so the first call
        // always computes.
        if (this.year == year) {
            return;
        }
        this.clearCells();
        this.year = year;
        int target = year;
        // Each step over a leap year moves the weekday by two, since 366 mod 7 = 2. A common year
        // moves it by one, since 365 mod 7 = 1. Stepping back crosses the year before index.
        int step = year < 2008 ? -1 : 1;
        int[] starts = new int[12];
        // Weekday of January 1st, stepped year by year from 2008
        int weekday = 2;
        int index = 2008;
        while (index != target) {
            // Going backwards from index to index - 1 crosses year index - 1, so that year's
            // length sets the step.
            weekday += isLeapYear(step < 0 ? index - 1 : index) ? step << 1 : step;
            if (weekday < 0) {
                weekday += 7;
            } else if (weekday >= 7) {
                weekday -= 7;
            }
            index += step;
        }
        starts[0] = weekday;
        index = 1;
        while (index < 12) {
            int days = index - 1 == 1 && isLeapYear(target) ? 29 : daysInMonth[index - 1];
            // Each month starts (days mod 7) columns after the one before: a 31-day month starting
            // in column 2 is followed by one starting in column (2 + 3) % 7 = 5.
            starts[index] = (starts[index - 1] + days % 7) % 7;
            ++index;
        }
        // July to December are those of the year before, where the season starts: one day earlier.
        index = 6;
        while (index < 12) {
            starts[index] = (starts[index] + 6) % 7;
            ++index;
        }
        this.monthStart = starts;
        System.arraycopy(daysInMonth, 0, this.monthLength, 0, 12);
        if (isLeapYear(year)) {
            this.monthLength[1] = 29;
        }
    }

    final int getMonth() {
        return this.month;
    }

    /**
     * If the month is unchanged, nothing happens, not even the day update. Only -1 and below wrap
     * to 11, and only 12 and above wrap to 0, so the index must stay within one step of 0..11.
     */
    final void setMonth(int monthIndex, int day) {
        if (this.month == monthIndex) {
            return;
        }
        this.clearCells();
        this.month = monthIndex;
        if (this.month < 0) {
            this.month = 11;
        }
        if (this.month >= 12) {
            this.month = 0;
        }
        // The day is stored without a range check; moveSelection is where days are clamped or
        // carried.
        this.selectedDay = day;
    }

    final int getSelectedDay() {
        return this.selectedDay;
    }

    final void setTitleIndex(int unused) {
        this.titleIndex = 283;
        this.laidOut = false;
    }

    /**
     * Only kind, caption and mark change; positions and day numbers stay. laidOut is not cleared,
     * and paint reads these three values directly. Callers must keep cellIndex below 31.
     */
    final void setCellTile(int cellIndex, int cellKind, int textIndex, int markKind) {
        int base = cellIndex << 3;
        this.cells[base + 2] = cellKind;
        this.cells[base + 4] = textIndex;
        this.cells[base + 7] = markKind;
    }

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Keys 6 and 7 move a week up or down, and 8 and 9 move one day. Other keys move nothing, but
     * the range checks below still run.
     */
    final void moveSelection(int key) {
        switch (key) {
            case 6:
                this.selectedDay -= 7;
                break;
            case 7:
                this.selectedDay += 7;
                break;
            case 8:
                this.selectedDay--;
                break;
            case 9:
                this.selectedDay++;
                break;
        }
        // Going before day 0 carries into the previous month: from day 2, a week up gives -5,
        // which becomes day 25 of a 30-day previous month. At month index 9, the day stops at 0
        // instead.
        if (this.selectedDay < 0) {
            int target = this.month - 1;
            if (this.month != 9) {
                if (target < 0) {
                    target = 11;
                }
                this.selectedDay += this.monthLength[target];
                this.setMonth(target, this.selectedDay);
                GameFlow.markGameDays();
                return;
            } else {
                this.selectedDay = 0;
                return;
            }
        }
        // Going past the last day carries into the next month, using the overflow as the new day.
        // When the next month would be index 6, the selection stops on the last day instead.
        if (this.selectedDay >= this.monthLength[this.month]) {
            int target;
            if ((target = this.month + 1) == 6) {
                this.selectedDay = this.monthLength[this.month] - 1;
            } else {
                if (target >= 12) {
                    target = 0;
                }
                // setMonth clears the cells, so the caller must lay out again.
                // GameFlow.markGameDays() is then called after every carried move.
                this.selectedDay -= this.monthLength[this.month];
                this.setMonth(target, this.selectedDay);
                GameFlow.markGameDays();
            }
        }
    }

    /**
     * Gregorian rule: divisible by 4, except centuries that are not divisible by 400.
     */
    private static boolean isLeapYear(int year) {
        if (year % 4 == 0) {
            if (year % 100 != 0 || year % 400 == 0) {
                return true;
            }
        }
        return false;
    }
}
