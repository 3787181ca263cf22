/*
 * Tests three attached-host rules: ConnectivityRule, InitiatorCheckRule and TrespassedLunsRule.
 * Each case loads a subsystem with host path, package and LUN objects, then asserts a result code
 * and a message fragment. path() ties an initiator WWN to an SP, a port and a login state. The
 * connectivity case also reads back the EM_Event the rule writes, to check the logged text.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.emc.navisphere.gui.plugins.siw.RulesEngine.RuleMgr;
import com.emc.navisphere.host.StorageSystem;

import org.junit.Test;

public class AttachedHostRulesTest extends RulesTestSupport
{
    /** A path from an initiator to an SP port (1 SP A, 2 SP B). */
    private static String path(String wwn, int sp, int port, boolean loggedIn, String attributes)
    {
        // Extra attributes are appended as given, so an empty string yields a path with no host
        // name, as for w6 below.
        return object("EV_HostPath", "WWN=\"" + wwn + "\" SPID=\"" + sp + "\" PortID=\"" + port + "\" IsLoggedIn=\""
                      + loggedIn + "\" " + attributes);
    }

    @Test
    public void connectivityListsLoggedInHostsConnectedToOneSpAndLogsIt() throws Exception
    {
        // h1 and H1 differ only in case and sit on both SPs; h2 and h2b share an IP address across
        // SP A and SP B; h3 and the nameless w6 are on one SP; h4 and h5 are not logged in, yet
        // h5, marked HP-UX, is expected in the list while h4 is not.
        load(subsystem("04.30.000.5.001") + path("w1", 1, 0, true, "HostName=\"h1\"") + path("w2", 2, 2, true, "HostName=\"H1\"")
             + path("w3", 1, 2, true, "HostName=\"h2\" IPAddress=\"10.0.0.2\"") + path("w4", 2, 0, true, "HostName=\"h2b\" IPAddress=\"10.0.0.2\"")
             + path("w5", 1, 4, true, "HostName=\"h3\"") + path("w6", 2, 2, true, "")
             + path("w7", 1, 0, false, "HostName=\"h4\"") + path("w8", 2, 0, false, "HostName=\"h5\" IsHPUX=\"true\""));
        // The shown port is half the PortID: PortID 4 shows as port 2, PortID 2 as port 1 and
        // PortID 0 as port 0.
        assertRule("ConnectivityRule", 3, "only one storage processor and lose access to their data while it reboots:\n"
                   + "    h3 (w5), SP A port 2\n    w6, SP B port 1\n    h5 (w8), SP B port 0\n");
        assertFalse(mgr.getRuleMsg("ConnectivityRule").contains("h4"));
        // The event text holds the same list on one line, with the line breaks replaced by spaces.
        assertEquals("Connectivity rule failed.  The following hosts have connection to only one SP:      h3 (w5), SP A port 2     "
                     + "w6, SP B port 1     h5 (w8), SP B port 0 ",
                     StorageSystem.get().getObjects("EM_Event").get(0).getString("EventText"));
        // One WWN logged in on both SPs counts as connected to both: code 2.
        load(subsystem("04.30.000.5.001") + path("w1", 1, 0, true, "HostName=\"h1\"") + path("w1", 2, 0, true, "HostName=\"h1\""));
        assertRule("ConnectivityRule", 2, "connected to both");
        load(subsystem("04.30.000.5.001"));
        assertRule("ConnectivityRule", 2, "No hosts are attached");
        // A path lacking PortID and IsLoggedIn makes the rule answer code 4, unable to read the
        // paths.
        load(subsystem("04.30.000.5.001") + object("EV_HostPath", "WWN=\"w1\" SPID=\"1\""));
        assertRule("ConnectivityRule", 4, "Unable to read the paths");
    }

    private static String flare(String revision)
    {
        // Wraps the target FLARE package in a selected element, as the package that the install
        // under test brings.
        return "<selected>" + object("EV_NDUSoftwarePackage", "Name=\"FLARE-Operating-Environment\" Revision=\"" + revision + "\"")
               + "</selected>";
    }

    /** Paths logged in on the SPs, and one that is not. */
    private static String loggedIn(int count)
    {
        // One path that is not logged in comes first. The loop then alternates SPs by i % 2, so
        // 129 gives 65 logged-in paths on SP A, 64 on SP B, plus that one.
        StringBuilder paths = new StringBuilder(path("x", 1, 0, false, ""));
        for (int i = 0; i < count; i++) {
            paths.append(path("w" + i, 1 + i % 2, 0, true, ""));
        }
        return paths.toString();
    }

    @Test
    public void initiatorCheckFailsAboveHalfTheMaximumOnEarlyR24AndR26Packages() throws Exception
    {
        // 129 logged-in initiators fail with code 3 on the R24 .010 package; 128 on the R26 .030
        // package stay within the limit, code 2.
        load(subsystem("03.24.000.5.010") + flare("03.24.000.5.010") + loggedIn(129));
        assertRule("InitiatorCheckRule", 3, "More initiators are logged in");
        load(subsystem("03.26.000.5.010") + flare("03.26.000.5.030") + loggedIn(128));
        assertRule("InitiatorCheckRule", 2, "within the limit");
        // A later R26 patch (.031), a later R24 patch (.024), an R28 package and a revision
        // without patch fields all make the rule not valid, even with 129 logins.
        for (String rev : new String[] {"03.26.000.5.031", "03.24.000.5.024", "04.28.000.5.001", "03.24.000"}) {
            load(subsystem("03.24.000.5.010") + flare(rev) + loggedIn(129));
            assertEquals(rev, RuleMgr.RULE_NOT_VALID, mgr.runRule("InitiatorCheckRule"));
        }
    }

    @Test
    public void trespassedLunsWarnListingEachLunOffItsDefaultSp() throws Exception
    {
        // L1 is owned by SP B (2) but defaults to SP A (1), so it is listed with its host and
        // device; L2 sits on its default and is left out.
        load(subsystem("04.30.000.5.001")
             + object("EV_LUN", "Name=\"L1\" LUNNumber=\"1\" CurrentOwner=\"2\" DefaultOwner=\"1\" HostName=\"h1\" DeviceID=\"/dev/sdb\"")
             + object("EV_LUN", "Name=\"L2\" LUNNumber=\"2\" CurrentOwner=\"2\" DefaultOwner=\"2\""));
        assertRule("TrespassedLunsRule", 4, "(host, device, LUN, current SP, default SP):\nh1, /dev/sdb, L1, SP B, SP A\n");
        assertFalse(mgr.getRuleMsg("TrespassedLunsRule").contains("L2"));
        load(subsystem("04.30.000.5.001") + object("EV_LUN", "Name=\"L2\" LUNNumber=\"2\" CurrentOwner=\"1\" DefaultOwner=\"1\""));
        assertRule("TrespassedLunsRule", 2, "Every LUN is on its default");
        // A LUN without DefaultOwner stops the check: code 3.
        load(subsystem("04.30.000.5.001") + object("EV_LUN", "Name=\"L2\" LUNNumber=\"2\" CurrentOwner=\"1\""));
        assertRule("TrespassedLunsRule", 3, "Unable to complete the check");
    }
}
