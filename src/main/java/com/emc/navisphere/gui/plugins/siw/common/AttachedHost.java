package com.emc.navisphere.gui.plugins.siw.common;

import com.emc.navisphere.commapi.cimapi.CIMAPI;
import com.emc.navisphere.commapi.interfaces.INaviObject;
import com.emc.navisphere.commapi.interfaces.INaviProperty;
import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleHelper;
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
        // Any failure logs and answers null, never a partial list, so callers must tell null apart
        // from an empty list.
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
        // Every element must be an AttachedHost, and a null list throws NullPointerException.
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
        // The first host of each name is kept. Names compare by equals, so case counts and all
        // null names count as one name.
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

    // Connectivity: one path from an initiator of the host (its WWN) to a port of an SP (1 SP A, 2 SP B)
    public String wwn = null;
    public long spID = 0;
    public long portID = 0;
    public boolean isHPUX = false;
    public boolean isOK = false;

    /** The IP address of a path whose host did not register one. */
    private static final String UNKNOWN_IP = "UNKNOWN";

    /**
     * Reads the paths from the attached hosts' initiators to the SPs: the EV_HostPath objects. A path
     * whose initiator no host registered is named by its WWN, with an UNKNOWN IP address.
     * @param includeLoggedOut whether the paths that are not logged in are listed too
     * @return one AttachedHost a path, null when the paths cannot be read
     */
    public static ArrayList getAttachedHostPathList(RuleHelper ruleHelper, boolean includeLoggedOut)
    {
        // Any failure answers null for the whole list, never a partial one. This includes a
        // missing required property and a non-numeric SPID or PortID.
        try {
            INaviObject subsystemObj = ruleHelper.getSubsystem().getNaviObject();
            INaviObject[] paths = CIMAPI.NaviValuesToNaviObjects(CIMAPI.getInstance().enumerateInstances("EV_HostPath",
                new String[] {"WWN", "SPID", "PortID", "IsLoggedIn", "HostName", "IPAddress", "IsHPUX"},
                subsystemObj.getInstanceName().getCimomCluster()));
            ArrayList hosts = new ArrayList();
            for (INaviObject path : paths) {
                AttachedHost host = new AttachedHost();
                // WWN, SPID, PortID and IsLoggedIn must be given; _getProperty throws without
                // them.
                host.wwn = _getProperty(path, "WWN", null);
                host.spID = Long.parseLong(_getProperty(path, "SPID", null));
                host.portID = Long.parseLong(_getProperty(path, "PortID", null));
                // Anything but "true", ignoring case, reads as not logged in.
                host.isLoggedIn = Boolean.parseBoolean(_getProperty(path, "IsLoggedIn", null));
                // A path with no registered host is named by its WWN, so removeDuplicateEntries
                // keeps each such WWN as a host of its own.
                host.hostName = _getProperty(path, "HostName", host.wwn);
                host.ipAddr = _getProperty(path, "IPAddress", UNKNOWN_IP);
                host.isHPUX = Boolean.parseBoolean(_getProperty(path, "IsHPUX", "false"));
                // Logged-out paths are read and checked like the rest, then dropped unless
                // includeLoggedOut asks for them.
                if (host.isLoggedIn || includeLoggedOut) {
                    hosts.add(host);
                }
            }
            return hosts;
        } catch (Exception e) {
            JNfxLog.ERROR("Unable to read the attached host paths: " + e, "AttachedHost.getAttachedHostPathList()");
            return null;
        }
    }

    /**
     * @param defaultValue the value when the object does not give the property; null when it must
     */
    private static String _getProperty(INaviObject obj, String name, String defaultValue)
    {
        INaviProperty prop = obj.getPropertyByName(name);
        // A null default marks the property as required. A given default is used as it is,
        // untrimmed, while values from the object are trimmed.
        if (prop == null && defaultValue == null) {
            throw new IllegalStateException("the host path gives no " + name);
        }
        return (prop == null) ? defaultValue : prop.getValue().getAsString().trim();
    }
}
