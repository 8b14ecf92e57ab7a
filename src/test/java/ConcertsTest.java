/*
 * Checks the concert search form: a typed artist search, following a result to its venue's
 * concerts, a search with nothing typed, and multi-tap cycling in a field with one free place.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class ConcertsTest
{
    @Test
    public void typedSearchListsConcertsAndAVenuesConcerts() throws Exception
    {
        Midlet.open(new int[] {3}, MainScreen.CONCERT_FORM);
        // "nova" by multi-tap; right commits a letter before the same key is used again
        Midlet.keys('6', '6', Midlet.RIGHT, '6', '6', '6', '8', '8', '8', '2');
        assertEquals("nova", Midlet.screen.fields[0].toString());
        Midlet.keys(Midlet.RIGHT_SOFT);
        assertEquals(2, Midlet.waitFor(MainScreen.TEXTS).items.length);
        Midlet.choose(0);
        MainScreen.Page venue = Midlet.waitFor(MainScreen.TEXTS);
        assertArrayEquals(new String[] {"Nova Lane, Harbor Hall, Boston, May 2", "The Static Pines, Harbor Hall, Boston, June 14"}, venue.items);
        assertNull(venue.details);
    }

    @Test
    public void searchThatFindsNothingShowsTheMessage() throws Exception
    {
        Midlet.open(new int[] {3}, MainScreen.CONCERT_FORM);
        Midlet.keys(Midlet.RIGHT_SOFT);
        assertEquals("No concerts found.", Midlet.waitFor(MainScreen.MESSAGE).text);
    }

    @Test
    public void letterInTheLastFreePlaceCyclesOnRepeatPresses()
    {
        MultiTapTextInput field = new MultiTapTextInput(null, "", 1);
        // The first press fills the only free place. The second press of the same key has nowhere
        // to move on to, so it cycles that letter from a to b.
        field.handleKey('2', 0);
        field.handleKey('2', 0);
        assertEquals("b", field.toString());
    }
}
