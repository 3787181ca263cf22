package com.emc.navisphere.gui.plugins.siw.common;

import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.gui.wrappers.JEV_AttachedServer;
import com.emc.navisphere.gui.wrappers.JEV_Subsystem;
import com.emc.navisphere.logging.JNfxLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A host attached to the storage system, and what the rules find out about it.
 */
public class AttachedHost
{
    public String hostName = null;
    public String ipAddr = null;
    public String hostID = null;
    public String osName = null;
    public boolean isLoggedIn = false;
    public boolean serverHasISCSIInitiator = false;

    // HA validation: the host's report and its findings
    public String xmlReportFileName = null;
    public boolean isHA = false;
    public boolean bHAWarning = false;
    public boolean isIndeterminateStatus = false;
    public boolean isOldReport = false;
    public ArrayList HAErrorCode = new ArrayList();
    public ArrayList HAFailureReason = new ArrayList();

    /**
     * @return the hosts attached to the storage system, null when they cannot be read
     */
    public static List getAttachedServers(INaviObject subsystemObj)
    {
        try {
            List hosts = new ArrayList();
            for (JEV_AttachedServer server : new JEV_Subsystem(subsystemObj).GetAllAttachedServers()) {
                AttachedHost host = new AttachedHost();
                host.hostName = server.ServerName();
                host.ipAddr = server.ServerIPAddress();
                host.hostID = server.HostID();
                host.osName = server.OSName();
                host.isLoggedIn = server.IsLoggedIn();
                host.serverHasISCSIInitiator = server.HasISCSIInitiator();
                hosts.add(host);
            }
            return hosts;
        } catch (Exception e) {
            JNfxLog.ERROR("Unable to read the attached hosts: " + e, "AttachedHost.getAttachedServers()");
            return null;
        }
    }

    /**
     * @return the hosts of the list that are logged in to the storage system
     */
    public static List getLoggedInHosts(List hosts)
    {
        List loggedIn = new ArrayList();
        for (Object host : hosts) {
            if (((AttachedHost)host).isLoggedIn) {
                loggedIn.add(host);
            }
        }
        return loggedIn;
    }

    /**
     * @return the hosts of the list, each host name once, in the order of the list
     */
    public static ArrayList removeDuplicateEntries(List hosts)
    {
        ArrayList unique = new ArrayList();
        List names = new ArrayList();
        for (Object host : hosts) {
            String name = ((AttachedHost)host).hostName;
            if (!names.contains(name)) {
                names.add(name);
                unique.add(host);
            }
        }
        return unique;
    }
}
