// Stand-in for the system connection of a merged scope: names the kinds of storage system.
package com.emc.navisphere.mergedScope.connection;

public interface IMergedScopeSystemConnection
{
    enum SystemType { BLOCK, FILEONLY, UNIFIED }
}
