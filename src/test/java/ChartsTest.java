/*
 * Walks the charts section: the chart list and table, the song menu, the store page with its
 * preview and purchase, and how the client reports broken or cut-short answers. Most tests reach
 * the store through store(), which fires the first chart's first row and then the song menu's
 * first entry. Purchase tests flip StandInServer's static paid switch and set it back at the end,
 * so later tests see billing unpaid again. Preview tests watch player events, where the assertion
 * messages name 8 as end of media and 1 as an error, and the downloader state 4 as end of media.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import static org.junit.Assert.*;

public class ChartsTest
{
    /** The chart table's first row -> its song -> the music store page. */
    private static MainScreen.Page store() throws Exception
    {
        Midlet.open(new int[] {0, 0}, MainScreen.TABLE);
        Midlet.keys(Midlet.FIRE);
        Midlet.waitFor(MainScreen.ARTIST_MENU);
        Midlet.choose(0);
        return Midlet.waitFor(MainScreen.STORE);
    }

    @Test
    public void chartsListLeadsToTheChartTable() throws Exception
    {
        assertArrayEquals(new String[] {"Hot Tones", "Country Tones"}, Midlet.open(new int[] {0}, MainScreen.CHARTS).items);
        Midlet.choose(0);
        Midlet.waitFor(MainScreen.TABLE);
        // Three DOWN presses from row 0 reach row 3, so the first chart has at least four rows.
        Midlet.keys(Midlet.DOWN, Midlet.DOWN, Midlet.DOWN);
        assertEquals(3, Midlet.screen.row);
        Midlet.keys(Midlet.LEFT_SOFT);
        Midlet.waitFor(MainScreen.CHARTS);
        Midlet.choose(1);
        Midlet.waitFor(MainScreen.TABLE);
        assertEquals(2, Midlet.screen.table.getRowCount());
        // The second chart has two rows. Two DOWN presses from row 0 end on row 1, so the
        // selection stops at the last row instead of wrapping back to 0.
        Midlet.keys(Midlet.DOWN, Midlet.DOWN);
        assertEquals(1, Midlet.screen.row);
        Midlet.paint();
    }

    @Test
    public void songOpensTheStorePage() throws Exception
    {
        MainScreen.Page page = store();
        assertEquals("Satellite Heart", page.heading);
        assertEquals("Nova Lane", page.text);
        assertArrayEquals(new String[] {"Buy ringtone", "Buy as message tone"}, page.items);
    }

    @Test
    public void songMenuOpensTheRowsArtistAndTheirTones() throws Exception
    {
        Midlet.open(new int[] {0, 0}, MainScreen.TABLE);
        // DOWN first moves to the second row, so the song menu and the pages it opens belong to
        // that row's artist, not the first row's.
        Midlet.keys(Midlet.DOWN, Midlet.FIRE);
        Midlet.waitFor(MainScreen.ARTIST_MENU);
        Midlet.choose(1);
        assertArrayEquals(new String[] {"Paper Crowns", "Kite Parade"}, Midlet.waitFor(MainScreen.ARTIST).items);
        // Back returns to the table with the second row still selected, and FIRE reopens the song
        // menu for that row.
        Midlet.keys(Midlet.LEFT_SOFT, Midlet.FIRE);
        Midlet.waitFor(MainScreen.ARTIST_MENU);
        Midlet.choose(3);
        assertArrayEquals(new String[] {"Paper Crowns"}, Midlet.waitFor(MainScreen.TONES).items);
    }

    @Test
    public void previewPlaysToTheEnd() throws Exception
    {
        store();
        Midlet.keys(Midlet.FIRE);
        // Polls up to 100 times at 100 ms, about 10 seconds, because the state changes only after
        // the key press has been handled.
        for (int i = 0; i < 100 && Midlet.billboard.downloader.getState() != 4; i++)
            Thread.sleep(100);
        assertEquals("end of media", 4, Midlet.billboard.downloader.getState());
        Midlet.keys(Midlet.LEFT_SOFT);
    }

    @Test
    public void purchaseIsDeclinedUntilBillingIsPaid() throws Exception
    {
        store();
        Midlet.choose(1);
        assertEquals("Purchase declined: billing is not set up for this account.", Midlet.waitFor(MainScreen.MESSAGE).text);
        // The first FIRE leaves the message. With billing now paid, the second FIRE fires the
        // still-selected purchase option again.
        Midlet.keys(Midlet.FIRE);
        StandInServer.setPaid(true);
        Midlet.keys(Midlet.FIRE);
        assertEquals("Satellite Heart by Nova Lane purchased.", Midlet.waitFor(MainScreen.MESSAGE).text);
        // Resets the static switch so tests that run later still meet the unpaid answer.
        StandInServer.setPaid(false);
    }

    @Test
    public void listRunningPastItsEndIsReportedAsAProblem() throws Exception
    {
        Midlet.mainMenu();
        Midlet.server.createContext("/broken", exchange -> {
            // The body is far shorter than the list layout the client reads, so parsing runs past
            // its end.
            byte[] body = {0, 1, 'T', 0, 0, 0, 0, 0, 0, 0, 99};
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        Midlet.billboard.loadList("http://localhost:18080/broken");
        assertTrue(Midlet.waitFor(MainScreen.MESSAGE).text.startsWith("THERE WAS A PROBLEM WITH THE REQUEST"));
    }

    @Test
    public void answerCutShortIsTriedAgainThenReported() throws Exception
    {
        Midlet.mainMenu();
        AtomicInteger attempts = new AtomicInteger();
        Midlet.server.createContext("/short", exchange -> {
            attempts.incrementAndGet();
            // Announces 100 bytes but sends 10 and then throws, so the connection is dropped
            // partway through the body.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[10]);
            exchange.getResponseBody().flush();
            // the server closes the connection 90 bytes short
            throw new IOException("cut short");
        });
        Midlet.billboard.loadList("http://localhost:18080/short");
        assertEquals("HTTP error - no connection", Midlet.waitFor(MainScreen.MESSAGE).text);
        // Three calls to the handler show the client tries a cut-short answer twice more before
        // reporting no connection.
        assertEquals(3, attempts.get());
    }

    @Test
    public void previewPressedAgainStopsThePlayingOne() throws Exception
    {
        List<Integer> events = new CopyOnWriteArrayList<>();
        store();
        // The listener is set after store(), so only this test's preview events are counted.
        Midlet.billboard.downloader.setListener(events::add);
        Midlet.keys(Midlet.FIRE);
        awaitEvents(events, 3, 1);
        Midlet.keys(Midlet.FIRE);
        // Waiting for a second end of media uses up the full 3 seconds when it never comes.
        // Exactly one counted means the second press stopped the playing preview.
        awaitEvents(events, 8, 2);
        assertEquals("ends of media", 1, count(events, 8));
        Midlet.keys(Midlet.LEFT_SOFT);
    }

    @Test
    public void previewPlayerPlaysAfterAStopAndStopsAtItsCount() throws Exception
    {
        // one quarter note of MIDI
        byte[] tone = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0x90, 60, 100, 48, (byte) 0x80, 60, 0, 0, (byte) 0xFF, 0x2F, 0};
        List<Integer> events = new CopyOnWriteArrayList<>();
        MediaSoundPlayer player = new MediaSoundPlayer(tone, "audio/midi", events::add);
        // Play, pause, stop, then play again: the second playLoops starts from a stopped player
        // and must still reach one end of media with no error event.
        player.playLoops(1, false);
        player.pause();
        player.stop();
        player.playLoops(1, false);
        awaitEvents(events, 8, 1);
        assertEquals("errors", 0, count(events, 1));

        events.clear();
        MediaSoundPlayer looped = new MediaSoundPlayer(tone, "audio/midi", events::add);
        // A loop count of 0 followed by 2 is expected to end with two ends of media, so the later
        // call's count is the one that governs.
        looped.playLoops(0, false);
        looped.playLoops(2, false);
        awaitEvents(events, 8, 3);
        assertEquals("ends of media", 2, count(events, 8));
        assertEquals("errors", 0, count(events, 1));
    }

    /** Waits until the event has come n times, or 3 seconds. */
    private static void awaitEvents(List<Integer> events, int event, int n) throws InterruptedException
    {
        // 30 polls of 100 ms make the 3-second limit. On timeout it returns without failing, and
        // the caller's own assertion reports the shortfall.
        for (int i = 0; i < 30 && count(events, event) < n; i++)
            Thread.sleep(100);
    }

    private static int count(List<Integer> events, int event)
    {
        int n = 0;
        for (int e : events)
            n += e == event ? 1 : 0;
        return n;
    }
}
