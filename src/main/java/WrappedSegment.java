/**
 * Holds a run of text with the font to draw it in, plus an x and y position that layout fills in
 * for each wrapped line piece.
 */
final class WrappedSegment
{
    public MFont font;
    public String text;
    public int x;
    public int y;

    public WrappedSegment(WrappedText owner, MFont font, String text)
    {
        this.font = font;
        this.text = text;
        this.x = 0;
        this.y = 0;
    }

    public WrappedSegment(WrappedText owner, MFont font, String text, int x, int y)
    {
        this.font = font;
        this.text = text;
        this.x = x;
        this.y = y;
    }

    public final int getAscent()
    {
        return font.getAscent();
    }
}
