/*
 * Mutable integer rectangle with in-place clipping against another rectangle.
 */
package com.ea.game;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void set(Rect source) {
        this.set(source.x, source.y, source.width, source.height);
    }

    /**
     * Clips this rectangle to other in place. Rectangles that only touch at an edge count as
     * disjoint; in that case this one is zeroed and false is returned. For example, (0, 0, 10, 10)
     * clipped by (5, 5, 10, 10) becomes (5, 5, 5, 5) and true is returned.
     */
    public final boolean intersect(Rect other) {
        if (other.x >= this.x + this.width
                || other.y >= this.y + this.height
                || this.x >= other.x + other.width
                || this.y >= other.y + other.height) {
            this.width = 0;
            this.height = 0;
            this.y = 0;
            this.x = 0;
            return false;
        }

        if (this.x < other.x) {
            this.width -= other.x - this.x;
            this.x = other.x;
        }
        if (this.y < other.y) {
            this.height -= other.y - this.y;
            this.y = other.y;
        }
        if (this.x + this.width > other.x + other.width) {
            this.width = other.x + other.width - this.x;
        }
        if (this.y + this.height > other.y + other.height) {
            this.height = other.y + other.height - this.y;
        }
        // This catches an empty or negative-sized rectangle that the overlap test above did not
        // reject.
        if (this.width <= 0 || this.height <= 0) {
            return false;
        }
        return true;
    }
}
