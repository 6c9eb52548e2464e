package com.nokia.imageexchange.client;

/**
 * Task to update the UI when a server session is finally stopped.
 */
public final class SessionStopTask implements Runnable {


    /**
     * Only redraws the main screen; it changes no session state.
     */
    public final void run() {

        // Update the icons.
        MainScreen.getInstance().redraw();

    } // run
}
