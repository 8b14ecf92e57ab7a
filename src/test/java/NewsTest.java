import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class NewsTest
{
    @Test
    public void newsEntryOpensTheArticle() throws Exception
    {
        // The path is main item 1 (news), then the first entry.
        MainScreen.Page page = Midlet.open(new int[] {1, 0}, MainScreen.ARTICLE);
        assertTrue(page.text.startsWith("Nova Lane will play forty cities"));
        assertEquals("http://localhost:18080/news/401", page.link);
    }

    @Test
    public void reviewsEntryListsReviewsThatOpen() throws Exception
    {
        assertEquals(2, Midlet.open(new int[] {1, 1}, MainScreen.REVIEWS).items.length);
        Midlet.choose(0);
        MainScreen.Page page = Midlet.waitFor(MainScreen.REVIEW);
        assertTrue(page.text.startsWith("A warm, slow record"));
        assertTrue(page.text.endsWith("Length: 42 min"));
        // The review is scrolled down before a paint.
        Midlet.keys(Midlet.DOWN, Midlet.DOWN);
        Midlet.paint();
    }

    /**
     * The timeout turns a wrapping loop that never ends into a failure.
     */
    @Test(timeout = 20000)
    public void articleTextBreaksOnlyWhereItNeeds() throws Exception
    {
        Midlet.start(true);
        MFont font = ListMenu.titleFont;
        // One line is the ascent plus 1 high, and paintLines returns the total height it used.
        int line = font.getAscent() + 1;
        Graphics g = Image.createImage(240, 300).getGraphics();
        // a newline starts the next line with no blank line between
        WrappedText text = new WrappedText(240, 300);
        text.appendText(font, "Title\nBody");
        assertEquals(2 * line, text.paintLines(g, 0, 0, 0, 20));
        // text added after a paint goes on from the last line
        text.appendText(font, " more");
        assertEquals(2 * line, text.paintLines(g, 0, 0, 0, 20));
        // a long text that fits stays one line
        WrappedText narrow = new WrappedText(1000, 300);
        narrow.appendText(font, "iiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiiii");
        assertEquals(line, narrow.paintLines(g, 0, 0, 0, 20));
        // a width narrower than one letter gives each letter its own line
        WrappedText tight = new WrappedText(1, 300);
        tight.appendText(font, "WW");
        assertEquals(2 * line, tight.paintLines(g, 0, 0, 0, 20));
        // The font's own wrapText agrees: one line per letter at width 1.
        assertEquals(2, font.wrapText("WW", 1).size());
        // a letter with no glyph in this font is measured as '.'
        assertEquals(font.measureWidth("."), font.measureWidth("\u00df"));
    }
}
