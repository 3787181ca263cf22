/*
 * Tests the Data Mover health checks by loading canned control-station command output and
 * asserting each rule's result code and message. loadMovers assembles the input for most cases: a
 * subsystem, optional mover objects, the user id, the ACL list, the nas_server lines and one
 * getreason answer per server slot. Two tests build the same input by hand so they can change the
 * user id, the ACL list or a mover's reason. The cases cover mover status, standby coverage and
 * failover policy, owner filtering, and the internal network reachability check.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DataMoverRulesTest extends RulesTestSupport
{
    /**
     * Each output line carries colon-separated fields in the -fields order, so
     * "2:server_2:nas:root:0::server_3:auto::0" is slot 2, type nas, owner root, ACL 0, no standby
     * clients, standby server_3, policy auto. FileSystemRulesTest reuses this command text.
     */
    static final String NAS_SERVER = "export NAS_DB=/nas;/nas/bin/nas_server -query:type=^vdm -fields:slot,name,"
        + "type,owner,ACL,StandbyClients,StandbyServers,StandbyPolicy,RDFslot,IsCifsStarted -format:\"%s:%s:%s:%s:%s:%L:%s:%s:%s:%s\\n\"";

    /** A file system whose movers the control station lists as the nas_server lines give, each up (reason 5). */
    private void loadMovers(String objects, String... servers) throws Exception
    {
        // User id 0 and an empty ACL list; the owner-filtering test below answers 501 instead.
        StringBuilder sb = new StringBuilder(ControlStationRulesTest.SUBSYSTEM + objects
            + command("id -u", 0, "0") + command("export NAS_DB=/nas;/nas/bin/nas_acl -list", 0)
            + command(NAS_SERVER, 0, servers));
        // The slot is the first field, so "2:server_2:..." adds "getreason -s 2"; with no servers,
        // nas_server prints no lines and no getreason command is added.
        for (String server : servers) {
            sb.append(command("/nasmcd/sbin/getreason -s " + server.split(":")[0], 5));
        }
        load(ControlStationRulesTest.FILE, sb.toString());
    }

    private static String ping(String server, int rc)
    {
        // Exit code 0 stands for a reachable mover and any other code for an unreachable one.
        return command("/bin/ping -w 6 -c 3 " + server + " &> /dev/null", rc);
    }

    @Test
    public void dataMoverStatusListsMoversNotNormal() throws Exception
    {
        // Status text is "code:label"; server_2 at 1:Info must stay out of the list, while 4:Hung
        // is expected as Major and 5:Down as Critical.
        loadMovers("<object class='mover' name='server_2' status='1:Info'/><object class='mover' name='server_3' status='4:Hung'/>"
                   + "<object class='mover' name='server_4' status='5:Down'/>");
        assertRule("HCDataMoverStatus", 3, "normal state:\n    server_3 (Major)\n    server_4 (Critical)\n");
        assertFalse(mgr.getRuleMsg("HCDataMoverStatus").contains("server_2"));
        loadMovers("<object class='mover' name='server_2' status='0:OK'/>");
        assertRule("HCDataMoverStatus", 2, "Every Data Mover");
        // No mover objects at all gives 3, not a pass.
        loadMovers("");
        assertRule("HCDataMoverStatus", 3, "could not be completed. Contact ACME Service.");
    }

    @Test
    public void eachPrimaryMoverNeedsAStandbyWithAutoPolicy() throws Exception
    {
        // server_2 has standby server_3 with policy auto, so the rule passes.
        loadMovers("", "2:server_2:nas:root:0::server_3:auto::0", "3:server_3:standby:root:0:server_2::::0");
        assertRule("HCEachPrimaryBladeHasStandby", 2, "Every primary");
        // server_5 has no standby and no RDFslot, and the message must name it right after the
        // colon; server_2 here has a manual policy.
        loadMovers("", "2:server_2:nas:root:0::server_3:manual::0", "3:server_3:standby:root:0:server_2::::0",
                   "4:server_4:nas:root:0::::1:0", "5:server_5:nas:root:0:::::0");
        assertRule("HCEachPrimaryBladeHasStandby", 3, "no standby Data Mover: server_5");
        loadMovers("", "2:server_2:nas:root:0::server_3:manual::0", "3:server_3:standby:root:0:server_2::::0");
        assertRule("HCEachPrimaryBladeHasStandby", 3, "do not fail over automatically to their standby: server_2");
    }

    @Test
    public void moversOfOtherOwnersAreLeftOutAndFailedCommandsAreErrors() throws Exception
    {
        load(ControlStationRulesTest.FILE, ControlStationRulesTest.SUBSYSTEM + command("id -u", 0, "501")
             + command("export NAS_DB=/nas;/nas/bin/nas_acl -list", 0, "2  user  2  501  nasadmin")
             + command(NAS_SERVER, 0, "2:server_2:nas:root:10:::::0", "3:server_3:nas:nasadmin:10::server_4:auto::0",
                       "4:server_4:standby:root:0:server_3::::0")
             + command("/nasmcd/sbin/getreason -s 2", 5) + command("/nasmcd/sbin/getreason -s 3", 5)
             + command("/nasmcd/sbin/getreason -s 4", 5));
        // server_2 is owned by root with no standby, yet the rule passes: with user 501 listed in
        // the ACL as nasadmin, only nasadmin's mover server_3 is checked.
        assertRule("HCEachPrimaryBladeHasStandby", 2, "Every primary");
        // The subsystem alone answers none of the commands, which must read as unchecked rather
        // than passed.
        load(ControlStationRulesTest.FILE, ControlStationRulesTest.SUBSYSTEM);
        assertRule("HCEachPrimaryBladeHasStandby", 3, "could not be checked");
    }

    @Test
    public void controlStationMustReachEachMoverOverTheInternalNetwork() throws Exception
    {
        String t2net = "/nas/sbin/t2net_test -Getsyscode 2 4";
        // Shared by the three cases: the t2cab answer and a successful ping to server_2.
        String movers = command("/nas/sbin/t2cab", 0, "CELERRA IP NS SERIES") + ping("server_2", 0);
        // With this t2net answer the rule must also ping server_2b; succeeding makes the rule
        // pass, and failing (next case) fails it naming server_2b.
        loadMovers(movers + command(t2net, 0, "0x05") + ping("server_2b", 0), "2:server_2:nas:root:0:::::0");
        assertRule("HCCsToDmNetworkConn", 2, "reaches every Data Mover");
        loadMovers(movers + command(t2net, 0, "0x05") + ping("server_2b", 1), "2:server_2:nas:root:0:::::0");
        assertRule("HCCsToDmNetworkConn", 3, "cannot ping the Data Mover server_2b");
        // t2net exiting 2 leaves the check unfinished.
        loadMovers(movers + command(t2net, 2), "2:server_2:nas:root:0:::::0");
        assertRule("HCCsToDmNetworkConn", 3, "could not be checked");
    }

    @Test
    public void moverNetworkIsUnknownWhileAMoverIsNotUp() throws Exception
    {
        // getreason for slot 2 answers 7 instead of 5, so the mover is not up.
        load(ControlStationRulesTest.FILE, ControlStationRulesTest.SUBSYSTEM + command("id -u", 0, "0")
             + command("export NAS_DB=/nas;/nas/bin/nas_acl -list", 0)
             + command(NAS_SERVER, 0, "2:server_2:nas:root:0:::::0") + command("/nasmcd/sbin/getreason -s 2", 7));
        // Result 6 is expected with no message check.
        assertRule("HCCsToDmNetworkConn", 6, null);
    }
}
