/*
 * Paints one row of a GridTable cell. The text of the row at index scrolls sideways when it is
 * wider than its column; other rows are drawn plainly while y is above visibleLimit.
 */
import javax.microedition.lcdui.Graphics;

final class TextScroller
{
    public int index;
    public WrappedText[] lines;
    public GridTable table;
    public int offset;
    public int timer;
    private int viewWidth;
    private int visibleLimit;
    private int timerStart;

    public TextScroller(int visibleLimit, int viewWidth)
    {
        timerStart = 35;
        timer = timerStart;
        this.visibleLimit = visibleLimit;
        this.viewWidth = viewWidth;
    }

    public final void reset()
    {
        timer = timerStart;
        offset = 0;
    }

    public final int paintItem(Graphics g, int x, int y, int row, int column, int anchor)
    {
        int columnWidth = table.getColumnWidth(2);

        if(row == index && lines[row].getTextWidth() > table.getColumnWidth(column))
        {
            int endX;

            // Draws the text from character offset, then a second copy from character 0 placed
            // timer pixels after the first copy's end, once that end is left of viewWidth - 35.
            if((endX = lines[row].paintSpan(g, offset, x, y, anchor)) < viewWidth - timerStart)
                lines[row].paintSpan(g, 0, endX + timer, y, anchor);

            // offset advances 2 characters per paint until the end reaches viewWidth - columnWidth
            // + 2. After that, timer drops by 7 per paint, and at 0 both are reset.
            if(endX <= viewWidth - columnWidth + 2)
                timer -= 7;
            else
                offset += 2;

            if(timer <= 0)
            {
                timer = timerStart;
                offset = 0;
            }
        } else if(y < visibleLimit)
        {
            lines[row].paintLine(g, x, y, anchor);
        }

        return 0;
    }
}
