package com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common;

/**
 * Restarts the management server (CIMOM) of a login session, which makes its changed settings take effect.
 */
public class RestartCimomAction
{
    /** How long to wait for the server to come back, and between two tries, in milliseconds. */
    private static final long WAIT = 10 * 60 * 1000L;
    private static final long RETRY = 5 * 1000L;

    private final HttpLoginSession _session;

    public RestartCimomAction(HttpLoginSession session)
    {
        _session = session;
    }

    /**
     * @param bWait whether to return only when the server takes a login again
     * @throws Exception when the server does not restart, or is not back in time
     */
    public void restartCimom(boolean bWait) throws Exception
    {
        // A refused restart throws before any wait. Without bWait the method returns right after
        // the request.
        _session.post("restart", "");
        long end = System.currentTimeMillis() + WAIT;
        while (bWait) {
            try {
                _session.refreshLoginToken();
                return;
            } catch (Exception e) {
                // The loop gives up when another 5 second wait would pass the 10 minute deadline,
                // counted from the restart request, and rethrows the last login failure. That is
                // about 120 tries.
                if (System.currentTimeMillis() + RETRY > end) {
                    throw e;
                }
                Thread.sleep(RETRY);
            }
        }
    }
}
