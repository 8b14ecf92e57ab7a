/*
 * Public holder for a text, an image and an index that starts at -1.
 */
import javax.microedition.lcdui.Image;

public final class ListItem
{
    public String text;

    public int index;

    public Image picture;

    public ListItem()
    {
        this.text = null;
        this.index = -1;
        this.picture = null;
    }
}
