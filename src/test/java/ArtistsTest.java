import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class ArtistsTest
{
    /** Main menu -> genres -> Pop's artists -> the first artist's page. */
    private static MainScreen.Page artistPage() throws Exception
    {
        assertArrayEquals(new String[] {"Nova Lane", "Kite Parade"}, Midlet.open(new int[] {2, 0}, MainScreen.ARTISTS).items);
        Midlet.choose(0);
        return Midlet.waitFor(MainScreen.ARTIST);
    }

    @Test
    public void eachGenreOpensTheListOfItsCollectionType() throws Exception
    {
        assertArrayEquals(new int[] {6, 2, 12, 15, 14}, Midlet.open(new int[] {2}, MainScreen.GENRES).flags);
        int[] kinds = {MainScreen.ARTISTS, MainScreen.TONES, MainScreen.ARTISTS, MainScreen.ARTISTS, MainScreen.ARTISTS};
        String[] first = {"Nova Lane", "Thunder Road Home", "June Harlow", "MC Orbit", "Blue Tuesday Trio"};
        for (int i = 0; i < kinds.length; i++)
        {
            // choose(1) presses DOWN once from wherever the last genre was left, so each pass
            // relies on the genres page keeping its selection after the back key.
            Midlet.choose(i == 0 ? 0 : 1);
            assertEquals(first[i], Midlet.waitFor(kinds[i]).items[0]);
            Midlet.keys(Midlet.LEFT_SOFT);
            Midlet.waitFor(MainScreen.GENRES);
        }
    }

    @Test
    public void artistListLeadsToTheArtistPage() throws Exception
    {
        MainScreen.Page page = artistPage();
        assertArrayEquals(new String[] {"Satellite Heart", "Nova Lane announces a world tour", "Nova Lane"}, page.items);
        assertArrayEquals(new int[] {0, 1, 2}, page.flags);
    }

    @Test
    public void artistPageListsTheArtistsConcerts() throws Exception
    {
        artistPage();
        // Item 2 is the artist's own entry, the one that opens their concerts.
        Midlet.choose(2);
        MainScreen.Page page = Midlet.waitFor(MainScreen.TEXTS);
        assertArrayEquals(new String[] {"Nova Lane, Harbor Hall, Boston, May 2", "Nova Lane, Sky Arena, Chicago, May 9"}, page.items);
    }

    @Test
    public void listTakesNewLabelsAndAnEmptyList() throws Exception
    {
        // The emulator is brought up before any ListMenu is built outside a screen.
        Midlet.start(true);
        String wide = "A label much too wide to fit on one line of this screen";
        ListMenu menu = new ListMenu(null, null, null);
        menu.setItems(new String[] {wide});
        menu.setItems(new String[] {"Short", wide});
        assertEquals(2, menu.getItemCount());
        ListMenu empty = new ListMenu(null, null, null);
        empty.setItems(new String[0]);
        empty.paint(Image.createImage(240, 300).getGraphics(), 0, 300, 240);
        // Every navigation key on an empty list must leave the selection at 0 without throwing.
        empty.handleKeys(Midlet.DOWN, 0, Midlet.LEFT_SOFT, Midlet.RIGHT_SOFT, Midlet.UP, Midlet.DOWN, Midlet.LEFT, Midlet.RIGHT, Midlet.FIRE);
        assertEquals(0, empty.getSelectedIndex());
    }
}
