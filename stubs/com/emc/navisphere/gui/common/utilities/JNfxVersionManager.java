// Stand-in for the Navisphere version manager: compares the management server revision that the storage system gives.
package com.emc.navisphere.gui.common.utilities;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviProperty;

public class JNfxVersionManager
{
    private static final JNfxVersionManager _instance = new JNfxVersionManager();

    public static JNfxVersionManager getInstance()
    {
        return _instance;
    }

    /**
     * @return whether the management server (CIMOM) of the subsystem, its MgmtServerRevision,
     *         is at least the dotted revision; false when the subsystem does not give it
     */
    public boolean IsCimomAtLeastVersion(INaviObject subsystemObj, String version)
    {
        INaviProperty prop = subsystemObj.getPropertyByName("MgmtServerRevision");
        if (prop == null) {
            return false;
        }
        return isAtLeast(prop.getValue().getAsString(), version);
    }

    /**
     * @return whether the dotted revision is at least the other, field by field as numbers
     */
    public static boolean isAtLeast(String revision, String least)
    {
        String[] have = revision.trim().split("\\.");
        String[] need = least.trim().split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++) {
            long h = (i < have.length) ? Long.parseLong(have[i].trim()) : 0;
            long n = (i < need.length) ? Long.parseLong(need[i].trim()) : 0;
            if (h != n) {
                return h > n;
            }
        }
        return true;
    }
}
