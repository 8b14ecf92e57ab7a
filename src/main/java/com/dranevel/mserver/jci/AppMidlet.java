/*
 * Base MIDlet whose startup fails with a state-change exception unless appName has been set
 * beforehand; destroying it does nothing.
 */
package com.dranevel.mserver.jci;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class AppMidlet extends MIDlet {

    public String appName;

    protected AppMidlet() {

    }

    @Override
    protected void startApp() throws MIDletStateChangeException {
        try {
            // A null appName aborts startup, and the catch below rethrows it as a new exception
            // carrying the same message.
            if (appName == null)
                throw new MIDletStateChangeException("appName == null");
        } catch (Exception e) {
            throw new MIDletStateChangeException(e.getMessage());
        }
    }

    @Override
    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    }
}
