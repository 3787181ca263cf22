package com.emc.navisphere.gui.plugins.siw.common;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.mergedScope.connection.IMergedScopeConnection;
import com.emc.navisphere.mergedScope.scope.MergedScope;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers that the parts of the wizard share.
 */
public class SIWUtility
{
    /** The storage processors, in the order of the storage system's SP connections. */
    public enum SP { SPA, SPB }

    /**
     * @return for each SP that the storage system's scope connects to, the secure URLs of its
     *         management server (CIMON); the scope's first SP connection is SP A, the second SP B
     */
    public static Map<SP, List<String>> getCimonSecureURLsMap(INaviObject subsystemObj)
    {
        Map<SP, List<String>> urls = new EnumMap<SP, List<String>>(SP.class);
        List<String> addresses = RuleHelper.getNodeAddresses(new MergedScope(subsystemObj),
                                                             IMergedScopeConnection.NodeType.BLOCK);
        for (int i = 0; i < addresses.size() && i < SP.values().length; i++) {
            urls.put(SP.values()[i], new ArrayList<String>(List.of(SECURE_SCHEME + addresses.get(i))));
        }
        return urls;
    }

    private static final String SECURE_SCHEME = "https://";
}
