// Stand-in for the Event Monitor's utilities: event monitors (EM_SA), their configurations (EM_Configuration) and the domain's event profiles (EM_Profile) in the model.
package com.emc.navisphere.gui.plugins.eventmonitor.misc;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviProperty;
import com.emc.navisphere.gui.common.utilities.JNfxVersionManager;
import com.emc.navisphere.gui.wrappers.JEM_Configuration;
import com.emc.navisphere.host.ModelObject;
import com.emc.navisphere.host.StorageSystem;

import java.util.ArrayList;
import java.util.List;

public class EmUtil
{
    /** @return the domain's event profile of that name, null when there is none */
    public INaviObject getProfileByName(String name)
    {
        return _find("EM_Profile", "Name", name);
    }

    /** @return the IP address of the monitor on the host: its agent's IPAddress, null when unknown */
    public String getIPAddressFromEvserverByHostName(String hostName)
    {
        ModelObject agent = _find("EM_SA", "HostName", hostName);
        INaviProperty ip = (agent == null) ? null : agent.getPropertyByName("IPAddress");
        return (ip == null) ? null : ip.getValue().getAsString().trim();
    }

    /**
     * @return whether the agent at the IP address is at least of the dotted revision: its AgentRevision
     * @throws Exception when no agent is at that address
     */
    public boolean IsRemoteAgentAtLeast(String ipAddr, String revision) throws Exception
    {
        ModelObject agent = _find("EM_SA", "IPAddress", ipAddr);
        if (agent == null) {
            throw new Exception("No event monitor agent at " + ipAddr);
        }
        return JNfxVersionManager.isAtLeast(agent.getString("AgentRevision"), revision);
    }

    /** @return the configuration of the agent's monitor: the EM_Configuration of its HostName, null when it has none */
    public INaviObject getEmconfig(INaviObject agentObj)
    {
        return _find("EM_Configuration", "HostName", ((ModelObject)agentObj).getString("HostName"));
    }

    /** @return the configuration to change and save: the stand-in changes the agent's configuration itself */
    public INaviObject getCopyOfEmconfig(INaviObject agentObj)
    {
        return getEmconfig(agentObj);
    }

    public boolean profileExistsInConfig(INaviObject config, String profile)
    {
        return new JEM_Configuration(config).Profiles().contains(profile);
    }

    /** @return the storage systems that the configuration maps to the profile */
    public List getSubsystemsForProfile(INaviObject config, String profile)
    {
        List<String> subsystems = new ArrayList<String>();
        for (String mapping : new JEM_Configuration(config).Mappings()) {
            if (mapping.endsWith("=" + profile)) {
                subsystems.add(mapping.substring(0, mapping.length() - profile.length() - 1));
            }
        }
        return subsystems;
    }

    /** @return the profiles that the configuration maps to the storage system */
    public List getProfilesForSubsystem(INaviObject config, String subsystem)
    {
        List<String> profiles = new ArrayList<String>();
        for (String mapping : new JEM_Configuration(config).Mappings()) {
            if (mapping.startsWith(subsystem + "=")) {
                profiles.add(mapping.substring(subsystem.length() + 1));
            }
        }
        return profiles;
    }

    /** Loads the domain's profile on the agent's monitor. @return false when there is no such profile or the agent no configuration */
    public boolean copyProfileToMonitor(String profile, INaviObject agentObj)
    {
        INaviObject config = getEmconfig(agentObj);
        if (getProfileByName(profile) == null || config == null) {
            return false;
        }
        new JEM_Configuration(config).AddEventProfile(profile);
        return true;
    }

    private static ModelObject _find(String className, String property, String value)
    {
        for (ModelObject obj : StorageSystem.get().getObjects(className)) {
            INaviProperty prop = obj.getPropertyByName(property);
            if (value != null && prop != null && value.equals(prop.getValue().getAsString().trim())) {
                return obj;
            }
        }
        return null;
    }
}
