package com.emc.navisphere.gui.plugins.siw.culham;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
import com.emc.navisphere.mergedScope.connection.IMergedScopeConnection;
import com.emc.navisphere.mergedScope.scope.IMergedScope;

import java.util.List;

/**
 * The storage system of a merged scope.
 */
public class CulhamSubsystem implements ICulhamScope
{
    /**
     * Kept as given; the addresses are read from it afresh on each call.
     */
    private final IMergedScope _mergedScope;

    public CulhamSubsystem(IMergedScope mergedScope)
    {
        _mergedScope = mergedScope;
    }

    /**
     * @return the addresses of the scope's connections to the block side: the SPs
     */
    public List<String> getSpIpAddresses()
    {
        // Only BLOCK connections count, in the scope's order, the same list getCimonSecureURLsMap
        // pairs with SP A and SP B.
        return RuleHelper.getNodeAddresses(_mergedScope, IMergedScopeConnection.NodeType.BLOCK);
    }
}
