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
 * <p>When text is revealed progressively ({@code clipped}), {@code revealed}
 * holds the number of characters drawn and {@code pageEnd} the end of the
 * current page.</p>
 */
public final class TextLayout
{
    /**
     * This caps the page count at MAX_PAGES - 1, because pageStarts keeps one start offset per
     * page, and the last page's layout writes the start of the page after it.
     */
    private static final int MAX_PAGES = 30;

    private Rect bounds;
    private Rect lineBounds;
    private Rect measured;
    private TextBuffer text;
    private int[] pageStarts;
    private int[] breaks;
    private int pageIndex;
    private int maxLines;
    private int revealed;
    private int emptyLines;
    private int pageEnd;
    private int visibleLines;
    private int alignment;
    private int verticalAlign;
    private int markerX;
    private int upMarker;
    private int downMarker;
    private boolean overlap;
    private boolean clipped;
    private boolean clippedCopy;
    private boolean fitsOnePage;
    private AnimationPlayer markers;
    private ResourceLoader metrics;

    /** Default constructor with pre-allocated line-start array. */
    public TextLayout() {
        lineBounds = new Rect();
        bounds = new Rect();
        measured = new Rect();
        pageStarts = new int[MAX_PAGES];
    }

    /**
     * Constructs a text layout with a pre-built ResourceLoader font.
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
        pageStarts = new int[MAX_PAGES];

        // The f argument is ignored, so this constructor always uses alignment 1 with verticalAlign 0,
        // and clipping and overlap off.
        int flags = 1;

        metrics = m;
        text = t;

        alignment = flags & 3;
        verticalAlign = flags & 0xC;
        clipped = (flags & 0x10) != 0;
        clippedCopy = clipped;
        // The copy replaces the buffer assigned above, so later changes to the caller's buffer do
        // not affect this layout.
        text = t.copy();

        revealed = 0;
        if (!clipped) {
            revealed = text.length();
        }

        overlap = (flags & 0x20) != 0;

        if (text.indexOf(new TextBuffer("^"), 0) != -1) {
            overlap = false;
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
     * Constructs a text layout with optional page markers drawn from an AnimationPlayer.
     *
     * @param flags formatting flags:
     *              bit 0-1: alignment, bit 2-3: vertical mode,
     *              bit 4: clipped, bit 5: overlap
     */
    public TextLayout(ResourceLoader m, TextBuffer t, Rect rect, AnimationPlayer markers, int upMarker, int downMarker, int textPaint, int flags) {
        bounds = new Rect();
        lineBounds = new Rect();
        measured = new Rect();
        pageStarts = new int[MAX_PAGES];

        init(m, t, rect, markers, upMarker, downMarker, flags);
    }

    /** Full initialization -- sets flags, page markers and lays out the first page. */
    private boolean init(ResourceLoader m, TextBuffer t, Rect rect, AnimationPlayer markers, int upMarker, int downMarker, int flags) {
        pageIndex = 0;
        fitsOnePage = false;

        metrics = m;

        if (t != null) {
            text = t;
        }

        alignment = flags & 3;
        verticalAlign = flags & 0xC;
        clipped = (flags & 0x10) != 0;
        clippedCopy = clipped;

        revealed = 0;
        if (!clipped) {
            revealed = text.length();
        }

        overlap = (flags & 0x20) != 0;
        // This overrides flag bit 5, so overlap is always off on this path.
        overlap = false;

        bounds.set(rect);

        maxLines = rect.height / m.getSize();
        // At least one line is kept, so breaks always has the two entries that bound a line.
        if (maxLines <= 1) {
            maxLines = 1;
            overlap = false;
        }

        breaks = new int[maxLines + 1];
        for (int i = 0; i < maxLines + 1; i++) {
            breaks[i] = 0;
        }

        for (int i = 0; i < MAX_PAGES; i++) {
            pageStarts[i] = 0;
        }

        // Page markers are used only when markers and both non-negative sequence indices are given;
        // otherwise -1 in those indices disables both markers.
        if (markers != null && upMarker >= 0 && downMarker >= 0) {
            this.markers = markers;
            this.upMarker = upMarker;
            this.downMarker = downMarker;

            markers.setSequence(this.upMarker, 0);
            // The markers are drawn at the right edge of the bounds, one marker width in from it.
            markerX = bounds.x + bounds.width - markers.getWidth();
        } else {
            this.markers = null;
            this.downMarker = -1;
            this.upMarker = -1;
        }

        layoutLines();

        return true;
    }

    /** Advances to the next page, or first reveals the rest of the current page. */
    public final void nextPage() {
        // While a clipped reveal is still running, the first press only completes the page instead
        // of moving.
        if (!canMove()) {
            revealed = pageEnd;
            return;
        }

        // pageStarts[pageIndex + 1] is the start of the next page, written by layoutLines; it is
        // at least text.length() when there are no more pages. Laying out that page writes
        // pageStarts[pageIndex + 2], which must stay inside the array.
        if (pageIndex + 2 < MAX_PAGES && pageStarts[pageIndex + 1] < text.length()) {
            pageIndex++;
            layoutLines();
        }
    }

    /** Goes back to the previous page, or first reveals the rest of the current page. */
    public final void previousPage() {
        if (!canMove()) {
            revealed = pageEnd;
            return;
        }

        if (pageIndex > 0) {
            pageIndex--;
            layoutLines();
        }
    }

    private boolean canMove() {
        if (!clipped || revealed >= pageEnd) {
            return true;
        }
        return false;
    }

    /**
     * Core word-wrap layout engine. Scans through the text of the current
     * page, using the ResourceLoader font to measure word widths and break lines at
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

        if (markers != null && upMarker >= 0) {
            markers.setSequence(upMarker, 0);
            bodyWidth -= markers.getWidth() + 4;
        }

        int currentPos = pageStarts[pageIndex];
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
        int lineStart = currentPos;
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
                    && (phraseStart != lineStart || lineWidth <= bodyWidth)) {

                if (lineWidth >= bodyWidth) {
                    // Line is full -- wrap before the current word
                    forceEnd = false;

                    if (phraseStart == lineStart) {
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
                            lineStart = currentPos;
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

                    lineStart = phraseStart;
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

                lineStart = currentPos;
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
            if (pageIndex == 0 && breaks[maxLines] == -1) {
                fitsOnePage = true;
            }

            emptyLines = 0;

            // This walks back to the last real break, which becomes the next page's start.
            // emptyLines counts the empty line slots used for vertical alignment.
            for (int i = maxLines; i >= 0; i--) {
                if (breaks[i] >= 0) {
                    pageStarts[pageIndex + 1] = breaks[i];
                    pageEnd = breaks[i];
                    break;
                }
                emptyLines++;
            }
        } else {
            if (breaks[maxLines] >= text.length() && pageIndex == 0) {
                fitsOnePage = true;
            }

            // With overlap, the next page starts one line earlier, so the last line is
            // repeated on the next page.
            if (!clippedCopy && overlap && breaks[maxLines] < text.length()) {
                pageStarts[pageIndex + 1] = breaks[maxLines - 1];
            } else {
                pageStarts[pageIndex + 1] = breaks[maxLines];
            }

            pageEnd = breaks[maxLines];
            emptyLines = 0;
        }

        // ---- Set line bounds with vertical alignment ----
        int top = bounds.y;

        if (verticalAlign != 0) {
            int emptyPixels = emptyLines * metrics.getSize();

            if (verticalAlign == 4) {
                // verticalAlign 4 centres the lines vertically using half the empty space; other
                // nonzero modes align them to the bottom.
                top += emptyPixels >> 1;
            } else {
                top += emptyPixels;
            }
        }

        visibleLines = 0;
        // Line i is counted only when both its start and end breaks are real offsets.
        for (int i = 0; i < maxLines && breaks[i] >= 0 && breaks[i + 1] >= 0; i++) {
            visibleLines++;
        }

        lineBounds.set(bounds.x, top, bounds.width, metrics.getSize() * visibleLines);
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
        for (int i = 0; i < visibleLines && breaks[i] <= revealed; i++) {
            int x = bounds.x;
            int trimmed = 0;

            // Trim the line's trailing break characters, which are neither measured nor drawn
            while (trimmed < breaks[i + 1] - breaks[i]
                    && (text.charAt(breaks[i + 1] - 1 - trimmed) == '|'
                    || text.charAt(breaks[i + 1] - 1 - trimmed) == '^'
                    || text.charAt(breaks[i + 1] - 1 - trimmed) == ' ')) {
                trimmed++;
            }

            // ---- Horizontal alignment ----
            if (alignment != 0) {
                int lineWidth = metrics.measureAt(text, breaks[i],
                        breaks[i + 1] - breaks[i] - trimmed);

                if (fitsOnePage || markers == null || upMarker < 0) {
                    if (alignment == 1) {
                        // The shift binds looser than the minus, so this is (width - lineWidth) /
                        // 2, the centring offset.
                        x += bounds.width - lineWidth >> 1;
                    } else {
                        x += bounds.width - lineWidth;
                    }
                } else {
                    markers.setSequence(upMarker, 0);
                    if (alignment == 1) {
                        x += bounds.width - markers.getWidth() - 4 - lineWidth >> 1;
                    } else {
                        x += bounds.width - markers.getWidth() - 4 - lineWidth;
                    }
                }
            }

            // Cutting the text at revealed hides the characters not yet shown.
            metrics.drawRegion(cv, text.substring(0, revealed), breaks[i],
                    breaks[i + 1] - breaks[i] - trimmed, x, y);

            y += metrics.getSize();
        }

        // ---- Draw top marker (if not on the first page) ----
        if (pageIndex != 0 && markers != null && upMarker >= 0) {
            markers.setSequence(upMarker, 0);
            markers.draw(cv, markerX, bounds.y);
        }

        // ---- Draw bottom marker (if more pages exist) ----
        if (pageStarts[pageIndex + 1] < text.length() && markers != null && downMarker >= 0) {
            markers.setSequence(downMarker, 0);
            markers.draw(cv, markerX, bounds.y + bounds.height - markers.getHeight() - 1);
        }
    }

    /**
     * Lays out every page in turn and returns the tallest line bounds found,
     * then restores the original page.
     *
     * @return the tallest line-bounds rectangle over all pages
     */
    public final Rect measureTallest() {
        int savedPage = pageIndex;
        pageIndex = 0;

        layoutLines();
        measured.set(lineBounds);

        // The loop stops when the next page's start reaches the end of the text, or at the last
        // page that nextPage reaches.
        while (pageIndex + 2 < MAX_PAGES && pageStarts[pageIndex + 1] < text.length()) {
            pageIndex++;
            layoutLines();

            if (measured.height < lineBounds.height) {
                measured.set(lineBounds);
            }
        }

        pageIndex = savedPage;
        // Laying out again restores the breaks and lineBounds of the saved page, which the
        // measuring loop overwrote.
        layoutLines();

        return measured;
    }

    /**
     * @return true unless the whole text fits on the first page
     */
    public final boolean canScroll() {
        return !fitsOnePage;
    }

    /**
     * Counts the pages after the first one, capped at MAX_PAGES - 1,
     * then returns to the first page.
     *
     * @return the number of further pages
     */
    public final int countLaterPages() {
        int len = text.length();
        int result = 0;
        pageIndex = 0;

        // This relies on pageStarts still holding page 0's next start from the last layout; every
        // later start comes from the layout done inside the loop.
        while (pageStarts[result + 1] < len) {
            result++;
            pageIndex++;
            // Laying out page result writes pageStarts[result + 1].
            if (result >= MAX_PAGES - 1) {
                break;
            }
            layoutLines();
        }

        // Stepping back one page at a time re-runs layout on each page and ends on page 0.
        for (; pageIndex > 0; layoutLines()) {
            pageIndex--;
        }

        return result;
    }

    /** @return the current page index */
    public final int getPageIndex() { return pageIndex; }

    /** Resets to the first page. */
    public final void reset() {
        pageIndex = 0;
        layoutLines();
    }
}
