import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest
{
    @Test
    public void a_startShowsTheLicenceRefusal() throws Exception
    {
        Midlet.start(true);
        MainScreen.Page page = Midlet.waitFor(MainScreen.MESSAGE);
        assertEquals("Your subscription to Billboard Mobile has expired.\n\nPlease exit the application.", page.text);
    }

    @Test
    public void b_mainMenuListsTheSectionsAndTrialDays() throws Exception
    {
        assertArrayEquals(MenuLabels.mainMenu, Midlet.open(new int[0], MainScreen.MAIN).items);
        // Remaining time is in milliseconds. Adding 86399999 before dividing by 86400000 rounds up
        // to whole days, so 6.5 days left counts as 7.
        assertEquals(7, (billboard().getRemainingTime() + 86399999L) / 86400000L);
    }

    @Test
    public void c_backCancelsAPendingRequest() throws Exception
    {
        Midlet.mainMenu();
        Midlet.waitFor(MainScreen.MAIN);
        // an empty answer that comes late, so the cancel is always first; shown, it would fail
        Midlet.server.createContext("/collection.do", exchange -> {
            try { Thread.sleep(500); } catch (InterruptedException e) { }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        Midlet.choose(0);
        // Checked right away: the answer is held for 500 ms, so the request is still pending when
        // LEFT_SOFT cancels it.
        assertTrue(Midlet.screen.pendingRequest);
        Midlet.keys(Midlet.LEFT_SOFT);
        Thread.sleep(1500);
        Midlet.server.removeContext("/collection.do");
        assertEquals(MainScreen.MAIN, Midlet.screen.page.kind);
    }

    @Test
    public void d_trialOverAsksAndNoEndsTheMidlet() throws Exception
    {
        Midlet.mainMenu();
        RecordStore store = RecordStore.openRecordStore("firm_eri-w810", false);
        byte[] firstUse = ("" + (System.currentTimeMillis() - 8 * 86400000L)).getBytes();
        // The written value is the current time minus 8 days, as decimal milliseconds, which puts
        // it past the 7-day trial.
        store.setRecord(2, firstUse, 0, firstUse.length);
        store.closeRecordStore();
        // Runs the startup check again so it reads the changed record.
        billboard().initialize();
        MainScreen.Page page = Midlet.waitFor(MainScreen.QUESTION);
        assertTrue(page.text.startsWith("Your 7 day trial period"));
        Midlet.keys(Midlet.LEFT_SOFT);
        // Answering no ends the midlet, so the emulator no longer reports it as the current one.
        assertNotSame(billboard(), MIDletBridge.getCurrentMIDlet());
    }

    private static Billboard billboard()
    {
        return Midlet.billboard;
    }
}
