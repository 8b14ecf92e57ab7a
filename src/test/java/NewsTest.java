import org.junit.Test;

import static org.junit.Assert.*;

public class NewsTest
{
    @Test
    public void newsEntryOpensTheArticle() throws Exception
    {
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
        Midlet.keys(Midlet.DOWN, Midlet.DOWN);
        Midlet.paint();
    }
}
