// Stand-in for the Navisphere CIMOM cluster: the management servers of one storage system (StorageSystem implements it).
package com.emc.navisphere.commapi.services.cimomManager;

public interface ICimomCluster
{
    /** The management server that answers for the storage system. */
    ICimom getActiveClusterMember();
}
