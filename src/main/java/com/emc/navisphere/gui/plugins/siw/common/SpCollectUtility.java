package com.emc.navisphere.gui.plugins.siw.common;

import com.emc.navisphere.gui.wrappers.JEV_SPDevice;
import com.emc.navisphere.host.ModelObject;
import com.emc.navisphere.host.StorageSystem;

/**
 * SPCollect: the collection of an SP's logs and data that its management server runs.
 */
public class SpCollectUtility
{
    /**
     * @param secureURL the secure URL of the management server of one SP
     * @return whether an SPCollect is running on that SP
     * @throws Exception when no management server answers at the URL, or it cannot tell
     */
    public static boolean isSPCollectRunning(String secureURL) throws Exception
    {
        // The SP is looked up by the same secure URL that getCimonSecureURLsMap builds.
        ModelObject sp = StorageSystem.get().getSPAt(secureURL);
        // A missing SP becomes an exception so callers cannot mistake it for "not running".
        if (sp == null) {
            throw new Exception("No management server answers at " + secureURL);
        }
        return new JEV_SPDevice(sp).IsSPCollectRunning();
    }
}
