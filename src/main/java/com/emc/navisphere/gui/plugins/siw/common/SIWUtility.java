package com.emc.navisphere.gui.plugins.siw.common;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleUtilities;
import com.emc.navisphere.gui.wrappers.JEV_SPSubsystem;
import com.emc.navisphere.mergedScope.connection.IMergedScopeConnection;
import com.emc.navisphere.mergedScope.scope.MergedScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Helpers that the parts of the wizard share.
 */
public class SIWUtility
{
    /**
     * @return the hardware model of the storage system: its ModelNumber, null when unknown
     */
    public static String getModelNumber(JEV_SPSubsystem spSubsystem)
    {
        // ModelNumber comes from the RuleHelper instance for this storage system's object.
        return RuleHelper.getInstance(spSubsystem.getNaviObject()).getModelNumber();
    }

    /** The fields of a FLARE revision (AA.BB.CCC.D.EEE) that make its release: AA.BB.CCC. */
    private static final int RELEASE_FIELDS = 3;

    /**
     * Compares the releases of two FLARE revisions: a patch of one release is the same release.
     * @return 1 same, 2 first lower, 3 first higher, -1 not comparable
     */
    public static int compareReleases(String rev1, String rev2)
    {
        if (rev1 == null || rev2 == null) {
            // A null revision cannot be compared, so it returns -1 before any splitting.
            return -1;
        }
        // Both sides are cut to their release first. Example: 05.32.000.5.201 and 05.32.000.5.209
        // both become 05.32.000, giving 1.
        return RuleUtilities.compareRevisions(_release(rev1), _release(rev2));
    }

    private static String _release(String rev)
    {
        String[] fields = rev.trim().split("\\.");
        // Math.min keeps Arrays.copyOf from padding with nulls, which String.join would write as
        // "null"; a short revision such as 03.24.000 is kept whole.
        return String.join(".", Arrays.copyOf(fields, Math.min(fields.length, RELEASE_FIELDS)));
    }
    /** The storage processors, in the order of the storage system's SP connections. */
    public enum SP { SPA, SPB }

    /**
     * @return for each SP that the storage system's scope connects to, the secure URLs of its
     *         management server (CIMON); the scope's first SP connection is SP A, the second SP B
     */
    public static Map<SP, List<String>> getCimonSecureURLsMap(INaviObject subsystemObj)
    {
        // EnumMap iterates SPA before SPB whatever the insertion order.
        Map<SP, List<String>> urls = new EnumMap<SP, List<String>>(SP.class);
        List<String> addresses = RuleHelper.getNodeAddresses(new MergedScope(subsystemObj),
                                                             IMergedScopeConnection.NodeType.BLOCK);
        // At most two entries: addresses past the second are ignored, and with one address SPB has
        // no key.
        for (int i = 0; i < addresses.size() && i < SP.values().length; i++) {
            // Each SP gets a one-element ArrayList, so callers can add more URLs to it.
            urls.put(SP.values()[i], new ArrayList<String>(List.of(SECURE_SCHEME + addresses.get(i))));
        }
        return urls;
    }

    private static final String SECURE_SCHEME = "https://";
}
