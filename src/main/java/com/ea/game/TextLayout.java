package com.ea.game;

import unnamed.TextBuffer;

/**
 * Multi-line text layout engine.
 * Handles word wrapping, line measurement, paging, and rendering of
 * multi-line text within a fixed bounding rectangle.
 *
 * <p>Text is composed of words separated by spaces; vertical bars ('|')
 * force a line break and carets ('^') end the current page.</p>
 *
 * <p>When text is revealed progressively ({@code clipped}), {@code scrollLine}
 * holds the number of characters drawn and {@code minLine} the end of the
 * current page.</p>
 */
public final class TextLayout
{
    /**
     * This caps the page count at MAX_LINES - 1, because lineStarts keeps one start offset per
     * page, and the last page's layout writes the start of the page after it.
     */
    private static final int MAX_LINES = 30;

    private Rect bounds;
    private Rect lineBounds;
    private Rect measured;
    private TextBuffer text;
    private int[] lineStarts;
    private int[] breaks;
    private int lineIndex;
    private int maxLines;
    private int scrollLine;
    private int scrollOffset;
    private int minLine;
    private int visibleLines;
    private int alignment;
    private int wrapMode;
    private int ellipsisOffset;
    private int fontOffset;
    private int fallbackIndex;
    private boolean hyphenate;
    private boolean clipped;
    private boolean clippedCopy;
    private boolean atEnd;
    private AnimationPlayer font;
    private ResourceLoader metrics;

    /** Default constructor with pre-allocated line-start array. */
    public TextLayout() {
        lineBounds = new Rect();
        bounds = new Rect();
        measured = new Rect();
        lineStarts = new int[MAX_LINES];
    }

    /**
     * Constructs a text layout with a pre-built TextMetrics instance.
     * The flags argument is not used; the layout always uses flags 1
     * (centered, not clipped).
     *
     * @param m            the pre-built text metrics
     * @param t            the text in a TextBuffer
     * @param rect         the bounding rectangle
     * @param f            unused
     */
    public TextLayout(ResourceLoader m, TextBuffer t, Rect rect, int f) {
        bounds = new Rect();
        lineBounds = new Rect();
        measured = new Rect();
        lineStarts = new int[MAX_LINES];

        // The f argument is ignored, so this constructor always uses alignment 1 with wrapMode 0,
        // and clipping and hyphenation off.
        int flags = 1;

        metrics = m;
        text = t;

        alignment = flags & 3;
        wrapMode = flags & 0xC;
        clipped = (flags & 0x10) != 0;
        clippedCopy = clipped;
        // The copy replaces the buffer assigned above, so later changes to the caller's buffer do
        // not affect this layout.
        text = t.copy();

        scrollLine = 0;
        if (!clipped) {
            scrollLine = text.length();
        }

        hyphenate = (flags & 0x20) != 0;

        if (text.indexOf(new TextBuffer("^"), 0) != -1) {
            hyphenate = false;
        }

        bounds.set(rect);

        // A rect shorter than one line still keeps one line, as in init, so breaks always has the
        // two entries that bound a line.
        maxLines = rect.height / m.getSize();
        if (maxLines < 1) {
            maxLines = 1;
        }
        breaks = new int[maxLines + 1];

        // It lays out twice over the same page index 0; the second pass rebuilds the same breaks.
        layoutLines();
        layoutLines();
    }

    /**
     * Constructs a text layout with optional page markers drawn from a Font.
     *
     * @param flags formatting flags:
     *              bit 0-1: alignment, bit 2-3: vertical mode,
     *              bit 4: clipped, bit 5: hyphenate
     */
    public TextLayout(ResourceLoader m, TextBuffer t, Rect rect, AnimationPlayer font, int fontOffset, int fallbackIndex, int textPaint, int flags) {
        bounds = new Rect();
        lineBounds = new Rect();
        measured = new Rect();
        lineStarts = new int[MAX_LINES];

        init(m, t, rect, font, fontOffset, fallbackIndex, flags);
    }

    /** Full initialization -- sets flags, page markers and lays out the first page. */
    private boolean init(ResourceLoader m, TextBuffer t, Rect rect, AnimationPlayer font, int fontOffset, int fallbackIndex, int flags) {
        lineIndex = 0;
        atEnd = false;

        metrics = m;

        if (t != null) {
            text = t;
        }

        alignment = flags & 3;
        wrapMode = flags & 0xC;
        clipped = (flags & 0x10) != 0;
        clippedCopy = clipped;

        scrollLine = 0;
        if (!clipped) {
            scrollLine = text.length();
        }

        hyphenate = (flags & 0x20) != 0;
        // This overrides flag bit 5, so hyphenation is always off on this path.
        hyphenate = false;

        bounds.set(rect);

        maxLines = rect.height / m.getSize();
        // At least one line is kept, so breaks always has the two entries that bound a line.
        if (maxLines <= 1) {
            maxLines = 1;
            hyphenate = false;
        }

        breaks = new int[maxLines + 1];
        for (int i = 0; i < maxLines + 1; i++) {
            breaks[i] = 0;
        }

        for (int i = 0; i < 30; i++) {
            lineStarts[i] = 0;
        }

        // Page markers are used only when a font and both non-negative sequence indices are given;
        // otherwise -1 in those indices disables both markers.
        if (font != null && fontOffset >= 0 && fallbackIndex >= 0) {
            this.font = font;
            this.fontOffset = fontOffset;
            this.fallbackIndex = fallbackIndex;

            font.setSequence(this.fontOffset, 0);
            // The markers are drawn at the right edge of the bounds, one marker width in from it.
            ellipsisOffset = bounds.x + bounds.width - font.getWidth();
        } else {
            this.font = null;
            this.fallbackIndex = -1;
            this.fontOffset = -1;
        }

        layoutLines();

        return true;
    }

    /** Advances to the next page, or first reveals the rest of the current page. */
    public final void nextLine() {
        // While a clipped reveal is still running, the first press only completes the page instead
        // of moving.
        if (!canMove()) {
            scrollLine = minLine;
            return;
        }

        // lineStarts[lineIndex + 1] is the start of the next page, written by layoutLines; it is
        // at least text.length() when there are no more pages. Laying out that page writes
        // lineStarts[lineIndex + 2], which must stay inside the array.
        if (lineIndex + 2 < MAX_LINES && lineStarts[lineIndex + 1] < text.length()) {
            lineIndex++;
            layoutLines();
        }
    }

    /** Goes back to the previous page, or first reveals the rest of the current page. */
    public final void previousLine() {
        if (!canMove()) {
            scrollLine = minLine;
            return;
        }

        if (lineIndex > 0) {
            lineIndex--;
            layoutLines();
        }
    }

    private boolean canMove() {
        if (!clipped || scrollLine >= minLine) {
            return true;
        }
        return false;
    }

    /**
     * Core word-wrap layout engine. Scans through the text of the current
     * page, using the TextMetrics to measure word widths and break lines at
     * word boundaries. Handles special characters:
     *   - ' ' : word break point
     *   - '|' : forced line break
     *   - '^' : forced break that ends the page
     *
     * Leading whitespace/separator characters are skipped.
     */
    private void layoutLines() {
        // A 4-pixel margin is kept, plus the marker width and another 4 pixels when markers are
        // used.
        int bodyWidth = bounds.width - 4;

        if (font != null && fontOffset >= 0) {
            font.setSequence(fontOffset, 0);
            bodyWidth -= font.getWidth() + 4;
        }

        int currentPos = lineStarts[lineIndex];
        int lineWidth = 0;
        boolean forceEnd = false;
        int breakIndex = 1;
        int widest = 0;

        // Skip leading separators, up to the end of the text
        while (currentPos < text.length() && (text.charAt(currentPos) == ' '
                || text.charAt(currentPos) == '|' || text.charAt(currentPos) == '^')) {
            currentPos++;
        }

        // breaks[i] is where line i starts. -1 marks an unused entry, and -2 marks the lines after
        // a '^' page end.
        breaks[0] = currentPos;
        int lineLeft = currentPos;
        int phraseStart = currentPos;

        // ---- Main layout loop: fill buffer with word-wrapped lines ----
        do {
            boolean hasBarBreak = false;
            boolean hasCaretBreak = false;
            char ch;

            // Advance past the current word (scan forward to next separator)
            while (currentPos < text.length() && (ch = text.charAt(currentPos)) != ' ') {
                if (ch == '|') {
                    hasBarBreak = true;
                    break;
                }
                if (ch == '^') {
                    hasCaretBreak = true;
                    break;
                }
                currentPos++;
            }

            // Measure the word and accumulate width for the current line
            int wordWidth = metrics.measureAt(text, phraseStart, currentPos - phraseStart);

            // Reached end of text -- pull back to last valid index
            if (currentPos == text.length()) {
                // Stepping back one keeps later charAt calls inside the text. The ++ below then
                // makes the final break equal text.length().
                currentPos--;
                forceEnd = true;
            }

            lineWidth += wordWidth;
            if (lineWidth <= bodyWidth) {
                widest = Math.max(widest, lineWidth);
            }

            // A word is placed normally unless a forced break ends it and it still fits. A single
            // word wider than the line goes to the else branch and takes a line of its own.
            if ((!hasBarBreak && !hasCaretBreak || lineWidth > bodyWidth)
                    && (phraseStart != lineLeft || lineWidth <= bodyWidth)) {

                if (lineWidth >= bodyWidth) {
                    // Line is full -- wrap before the current word
                    forceEnd = false;

                    if (phraseStart == lineLeft) {
                        phraseStart = currentPos;
                        lineWidth = 0;
                    } else {
                        lineWidth = wordWidth;
                    }

                    while (text.charAt(phraseStart) == ' '
                            || text.charAt(phraseStart) == '|'
                            || text.charAt(phraseStart) == '^') {
                        phraseStart++;
                    }

                    // The cast to short truncates offsets above 32767, so texts longer than that
                    // break wrongly.
                    breaks[breakIndex] = (short) phraseStart;

                    if (hasBarBreak) {
                        currentPos++;
                        breakIndex++;
                        if (breakIndex != breaks.length) {
                            breaks[breakIndex] = currentPos;
                            breakIndex++;
                            lineLeft = currentPos;
                            phraseStart = currentPos;
                            lineWidth = 0;
                            continue;
                        }
                        break;
                    }

                    if (hasCaretBreak) {
                        currentPos++;
                        breakIndex++;
                        if (breakIndex != breaks.length) {
                            breaks[breakIndex] = currentPos;
                            breakIndex++;
                            // A '^' fills the rest of the page with -2, which ends the page early.
                            for (int i = breakIndex; i < breaks.length; i++) {
                                breaks[i] = -2;
                            }
                            breakIndex = breaks.length;
                            continue;
                        }
                        break;
                    }

                    lineLeft = phraseStart;
                    phraseStart = currentPos;
                    currentPos++;
                    breakIndex++;
                    continue;
                }

                // Still filling the line -- advance to the next word
                phraseStart = currentPos;
                currentPos++;

                if (forceEnd) {
                    breaks[breakIndex++] = (short) currentPos;
                }
            } else {
                // Forced break or word wider than the line -- finalize current line
                currentPos++;
                breaks[breakIndex] = currentPos;
                breakIndex++;

                if (hasCaretBreak) {
                    for (int i = breakIndex; i < breaks.length; i++) {
                        breaks[i] = -2;
                    }
                    breakIndex = breaks.length;
                }

                lineLeft = currentPos;
                phraseStart = currentPos;
                lineWidth = 0;
            }

        } while (breakIndex < breaks.length && !forceEnd);

        // Fill unused break entries with sentinel values
        for (int i = breakIndex; i < breaks.length; i++) {
            breaks[i] = -1;
        }

        // ---- Page handling ----
        if (breaks[maxLines] < 0) {
            // -1 at maxLines means the text ran out before the page was full, so on page 0
            // everything fits.
            if (lineIndex == 0 && breaks[maxLines] == -1) {
                atEnd = true;
            }

            scrollOffset = 0;

            // This walks back to the last real break, which becomes the next page's start.
            // scrollOffset counts the empty line slots used for vertical alignment.
            for (int i = maxLines; i >= 0; i--) {
                if (breaks[i] >= 0) {
                    lineStarts[lineIndex + 1] = breaks[i];
                    minLine = breaks[i];
                    break;
                }
                scrollOffset++;
            }
        } else {
            if (breaks[maxLines] >= text.length() && lineIndex == 0) {
                atEnd = true;
            }

            // With hyphenation, the next page starts one line earlier, so the last line is
            // repeated on the next page.
            if (!clippedCopy && hyphenate && breaks[maxLines] < text.length()) {
                lineStarts[lineIndex + 1] = breaks[maxLines - 1];
            } else {
                lineStarts[lineIndex + 1] = breaks[maxLines];
            }

            minLine = breaks[maxLines];
            scrollOffset = 0;
        }

        // ---- Set line bounds with vertical alignment ----
        int boundsLeft = bounds.y;

        if (wrapMode != 0) {
            int scrollPixels = scrollOffset * metrics.getSize();

            if (wrapMode == 4) {
                // wrapMode 4 centres the lines vertically using half the empty space; other
                // nonzero modes align them to the bottom.
                boundsLeft += scrollPixels >> 1;
            } else {
                boundsLeft += scrollPixels;
            }
        }

        visibleLines = 0;
        // Line i is counted only when both its start and end breaks are real offsets.
        for (int i = 0; i < maxLines && breaks[i] >= 0 && breaks[i + 1] >= 0; i++) {
            visibleLines++;
        }

        lineBounds.set(bounds.x, boundsLeft, bounds.width, metrics.getSize() * visibleLines);
    }

    /**
     * Renders the current page onto a canvas. For each line, applies
     * horizontal alignment (center, right, or left), trims trailing
     * separators and draws the revealed part of the text.
     *
     * @param cv the canvas to render onto
     */
    public final void render(ClipGraphics cv) {
        int y = lineBounds.y;

        // In clipped mode, lines starting past the revealed count are not drawn.
        for (int i = 0; i < visibleLines && breaks[i] <= scrollLine; i++) {
            int x = bounds.x;
            int hyphenCount = 0;

            // Trim the line's trailing break characters, which are neither measured nor drawn
            while (hyphenCount < breaks[i + 1] - breaks[i]
                    && (text.charAt(breaks[i + 1] - 1 - hyphenCount) == '|'
                    || text.charAt(breaks[i + 1] - 1 - hyphenCount) == '^'
                    || text.charAt(breaks[i + 1] - 1 - hyphenCount) == ' ')) {
                hyphenCount++;
            }

            // ---- Horizontal alignment ----
            if (alignment != 0) {
                int rightSpace = metrics.measureAt(text, breaks[i],
                        breaks[i + 1] - breaks[i] - hyphenCount);

                if (atEnd || font == null || fontOffset < 0) {
                    if (alignment == 1) {
                        // The shift binds looser than the minus, so this is (width - lineWidth) /
                        // 2, the centring offset.
                        x += bounds.width - rightSpace >> 1;
                    } else {
                        x += bounds.width - rightSpace;
                    }
                } else {
                    font.setSequence(fontOffset, 0);
                    if (alignment == 1) {
                        x += bounds.width - font.getWidth() - 4 - rightSpace >> 1;
                    } else {
                        x += bounds.width - font.getWidth() - 4 - rightSpace;
                    }
                }
            }

            // Cutting the text at scrollLine hides the characters not yet revealed.
            metrics.drawRegion(cv, text.substring(0, scrollLine), breaks[i],
                    breaks[i + 1] - breaks[i] - hyphenCount, x, y);

            y += metrics.getSize();
        }

        // ---- Draw top marker (if not on the first page) ----
        if (lineIndex != 0 && font != null && fontOffset >= 0) {
            font.setSequence(fontOffset, 0);
            font.draw(cv, ellipsisOffset, bounds.y);
        }

        // ---- Draw bottom marker (if more pages exist) ----
        if (lineStarts[lineIndex + 1] < text.length() && font != null && fallbackIndex >= 0) {
            font.setSequence(fallbackIndex, 0);
            font.draw(cv, ellipsisOffset, bounds.y + bounds.height - font.getHeight() - 1);
        }
    }

    /**
     * Lays out every page in turn and returns the tallest line bounds found,
     * then restores the original page.
     *
     * @return the tallest line-bounds rectangle over all pages
     */
    public final Rect measureCurrent() {
        int savedLine = lineIndex;
        lineIndex = 0;

        layoutLines();
        measured.set(lineBounds);

        // The loop stops when the next page's start reaches the end of the text, or at the last
        // page that nextLine reaches.
        while (lineIndex + 2 < MAX_LINES && lineStarts[lineIndex + 1] < text.length()) {
            lineIndex++;
            layoutLines();

            if (measured.height < lineBounds.height) {
                measured.set(lineBounds);
            }
        }

        lineIndex = savedLine;
        // Laying out again restores the breaks and lineBounds of the saved page, which the
        // measuring loop overwrote.
        layoutLines();

        return measured;
    }

    /**
     * @return true unless the whole text fits on the first page
     */
    public final boolean canScroll() {
        return !atEnd ? true : false;
    }

    /**
     * Counts the pages after the first one, capped at MAX_LINES - 1,
     * then returns to the first page.
     *
     * @return the number of further pages
     */
    public final int countLinesBefore() {
        int len = text.length();
        int result = 0;
        lineIndex = 0;

        // This relies on lineStarts still holding page 0's next start from the last layout; every
        // later start comes from the layout done inside the loop.
        while (lineStarts[result + 1] < len) {
            result++;
            lineIndex++;
            // Laying out page result writes lineStarts[result + 1].
            if (result >= MAX_LINES - 1) {
                break;
            }
            layoutLines();
        }

        // Stepping back one page at a time re-runs layout on each page and ends on page 0.
        for (; lineIndex > 0; layoutLines()) {
            lineIndex--;
        }

        return result;
    }

    /** @return the current page index */
    public final int getLineIndex() { return lineIndex; }

    /** Resets to the first page. */
    public final void reset() {
        lineIndex = 0;
        layoutLines();
    }
}
