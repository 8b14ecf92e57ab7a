/*
 * Keeps text as a list of font-tagged segments and draws it either as one unwrapped line or
 * wrapped to a maximum width. appendText adds segments and marks the layout stale. paintLines lays
 * the text out on first use after a change, using cutLine to split segments at spaces, newlines or
 * the width limit into positioned lines, then draws them shifted by a scroll amount. paintLine and
 * paintRange draw the raw segments side by side without wrapping and stop once past maxWidth;
 * paintRange addresses text by character index across segments.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class WrappedText
{
    /**
     * Set false after every append. paintLines calls layout only while it is false.
     */
    private boolean layoutValid;
    private Vector segments;
    /**
     * The positioned lines that layout builds from segments, which keep the text as appended.
     */
    private Vector lines;
    private int maxWidth;
    /**
     * y of the last laid-out line plus that line's height. Only layout sets it.
     */
    private int totalHeight;
    /**
     * Sum of the measured widths of all appended text, kept up to date without a layout.
     */
    private int textWidth;
    private int visibleHeight;

    public WrappedText(int maxWidth, int visibleHeight)
    {
        this.segments = new Vector();
        this.maxWidth = maxWidth;
        this.visibleHeight = visibleHeight;
        this.layoutValid = false;
        this.textWidth = 0;
    }

    /**
     * A null font, or null or empty text, adds no segment. The layout is still marked stale.
     */
    public final void appendText(MFont font, String text)
    {
        if(font != null && text != null && text.length() > 0)
            this.segments.addElement(new WrappedSegment(this, font, text));

        this.textWidth += font.measureWidth(text);
        this.layoutValid = false;
    }

    public final int getTextWidth()
    {
        return this.textWidth;
    }

    /**
     * Draws segments end to end from x, advancing by the width each drawString returns. It stops
     * after the segment whose end passes maxWidth, so that segment is still drawn whole. Returns
     * the x just past the last drawn text.
     */
    public final int paintLine(Graphics g, int x, int y, int anchor)
    {
        int dx = 0;

        for(int i = 0; i < this.segments.size(); i++)
        {
            WrappedSegment segment = (WrappedSegment)this.segments.elementAt(i);

            if((dx += segment.font.drawString(g, segment.text, x + dx, y, anchor)) > this.maxWidth)
                break;
        }

        return x + dx;
    }

    /**
     * Draws from character start onward, with textWidth passed as the end index.
     */
    public final int paintSpan(Graphics g, int start, int x, int y, int anchor)
    {
        return this.paintRange(g, start, this.textWidth, x, y, anchor);
    }

    /**
     * start and end are character indexes across all segments. Each segment ending before start is
     * skipped by subtracting its length from both. For example, with segments "abc" and "defg",
     * start 4 and end 6, the first is skipped, and the second is drawn with start 1 and end 3.
     */
    public final int paintRange(Graphics g, int start, int end, int x, int y, int anchor)
    {
        int dx = 0;

        for(int i = 0; i < this.segments.size(); i++)
        {
            WrappedSegment segment = (WrappedSegment)this.segments.elementAt(i);
            int length = segment.text.length();

            if(length <= start)
            {
                start -= length;
                end -= length;
            }
            else if(end < length)
            {
                dx += segment.font.drawSubstring(g, segment.text, start, end, x + dx, y, anchor);
                break;
            }
            else
            {
                dx += segment.font.drawSubstring(g, segment.text, start, length, x + dx, y, anchor);
                start = 0;
                end -= length;

                // Stops when the range ends exactly at a segment's end or the drawn width passes
                // maxWidth.
                if(end == 0 || dx > this.maxWidth)
                    break;
            }
        }

        return x + dx;
    }

    public final int paintAt(Graphics g, int x, int y, int anchor)
    {
        return this.paintLines(g, x, y, 0, anchor);
    }

    /**
     * Draws each laid-out line at y minus scroll plus the line's own y. Lines that land above 0
     * are skipped, and drawing stops after the first drawn line more than visibleHeight below y.
     * Returns the full laid-out height, not the height drawn.
     */
    public final int paintLines(Graphics g, int x, int y, int scroll, int anchor)
    {
        if(!this.layoutValid)
            this.layout();

        for(int i = 0; i < this.lines.size(); i++)
        {
            WrappedSegment segment = (WrappedSegment)this.lines.elementAt(i);
            int lineY = y - scroll + segment.y;

            if(lineY >= 0)
            {
                segment.font.drawString(g, segment.text, x + segment.x, lineY, anchor);

                if(lineY > y + this.visibleHeight)
                   break;
            }
        }

        return this.totalHeight;
    }

    /**
     * Splits segments into positioned lines. A copy of each segment's text is consumed as pieces
     * are cut off, and i-- revisits it until it is empty.
     */
    public final void layout()
    {
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        // Works on copies of the appended segments so cutLine can consume their text. The
        // originals are restored at the end for the next layout and for paintLine.
        Vector newSegments = new Vector(this.segments.size());
        Vector appended = this.segments;
        this.segments = new Vector(appended.size());
        for(int i = 0; i < appended.size(); i++)
        {
            WrappedSegment segment = (WrappedSegment)appended.elementAt(i);
            this.segments.addElement(new WrappedSegment(this, segment.font, segment.text));
        }

        for(int i = 0; i < this.segments.size(); i++)
        {
            WrappedSegment segment = (WrappedSegment)this.segments.elementAt(i);
            // The current line is as tall as its tallest font ascent plus 1.
            lineHeight = Math.max(lineHeight, segment.getAscent() + 1);

            String fit;
            // Takes as much of segment i as fits in the rest of the line, removes it from the copy
            // and records it at the current x and y.
            if((fit = this.cutLine(i, this.maxWidth - x)) != null)
            {
                newSegments.addElement(new WrappedSegment(this, segment.font, fit, x, y));
                x += segment.font.measureWidth(fit);
            }

            // Leftover text starts a new line, and i-- repeats segment i; a leading newline is
            // dropped first. For example, with maxWidth 100 and "hello world" measuring 120, the
            // first pass places "hello" at x 0, and the repeat places "world" at x 0 on the next
            // line.
            if(segment.text.length() > 0 && segment.text.charAt(0) == '\n')
            {
                y += lineHeight;
                lineHeight = segment.getAscent() + 1;
                x = 0;
                segment.text = segment.text.substring(1);
                i--;
            }
            else if(segment.text.length() > 0)
            {
                y += lineHeight;
                lineHeight = segment.getAscent() + 1;
                i--;
                x = 0;
            }
        }

        // Adds the last line's height to its y.
        this.totalHeight = y + lineHeight;
        this.lines = newSegments;
        this.segments = appended;
        this.layoutValid = true;
        // Layout creates many short-lived strings and segment copies, so they are collected
        // straight away.
        System.gc();
    }

    /**
     * Returns null for empty text. Text under 64 characters with no newline that fits whole is
     * taken at once. Otherwise characters are measured one by one until a newline or the width
     * limit is reached.
     */
    private String cutLine(int index, int maxWidth)
    {
        WrappedSegment segment = (WrappedSegment)this.segments.elementAt(index);
        int length = segment.text == null ? 0 : segment.text.length();

        if(length == 0)
            return null;

        char[] chars = segment.text.toCharArray();
        if(length < 64 && segment.text.indexOf('\n') == -1 && segment.font.measureChars(chars, 0, length) <= maxWidth)
        {
            String s2 = new String(segment.text);
            segment.text = "";
            return s2;
        }

        int count = 0;
        int start = 0;
        int width = 0;
        int end = 1;
        int last;

        while(true)
        {
            // start stays 0, so last is the index of the character just added to width.
            last = start + end - 1;
            // Text that ends before the width runs out is taken whole.
            if(last == length)
            {
                segment.text = "";
                return new String(chars, start, length - start);
            }
            char c = chars[last];

            try
            {
                width += segment.font.measureChars(chars, last, 1);
            }
            catch(Exception e)
            {
                // Characters the font cannot measure are replaced and measured again
                chars[last] = '*';
                segment.text = new String(chars);
                continue;
            }

            // Returns the text before the newline. The remainder keeps the newline but drops the
            // spaces after it, so layout sees a leading newline and starts a new line. For
            // example, "ab\n  cd" returns "ab" and leaves "\ncd".
            if(c == '\n')
            {
                int next;
                for(next = last + 1; next < length && chars[next] == ' '; next++)
                    ;

                segment.text = (new StringBuffer()).append("\n").append(segment.text.substring(next)).toString();
                return new String(chars, start, last - start);
            }

            // Reaching maxWidth at character last means that character does not fit.
            if(width >= maxWidth)
                break;

            end++;
        }

        // Break the line at the last space before the width limit
        for(; last > 0 && chars[last] != ' '; last--)
            ;

        // When a space is found, the line ends before it and the space is dropped from the
        // remainder.
        if(chars[last] == ' ')
        {
            segment.text = segment.text.substring(last + 1);
            return new String(chars, start, last - start);
        }
        else
        {
            // With no space, the line is cut before the character that overflowed, taking at least
            // one character so layout always makes progress. For example, "abcdefgh" with the
            // limit reached at index 5 returns "abcde" and leaves "fgh".
            int cut = Math.max(start + end - 1, start + 1);
            segment.text = segment.text.substring(cut);
            return new String(chars, start, cut - start);
        }
    }
}
