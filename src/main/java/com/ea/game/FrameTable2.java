/*
 * Holds a table of values with positions, loaded from a resource, and answers which entries fall
 * in a window within a repeating period. load reads the entries. countFramesBetween then picks the
 * window and stores startIndex and wrapEnd, which getValue uses to walk the window, so getValue
 * gives window values only after a countFramesBetween call. Once a window lies past the period,
 * only flagged entries take part.
 */
package com.ea.game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class FrameTable2 {
  private int period;
  private int count;
  private int[] values;
  private int[] positions;
  private boolean[] flags;
  private int startIndex;
  // getValue goes on at entry 0 after this entry.
  private int wrapEnd;
  /**
   * True when any entry is flagged; without one, a window starting past the period is empty.
   */
  private boolean hasFlagged;

  public final void load(int id, int period) throws IOException {
    this.period = period;
    hasFlagged = false;
    byte[] data = NumberCodec.readBytes(id);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
    // Layout: an int count, then for each entry an int value, an int position passed through
    // NumberCodec.mul and a shift, and a boolean flag.
    count = in.readInt();
    if (count > 0) {
      values = new int[count];
      positions = new int[count];
      flags = new boolean[count];

      for (int i = 0; i < count; i++) {
        values[i] = in.readInt();
        positions[i] = NumberCodec.mul(in.readInt(), 65536000) >> 16;
        flags[i] = in.readBoolean();
        // Unflagged positions are capped at the period; flagged positions are kept as read.
        if (flags[i])
          hasFlagged = true;
        else if (positions[i] > this.period)
          positions[i] = this.period;
      }
    }
  }

  public final int countFramesBetween(int periodStart, int periodEnd) {
    boolean wrap = false;
    startIndex = 0;
    wrapEnd = count - 1;
    if (periodStart > period) {
      if (hasFlagged) {
        wrap = true;
        periodStart %= period;
        periodEnd %= period;
      } else {
        return 0;
      }
    } else if (periodEnd > period && hasFlagged) {
      periodEnd %= period;
    }

    int end = -1;
    // The count spans every index from the first matching entry to the last. With no match, end
    // stays -1 and startIndex 0, giving 0.
    if (periodStart < periodEnd) {
      for (int j = 0; j < count; j++) {
        if ((!wrap || flags[j]) && positions[j] >= periodStart && positions[j] < periodEnd) {
          if (end == -1) startIndex = j;
          end = j;
        }
      }

      return end - startIndex + 1;
    } else if (periodStart > periodEnd) {
      // Entries at or past periodStart form the first part of the window, and flagged entries
      // before periodEnd the second. Matches at 3 and 4 and at 0 and 1 give startIndex 3, wrapEnd
      // 4, end 1 and a count of 2 + 2 = 4.
      int last = -1;
      for (int j = 0; j < count; j++) {
        if ((!wrap || flags[j]) && positions[j] >= periodStart) {
          if (last == -1) startIndex = j;
          last = j;
        } else if (positions[j] < periodEnd && flags[j]) {
          end = j;
        }
      }

      // The window runs from startIndex to last, then goes on at entry 0 up to end.
      wrapEnd = last;
      return last - startIndex + 1 + end + 1;
    } else {
      for (int i = 0; i < count; i++) {
        if ((!wrap || flags[i]) && positions[i] == periodStart) {
          if (end == -1) startIndex = i;
          end = i;
        }
      }

      return end - startIndex + 1;
    }
  }

  /**
   * In that example, indexes 0 to 3 map to 3, 4, 0 and 1, since 5 and 6 exceed wrapEnd and drop by
   * 5.
   */
  private int wrapIndex(int index) {
    index = startIndex + index;
    if (index > wrapEnd) index -= wrapEnd + 1;
    return index;
  }

  public final int getValue(int index) {
    return values[wrapIndex(index)];
  }
}
