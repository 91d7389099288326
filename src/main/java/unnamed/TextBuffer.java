package unnamed;

/**
 * Mutable text. Templates hold "%0", "%1", ... where format and join put their arguments.
 */
public class TextBuffer {
    private char[] chars;
    private int count;
    private int cursor;

    public TextBuffer() {
        this(16, 0);
    }

    public TextBuffer(String s) {
        this(s.length(), 0);
        append(s);
    }

    public TextBuffer(char[] data, int off, int len) {
        this(len, 0);
        System.arraycopy(data, off, chars, 0, len);
        count = len;
    }

    /**
     * The second argument (a line height at most callers) does not change the text.
     */
    public TextBuffer(int capacity, int unused) {
        chars = new char[capacity];
    }

    public int length() {
        return count;
    }

    public char charAt(int i) {
        if (i >= count) {
            throw new StringIndexOutOfBoundsException(i);
        }
        return chars[i];
    }

    public void setCharAt(int i, char c) {
        if (i >= count) {
            throw new StringIndexOutOfBoundsException(i);
        }
        chars[i] = c;
    }

    /**
     * Cuts the text, or grows it with '\0' characters, to n characters.
     */
    public void setLength(int n) {
        ensure(n);
        for (int i = count; i < n; i++) {
            chars[i] = 0;
        }
        count = n;
    }

    public void append(String s) {
        int n = s.length();
        ensure(count + n);
        s.getChars(0, n, chars, count);
        count += n;
    }

    public void append(char c) {
        ensure(count + 1);
        chars[count++] = c;
    }

    public void append(int n) {
        append(Integer.toString(n));
    }

    public void append(TextBuffer t) {
        ensure(count + t.count);
        System.arraycopy(t.chars, 0, chars, count, t.count);
        count += t.count;
    }

    private void ensure(int n) {
        if (n > chars.length) {
            char[] grown = new char[Math.max(n, chars.length * 2 + 2)];
            System.arraycopy(chars, 0, grown, 0, count);
            chars = grown;
        }
    }

    public TextBuffer copy() {
        return new TextBuffer(chars, 0, count);
    }

    public TextBuffer substring(int start, int end) {
        return new TextBuffer(chars, start, end - start);
    }

    /**
     * Returns the first position at or after from where t starts, or -1.
     */
    public int indexOf(TextBuffer t, int from) {
        for (int i = from; i + t.count <= count; i++) {
            int j = 0;
            while (j < t.count && chars[i + j] == t.chars[j]) {
                j++;
            }
            if (j == t.count) {
                return i;
            }
        }
        return -1;
    }

    /** Places the next setNumber at position pos. */
    public void setCursor(int pos) {
        cursor = pos;
    }

    /** Replaces the text from the cursor on with the decimal digits of n. */
    public void setNumber(int n) {
        setLength(cursor);
        append(n);
    }

    public TextBuffer format(TextBuffer arg) {
        return join(new TextBuffer[] { arg });
    }

    /**
     * Returns a new buffer holding this template with every "%i" replaced by args[i]. A '%' not
     * followed by the digit of an argument is copied as it stands.
     */
    public TextBuffer join(TextBuffer[] args) {
        TextBuffer out = new TextBuffer(count, 0);
        for (int i = 0; i < count; i++) {
            char c = chars[i];
            int k = i + 1 < count ? chars[i + 1] - '0' : -1;
            if (c == '%' && k >= 0 && k < args.length) {
                out.append(args[k]);
                i++;
            } else {
                out.append(c);
            }
        }
        return out;
    }

    public String toString() {
        return new String(chars, 0, count);
    }
}
