import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;

/**
 * Runs the real Billboard headless in MicroEmulator (one per test JVM) against the stand-in
 * server, and presses its keys.
 */
final class Midlet
{
    /**
     * The negative codes are the navigation keys. Tests pass digit keys as their char values, such
     * as '2'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static Billboard billboard;
    static MainScreen screen;
    static HttpServer server;

    static void start(boolean withServer) throws Exception
    {
        // The server is created once per JVM on port 18080, which the tests' URLs use;
        // start(false) leaves it off.
        if (withServer && server == null)
            server = StandInServer.start(18080);
        // The MIDlet is started once per JVM, so each test sees the state earlier tests left.
        if (billboard == null)
        {
            Headless.main(new String[] {"--propertiesjad", "Billboard.jad", "--usesystemclassloader", "Billboard"});
            billboard = (Billboard) MIDletBridge.getCurrentMIDlet();
            screen = billboard.screen;
        }
    }

    /** Starts, waits for the licence answer, then opens the main menu as a licensed subscriber would. */
    static void mainMenu() throws Exception
    {
        if (billboard == null)
        {
            start(true);
            // This waits for the licence answer first, so it cannot come after the subscription
            // set below.
            waitFor(MainScreen.MESSAGE);
        }
        // This runs on every call, so each test starts licensed whatever the licence server said.
        billboard.setSubscription(billboard.userId, "name", 2030, 1, 1, "channel", "44", "1", "off", 1);
    }

    /** From the main menu, fires the given items one after another and waits for the last page. */
    static MainScreen.Page open(int[] path, int kind) throws Exception
    {
        mainMenu();
        waitFor(MainScreen.MAIN);
        for (int item : path)
        {
            choose(item);
            // After each choice it waits up to ten seconds for that choice's request before making
            // the next.
            for (int i = 0; i < 100 && screen.pendingRequest; i++)
                Thread.sleep(100);
        }
        return waitFor(kind);
    }

    /** Waits for a page of this kind with no request pending, and paints it. */
    static MainScreen.Page waitFor(int kind) throws Exception
    {
        // It polls for ten seconds; on timeout the assertion fails with the kind seen, or -1 when
        // there is no page.
        for (int i = 0; i < 100; i++)
        {
            MainScreen.Page page = screen.page;
            if (page != null && page.kind == kind && !screen.pendingRequest)
            {
                paint();
                return page;
            }
            Thread.sleep(100);
        }
        assertEquals("page kind", kind, screen.page == null ? -1 : screen.page.kind);
        return null;
    }

    static void paint()
    {
        // Painting into an image the size of the screen runs the paint code, so a drawing error
        // fails the test.
        screen.paint(Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics());
    }

    static void keys(int... codes)
    {
        for (int code : codes)
            screen.keyPressed(code);
    }

    /** Selects item i of the current list and fires it. */
    static void choose(int i)
    {
        // It counts DOWNs from the current item, so it only reaches item i when the cursor starts
        // at the top.
        for (int k = 0; k < i; k++)
            keys(DOWN);
        keys(FIRE);
    }
}
