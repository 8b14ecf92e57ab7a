/*
 * Edits a bounded line of text from a phone keypad with multi-tap entry. Repeated presses of one
 * digit key cycle that key's characters in place. A different key, a navigation key or enough idle
 * ticks commits the pending character and moves the cursor past it. handleKey takes each key
 * event, onTick counts calls since the last key, and commitTap ends the pending tap. With editing
 * disabled, digit keys insert the digit itself.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Multi-tap text input using a numeric keypad.
 */
public final class MultiTapTextInput
{
    /**
     * Key-to-character mapping for multi-tap input.
     * Each array contains characters that can be tapped for that key.
     */
    public static final char[][] keyMap = {
        {'.', '0'},                    // 0 key
        {'1', '-', '_'},               // 1 key
        {'a', 'b', 'c', '2'},          // 2 key
        {'d', 'e', 'f', '3'},          // 3 key
        {'g', 'h', 'i', '4'},          // 4 key
        {'j', 'k', 'l', '5'},          // 5 key
        {'m', 'n', 'o', '6'},          // 6 key
        {'p', 'q', 'r', 's', '7'},     // 7 key
        {'t', 'u', 'v', '8'},          // 8 key
        {'w', 'x', 'y', 'z', '9'}      // 9 key
    };

    private StringBuffer buffer;
    private MFont font;
    private boolean editable;
    /**
     * Digit key whose character is still pending, or -1 when none is. While it is set, the cursor
     * stays on the pending character rather than after it.
     */
    private int lastKey;
    /**
     * Position in the pending key's keyMap row to use on the next press of that key.
     */
    private int tapIndex;
    /**
     * Ticks since the last key press or commit. handleKey and commitTap set it back to 0.
     */
    private int tapCount;
    private int maxLength;
    /**
     * Buffer index where the next character goes, kept between 0 and the buffer length.
     */
    private int cursor;

    public MultiTapTextInput(MFont font, String initial, int maxLength)
    {
        this.buffer = new StringBuffer(initial);
        this.font = font;
        this.editable = true;
        this.lastKey = -1;
        this.tapIndex = 0;
        this.tapCount = 0;
        this.maxLength = maxLength;
        this.cursor = this.buffer.length();
    }

    final void disableEditing()
    {
        this.editable = false;
    }

    /**
     * Further calls after a commit keep raising tapCount, but commitTap changes nothing else while
     * no key is pending.
     */
    public final void onTick()
    {
        this.tapCount++;

        // After more than 3 ticks, commit the current character
        if(this.tapCount > 3)
            this.commitTap();
    }

    public final String toString()
    {
        return this.buffer.toString();
    }

    public final boolean isFull()
    {
        return this.maxLength == this.buffer.length();
    }

    public final int getCursorX()
    {
        return this.cursorX(this.buffer);
    }

    /**
     * Does not move the cursor. Callers advance it themselves, except for a pending tap, where
     * commitTap advances it later.
     */
    public final void insertChar(char c)
    {
        if(this.cursor < this.buffer.length())
            this.buffer.insert(this.cursor, c);
        else
            this.buffer.append(c);
    }

    /**
     * Measures the text before the cursor in this font. For example, with "abc" and cursor 2 it
     * measures "ab"; an empty buffer gives 0.
     */
    private int cursorX(StringBuffer buffer)
    {
        if(buffer.length() == 0)
            return 0;

        StringBuffer sb = new StringBuffer(buffer.toString());
        sb.setLength(this.cursor);
        String s = sb.toString();
        return this.font.measureWidth(s);
    }

    public final void handleKey(int keyCode, int action)
    {
        // Any key press restarts the idle count.
        this.tapCount = 0;

        // Handle backspace
        if(keyCode == -8)
        {
            // Commits first so a pending character counts as typed, then deletes the character
            // before the cursor. With "ab" plus a pending "c" at index 2, the commit moves the
            // cursor to 3 and the delete removes the "c". On an empty buffer nothing is deleted
            // and the key falls through to the checks below.
            this.commitTap();
            if(this.buffer.length() > 0)
            {
                this.cursor = Math.max(--this.cursor, 0);
                this.buffer.deleteCharAt(this.cursor);
                return;
            }
        }

        // Handle navigation keys (for non-numeric keys)
        if(keyCode < '0' || keyCode > '9')
        {
            // LEFT and RIGHT commit first, then move the cursor one step within 0 to the buffer
            // length. Other actions fall through to the key switch.
            switch(action)
            {
                case Canvas.LEFT:
                    this.commitTap();
                    if(this.buffer.length() > 0)
                        this.cursor = Math.max(--this.cursor, 0);
                    return;
                case Canvas.RIGHT:
                    this.commitTap();
                    this.cursor = Math.min(++this.cursor, this.buffer.length());
                    return;
            }
        }

        // Handle different keys
        if(this.lastKey != keyCode)
            this.commitTap();

        // A key that differs from the pending one has already been committed above. Below this
        // point, lastKey equals keyCode only for a repeat press.
        switch(keyCode)
        {
            case 35: // '#'
                // When there is room, "#" inserts a space and steps past it. Unlike "*", it does
                // not check the editable flag.
                if(this.buffer.length() < this.maxLength)
                {
                    this.insertChar(' ');
                    this.cursor = Math.min(++this.cursor, this.buffer.length());
                    break;
                }
                break;

            case 42: // '*'
                if(this.buffer.length() < this.maxLength && this.editable)
                {
                    this.insertChar('*');
                    this.cursor = Math.min(++this.cursor, this.buffer.length());
                    return;
                }
                break;

            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
            case 57: // '9'
                // A repeat press cycles the pending character in place, so it needs no free slot.
                if(this.buffer.length() < this.maxLength || this.lastKey == keyCode)
                {
                    if(this.editable)
                    {
                        if(this.lastKey == keyCode)
                        {
                            // Cycle through characters for same key
                            char c = keyMap[keyCode - 48][this.tapIndex];
                            // Overwrites the pending character at the cursor, which has not yet
                            // moved past it. Pressing 2 gives "a", then "b", "c" and "2" at the
                            // same index; tapIndex wraps by the row length, so a fifth press shows
                            // "a" again.
                            this.buffer.setCharAt(this.cursor, c);
                        }
                        else
                        {
                            // New key pressed
                            this.commitTap();
                            // commitTap resets tapIndex to 0, so a new key always starts at its
                            // first character.
                            char c = keyMap[keyCode - 48][this.tapIndex];
                            this.insertChar(c);
                        }

                        this.tapIndex = (this.tapIndex + 1) % keyMap[keyCode - 48].length;
                        this.lastKey = keyCode;
                        return;
                    }

                    // If editing disabled, just insert the number
                    this.insertChar((char)keyCode);
                    // keyCode holds the key's character code, so the cast inserts the digit
                    // itself. The cursor then moves past it at once, with nothing left pending.
                    this.cursor = Math.min(++this.cursor, this.buffer.length());
                    return;
                }
                break;
        }
    }

    /**
     * Moving the cursor past the pending character is what makes it final. With nothing pending,
     * only the tick count is reset.
     */
    public final void commitTap()
    {
        if(this.lastKey != -1)
        {
            this.lastKey = -1;
            this.tapIndex = 0;
            this.cursor = Math.min(++this.cursor, this.buffer.length());
        }

        this.tapCount = 0;
    }
}
