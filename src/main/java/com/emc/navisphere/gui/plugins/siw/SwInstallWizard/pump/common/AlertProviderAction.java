package com.emc.navisphere.gui.plugins.siw.SwInstallWizard.pump.common;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.util.NaviSecurityInformation;
import com.emc.navisphere.gui.plugins.siw.common.SIWUtility;
import com.emc.navisphere.logging.JNfxLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and changes the alert provider of the management servers of a storage system's SPs.
 */
public class AlertProviderAction
{
    private static final String ALERT_PROVIDER = "AlertProviderEnabled";

    /**
     * @return whether the management server of every SP has an alert provider; false when one cannot be asked
     */
    public static boolean isAlertProviderSupported(INaviObject subsystemObj)
    {
        try {
            List<HttpLoginSession> sessions = _sessions(subsystemObj);
            // Any SP whose server lacks the setting (a 404) makes the storage system unsupported.
            for (HttpLoginSession session : sessions) {
                if (session.get(ALERT_PROVIDER) == null) {
                    return false;
                }
            }
            // No SP URLs means there is nothing to ask, which counts as unsupported.
            return !sessions.isEmpty();
        } catch (Exception e) {
            JNfxLog.ERROR("Cannot ask the management servers: " + e, "AlertProviderAction.isAlertProviderSupported()");
            return false;
        }
    }

    /**
     * @return whether the alert provider is enabled on the management server of an SP
     * @throws Exception when a server cannot tell
     */
    public static boolean isAlertProviderEnabled(INaviObject subsystemObj) throws Exception
    {
        boolean enabled = false;
        for (HttpLoginSession session : _sessions(subsystemObj)) {
            String value = session.get(ALERT_PROVIDER);
            // Every server must answer exactly "true" or "false"; a missing setting (null) throws
            // too.
            if (!"true".equals(value) && !"false".equals(value)) {
                throw new Exception("The management server gives no alert provider state: " + value);
            }
            // If the alert provider is enabled on any SP, the answer is true. A storage system
            // with no SP URLs answers false.
            enabled = enabled || Boolean.parseBoolean(value);
        }
        return enabled;
    }

    /**
     * Enables or disables the alert provider on the management server of each SP.
     */
    public static void setAlertProviderStatus(INaviObject subsystemObj, boolean enable) throws Exception
    {
        // Servers are changed one by one; when a post throws, the servers already changed keep the
        // new value.
        for (HttpLoginSession session : _sessions(subsystemObj)) {
            session.post(ALERT_PROVIDER, String.valueOf(enable));
        }
    }

    /** A login to the setup application of each SP's management server, at its first secure URL. */
    private static List<HttpLoginSession> _sessions(INaviObject subsystemObj)
    {
        NaviSecurityInformation secInfo = NaviSecurityInformation.getInstance();
        List<HttpLoginSession> sessions = new ArrayList<HttpLoginSession>();
        // There is one session for each SP, at the first of its secure URLs, with the user name
        // and password that NaviSecurityInformation holds. Sessions are built anew on each call,
        // and building one sends no request.
        for (List<String> urls : SIWUtility.getCimonSecureURLsMap(subsystemObj).values()) {
            sessions.add(new HttpLoginSession(urls.get(0), secInfo.getUsername(), secInfo.getPassword(),
                                              HttpLoginSession.HttpApp.SETUP));
        }
        return sessions;
    }
}
