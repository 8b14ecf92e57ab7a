import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class NoConnectionTest
{
    @Test
    public void requestWithNoServerEndsInNoConnection() throws Exception
    {
        // No server is listening on the port, so the first request fails.
        Midlet.start(false);
        assertEquals("HTTP error - no connection", Midlet.waitFor(MainScreen.MESSAGE).text);
    }
}
