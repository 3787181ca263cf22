// Stand-in for the Navisphere security information: the scope of the user's login, from the array description.
package com.emc.navisphere.commapi.util;

import com.emc.navisphere.host.StorageSystem;

public class NaviSecurityInformation
{
    private static final NaviSecurityInformation _instance = new NaviSecurityInformation();

    public static NaviSecurityInformation getInstance()
    {
        return _instance;
    }

    /** @return the scope of the login: the setting loginScope, 0 global, 1 local, 2 LDAP */
    public int getScope()
    {
        String scope = StorageSystem.get().getSetting("loginScope");
        if (scope == null) {
            throw new IllegalStateException("The array description gives no setting loginScope");
        }
        return Integer.parseInt(scope.trim());
    }

    /** @return the user's name: the setting username, null when the file does not give it */
    public String getUsername()
    {
        return StorageSystem.get().getSetting("username");
    }

    /** @return the user's password: the setting password, null when the file does not give it */
    public String getPassword()
    {
        return StorageSystem.get().getSetting("password");
    }
}
