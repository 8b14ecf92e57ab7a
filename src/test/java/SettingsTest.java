import org.junit.Test;

import static org.junit.Assert.*;

public class SettingsTest
{
    @Test
    public void textPreferenceIsStored() throws Exception
    {
        Midlet.open(new int[] {5, 0, 0}, MainScreen.MESSAGE);
        assertEquals("Text messages on for time 0441", Midlet.screen.page.text);
        assertEquals("on", Midlet.billboard.muteState);
    }

    @Test
    public void profileIsStored() throws Exception
    {
        Midlet.open(new int[] {5, 1}, MainScreen.PROFILE_FORM);
        // DOWN moves through phone, zip, year, month, day and nickname. The echoed nickname 'n'
        // from '6', '6' shows that the last field takes multi-tap letters.
        Midlet.keys('5', '5', '5', Midlet.DOWN, '1', '2', Midlet.DOWN, '1', '9', '9', '0', Midlet.DOWN, '5', Midlet.DOWN, '3', Midlet.DOWN, '6', '6');
        Midlet.keys(Midlet.RIGHT_SOFT);
        assertEquals("Profile saved: phone 555, zip 12, born 1990-5-3, nickname n", Midlet.waitFor(MainScreen.MESSAGE).text);
    }

    @Test
    public void alertsAreListedAfterAPaidArtistUpdateAndDeleted() throws Exception
    {
        assertEquals("You have no alerts.", Midlet.open(new int[] {5, 2}, MainScreen.MESSAGE).text);
        StandInServer.setPaid(true);
        Midlet.open(new int[] {0, 0}, MainScreen.TABLE);
        Midlet.keys(Midlet.FIRE);
        Midlet.waitFor(MainScreen.ARTIST_MENU);
        Midlet.choose(2);
        assertEquals("Alert for Nova Lane added.", Midlet.waitFor(MainScreen.MESSAGE).text);
        StandInServer.setPaid(false);
        assertArrayEquals(new String[] {"Nova Lane"}, Midlet.open(new int[] {5, 2}, MainScreen.ALERTS).items);
        Midlet.choose(0);
        assertEquals("Alert for Nova Lane deleted.", Midlet.waitFor(MainScreen.MESSAGE).text);
    }

    @Test
    public void unsubscribeIsRefused() throws Exception
    {
        assertTrue(Midlet.open(new int[] {5, 3}, MainScreen.MESSAGE).text.startsWith("Unsubscribe refused"));
    }
}
