// Stand-in for the service factory of the management framework: hands out the CUT connection service of the stand-in control station.
package com.emc.core.servicemgr;

import com.emc.navisphere.host.ControlStation;

public class FxServiceFactory
{
    private static final ControlStation _cutConnectionService = new ControlStation();

    /** The service of that name, null when there is none. */
    public static Object getService(String name)
    {
        return "CUTConnectionService".equals(name) ? _cutConnectionService : null;
    }

    /** The service that implements the interface, null when there is none. */
    public static <T> T getService(Class<T> type)
    {
        return type.isInstance(_cutConnectionService) ? type.cast(_cutConnectionService) : null;
    }
}
