// Stand-in for the management server (CIMOM) of one SP: its state and its setup application's settings are properties of the SP's object.
package com.emc.navisphere.host;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Set;

public class ManagementServer
{
    /** The path of the setup application; a setting is read and changed at its path + the setting's name. */
    public static final String SETUP_PATH = "/setup/";

    /** The settings of the setup application: properties of the SP's object. */
    private static final Set<String> SETTINGS = Set.of("AutoManageEnabled", "UpdateInterval", "AlertProviderEnabled");

    private final ModelObject _sp;

    private ManagementServer(ModelObject sp)
    {
        _sp = sp;
    }

    /** The management server that answers at the URL: that of the SP at the URL's host in spAddresses, null when none is there. */
    public static ManagementServer at(String url) throws java.net.MalformedURLException
    {
        ModelObject sp = StorageSystem.get().getSPAt(url);
        return (sp == null) ? null : new ManagementServer(sp);
    }

    /** Whether it answers: the SP's IsMgmtServerUp, which the array description must give. */
    public boolean isUp()
    {
        return _sp.getBoolean("IsMgmtServerUp");
    }

    /**
     * Answers a request to its setup application: a GET (value null) reads a setting, a POST writes
     * the value; "login" logs in (the stand-in takes every user) and "restart" restarts the server,
     * which is back at once.
     * @return the HTTP status and body: 200 and the setting's value, 404 for a setting that the SP does not give
     * @throws ConnectException when the server does not answer
     */
    public String[] answer(String path, String value) throws IOException
    {
        if (!isUp()) {
            throw new ConnectException("The management server of " + _sp.getString("Name") + " does not answer");
        }
        String name = path.substring(SETUP_PATH.length());
        if ("login".equals(name) || "restart".equals(name)) {
            return new String[] {"200", ""};
        }
        if (!SETTINGS.contains(name) || _sp.getPropertyByName(name) == null) {
            return new String[] {"404", ""};
        }
        if (value != null) {
            _sp.set(name, value);
        }
        return new String[] {"200", _sp.getString(name)};
    }
}
