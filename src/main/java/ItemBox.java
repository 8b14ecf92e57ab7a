/**
 * A rectangle that ListMenu keeps for each item and for the "more" line.
 */
final class ItemBox
{
    /**
     * Set by the constructor; being public, any class can change them later.
     */
    public int x;
    public int y;
    public int width;
    public int height;

    ItemBox(int x, int y, int width, int height)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
